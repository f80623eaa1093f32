/*
 * Turns a shake, an onShake call or a menu request into user feedback. Each path takes dialogLock,
 * gathers session details and a screenshot through collectData unless a stored bundle is already
 * held, saves them in EntryStore and keeps the returned bundleId. A shake then shows a Yes/No
 * dialog, limited by the configured count; the menu skips the dialog. Yes opens
 * ProvideFeedbackActivity with the bundle id, or a browser view of a URL built from session data
 * when the options give one; No and cancel drop the stored bundle. The sensor side only registers
 * or unregisters the detector on the default accelerometer.
 */
package com.lanviza.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.library.api.ServerApi;
import com.lanviza.modules.capture.CapturedFrame;
import com.lanviza.modules.capture.FrameListener;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.core.SdkContext;
import com.lanviza.session.SessionSink;
import com.lanviza.session.SessionStore;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.ActivityUtils;
import com.lanviza.utils.EntryStore;
import com.lanviza.utils.Keys;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class ShakeFeedbackController {
    private static final String NO_INTERNET_MESSAGE = "There is no internet connection.";
    private static final String CONNECTION_FAILED_MESSAGE = "Could not connect. Please check your internet connection and restart the app.";

    private final SensorManager sensorManager;
    /**
     * Only mirrors the start and stop calls for isListening; it is not read back from the sensor
     * manager.
     */
    private boolean sensorActive;
    private ShakeDetector shakeDetector;
    private SdkContext sdk;
    private AlertDialog dialog;
    private float timestamp;
    /**
     * Non-null while collected details sit unused in EntryStore. The shake and menu paths then
     * reuse them without a new screenshot, and opening feedback, No or cancel clear it.
     */
    private Integer bundleId;
    private SessionSink activityProvider;
    private FeedbackOptions feedbackOptions;

    /**
     * Counts dialogs against the configured limit. It rises for each dialog shown and falls only
     * in dismissDialog or after a failed show, so answering Yes or No leaves it raised.
     */
    private int shownCount = 0;
    /**
     * One permit serializes handleShake and openFeedbackFromMenu. When data must be collected, the
     * permit stays held until the screenshot callback's finally block runs. A shake meanwhile is
     * dropped, since the capture it waits for runs on the same main thread; openFeedbackFromMenu
     * blocks until then.
     */
    private final Semaphore dialogLock = new Semaphore(1);

    public ShakeFeedbackController(SessionSink activityProvider, SdkContext sdk, Context context, SensorManager sensorManager) {
        this.activityProvider = activityProvider;
        this.sensorManager = sensorManager;

        // Without the activity in the manifest, this returns before the detector is created and
        // before sdk is stored.
        if (!ActivityUtils.hasActivityFor(context, ProvideFeedbackActivity.class)) {
            Log.w(Constants.TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }

        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(shakeListener);

        this.sdk = sdk;

        sensorActive = false;
    }

    private void handleShake() {

        // Every path below must release the permit exactly once: either right here in an early
        // return, or in the callback's finally block. Without the feedback screen in the manifest
        // sdk was not stored and feedback is not available.
        if (sdk == null || !dialogLock.tryAcquire()) {
            return;
        }

        // With a limit of 2, a third shake is ignored while the count is 2, and the permit is
        // returned at once.
        int shakeDialogLimit = sdk.getSdkConfig().getShakeDialogLimit();
        if (shownCount >= shakeDialogLimit) {
            dialogLock.release();
            return;
        }

        // Read now and kept for the callback, so the dialog is built on the activity that was
        // current at shake time, even if the capture ends later.
        final Activity activity = activityProvider.getCurrentActivity();
        if (activity == null) {
            Log.w(Constants.TAG, "onShake failed, can't find Activity");
            dialogLock.release();
            return;
        }

        if (dialog == null && !ProvideFeedbackActivity.isOpen) {
            // Counted before the capture starts; the catch block undoes this if the dialog cannot
            // be shown.
            shownCount++;

            final DataCallback callback = new DataCallback() {
                @Override
                public void onData(HashMap<String, Object> details) {
                    try {
                        if (details != null) {
                            // timestamp holds seconds since session start, taken from the
                            // collected details. It is not a sensor level.
                            timestamp = (Float) details.get(Keys.TIMESTAMP);
                            bundleId = EntryStore.getInstance().put(details);
                        }

                        Log.d(Constants.TAG, Keys.LOG_SHAKE_DIALOG + ", bundleId: " + bundleId);

                        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(activity);
                        builder.setTitle(Keys.SHAKE_DIALOG_TITLE);
                        builder.setMessage(Keys.SHAKE_DIALOG_MESSAGE);
                        builder.setCancelable(false);
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setOnCancelListener(cancelListener);
                        // bundleId is unboxed here. Both routes set it: either the put above
                        // stores it, or it was already held when onData got null.
                        builder.setPositiveButton("Yes", new PositiveClickListener(bundleId, timestamp));
                        builder.setNegativeButton("No", negativeClickListener);
                        dialog = builder.create();
                        dialog.show();
                    } catch (Throwable e) {
                        // No dialog is up, so it does not count toward the limit.
                        dialog = null;
                        shownCount--;
                        Log.w(Constants.TAG, "Could not show the feedback dialog", e);
                    } finally {
                        dialogLock.release();
                    }
                }
            };

            // A held bundle is reused: onData(null) runs at once, so its finally block releases
            // the permit before this method returns.
            if (bundleId == null) {
                collectData(callback);
            } else {
                callback.onData(null);
            }
            // The permit is not released here; the callback's finally block does that when the
            // capture ends.
            return;
        }

        // a dialog or the feedback screen is already showing
        dialogLock.release();
    }

    public void collectData(final DataCallback dataCallback) {
        // Both times are taken before the capture starts, so they mark the request, not the
        // screenshot. A session begun 90,500 ms ago gives 90.5.
        final float elapsedSeconds = (System.currentTimeMillis() - sdk.getSessionStartTime()) / 1000f;
        final double currentSeconds = System.currentTimeMillis() / 1000d;

        // The frame arrives later through onFrame and may be null, in which case the screenshot
        // entry is null.
        ScreenshotTask.startSingleShot(sdk, activityProvider, new FrameListener() {
            @Override
            public void onFrame(CapturedFrame frame) {
                
                // No server answer yet (feedback enabled by the begin attribute) means no store.
                SessionStore store = sdk.getSessionStore();
                HashMap<String, Object> details = new HashMap<String, Object>(7);
                details.put(Keys.SESSION_TOKEN, sdk.getSession().getTester());
                details.put(Keys.APP_TOKEN, sdk.getAppToken());
                details.put(Keys.USER_ID, sdk.getUserId());
                details.put(Keys.TIMESTAMP, elapsedSeconds);
                details.put(Keys.CURRENT_TIME, currentSeconds);
                details.put(Keys.FEEDBACK_OPTIONS, feedbackOptions);
                details.put(Keys.FEEDBACK_CONFIG, sdk.getSdkConfig().getFeedbackConfig());
                details.put(Keys.SERVER_API, new ServerApi(sdk.getEndpointUrl()));
                details.put(Keys.SCREEN_NAME, sdk.getCurrentScreenName());
                details.put(Keys.SCREENSHOT, frame == null ? null : frame.getBitmap());
                details.put(Keys.BUILD_ID, store == null ? null : store.getBuildId());
                details.put(Keys.DEVICE_INFO, sdk.getDeviceData().toString());
                details.put(Keys.APP_NAME, sdk.getBundleDisplayName());
                details.put(Keys.PROJECT_ID, store == null ? null : store.getProjectId());
                details.put(Keys.TESTER_ID, sdk.getTesterId());
                details.put(Keys.APP_VERSION, sdk.getBundleShortVersion());
                details.put(Keys.APP_VERSION_CODE, sdk.getBundleVersion());
                details.put(Keys.SDK_VERSION, "20190923-fa83304-1.9.14");
                details.put(Keys.ENDPOINT, sdk.getEndpointUrl());

                // With a null callback the capture still runs, but its details are dropped.
                if (dataCallback != null) {
                    dataCallback.onData(details);
                }
            }
        });

    }

    /**
     * Runs the same path as a sensor shake, so the limit and the lock apply.
     */
    public void onShake() {
        shakeListener.onShake();
    }

    public void dismissDialog() {
        if (dialog != null) {

            // Lowers the count but leaves the dialog field set, so handleShake still refuses and
            // reshowFeedback can rebuild the dialog from the held bundle.
            shownCount--;

            DialogUtils.dismiss(dialog);
        }
    }

    /**
     * Closes the dialog and drops its data, as the "No" button does, so a later shake opens a new
     * dialog and a resume brings nothing back.
     */
    public void hideForm() {
        negativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    public void reshowFeedback() {
        // Nulling the field lets handleShake pass its guard, and the kept bundleId means no new
        // capture. If dismissDialog took the count from 1 to 0, this takes it back to 1.
        if (dialog != null) {
            dialog = null;
            handleShake();
        }
    }

    public void openFeedbackFromMenu() {
        if (sdk == null) {
            return;
        }
        dialogLock.acquireUninterruptibly();

        if (activityProvider.getCurrentActivity() == null) {
            Log.w(Constants.TAG, "onShake failed, can't find Activity");
            dialogLock.release();
            return;
        }

        // Menu opens never change shownCount, so the shake limit does not apply here.
        if (dialog == null && !ProvideFeedbackActivity.isOpen) {
            final DataCallback callback = new DataCallback() {
                @Override
                public void onData(HashMap<String, Object> details) {
                    try {
                        if (details != null) {
                            timestamp = (Float) details.get(Keys.TIMESTAMP);
                            bundleId = EntryStore.getInstance().put(details);
                        }

                        Log.d(Constants.TAG, Keys.LOG_OPEN_FEEDBACK + ", bundleId: " + bundleId);

                        // There is no dialog on this path: the feedback screen or browser opens
                        // straight away.
                        openProvideFeedback(bundleId, timestamp);
                    } catch (Throwable e) {
                        Log.w(Constants.TAG, "Could not open the feedback form", e);
                    } finally {
                        dialogLock.release();
                    }
                }
            };

            if (bundleId == null) {
                collectData(callback);
            } else {
                callback.onData(null);
            }
            return;
        }

        // a dialog or the feedback screen is already showing
        dialogLock.release();
    }

    private class PositiveClickListener implements DialogInterface.OnClickListener {
        /**
         * Copies are taken when the dialog is built, so later changes to the fields do not alter
         * what this click opens.
         */
        private final int bundleId;
        private final float timestamp;

        public PositiveClickListener(int bundleId, float timestamp) {
            this.bundleId = bundleId;
            this.timestamp = timestamp;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismiss(ShakeFeedbackController.this.dialog);
            // Cleared so the next shake may show a new dialog.
            ShakeFeedbackController.this.dialog = null;
            openProvideFeedback(bundleId, timestamp);
        }
    }

    private void openProvideFeedback(int bundleId, float timestamp) {
        Activity activity = activityProvider.getCurrentActivity();
        // On this early return bundleId stays set, so the next request reuses the stored details.
        if (activity == null) {
            Log.w(Constants.TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }

        Log.d(Constants.TAG, "openPF " + bundleId);

        Intent intent;
        // Without a browser URL in the options, the in-app screen opens with only the bundle id;
        // otherwise a view intent opens the built URL.
        if (feedbackOptions == null || feedbackOptions.getBrowserUrl() == null) {
            intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(Keys.EXTRA_BUNDLE_ID, bundleId);
        } else {
            Uri uri = buildFeedbackUri(activity, feedbackOptions.getBrowserUrl(), timestamp);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        activity.startActivity(intent);
        // Only the in-app screen reads and then removes the stored bundle.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            EntryStore.getInstance().remove(bundleId);
        }
        // Cleared on both routes, so the next request captures fresh data.
        this.bundleId = null;
    }

    /**
     * appendQueryParam encodes each value, so the session URL goes in as it is.
     */
    private Uri buildFeedbackUri(Context context, String uri, float timestamp) {
        String sessionUrl = sdk.getSessionUrl();

        // Query parameters already in the configured URL stay, and the new ones follow them.
        Uri.Builder uriBuilder = Uri.parse(uri).buildUpon();
        appendQueryParam(uriBuilder, "sessionUrl", sessionUrl);
        // A timestamp of 90.5f becomes the text 90.5.
        appendQueryParam(uriBuilder, "timestamp", String.valueOf(timestamp));
        appendQueryParam(uriBuilder, "user", sdk.getUserId());

        appendQueryParam(uriBuilder, "platform", "android");
        appendQueryParam(uriBuilder, "packageName", ActivityUtils.getPackageName(context));
        appendQueryParam(uriBuilder, "versionName", ActivityUtils.getVersionName(context));
        appendQueryParam(uriBuilder, "versionCode", String.valueOf(ActivityUtils.getVersionCode(context)));
        appendQueryParam(uriBuilder, "screenName", sdk.getCurrentScreenName());

        return uriBuilder.build();
    }

    private Uri.Builder appendQueryParam(Uri.Builder uriBuilder, String key, String value) {
        // Null values are skipped, so with no user id there is no user parameter; an empty string
        // is still added.
        if (value != null) {
            uriBuilder.appendQueryParameter(key, value);
        }
        return uriBuilder;
    }

    /**
     * onData gets the freshly collected details, or null to mean the held bundle should be used.
     */
    public interface DataCallback {
        void onData(HashMap<String, Object> data);
    }

    /**
     * Drops the stored details so a later request captures new ones; the shown count stays as it
     * is.
     */
    private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.dismiss(ShakeFeedbackController.this.dialog);
            ShakeFeedbackController.this.dialog = null;

            EntryStore.getInstance().remove(ShakeFeedbackController.this.bundleId);
            ShakeFeedbackController.this.bundleId = null;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // The dialog is already going away, so only the field and the stored details are
            // cleared.
            ShakeFeedbackController.this.dialog = null;

            EntryStore.getInstance().remove(ShakeFeedbackController.this.bundleId);
            ShakeFeedbackController.this.bundleId = null;
        }
    };

    private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            handleShake();
        }
    };

    public void startListening() {
        sensorActive = true;
        // Readings come at the normal delay rate, and each one goes to the detector's
        // onSensorChanged.
        sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        sensorActive = false;
        sensorManager.unregisterListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public boolean isListening() {
        return sensorActive;
    }

    /**
     * Read twice: copied into the details at capture time, and checked again when feedback opens
     * to choose between the app screen and the browser.
     */
    public void setOptions(FeedbackOptions options) {
        feedbackOptions = options;
    }
}
