package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.config.SdkConfig;
import com.lanviza.crash.CrashHandler;
import com.lanviza.events.Event;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.core.SdkContext;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.network.NetworkState;
import com.lanviza.session.SessionSink;
import com.lanviza.upload.EventSink;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.FrameDiff;
import com.lanviza.utils.GlUtils;
import com.lanviza.utils.Keys;
import com.lanviza.utils.ScreenLayout;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screenshot capturing task.
 */
public class ScreenshotTask extends TimerTask {

	public interface ScreenshotListener {

		public void onStopped();

		public void onSent(int byteCount);

		public void onInterval(long intervalMillis);
	}

	private static enum UploadState {
		SENT,
		FAILED_ENCRYPTED,
		FAILED_UNENCRYPTED;

		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown name.
		 */
		public static UploadState fromName(String token) {
			return Enum.valueOf(UploadState.class, token);
		}

		/**
		 * Returns a fresh array, so callers may modify it.
		 */
		public static UploadState[] all() {
			return values().clone();
		}
	}

	public static final int SCREENSHOT_TYPE = 0;

	private final CaptureManager capturer;
	private ScreenshotRequest lastRequest;
	private final EventSink eventSink;
	private final SdkConfig settings;
	private final SdkContext sdk;
	private final ScreenshotListener listener;
	private ServerApi restClient;
	private BackoffTimer throttle;
	private volatile boolean cancelled = false;
	private boolean paused = false;
	/**
	 * Set when a capture or resend starts. Cleared by markSent, markFailed or an early return in
	 * captureRunnable. While it is set, run does nothing.
	 */
	private volatile boolean inFlight = false;
	private Bitmap bitmap = null;
	private CaptureEvent rawPixels = null;
	private ScreenLayout viewTree = null;
	private Set<String> textOnScreen = null;
	private List<ViewTarget> networkAds = null;
	private FrameDiff lastFrame = null;
	private long lastCaptureTime;
	/**
	 * No capture starts until cooldownStart plus the throttle interval; with a 1000 ms interval
	 * and a cooldown starting at 5000, the next capture waits until 6000.
	 */
	private volatile long cooldownStart = 0;
	private int sequence = 0;
	private UploadState uploadState = UploadState.SENT;
	private final HandlerThread captureThread;
	private final Handler captureHandler;
	private Encryptor encryptor = null;

	public ScreenshotTask(final EventSink anEventSink, final SdkConfig settings, final SdkContext sdk, final SessionSink sessionSink, final ScreenshotListener listener) {
		eventSink = anEventSink;
		this.settings = settings;
		this.sdk = sdk;
		this.listener = listener;
		this.throttle = new BackoffTimer(settings.getScreenshotInterval());
		// Each callback replaces the shared frame fields and posts captureRunnable to the capture
		// thread, where encoding and upload happen.
		this.capturer = new CaptureManager(CaptureManager.Mode.MULTIPLE_USE, settings, sessionSink, sdk.getSecureViewRegistry(), new CaptureListener() {
			@Override
			public void onCaptured(Bitmap bitmap, ScreenLayout layout, Set<String> inputValues, List<ViewTarget> networkViewTargets) {
				ScreenshotTask.this.bitmap = bitmap;
				ScreenshotTask.this.rawPixels = null;
				ScreenshotTask.this.networkAds = networkViewTargets;
				ScreenshotTask.this.viewTree = layout;
				ScreenshotTask.this.textOnScreen = inputValues;
				captureHandler.post(captureRunnable);
				sdk.getSession().withScreenshot(bitmap);
			}

			@Override
			public void onEvent(CaptureEvent event, long took) {
				// Capture duration feeds the backoff timer, which sets the interval checked in
				// run.
				ScreenshotTask.this.lastCaptureTime = took;
				throttle.adjust(lastCaptureTime);
				sdk.getSession().setEncoder(event);
				// For raw GL pixels the bitmap and layout data are cleared, so the runnable builds
				// the bitmap from rawPixels.
				ScreenshotTask.this.bitmap = null;
				ScreenshotTask.this.rawPixels = event;
				ScreenshotTask.this.networkAds = null;
				ScreenshotTask.this.viewTree = null;
				ScreenshotTask.this.textOnScreen = null;
				captureHandler.post(captureRunnable);
			}

			@Override
			public void onScreenshot(Bitmap bm, long took) {
				ScreenshotTask.this.lastCaptureTime = took;
				throttle.adjust(lastCaptureTime);
				sdk.getSession().withScreenshot(bm);
				ScreenshotTask.this.bitmap = bm;
				ScreenshotTask.this.rawPixels = null;
				ScreenshotTask.this.networkAds = null;
				ScreenshotTask.this.viewTree = null;
				ScreenshotTask.this.textOnScreen = null;
				captureHandler.post(captureRunnable);
			}

			@Override
			public SurfaceHolder wrapHolder(SurfaceHolder holder) {
				return new RecordingSurfaceHolder(holder);
			}
		});
		// A single thread handles every posted frame in order. After stop quits its looper,
		// further posts are dropped.
		captureThread = new HandlerThread("lanviza-screenshot-handler", 1);
		captureThread.start();
		captureHandler = new Handler(captureThread.getLooper());
	}

