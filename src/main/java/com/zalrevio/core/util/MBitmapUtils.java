package com.zalrevio.core.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class MBitmapUtils {

    /**
     * The bitmap as JPEG, at the highest quality (from 100 down by 10) that keeps it within limit KB.
     */
    public static byte[] getBitmapTargetSize(Bitmap bitmap, int limit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > limit * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
