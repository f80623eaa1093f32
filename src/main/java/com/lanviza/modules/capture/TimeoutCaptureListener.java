package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.lanviza.utils.ScreenLayout;

import java.util.List;
import java.util.Set;

/**
 * Delivers exactly one result to the FrameListener. Whichever comes first, a capture callback or
 * the two-second timeout, wins, and every later call is ignored because done stays true.
 */
public class TimeoutCaptureListener implements CaptureListener {

	private static final int TIMEOUT_MS = 2000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FrameListener listener;
	private boolean done = false;

	public TimeoutCaptureListener(FrameListener listener) {
		this.listener = listener;
	}

	/**
	 * Posts to the main looper. The runnable locks this instance so it cannot interleave with the
	 * synchronized callbacks.
	 */
	public void scheduleTimeout() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (TimeoutCaptureListener.this) {
					if (done) return;
					if (TimeoutCaptureListener.this.listener != null)
						TimeoutCaptureListener.this.listener.onFrame(null);
					done = true;
				}
			}
		}, TIMEOUT_MS);
	}

	@Override
	public synchronized void onCaptured(
			Bitmap bitmap,
			ScreenLayout layout,
			Set<String> textFields,
			List<ViewTarget> networkAds) {
		if (done) return;
		if (listener != null) {
			if (bitmap != null) {
				Bitmap frame = Bitmap.createBitmap(bitmap);
				listener.onFrame(new CapturedFrame(frame, layout));
			} else {
				listener.onFrame(null);
			}
		}
		done = true;
	}

	@Override
	public synchronized SurfaceHolder wrapHolder(SurfaceHolder holder) {
		return new RecordingSurfaceHolder(holder);
	}

	@Override
	public synchronized void onEvent(CaptureEvent e, long took) {
		if (done) return;
		if (listener != null) listener.onFrame(null);
		done = true;
	}

	@Override
	public synchronized void onScreenshot(Bitmap bitmap, long took) {
		if (done) return;
		if (listener != null) {
			if (bitmap != null) {
				Bitmap frame = Bitmap.createBitmap(bitmap);
				listener.onFrame(new CapturedFrame(frame, null));
			} else {
				listener.onFrame(null);
			}
		}
		done = true;
	}
}
