/*
 * Draws a copy of a GLSurfaceView's current pixels, since ordinary view drawing leaves that
 * surface out. onDraw resets the copied flag and queues a pixel read on the source's GL thread
 * through copyGlSurface. It then blocks on lock until a callback sets copied and calls notify. The
 * success callback draws the bitmap onto the canvas given to onDraw while the drawing thread
 * waits. Without a source, or when the source has zero width or height, only the base view is
 * drawn.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.utils.GlUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GlCaptureView extends GLSurfaceView {
    /**
     * The source may stay null when the one-argument constructor is used and setSource is never
     * called.
     */
    private GLSurfaceView source;
    /**
     * lock and copied form the handshake between the drawing thread and the GL thread. Callbacks
     * set copied and notify under the lock, and the wait loop reads copied under the lock.
     */
    private final Object lock = new Object();
    private boolean copied;

    public GlCaptureView(final Context context) {
        super(context);
    }

    public GlCaptureView(final Context context, final GLSurfaceView target) {
        super(context);
        this.source = target;
    }

    public void setSource(GLSurfaceView source) {
        this.source = source;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.source == null || this.source.getWidth() <= 0 || this.source.getHeight() <= 0) {
            // nothing to copy without a source or from an empty surface
            return;
        }
        // The flag is reset for each draw, so a true value left by the previous frame cannot end
        // this wait early.
        copied = false;

        // the copy runs on the GL thread; wait here until it reports back
        copyGlSurface(this.source, new CaptureCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                // This runs on the GL thread but draws into the canvas owned by the thread blocked
                // in onDraw. That is why onDraw must not return before copied is set.
                canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                synchronized (GlCaptureView.this.lock) {
                    copied = true;
                    GlCaptureView.this.lock.notify();
                }
            }

            @Override
            public void onError(String error) {
                // Errors also set copied, so a failed read releases the waiting thread instead of
                // leaving it blocked.
                Log.d(Constants.TAG, error);
                synchronized (GlCaptureView.this.lock) {
                    copied = true;
                    GlCaptureView.this.lock.notify();
                }
            }
        });

        // The while loop waits again after a wakeup that left copied false. An
        // InterruptedException ends the wait and onDraw returns, possibly before any bitmap was
        // drawn.
        synchronized (this.lock) {
            try {
                // The wait has no timeout; if the queued event never runs, this thread stays
                // blocked. A copy that reported before the wait began is not waited for.
                while (!copied) this.lock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public interface CaptureCallback {
        public void onBitmap(final Bitmap bitmap);

        public void onError(String error);
    }

    /**
     * When queueEvent itself throws, onError runs on the calling thread before onDraw starts
     * waiting. copied is then already true, so the wait loop ends at once.
     */
    private void copyGlSurface(final GLSurfaceView surface, final CaptureCallback callback) {
        try {
            surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // This runs on the surface's GL thread, where that surface's EGL context is
                    // current, so getGL returns its GL.
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    Bitmap bitmap = GlUtils.createBitmapFromGLSurface(0, 0, surface.getWidth(), surface.getHeight(), gl);
                    // A null bitmap is turned into an error so the waiter is still released.
                    if (bitmap == null) {
                        callback.onError("createBitmapFromGLSurface returned null");
                        return;
                    }

                    callback.onBitmap(bitmap);
                }
            });

        } catch (Exception e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
        } catch (OutOfMemoryError e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
        }
    }
}
