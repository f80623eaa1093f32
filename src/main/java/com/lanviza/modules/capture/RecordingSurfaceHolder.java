/*
 * Wraps another SurfaceHolder so that software drawing is also kept in an offscreen bitmap.
 * lockCanvas locks the real canvas and hands out a canvas over a fresh ARGB_8888 bitmap of the
 * same size. unlockCanvasAndPost paints that bitmap onto the real canvas before posting it. The
 * bitmap stays in buffer, so drawBufferTo can paint the last frame elsewhere during a capture.
 * Every other SurfaceHolder method passes straight through to the target.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class RecordingSurfaceHolder implements SurfaceHolder {

    private static int instanceCount = 0;

    private SurfaceHolder target = null;
    /**
     * These three fields describe the most recent lock only, so locks must alternate with unlocks.
     */
    private Canvas hardwareCanvas = null;
    private Canvas bufferCanvas = null;
    private Bitmap buffer = null;

    public RecordingSurfaceHolder(final SurfaceHolder target) {
        this.target = target;
    }

    @Override
    public void addCallback(Callback callback) {
        this.target.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        this.target.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return this.target.isCreating();
    }

    @Override
    @Deprecated
    public void setType(int type) {
        this.target.setType(type);
    }

    @Override
    public void setFixedSize(int width, int height) {
        this.target.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        this.target.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        this.target.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        this.target.setKeepScreenOn(screenOn);
    }

    /**
     * Returns null when the target cannot lock, with no buffer work done.
     */
    @Override
    public Canvas lockCanvas() {
        this.hardwareCanvas = this.target.lockCanvas();
        if (this.hardwareCanvas == null) {
            return null;
        }
        try {
            // A new bitmap is made for every lock, so each frame starts fully transparent and
            // drawBufferTo shows the most recently locked frame.
            this.buffer = Bitmap.createBitmap(hardwareCanvas.getWidth(), hardwareCanvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
            this.bufferCanvas = new Canvas(this.buffer);
            return bufferCanvas;
        } catch (Exception e) {
            return hardwareCanvas;
        } catch (OutOfMemoryError e) {
            // this error can be thrown due to the creation of the Bitmap
            return hardwareCanvas;
        }
    }

    @Override
    public Canvas lockCanvas(Rect rect) {
        // Only the dirty rectangle goes to the target, but the buffer is still sized to the whole
        // locked canvas.
        this.hardwareCanvas = this.target.lockCanvas(rect);
        try {
            this.buffer = Bitmap.createBitmap(hardwareCanvas.getWidth(), hardwareCanvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
            this.bufferCanvas = new Canvas(this.buffer);
            return bufferCanvas;
        } catch (Exception e) {
            return hardwareCanvas;
        } catch (OutOfMemoryError e) {
            // this error can be thrown due to the creation of the Bitmap
            return hardwareCanvas;
        }

    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Comparing identities tells which canvas was handed out. The buffer is painted at the
        // origin with an identity matrix, so it lines up only because both canvases have the same
        // size.
        if (canvas == this.bufferCanvas) {
            hardwareCanvas.drawBitmap(this.buffer, new Matrix(), new Paint());
            this.target.unlockCanvasAndPost(hardwareCanvas);
        } else {
            this.target.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public Rect getSurfaceFrame() {
        return this.target.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return this.target.getSurface();
    }

    /**
     * Draws nothing until a lock has produced a buffer.
     */
    public void drawBufferTo(Canvas canvas) {
        if (this.buffer != null) {
            canvas.drawBitmap(this.buffer, new Matrix(), new Paint());
        }
    }

}
