package com.lanviza.modules.capture;

/**
 * Raw pixels read from a GL surface, as read: GL's RGBA rows, bottom row first.
 */
public class CaptureEvent {
    /**
     * Public and not final, so holders may replace the array; width and height stay fixed.
     */
    public int[] pixels;
    private final int width;
    private final int height;

    public CaptureEvent(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
