package com.lanviza.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Constants;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Pixel helpers for GL surfaces and captured frames.
 */
public class GlUtils {

    /**
     * Reads a rectangle of the current GL surface into a bitmap; must run on the GL thread whose
     * context is current. Null when the read throws or memory runs out.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
        // x and y are GL window coordinates, measured from the bottom-left corner.
        try {
            // glReadPixels fills these ints with RGBA bytes, starting with the bottom row of the
            // surface.
            int[] buffer = new int[w * h];
            IntBuffer intBuffer = IntBuffer.wrap(buffer);
            intBuffer.position(0);
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int[] pixels = readPixels(buffer, w, h);
            if (pixels == null) {
                return null;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.e(Constants.TAG, Keys.OUT_OF_MEMORY_MESSAGE);
            return null;
        } catch (RuntimeException e) {
            Log.d(Constants.TAG, "Could not read GL surface: " + e);
            return null;
        }
    }

    /**
     * Converts GL pixels, rows bottom-up with each int 0xAABBGGRR (RGBA bytes read on a
     * little-endian device), into ARGB ints (0xAARRGGBB) with rows top-down. Null when the input
     * is null, the size is not positive or the input holds fewer than width * height ints.
     */
    public static int[] readPixels(int[] rgbaBottomUp, int width, int height) {
        // A buffer shorter than width * height gives null rather than an index error.
        if (rgbaBottomUp == null || width <= 0 || height <= 0 || rgbaBottomUp.length < width * height) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int from = row * width;
            // Flips rows: with height 3, input row 0 (the bottom) becomes output row 2.
            int to = (height - 1 - row) * width;
            for (int col = 0; col < width; col++) {
                // Example: 0x80332211 (A 80, B 33, G 22, R 11) becomes 0x80112233.
                int pixel = rgbaBottomUp[from + col];
                // keep alpha and green, swap red and blue
                argb[to + col] = (pixel & 0xFF00FF00) | ((pixel << 16) & 0x00FF0000) | ((pixel >>> 16) & 0x000000FF);
            }
        }
        return argb;
    }

    /**
     * True when every pixel has the same colour; a null or recycled bitmap counts as blank. Reads
     * one row at a time.
     */
    public static boolean isBlank(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return true;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return true;
        }
        int[] row = new int[width];
        // Every pixel, including those in the first row, is compared against the top-left pixel.
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if (pixel != first) {
                    return false;
                }
            }
        }
        return true;
    }
}
