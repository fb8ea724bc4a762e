package com.zalrevio.library_photo.option;

/**
 * How ImageUtils treats an image: kept whole, or kept within width x height; and the JPEG quality
 * as a ratio from 0 to 1.
 */
public class ImageProcessOption {

    private final boolean keepOrigin;
    private final int width;
    private final int height;
    private final float ratio;

    public ImageProcessOption(boolean keepOrigin, int width, int height, float ratio) {
        this.keepOrigin = keepOrigin;
        this.width = width;
        this.height = height;
        this.ratio = ratio;
    }

    public boolean isKeepOrigin() {
        return keepOrigin;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getRatio() {
        return ratio;
    }
}
