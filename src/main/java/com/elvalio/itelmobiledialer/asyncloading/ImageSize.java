package com.elvalio.itelmobiledialer.asyncloading;

/**
 * Pixel size of an image file, as read from its header.
 */
public class ImageSize {
    /**
     * At least 1 in both dimensions when built by ImageUtils.readImageSize.
     */
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
