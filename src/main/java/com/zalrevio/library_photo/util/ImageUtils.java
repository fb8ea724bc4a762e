/*
 * Decodes an image file into a bitmap that fits given width and height limits, and writes a bitmap
 * out as JPEG. scale returns a new RGB_565 bitmap owned by the caller and recycles every bitmap it
 * decodes. compress then recycles the bitmap it is given, so the expected order is scale, then
 * compress.
 */
package com.zalrevio.library_photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_photo.option.ImageProcessOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import timber.log.Timber;

public class ImageUtils {

    /**
     * RGB_565 has no alpha channel and uses two bytes per pixel.
     */
    private static final Bitmap.Config DEF_CONFIG = Bitmap.Config.RGB_565;

    public static Bitmap scale(File file, ImageProcessOption option) throws FileNotFoundException {
        Bitmap bitmap = null;
        // Keep-origin skips resizing: the full image is decoded and copied, and the finally block
        // recycles the decoded original, not the returned copy.
        if (option.isKeepOrigin()) {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    throw new FileNotFoundException("not an image: " + file);
                }
                return bitmap.copy(DEF_CONFIG, true);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        int widthLimit = option.getWidth();
        int heightLimit = option.getHeight();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Timber.d("outWidth:%s, outHeight:%s", options.outWidth, options.outHeight);
        // inSampleSize shrinks the image during decoding, and the decoder rounds it down to a
        // power of two. For example, 4000x3000 with limits 1080x1920 gives bigger 1920 and max(2,
        // 1) = 2, so the image decodes at 2000x1500.
        if (options.outWidth > widthLimit || options.outHeight > heightLimit) {
            int bigger = Math.max(widthLimit, heightLimit);
            options.inSampleSize = Math.max(options.outWidth / bigger, options.outHeight / bigger);
        }
        try {
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                throw new FileNotFoundException("not an image: " + file);
            }
            Timber.d("outWidth:%s, outHeight:%s", options.outWidth, options.outHeight);
            // With inJustDecodeBounds false, outWidth and outHeight now hold the decoded size.
            if (options.outWidth <= widthLimit && options.outHeight <= heightLimit) {
                return bitmap.copy(DEF_CONFIG, true);
            }
            // The smaller ratio keeps both sides within their limits: 2000x1500 gives sw 0.54 and
            // sh 1.28, so scale is 0.54 and the output is 1080x810.
            float sw = widthLimit * 1.0f / options.outWidth;
            float sh = heightLimit * 1.0f / options.outHeight;
            float scale = Math.min(sw, sh);
            Timber.d("scale:%s", scale);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    public static void compress(final File outFile, final Bitmap bitmap, final ImageProcessOption option)
            throws FileNotFoundException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            // Quality is the ratio times 100, so 0.8 gives 80; Bitmap.compress accepts only 0 to
            // 100, so the ratio must lie between 0 and 1.
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (100 * option.getRatio()), fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The caller must not go on as if the image were written.
            throw e;
        } finally {
            IOUtils.closeQuietly(fos);
            // The input bitmap is recycled even when writing fails, so callers must not use it
            // afterwards.
            bitmap.recycle();
        }
    }
}