	@Override
	public void run() {
		if (cancelled) {
			return;
		} else if (restClient == null) {
			Log.d(Constants.TAG, "restClient is not set!!");
			return;
		} else if (paused) {
			return;
		} else if (settings.requiresConnectivity() && !NetworkState.isConnected()) {
			// Without connectivity the listener is told to stop, but the task stays scheduled and
			// checks again on the next tick.
			listener.onStopped();
			return;
		} else if (CrashHandler.isHandling()) {
			// We are currently creating crash report.
			// We do not want to capture this event.
			return;
		} else if (!sdk.isSessionActive())
			return;
		else if (inFlight) { // a capture or upload is still in progress
			return;
		} else if ((System.currentTimeMillis() - cooldownStart) < throttle.getInterval()) {
			return;
		} else if (uploadState != UploadState.SENT && lastRequest != null) {
			this.inFlight = true;
			resend(lastRequest);
			return;
		} else {
			this.inFlight = true;
			capturer.captureScreen(true);
		}
	}

	public void stop() {
		captureThread.quit();
	}

	public static void startSingleShot(SdkContext sdk, SessionSink sessionSink, FrameListener listener) {
		final TimeoutCaptureListener timeout = new TimeoutCaptureListener(listener);
		final CaptureManager manager = new CaptureManager(CaptureManager.Mode.SINGLE_USE, sdk.getSdkConfig(), sessionSink, sdk.getSecureViewRegistry(), timeout);
		// The timeout is scheduled before capturing so that a capture which never calls back still
		// yields a null frame after two seconds.
		timeout.scheduleTimeout();
		manager.captureScreen(true);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void onBitmap(Bitmap bitmap) {
		// CaptureManager gets the first chance at the bitmap; only if it declines is the bitmap
		// processed as a new frame.
		if (capturer.deliverBitmap(bitmap)) {
			// handled by the capture manager
			return;
		}
		this.bitmap = bitmap;
		this.rawPixels = null;
		captureHandler.post(captureRunnable);
	}

	public void setEncryptor(Encryptor encryptor) {
		this.encryptor = encryptor;
	}

	public void setRestClient(ServerApi restClient) {
		this.restClient = restClient;
	}

	public void enqueue(Runnable job) {
		capturer.setExternalCapture(job);
	}

	private Runnable captureRunnable = new Runnable() {

		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<WebView, String>(2);

		@Override
		public void run() {
			// GL pixels are converted by GlUtils; a null result abandons this frame and clears
			// inFlight.
			if (rawPixels != null) {
				final int[] pixels = GlUtils.readPixels(rawPixels.getPixels(), rawPixels.getWidth(), rawPixels.getHeight());
				if (pixels == null) {
					inFlight = false;
					return;
				} else {
					rawPixels.pixels = pixels;
					ScreenshotTask.this.bitmap = Bitmap.createBitmap(rawPixels.pixels, rawPixels.getWidth(), rawPixels.getHeight(), Bitmap.Config.ARGB_8888);
				}
			}
			if (bitmap == null) {
				inFlight = false;
				return;
			}
			// skip frames that did not change enough since the previous one
			if (lastFrame != null && !lastFrame.hasChanged(bitmap)) {
				ScreenshotTask.this.bitmap = null;
				ScreenshotTask.this.viewTree = null;
				ScreenshotTask.this.textOnScreen = null;
				inFlight = false;
				// Skipping still restarts the cooldown, so an unchanged screen is rechecked one
				// interval later.
				cooldownStart = System.currentTimeMillis();
				return;
			} else {
				// Only frames that pass the change check become the new comparison base.
				lastFrame = new FrameDiff(bitmap);
			}
			sendFrame(sdk.getCurrentScreenName() != null ? sdk.getCurrentScreenName() : "NONE", bitmap, viewTree, textOnScreen);
		}

		private void sendFrame(String screenName, Bitmap frame, ScreenLayout viewTree, Set<String> textOnScreen) {
			if (GlUtils.isBlank(frame)) {
				Log.d(Constants.TAG, Keys.LOG_NO_BITMAP);
				ScreenshotTask.this.bitmap = null;
				ScreenshotTask.this.viewTree = null;
				ScreenshotTask.this.textOnScreen = null;
				inFlight = false;
				cooldownStart = System.currentTimeMillis();
				return;
			}
			try {
				final long baseTimestamp = System.currentTimeMillis();
				buffer.reset();
				final int quality = settings.getScreenshotQuality();
				// The frame is scaled by the configured factor before JPEG compression; 1080x1920
				// at scale 0.5 gives 540x960.
				Bitmap.createScaledBitmap(frame,
						(int) (frame.getWidth() * settings.getScreenshotScale()),
						(int) (frame.getHeight() * settings.getScreenshotScale()),
						true)
						.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
				// The sequence grows once per encoded frame, and the side events and upload
				// headers all share that number.
				sequence++;

				// View tree and on-screen text events are queued only when no encryptor is set.
				if (encryptor == null && viewTree != null) {
					// view tree event
					final Map<String, Object> params = new HashMap<String, Object>(2);
					params.put("seq", sequence);
					params.put("viewNode", viewTree);
					Event event = new Event(23, params);
					eventSink.addEvent(event);
				}
				if (encryptor == null && textOnScreen != null && textOnScreen.size() > 0) {
					// text on screen event
					final Map<String, Object> params = new HashMap<String, Object>(2);
					params.put("seq", sequence);
					params.put("textOnScreen", new ArrayList<String>(textOnScreen));
					Event event = new Event(28, params);
					eventSink.addEvent(event);
				}
				final Map<String, String> params = new HashMap<String, String>(8);
				params.put("sessionToken", sdk.getSession().getToken());
				params.put("seq", String.valueOf(sequence));
				params.put("timestamp", String.valueOf(baseTimestamp));
				params.put(Keys.KEY_SCREEN_NAME, screenName);
				params.put("type", String.valueOf(SCREENSHOT_TYPE));
				params.put("lastScreenshotTime", String.valueOf(lastCaptureTime));
				params.put("interval", String.valueOf(throttle.getInterval()));
				if (networkAds != null && networkAds.size() > 0) {
					addAdExtra(networkAds, params);
				}
				// byteCount is the JPEG size before any encryption.
				final ScreenshotCallback callback = new ScreenshotCallback(buffer.size());
				final byte[] bytes = buffer.toByteArray();
				// lastRequest keeps the bytes as uploaded (encrypted when an encryptor is set), and
				// resend uploads these.
				lastRequest = new ScreenshotRequest(params, bytes, callback);
				if (encryptor != null) {
					Log.v(Constants.TAG, "Sending out encrypted screenshot of " + bytes.length + " bytes");
					final byte[] encrypted = encryptor.encrypt(bytes);
					lastRequest = new ScreenshotRequest(params, encrypted, callback);
					Log.v(Constants.TAG, "Encrypted array is " + encrypted.length + " bytes");
					callback.setEncrypted(true);
					restClient.uploadEncryptedScreenshot(params, encrypted, callback);
				} else {
					callback.setEncrypted(false);
					restClient.uploadScreenshot(params, bytes, callback);
				}
			} catch (GeneralSecurityException e) {
				// encryption failed: the frame is dropped, so the next run captures a new one.
				markSent();
			} catch (Throwable e) {
				// Any other error counts as done: markSent drops the request so it is not retried.
				Log.e(Constants.TAG, Keys.LOG_SEND_ERROR, e);
				markSent();
			}
		}

		// Only the first target is reported. Its first WebView supplies a destination URL if one
		// is recorded for it, and the JSON is URI-encoded into the single extra header.
		private void addAdExtra(List<ViewTarget> viewTarget, Map<String, String> params) throws JSONException {
			String clickUrl = null;
			final List<View> webViews = (List<View>) ViewUtils.findViewsOfType(viewTarget.get(0).getView(), WebView.class);
			if (webViews != null && webViews.size() > 0) {
				final WebView wv = (WebView) webViews.get(0);
				if (webViewUrls.containsKey(wv)) clickUrl = webViewUrls.get(wv);
			}
			final JSONObject obj = new JSONObject();
			final JSONArray ads = new JSONArray();
			final JSONObject adObj = new JSONObject();
			adObj.put("network", viewTarget.get(0).getName());
			final JSONArray adRect = new JSONArray();
			adRect.put(viewTarget.get(0).getBounds().left);
			adRect.put(viewTarget.get(0).getBounds().top);
			adRect.put(viewTarget.get(0).getBounds().right);
			adRect.put(viewTarget.get(0).getBounds().bottom);
			adObj.put("rect", adRect);
			if (clickUrl != null) adObj.put("destinationUrl", clickUrl);
			ads.put(adObj);
			obj.put("ads", ads);
			params.put("extra", Uri.encode(obj.toString()));
		}
	};

	/**
	 * Repeats the upload path chosen by uploadState; run only calls this when uploadState is not
	 * SENT.
	 */
	private void resend(final ScreenshotRequest request) {
		try {
			Log.d(Constants.TAG, "Resending previous screenshot");
			switch (uploadState) {
			case FAILED_ENCRYPTED:
				restClient.uploadEncryptedScreenshot(request.headers, request.body, request.callback);
				break;
			case FAILED_UNENCRYPTED:
				restClient.uploadScreenshot(request.headers, request.body, request.callback);
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			Log.e(Constants.TAG, Keys.LOG_SEND_ERROR, e);
			markSent();
		}
	}

	/**
	 * Keeps lastRequest so the next run resends it once the cooldown has passed.
	 */
	private void markFailed(boolean encrypted) {
		uploadState = encrypted ? UploadState.FAILED_ENCRYPTED : UploadState.FAILED_UNENCRYPTED;
		inFlight = false;
		cooldownStart = System.currentTimeMillis();
	}

	/**
	 * Clears the pending request, so the next run captures a new frame.
	 */
	private void markSent() {
		uploadState = UploadState.SENT;
		lastRequest = null;
		bitmap = null;
		inFlight = false;
		cooldownStart = System.currentTimeMillis();
	}

	private class ScreenshotCallback extends ResponseCallback {

		private boolean encrypted = false;
		private int byteCount;

		private ScreenshotCallback(int byteCount) {
			this.byteCount = byteCount;
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			super.onFailure(e, errorResponse);
			Log.d(Constants.TAG, "Failed to send screenshot # " + ScreenshotTask.this.sequence + ", Message: " + e.getMessage());
			// A failed upload notifies onStopped before the retry state is set.
			listener.onStopped();
			markFailed(encrypted);
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			listener.onSent(byteCount);
			markSent();
		}

		void setEncrypted(boolean useEncryption) {
			this.encrypted = useEncryption;
		}
	}
}
