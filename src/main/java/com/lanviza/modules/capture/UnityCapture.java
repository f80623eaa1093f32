package com.lanviza.modules.capture;

import android.app.Activity;
import android.view.View;

import com.lanviza.session.SessionSink;
import com.lanviza.utils.Keys;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads Unity's GL frame by posting a pixel read into the view's own runnable queue. When no
 * matching view exists, the views go to the next strategy.
 */
public class UnityCapture implements ScreenshotStrategy {

	private static class PixelReader implements Runnable {

		private final IntBuffer			buffer;
		private final int				width;
		private final int				height;
		private int[]					pixels;
		private CaptureListener			callback;
		private boolean					pending = true;

		public PixelReader(int[] pixels, IntBuffer buffer, int width, int height, CaptureListener callback) {
			this.buffer = buffer;
			this.pixels = pixels;
			this.callback = callback;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			final long start = System.currentTimeMillis();
			final EGL10 egl = (EGL10) EGLContext.getEGL();
			final EGLContext context = egl.eglGetCurrentContext();
			final GL10 gl10 = (GL10) context.getGL();
			// Must run on the thread whose EGL context is current, which is why it is posted to
			// Unity's queue instead of called directly. GL_RGBA with unsigned bytes packs four
			// bytes per pixel into each int of the buffer, with rows starting at the bottom.
			gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
			final CaptureEvent event = new CaptureEvent(pixels, width, height);
			final long took = System.currentTimeMillis() - start;
			callback.onEvent(event, took);
			pending = false;
		}

		/**
		 * Reports true only after run has completed. A new reader counts as busy until then, so
		 * only one read is queued at a time.
		 */
		public boolean isFinished() {
			return !pending;
		}
	}

	private final CaptureListener			screenshotCallback;
	private final Class						viewClass;
	private final SessionSink				activityProvider;
	private final ScreenshotStrategy		nextCapturer;
	private PixelReader						pixelReader = null;

	public UnityCapture(Class unityView, SessionSink aProvider, ScreenshotStrategy nextHandler, CaptureListener callback) {
		this.viewClass = unityView;
		this.activityProvider = aProvider;
		this.screenshotCallback = callback;
		this.nextCapturer = nextHandler;
	}

	@Override
	public void capture(View[] views) {
		if (viewClass == null) {
			// nothing to do
			nextCapturer.capture(views);
			return;
		}
		final View decorView = findRootView(views);
		// While a read is pending, this round is dropped and nothing is passed to the next
		// strategy.
		if (!isReaderIdle()) return;
		final List<View> viewList = ViewUtils.findViewsOfType(decorView, viewClass);
		if (viewList.isEmpty()) {
			nextCapturer.capture(views);
		} else {
			final View generalUnityView = viewList.get(0);
			readPixels(generalUnityView, screenshotCallback);
		}
	}

	private boolean isReaderIdle() {
		return pixelReader == null || pixelReader.isFinished();
	}

	private void readPixels(View generalUnityView, CaptureListener screenshotCallback) {
		ConcurrentLinkedQueue<Runnable> queue = null;
		final Field[] fields = generalUnityView.getClass().getDeclaredFields();
		for (Field field : fields) {
			final String typeName = field.getType().getName();
			// If several fields share this type, the last readable one wins.
			if (typeName.equals(Keys.QUEUE_CLASS_NAME)) {
				field.setAccessible(true);
				try {
					queue = (ConcurrentLinkedQueue<Runnable>) field.get(generalUnityView);
				} catch (IllegalAccessException e) {
					// nothing we can do with reflections on Unity
				}
			}
		}
		if (queue != null) {
			// One int per pixel; a 1080x1920 view needs 2,073,600 ints, about 8 MB.
			final int pixelCount = generalUnityView.getWidth() * generalUnityView.getHeight();
			final int[] pixels = new int[pixelCount];
			// The position reset below goes through Buffer so the call binds to Buffer.position,
			// which exists on every runtime.
			final IntBuffer buffer = IntBuffer.wrap(pixels);
			((Buffer) buffer).position(0);
			pixelReader = new PixelReader(pixels, buffer, generalUnityView.getWidth(), generalUnityView.getHeight(), screenshotCallback); //queue it for async glCall.
			queue.add(pixelReader);
		} // unable to read pixels.
	}

	private View findRootView(View[] providedViews) {
		final Activity activity = activityProvider.getCurrentActivity();
		if (activity != null) {
			final View decorView = activity.getWindow().getDecorView();
			if (decorView.isShown()) {
				return decorView;
			}
		}
		// by default, return the root of the views that were discovered under.
		return providedViews[0];
	}
}
