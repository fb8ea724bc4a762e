package com.zalrevio.core.util;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifHelper {

    /**
     * How far the image must be turned to stand upright, in degrees (0 when it says nothing).
     */
    public static int getOrientation(String path) throws IOException {
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
