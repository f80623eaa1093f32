package com.lanviza.utils;

import android.graphics.Bitmap;

/**
 * A copy of a frame's pixels to compare later frames against. The pixels are copied because
 * the capturer draws every frame into the same bitmap.
 */
public class FrameDiff {
    private final int width;
    private final int height;
    private final int[] pixels;

    public FrameDiff(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Holds width * height ints; a 1080 x 1920 frame takes about 8 MB.
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * True when the other frame is null, has another size or differs in any pixel. Reads the
     * other frame one row at a time.
     */
    public boolean hasChanged(Bitmap other) {
        // Any size change counts as changed without reading a pixel.
        if (other == null || other.getWidth() != width || other.getHeight() != height) {
            return true;
        }
        // Uses one row buffer instead of copying the whole other frame, and returns at the first
        // differing pixel.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            other.getPixels(row, 0, width, 0, y, width, 1);
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                if (row[x] != pixels[offset + x]) {
                    return true;
                }
            }
        }
        return false;
    }
}
