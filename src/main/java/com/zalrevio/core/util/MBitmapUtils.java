/*
 * Bitmap helpers for picked or taken images: decoding a file, turning it upright by its EXIF
 * orientation, scaling it down to fit a box, and writing JPEG to a file or to bytes within a size
 * limit. cutAndRotateBitmap chains decodeFile, ExifHelper.getOrientation and rotateBitmap, then
 * scales the result.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MBitmapUtils {

    public static Bitmap decodeFile(String path) throws FileNotFoundException {
        return decodeFile(path, false);
    }

    /** The image at path, a mutable copy when asked for. */
    public static Bitmap decodeFile(String path, boolean mutable) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // BitmapFactory returns null instead of throwing for a missing or undecodable file; this
        // turns both cases into FileNotFoundException.
        if (bitmap == null) {
            throw new FileNotFoundException("not an image: " + path);
        }
        return bitmap;
    }

    /** The bitmap turned by degrees; the same bitmap when there is nothing to turn. */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the turned pixels; for 90 or 270 degrees the result's width and
        // height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The image at path, upright, scaled down (aspect kept) to fit reqWidth x reqHeight.
     */
    public static Bitmap cutAndRotateBitmap(String path, int reqWidth, int reqHeight) throws IOException {
        Bitmap upright = rotateBitmap(ExifHelper.getOrientation(path), decodeFile(path));
        // Example: a 4000x3000 upright image in a 1000x1000 box gives scale min(0.25, 0.333) =
        // 0.25, so the result is 1000x750.
        float scale = Math.min(reqWidth / (float) upright.getWidth(), reqHeight / (float) upright.getHeight());
        // Never scaled up: a box as large as the image or larger returns the upright image as it
        // is.
        if (scale >= 1f) {
            return upright;
        }
        // max(1, ...) keeps a tiny scale from rounding a side to 0, which createScaledBitmap
        // rejects.
        Bitmap scaled = Bitmap.createScaledBitmap(upright, Math.max(1, Math.round(upright.getWidth() * scale)),
                Math.max(1, Math.round(upright.getHeight() * scale)), true);
        // createScaledBitmap can return the same bitmap, and recycling it then would destroy the
        // result.
        if (scaled != upright) {
            recycle(upright);
        }
        return scaled;
    }

    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** Copies what the uri holds (a picked image) to path. */
    public static void uriSaveToFile(Context context, Uri uri, String path) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * The bitmap as JPEG, at the highest quality (from 100 down by 10) that keeps it within limit KB.
     */
    public static byte[] getBitmapTargetSize(Bitmap bitmap, int limit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // limit is in KB, so limit 200 allows 204800 bytes. Quality steps 100, 90 and so on down
        // to 10 and stops there even if the JPEG is still larger, so the result can exceed the
        // limit.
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
