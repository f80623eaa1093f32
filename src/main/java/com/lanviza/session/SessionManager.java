/*
 * Runs one recording session at a time for the SDK. It asks the server to start a session, then
 * wires the event queue, collectors, log reader and screenshot task to the session the server
 * returns, and tears them all down when the session stops. startSessionWithPreviousUrl sends the
 * start request. handleServerResponse either installs the hooks on the session's timer or handles
 * a failure code, such as an update offer or an endpoint redirect. Activity lifecycle callbacks
 * feed lifecycleListener, which pauses and resumes collection, stops the session after a
 * background timeout and restarts it on return. The readyToStart flag allows only one start
 * request in flight, and sdkEnvironment exposes this manager's state to the modules it owns.
 */
package com.lanviza.session;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.ConfigStore;
import com.lanviza.Constants;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.config.SdkConfig;
import com.lanviza.config.SdkConfigParser;
import com.lanviza.core.Module;
import com.lanviza.core.SdkContext;
import com.lanviza.crash.CrashCallback;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashReporter;
import com.lanviza.events.DefaultTypeEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.ReasonEvent;
import com.lanviza.events.TextLogEvent;
import com.lanviza.events.TypedEvent;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.library.network.HttpClientFactory;
import com.lanviza.library.network.NetworkState;
import com.lanviza.library.api.ServerApi;
import com.lanviza.modules.app.AppModule;
import com.lanviza.modules.audio.AudioRecorder;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.modules.capture.CapturedFrame;
import com.lanviza.modules.capture.FrameListener;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.modules.capture.SecureViewRegistry;
import com.lanviza.modules.distribution.DistributionChecker;
import com.lanviza.modules.feedback.FeedbackSender;
import com.lanviza.modules.logcat.LogFileReader;
import com.lanviza.modules.logcat.LogFilter;
import com.lanviza.modules.logcat.LogListener;
import com.lanviza.modules.logcat.LogReader;
import com.lanviza.modules.logcat.LogcatReader;
import com.lanviza.modules.logging.LoggingModule;
import com.lanviza.modules.metrics.CollectorGroup;
import com.lanviza.modules.metrics.MetricsModule;
import com.lanviza.modules.metrics.collectors.ActivityStateTracker;
import com.lanviza.modules.metrics.collectors.ConnectivityTracker;
import com.lanviza.modules.metrics.collectors.DataTracker;
import com.lanviza.modules.metrics.collectors.FrameTracker;
import com.lanviza.modules.metrics.collectors.LocationTracker;
import com.lanviza.modules.metrics.collectors.MemoryCpuTracker;
import com.lanviza.modules.metrics.collectors.MotionTracker;
import com.lanviza.modules.metrics.collectors.PhoneStateTracker;
import com.lanviza.modules.metrics.collectors.WifiTracker;
import com.lanviza.modules.session.LastScreenshotManager;
import com.lanviza.modules.session.SessionCrashState;
import com.lanviza.modules.tracking.TrackingModule;
import com.lanviza.modules.user.UserAttributes;
import com.lanviza.feedback.ShakeFeedbackController;
import com.lanviza.update.AutoUpdater;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.upload.EventSink;
import com.lanviza.utils.ActivityUtils;
import com.lanviza.utils.AesEncryptor;
import com.lanviza.utils.DeviceDataCollector;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.Keys;
import com.lanviza.utils.ModuleManager;
import com.lanviza.utils.NoOpEncryptor;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.RootViews;
import com.lanviza.utils.RsaCipher;
import com.lanviza.utils.SecureRandomHelper;
import com.lanviza.utils.StackTraceUtils;
import com.lanviza.utils.WindowEventInterceptor;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CrashCallback so that CrashHandler can pass crashes to onCrash. The callback is
 * installed at session start when crash reporting is enabled, in initialize, and again five
 * seconds after the hooks are installed.
 */
public class SessionManager implements CrashCallback {
    public final static String DISCARD_TEST_TAG = "TS_DISCARD_TEST";

    /**
     * Log lines with this tag are not recorded. LogEventListener parses their message as an
     * integer view id and adds it to the secure view registry.
     */
    private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";
    /**
     * Parses a redirect expiry as a plain day. The parsed Date is midnight at the start of that
     * day in the default time zone, so a redirect ends as soon as its expiry day begins.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Already has the https scheme, the trailing slash and the services path, so normalizeEndpoint
     * returns it unchanged.
     */
    private static final String SERVICES_URL = "https://api.skylark.example/services/";
    /**
     * Receives every session and auto-update notification. addSessionListener keeps entries
     * unique, and the list is iterated directly in timer, callback and crash paths.
     */
    private List<SessionStateListener> sessionListeners = new ArrayList<>();
    private Context appContext;
    private DeviceInfo deviceInfo;
    /**
     * Wall-clock milliseconds when the current start request was made, and 0 before the first
     * start. All event timestamps are measured from it, and the session length limit is counted
     * from it.
     */
    private long sessionStartTime = 0;
    /**
     * Replaced by a fresh object each time stopSessionInternal runs. It is also the monitor that
     * the stop path, the log reader switch and the screenshot setup lock on. Its tester token
     * stays null until the server answers "ok".
     */
    private RecordingSession session = new RecordingSession();
    /**
     * Null until applySessionOptions first runs. showFeedbackIfEnabled returns early while it is
     * null, so startSession applies the cached options before it builds the feedback controller.
     */
    private SdkConfig sessionOptions = null;
    private ScreenshotTask screenshotTask;
    private Timer backgroundTimer;
    private TimerTask backgroundTimerTask;
    private String currentScreenName = null;
    private boolean inBackground = false;
    private boolean activityPaused = false;
    /**
     * Cleared while a start request is outstanding, so that a second start returns at once.
     * serverCallback.onFinish and a "fail" response set it back.
     */
    boolean readyToStart = true;
    private FrameTracker frameTracker;
    private CollectorGroup collectorGroup;
    private LocationTracker locationTracker;
    /**
     * Holds at most one runnable that was queued before a screenshot task existed. installHooks
     * passes it to the new task and clears it.
     */
    private Runnable pendingScreenshotTask;
    private LanviZa.LogEventFilter logEventFilter = null;
    /**
     * Stays null until setPublicKey succeeds, and from then on encrypts every log message. A
     * NoOpEncryptor stands in when the key could not be set up, which also blocks a second
     * setPublicKey.
     */
    private Encryptor encryptor = null;
    /**
     * Set by setPublicKey and rerun by every startSession, so that each new session object gets
     * the encrypted key event queued once.
     */
    private Runnable encryptionSetupTask = null;
    /**
     * Time in the background before the session is stopped. The default is 180000 ms, or three
     * minutes. A successful start response can override it with backgroundTimeUntilStopSession.
     */
    public int backgroundTimeoutMs = 3 * 60 * 1000;
    ModuleManager moduleManager = new ModuleManager();
    private FeedbackOptions feedbackOptions;
    LogReader logReader;
    SessionStore sessionStore;
    ShakeFeedbackController feedbackController;
    private SessionSink lifecycleCallbacks;
    private String appToken;
    private CrashReporter crashReporter;
    private String lastSessionUrl;
    private AudioRecorder audioRecorder;
    private DeviceDataCollector deviceDataCollector = new DeviceDataCollector();
    String endpointUrl = SERVICES_URL;
    private HttpClientFactory httpClientFactory = new HttpClientFactory();
    /**
     * Field initializers run in textual order, so endpointUrl and httpClientFactory must be
     * declared above this line for the first client to be built with them. configStore depends on
     * eventQueue in the same way.
     */
    ServerApi httpClient = httpClientFactory.create(endpointUrl);
    EventSink eventQueue = new EventSink();
    private ConfigStore configStore = new ConfigStore(eventQueue);
    /**
     * One listener shared by every log reader this manager starts. Its tie-break counters for
     * equal timestamps therefore carry across reader switches.
     */
    final LogListener logSink = new LogEventListener();
    /**
     * Starts as NONE so that pause and resume calls made before the first view scan have something
     * to act on.
     */
    private WindowEventInterceptor.State viewScanState = WindowEventInterceptor.NONE;
    /**
     * When the update flow finishes and no session is running, onFinish starts a new session with
     * the update offer suppressed.
     */
    private AutoUpdater autoUpdater = new AutoUpdater(new AutoUpdater.AutoUpdateListener() {
        @Override
        public void onFinish(int reason) {
            // Reasons 2 and 3 count as dismissal, and 0, 1, 5, 6 and 7 as download failure. Other
            // values notify neither.
            if (reason == AutoUpdater.STATUS_DECLINED || reason == AutoUpdater.STATUS_COMPLETED) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDismissed();
                }
            }

            if (reason == AutoUpdater.STATUS_PARSE_FAILED || reason == AutoUpdater.STATUS_MANIFEST_MISSING
                    || reason == AutoUpdater.STATUS_NO_ACTIVITY || reason == AutoUpdater.STATUS_PERMISSION_MISSING
                    || reason == AutoUpdater.STATUS_NO_DOWNLOAD_URL) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDownloadFailed();
                }
            }

            // The update offer came from a failed start, so no session is running. The restart
            // asks the server to skip the upgrade check.
            if (!sdkEnvironment.isSessionActive()) {
                restartSessionWithoutUpgrade(reason);
            }
        }

        // The update activity reports each download start as a retry.
        @Override
        public void onRetry() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadStarted();
            }
        }

        // The update activity is dismissed once its download completed.
        @Override
        public void onDismiss() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadCompleted();
            }
        }
    });

    /**
     * Runs every 60 seconds on the session timer. It queues an Event with type 0 and flushes the
     * queue right away, instead of waiting for the queue's own schedule.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (eventQueue != null) {
                Event event = new Event(0);
                eventQueue.addEvent(event);
                eventQueue.flush();
            }
        }
    }

    /**
     * Scans the current root views.
     */
    private class ViewScanTask extends TimerTask {
        @Override
        public void run() {
            // A null array means the root views could not be read. The scan is skipped and the
            // previous viewScanState stays in place.
            View[] views = RootViews.getRootViews();
            if (views == null)
                return;

            for (View view : views) {
                // Only the state of the last scanned view is kept, and paused or resumed at once
                // with the collectors; each scan brings the other views' states in line with them.
                viewScanState = WindowEventInterceptor.scan(view, eventQueue, sessionOptions, secureViewRegistry);

                if (collectorGroup.isPaused())
                    viewScanState.pause();
                else
                    viewScanState.resume();
            }
        }
    }

    /**
     * Stops the session once it is longer than the configured limit
     */
    private class SessionLimitTask extends TimerTask {
        @Override
        public void run() {
            // The limit is in milliseconds, and listeners get whole seconds by integer division.
            // For example, 600000 becomes 600, and Math.floor leaves that unchanged.
            logVerbose("Session is longer than limit of " + Math.floor(sessionOptions.getSessionLengthLimit() / 1000) + " seconds");
            for (SessionStateListener listener : sessionListeners) {
                listener.onSessionLengthReached(sessionOptions.getSessionLengthLimit() / 1000);
            }
            // The final event and one more collector run are queued before the collectors stop and
            // the session is torn down, so that the last samples still reach the queue.
            eventQueue.addEvent(new DefaultTypeEvent());
            collectorGroup.run();
            collectorGroup.stop();
            stopSessionInternal();
        }
    }

    private class CrashReportTask extends TimerTask {
        @Override
        public void run() {
            // Installed with a delay by installHooks. This puts this manager back as the crash
            // callback after the session has run for five seconds.
            CrashHandler.setCallback(SessionManager.this);
        }
    }

    /**
     * Holds the system services
     */
    private class DeviceInfo {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        /**
         * The services are looked up once per DeviceInfo. startSession builds a new one on each
         * start, and initialize and checkDistribution can build one before any session exists.
         */
        public DeviceInfo(Context context) {
            this.packageManager = context.getPackageManager();
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Turns each log line from a LogReader into a queued event. Lines are dropped if they carry
     * the secure-view tag, if they are refused by the built-in LogFilter or by the app's
     * LogEventFilter, or if they are older than the session.
     */
    class LogEventListener implements LogListener {
        /**
         * lastTimestamp holds the microsecond offset last seen. sameTimestampCount counts how many
         * later lines shared it, and is used to give them distinct timestamps.
         */
        long lastTimestamp = 0;
        int sameTimestampCount = 0;
        LogFilter eventFilter = new LogFilter();

        @Override
        public void onLog(long epochTimeMs, String level, String tag, String message) {
            try {
                if (SECURE_VIEW_ID_KEY.equals(tag)) {
                    // A message that is not a number throws NumberFormatException here. The outer
                    // catch drops the line silently.
                    Integer secureViewId = Integer.valueOf(message);
                    secureViewRegistry.addId(secureViewId);
                    return;
                }

                if (!eventFilter.accept(level, tag, message)) {
                    return;
                }

                // Read once into a local, so that a concurrent setLogEventFilter(null) cannot
                // clear it between the null check and the call.
                LanviZa.LogEventFilter filter = logEventFilter;
                if (filter != null) {
                    if (!filter.accept(level, tag, message)) {
                        return;
                    }
                }

                if (epochTimeMs < sdkEnvironment.getSessionStartTime()) {
                    // user might have stopped current session and start a new one
                    // ignore the data, it's too old!
                    return;
                }

                // Offsets are computed from the start time of the current session. A line logged
                // exactly at the start gets 0.0.
                double timestamp = computeTimestampMicros(epochTimeMs, sdkEnvironment.getSessionStartTime());

                // Only the message is encrypted. Its UTF-8 bytes are encrypted and Base64-encoded
                // without line breaks, while the level and tag stay readable.
                if (encryptor != null) {
                    eventQueue.addEvent(new TextLogEvent(
                            timestamp,
                            level,
                            tag,
                            Base64.encodeToString(encryptor.encrypt(message.getBytes("UTF-8")), Base64.NO_WRAP)
                    ));
                } else {
                    eventQueue.addEvent(new LogEvent(timestamp, level, tag, message));
                }
            } catch (Throwable ignored) {
                // could be encoding exception, just ignore/drop this log message
            }
        }

        /**
         * Turns an epoch time into seconds since the session start and makes timestamps that share
         * a millisecond unique. With start 1000 and lines at 1500, 1500 and 1500, the offset is
         * 500 ms or 500000 µs, so the results are 0.5, then 0.500001, then 0.500002. The next
         * different millisecond resets the counter.
         */
        double computeTimestampMicros(long epochTimeMs, long sessionStartTimeMs) {
            long timestampMs = epochTimeMs - sessionStartTimeMs;
            long timestampMicros = timestampMs * 1000;

            if (lastTimestamp == timestampMicros) {
                sameTimestampCount++;
                timestampMicros += sameTimestampCount;
            } else {
                sameTimestampCount = 0;
                lastTimestamp = timestampMicros;
            }

            double timestamp = timestampMicros;
            timestamp /= 1000000;

            return timestamp;
        }

        /**
         * A failing LogFileReader is replaced by a LogcatReader that reports to this same
         * listener. When any other reader fails, the failure is only recorded as a type-3 event
         * and flushed, and no further reader is tried.
         */
        @Override
        public void onError() {
            synchronized (session) {
                if (logReader instanceof LogFileReader) {
                    if (session == null) {
                        logVerbose("Don't start LogcatReader, there is no session!");
                        return;
                    }
                    logVerbose("LogFileReader fail, start LogcatReader");
                    logReader.stop();
                    logReader = new LogcatReader(this);
                    logReader.start();
                    logVerbose("Started a new log reader " + logReader);
                } else {
                    eventQueue.addTypeEvent(3);
                    eventQueue.flush();
                }
            }
        }
    }

    LoggingModule logModule = null;
    /**
     * Shared by every start request. A failed connection leaves the SDK recording into the queue's
     * offline mode and tells the modules.
     */
    private ResponseCallback serverCallback = new ResponseCallback() {

        @Override
        public void onSuccess(String response) {
            handleServerResponse(response);
        }

        @Override
        public void onFailure(Throwable error, String responseString) {
            logVerbose("Could not connect to server endpoint " + endpointUrl + ", setting event queue to offline mode");
            eventQueue.addTypeEvent(1);
            eventQueue.enableOfflineMode();

            moduleManager.onOffline();
        }

        @Override
        public void onFinish() {
            // Runs after either outcome, so that a later begin or restart is no longer refused by
            // the single-start guard.
            readyToStart = true;
        }
    };
    /**
     * Collects views and view ids that are kept out of reports. Its hidden ids are sent,
     * comma-joined, with every request built by buildCommonParams.
     */
    private SecureViewRegistry secureViewRegistry = new SecureViewRegistry();
    final UserAttributes userAttributes;
    private final SessionCrashState crashState;

    /**
     * The field initializers have already run by now, so sdkEnvironment exists when the modules
     * receive it. The modules are registered in this order, and moduleManager calls them in the
     * same order when it forwards to them.
     */
    public SessionManager() {
        logModule = new LoggingModule(sdkEnvironment);
        moduleManager.addModule(logModule);

        userAttributes = new UserAttributes(sdkEnvironment);
        crashState = new SessionCrashState();

        moduleManager.addModule(userAttributes);
        moduleManager.addModule(crashState);
        moduleManager.addModule(new TrackingModule(sdkEnvironment));
        moduleManager.addModule(new LastScreenshotManager(sdkEnvironment));
        moduleManager.addModule(new MetricsModule(sdkEnvironment));
        moduleManager.addModule(new AppModule(sdkEnvironment));
    }

    /**
     * Cancels the pending stop task and then the timer thread itself. The timer is nulled, so that
     * a later background entry creates a new one.
     */
    private void cancelBackgroundTimer() {
        if (backgroundTimerTask != null)
            backgroundTimerTask.cancel();
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Matches by simple class name only, so an activity with that name in any package counts. A
     * null activity is never matched.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        if (activity == null) {
            return false;
        }

        return activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    /**
     * Mark view as excluded from all reports
     */
    public void registerSecureView(View view) {
        secureViewRegistry.hide(view);
    }

    /**
     * Add Security type to the given view
     */
    public void addSecureViewId(Integer viewId) {
        secureViewRegistry.addId(viewId);
    }

    /**
     * Log a network event.
     */
    public void logNetworkEvent(URI url, String httpMethod, int code, long requestTime, long responseTime,
                                long sentBytes, long receivedBytes, String error) {
        // Network events are only recorded during an active session. Otherwise the call only logs
        // a hint and returns.
        if (!sdkEnvironment.isSessionActive()) {
            Log.d(Constants.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map<String, String> vars = new HashMap<String, String>(2);
        // errorCode is always "-1". The caller's error text goes into errorMessage unchanged, even
        // when it is null.
        vars.put("errorCode", "-1");
        vars.put("errorMessage", error);
        vars.put("host", url.getHost());
        vars.put("method", httpMethod);
        vars.put("received", String.valueOf(receivedBytes));
        vars.put("responseCode", String.valueOf(code));
        // Both times are in milliseconds, so a request at 12000 with a response at 12350 gives
        // "350".
        vars.put("responseTime", String.valueOf(responseTime - requestTime));
        vars.put("sent", String.valueOf(sentBytes));
        vars.put("url", url.toString());

        Event event = new Event(24, vars);
        // Integer division truncates the offset to whole seconds. With a session start of 10000
        // and a request at 12500, the time is 2.
        event.setTime((requestTime - sessionStartTime) / 1000);
        eventQueue.addEvent(event);
    }

    /**
     * Hide the feedback form
     */
    public void hideFeedbackForm() {
        if (feedbackController != null) {
            feedbackController.hideForm();
        }
    }

    public void logUserEvent(String type) {
        // Delegates to the MethodRecorder, which sends to whatever event queue startSession
        // attached last.
        userEventTracker.recordMethod(type);
    }

    /**
     * Returns the crash-state flag for whether the previous session crashed, read through the
     * given context.
     */
    public boolean isEventCollectionEnabled(Context context) {
        return crashState.didLastSessionCrash(context);
    }

    public void startSettingsTracking() {
        // This method and the following one-line methods forward directly to configStore, which
        // holds tags, metrics, gesture and label settings and was built over the same event queue.
        configStore.startSettingsTracking();
    }

    public void stopSettingsTracking() {
        configStore.stopSettingsTracking();
    }

    /**
     * @param tag tester defined session tag
     */
    public void addSessionTag(String tag) {
        configStore.addSessionTag(tag);
    }

    /**
     * @param tag tester defined session tag
     */
    public void removeSessionTag(String tag) {
        configStore.removeSessionTag(tag);
    }

    public void logMetric(String key, String value, float timestamp) {
        configStore.logMetric(key, value, timestamp);
    }

    /**
     * Start gesture recording
     */
    public void startGestureRecording() {
        configStore.startGestureRecording();
    }

    public void setUserLabel(String label) {
        configStore.setUserLabel(label);
    }

    /**
     * Stop gesture recording
     */
    public void stopGestureRecording() {
        configStore.stopGestureRecording();
    }

    public void setScaleFactor(float factor) {
        configStore.setScaleFactor(factor);
    }

    public void flushEvents() {
        configStore.flushEvents();
    }

    /**
     * Checks for a new app distribution
     *
     * @param context  the context of your application
     * @param appToken your token key
     * @param listener callback for download or error
     */
    public void checkDistribution(Context context, String appToken, DistributionStatusListener listener) {
        // A null context is logged and ignored. Otherwise the application context and device info
        // are cached here, because this path can run before any session.
        if (context == null) {
            Log.e(Constants.TAG, "Context cannot be null");
            return;
        }

        // try to cache with application context

        appContext = context.getApplicationContext();
        deviceInfo = new DeviceInfo(appContext);

        // Uses the cached redirect endpoint if one has not expired, with a one-off client. The
        // shared httpClient and endpointUrl stay unchanged.
        String url = normalizeEndpoint(getEndpoint(context, endpointUrl));
        ServerApi client = httpClientFactory.create(url);
        DistributionChecker checker = new DistributionChecker(sdkEnvironment, client);

        checker.checkDistribution(appToken, listener);
    }

    public void setLogEventFilter(LanviZa.LogEventFilter filter) {
        this.logEventFilter = filter;
    }

    public void logScreenChange(String name) {
        // Only a change of name queues an event, so resuming the same screen twice records it
        // once. A null name is queued each time, because the stored name stays null.
        if (currentScreenName == null || !currentScreenName.equals(name)) {
            currentScreenName = name;

            Map<String, String> vars = new HashMap<String, String>(2);
            vars.put("name", name);

            Event event = new Event(18, vars);
            eventQueue.addEvent(event);
        }
    }

    /**
     * Only swaps the factory. The current client remains until setEndpoint, beginSession or a
     * later start creates one from the new factory.
     */
    public void setHttpClientFactory(HttpClientFactory factory) {
        this.httpClientFactory = factory;
    }

    /**
     * Replaces the HTTP client factory and recreates the client for the current endpoint.
     *
     * @param factory the new factory
     */
    public void replaceHttpClientFactory(HttpClientFactory factory) {
        // Recreates the client at once from the current endpoint, unlike setHttpClientFactory.
        this.httpClientFactory = factory;
        this.httpClient = httpClientFactory.create(endpointUrl);
    }

    /**
     * Builds the fields that every server request shares. appContext and deviceInfo must already
     * be set by a start, initialize or checkDistribution, because the target SDK lookup reads
     * deviceInfo.packageManager.
     */
    private Map<String, String> buildCommonParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put(Keys.APP_TOKEN, appToken);
        params.put(Keys.SDK_VERSION, "20190923-fa83304-1.9.14");
        params.put(Keys.PROTOCOL_VERSION, "" + 2);
        params.put("platform", sdkEnvironment.getPlatform());
        params.put("bundleVersion", sdkEnvironment.getBundleVersion());
        params.put("bundleShortVersion", sdkEnvironment.getBundleShortVersion());
        params.put("bundleDisplayName", sdkEnvironment.getBundleDisplayName());
        params.put("bundleIdentifier", sdkEnvironment.getBundleIdentifier());
        params.put("testerId", sdkEnvironment.getTesterId());
        params.put("isService", (ProcessUtils.isServiceRunningInOwnProcess(appContext) ? "1" : "0"));
        params.put("targetSdkVersion", String.valueOf(ActivityUtils.getTargetSdkVersion(deviceInfo.packageManager, ActivityUtils.getPackageName(appContext))));
        // Secure ids are joined with commas, so registered ids 5 and 9 become "5,9". An empty
        // registry gives an empty string.
        String secureViewIds = TextUtils.join(",", secureViewRegistry.getHiddenIds());
        params.put(Keys.SECURE_VIEW_IDS, secureViewIds);

        return params;
    }

    /**
     * After the first server response, the SessionStore's options are used. Before that, the last
     * options saved in the "lanviza.preferences" file are read, and the result is null when none
     * were saved.
     */
    private String getCachedOptions(Context context) {
        if (sessionStore != null) {
            return sessionStore.getOptions();
        }

        return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getString("options", null);
    }

    private int getCachedTesterId(Context context) {
        // Returns 0 when nothing is stored. getTesterId in sdkEnvironment turns any value that is
        // not positive into null.
        return sessionStore == null ? context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getInt("testerId", 0) : sessionStore.getTesterId();
    }

    public void beginSession(Context context, String newToken) {
        beginSessionWithAttributes(context, newToken, null);
    }

    public void beginSessionWithAttributes(Context context, String newToken, Map<String, String> sessionAttributes) {
        // A begin is refused only while a session is active and no start is in flight. If a start
        // is pending, the call goes on and updates the attributes, endpoint and token, but
        // startSession's own guard then returns.
        if (sdkEnvironment.isSessionActive() && readyToStart) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return;
        }

        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // no internet permission...
            Log.e(Constants.TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // Attributes are stored before the start request is built, so that this session's request
        // can use them.
        configStore.setAttributes(sessionAttributes);

        // override endpoint if cached
        endpointUrl = normalizeEndpoint(this.getEndpoint(context, endpointUrl));
        httpClient = httpClientFactory.create(endpointUrl);

        this.appToken = newToken;

        // Lifecycle callbacks are registered once per manager, and later begins reuse them until
        // unregisterLifecycle drops them. registerActivityLifecycleCallbacks exists only from API
        // 14, so the registration is skipped on older versions.
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new SessionSink(context, lifecycleListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Application app = (Application) context.getApplicationContext();
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }

        startSession(context);
    }

    /**
     * Sends a start request outside startSessionWithPreviousUrl, with the same single-start guard.
     * It reuses the previous sessionStartTime and does not rebuild collectors, options or the
     * feedback controller.
     */
    private void restartSessionWithoutUpgrade(int reason) {
        if (!readyToStart) {
            // session is being initializing, don't do another start!
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        readyToStart = false;

        logVerbose("Restarting Session With No Upgrade");

        RequestParams params = new RequestParams(buildCommonParams());
        params.put(Keys.START_TIME, String.valueOf(sessionStartTime));
        params.put(Keys.DEVICE_DATA, sdkEnvironment.getDeviceData().toString());
        params.put(Keys.INSTALLER, ActivityUtils.getInstallerPackageName(appContext));
        params.put("wifi", (NetworkState.isWifiEnabled() ? "on" : "off"));
        params.put("identity", userAttributes.getIdentity());
        try {
            // org.json accepts single-quoted keys, so this parses to {"ignore-auto-update":true}.
            // The options string is sent as the serialized object.
            JSONObject options = new JSONObject("{'ignore-auto-update':true}");
            params.put("options", options.toString());
        } catch (JSONException jex) {
            // just send request without options
        }

        httpClient.startSession(params, serverCallback);

        if (eventQueue != null) {
            // Records the update result on the queue so that it is sent once the restarted session
            // attaches to the queue.
            eventQueue.addEvent(new ReasonEvent(reason));
        }
    }

    public void sendFeedback(String aFeedback) {
        // Seconds since the session start as a float. A feedback 90500 ms after the start is sent
        // as 90.5.
        float timestamp = (System.currentTimeMillis() - sessionStartTime) / 1000.0f;

        RequestParams parameters = new RequestParams(buildCommonParams());
        // Sends the current session's tester token, which is null if no session has started.
        parameters.put("sessionToken", session.getTester());
        parameters.put("text", aFeedback);
        parameters.put("timestamp", String.valueOf(timestamp));

        httpClient.sendFeedback(parameters, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String responseString) {
                Log.e(Constants.TAG, "Failed to send user feedback: " + responseString, error);
            }

            @Override
            public void onSuccess(String s) {
                Log.v(Constants.TAG, "Nice! Feedback sent " + s);
            }
        });
    }

    public void updateLocation(Location location) {
        // A location is only used when options are loaded, a tracker exists and location is
        // enabled. The tracker stores it and immediately queues an update.
        if (sessionOptions != null && locationTracker != null && sessionOptions.isLocationEnabled()) {
            locationTracker.setLocation(location);
            locationTracker.update();
        }
    }

    public void addAudioSample(AudioSample sample) {
        // Samples that arrive before the first start, when there is no recorder yet, are dropped.
        if (audioRecorder != null) {
            audioRecorder.addSample(sample);
        }
    }

    public void logCustomEvent(String name) {
        // Queued even when no session is active. The queue decides whether it is kept.
        HashMap<String, Object> eventData = new HashMap<String, Object>(1);
        eventData.put("name", name);
        Event event = new Event(25, eventData);
        eventQueue.addEvent(event);
    }

    public void setUserId(String aUserId) {
        userAttributes.setUserId(aUserId);
    }

    public boolean addUserAttribute(String key, String value) {
        return userAttributes.addAttribute(key, value);
    }

    public void addUserAttributes(String key, Map<String, Object> attributes) {
        userAttributes.addAttributes(key, attributes);
    }

    public String getSessionUrl() {
        return sdkEnvironment.getSessionUrl();
    }

    public void stopSession() {
        // The type-19 event is only queued when there is a live session to tell. The local
        // teardown below runs in every case.
        if (sdkEnvironment.isSessionActive()) {
            // Session can be running already.
            // send a stopped command to remote server
            eventQueue.addTypeEvent(19);
        }

        stopSessionInternal();
    }

    /**
     * Tears down everything that startSession and installHooks built, under the lock of the
     * session object being retired. It is called from user stop, from the session limit task and
     * from the background timeout.
     */
    private void stopSessionInternal() {
        synchronized (session) {
            // unhook all
            moduleManager.stop();

            // Local copy, because session is replaced below and the timer must come from the old
            // object. resumeAll later passes lastSessionUrl as the previous session URL, linking
            // the next session to this one.
            RecordingSession currentSession = session;

            // keep this before we create a new session object
            lastSessionUrl = getSessionUrl();

            logVerbose("Stop session: " + lastSessionUrl);

            // stop the interval
            Timer sessionTimer = currentSession.getTimer();
            // The session timer carries the collectors, view scans, heartbeat, crash callback
            // task, screenshot task and limit task. Cancelling it stops all of them at once.
            if (sessionTimer != null) {
                sessionTimer.cancel();
                sessionTimer.purge();
            }

            // stop the queue until further notice
            if (eventQueue != null) {
                // Shut down here, and reopened by startSessionWithPreviousUrl through
                // setSessionEnded(false).
                eventQueue.shutdown();
            }

            // stop screen recorder...
            if (screenshotTask != null) {
                screenshotTask.stop();
                screenshotTask = null;
            }

            // logcat recorder
            if (logReader != null) {
                logReader.stop();
                logReader = null;
            }

            cancelBackgroundTimer();

            // From now on, isSessionActive is false, because the new object has no tester token
            // until a server answers.
            session = new RecordingSession();

            // throw event to all subscribers
            for (SessionStateListener listener : sessionListeners) {
                listener.onSessionStopped();
            }
        }
    }

    public void logException(Throwable throwable) {
        moduleManager.logException(throwable);
    }

    public void logError(String message) {
        moduleManager.logError(message);
    }

    /**
     * @param context Android context
     */
    void startSession(Context context) {
        startSessionWithPreviousUrl(context, null);
    }

    /**
     * @param context         Android context
     * @param previousSession url of the previous session
     */
    void startSessionWithPreviousUrl(Context context, final String previousSession) {
        // Returns at once while another start request is outstanding. readyToStart is cleared
        // below and set again by serverCallback.onFinish or a failure response.
        if (!readyToStart) {
            // session is being initializing, don't do another start!
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        logVerbose("Using Skylark server endpoint: " + endpointUrl);

        readyToStart = false;
        logVerbose("Starting new session, " + this + ", previous session url = " + previousSession + ". 1.9.14");

        // save the session start
        sessionStartTime = System.currentTimeMillis();
        // The queue still holds the stopped session until the server answers; what is queued
        // meanwhile belongs to this one.
        eventQueue.setSessionEnded(false);

        userEventTracker.attachSink(eventQueue);

        appContext = context.getApplicationContext();
        moduleManager.setContext(appContext);

        // if we previously had a session running, mark the previous session
        if (previousSession != null) {
            // Links the new session to the one stopped earlier. resumeAll passes lastSessionUrl
            // here when it restarts after a stop.
            eventQueue.addTypedEvent(18, "previousSessionUrl", previousSession);
        }

        // The context's class name serves as the first screen name. Starting from an activity
        // records that activity's class.
        String screenName = context.getClass().getName();
        logScreenChange(screenName);

        // When crash reporting is disabled in the config store, the default uncaught-exception
        // handler is put back instead of this callback.
        boolean enableCrashReporter = configStore.getBoolean("enableCrashReporter", true);
        if (enableCrashReporter) {
            CrashHandler.setCallback(this);
        } else {
            CrashHandler.restoreDefaultHandler();
        }

        // Each start rebuilds the crash reporter on the current client and uploads the crash
        // reports and feedback files left in the files directory.
        crashReporter = new CrashReporter(httpClient, sdkEnvironment.getFilesPath());
        crashReporter.sendStoredReports();
        FeedbackSender.sendFeedback(sdkEnvironment.getFilesPath(), httpClient);

        audioRecorder = new AudioRecorder(sdkEnvironment);
        // Device info is refreshed for the current application context before NetworkState and the
        // trackers read its services.
        deviceInfo = new DeviceInfo(appContext);

        NetworkState.init(deviceInfo.connectivityManager, deviceInfo.wifiManager);

        // The collector group and location tracker are recreated on each start. installHooks fills
        // the group once the server has answered.
        collectorGroup = new CollectorGroup();
        locationTracker = new LocationTracker(eventQueue, deviceInfo.locationManager);
        eventQueue.setPersistentPath(sdkEnvironment.getFilesPath());
        String cachedOptions = getCachedOptions(appContext);
        if (cachedOptions != null) {
            Log.d(Constants.TAG, "Cached options was found '" + cachedOptions + "'");
        }
        // Applies the cached options, or the defaults when none are cached, so that sessionOptions
        // is non-null before the feedback controller reads it.
        applySessionOptions(cachedOptions);

        setupFeedbackController();

        RequestParams params = new RequestParams(buildCommonParams());
        params.put(Keys.START_TIME, String.valueOf(sessionStartTime));
        params.put(Keys.DEVICE_DATA, sdkEnvironment.getDeviceData().toString());
        params.put(Keys.INSTALLER, ActivityUtils.getInstallerPackageName(appContext));
        params.put(Keys.WIFI, (NetworkState.isWifiEnabled() ? "on" : "off"));
        params.put(Keys.IDENTITY, userAttributes.getIdentity());

        // Both crash fields come from the persisted crash state of the previous run.
        boolean lastSessionCrashed = crashState.didLastSessionCrash(appContext);
        params.put(Keys.LAST_SESSION_CRASHED, (lastSessionCrashed ? "true" : "false"));

        long lastSessionCrashedTime = crashState.lastSessionCrashedTime(appContext);
        if (lastSessionCrashedTime > 0) {
            // Sent in whole seconds. A crash 120000 ms ago is sent as "120".
            long ago = (System.currentTimeMillis() - lastSessionCrashedTime) / 1000;
            params.put(Keys.LAST_CRASH_AGO, String.valueOf(ago));
        }

        String group = configStore.getOption(Keys.GROUP);
        if (group != null) {
            params.put(Keys.GROUP, group);
        }

        String signatureHash = ActivityUtils.getSignatureHash(appContext);
        if (signatureHash != null) {
            params.put(Keys.SIGNATURE_HASH, signatureHash);
        }

        String ignoreAutoUpdate = configStore.getOption("ignore-auto-update");
        if (ignoreAutoUpdate != null) {
            params.put("ignore-auto-update", ignoreAutoUpdate);
        }

        // The flag tells the server that events will be encrypted. It is only set once
        // setPublicKey has created an encryptor.
        if (encryptor != null) {
            params.put(Keys.ENCRYPTION, "1");
        }

        if (encryptionSetupTask != null) {
            // Queues the encrypted key for this new session object before the start request goes
            // out.
            encryptionSetupTask.run();
        }

        httpClient.startSession(params, serverCallback);
    }

    private void setupFeedbackController() {
        // Any earlier controller stops listening before it is replaced, so that only one shake
        // listener stays registered.
        if (feedbackController != null) {
            closeFeedbackController();
            feedbackController = null;
        }

        // Built with the lifecycle callbacks. When this runs before beginSession has registered
        // them, the callbacks field is still null.
        feedbackController = new ShakeFeedbackController(lifecycleCallbacks, sdkEnvironment, appContext, deviceInfo.sensorManager);
        if (feedbackOptions == null) {
            // Default options are created once and kept, so later rebuilds reuse the same options.
            feedbackOptions = new FeedbackOptions.Builder().build();
        }
        feedbackController.setOptions(feedbackOptions);
        showFeedbackIfEnabled();
    }

    private void closeFeedbackController() {
        if (feedbackController != null) {
            feedbackController.stopListening();
        }
    }

    private void showFeedbackIfEnabled() {
        if (feedbackController == null || sessionOptions == null) {
            return;
        }

        // When the config store has no enableFeedbackForm option, the session options alone decide
        // whether shake is enabled. When it has one, the option overrides them: "shake|button"
        // starts listening, and "button" does not.
        String enableFeedbackForm = configStore.getOption("enableFeedbackForm", null);
        if (enableFeedbackForm == null) {
            if (sessionOptions.isShakeFeedbackEnabled()) {
                feedbackController.startListening();
            }
            return;
        }

        enableFeedbackForm = enableFeedbackForm.trim();
        // Only the whole string is trimmed. "shake | button" splits into "shake " and " button",
        // and neither matches "shake".
        List<String> feedbackTypes = Arrays.asList(enableFeedbackForm.split("\\|"));

        if (feedbackTypes.contains("shake")) {
            feedbackController.startListening();
        }
    }

    private void onBackgroundEnter() {
        inBackground = true;
        // With background recording allowed, collection keeps running in the background. Feedback
        // listening and screenshots are paused either way.
        if (sessionOptions != null && !sessionOptions.isBackgroundRecordingEnabled()) {
            stopCollection();
        }

        closeFeedbackController();
        pauseScreenshots();
    }

    public void onActivityPaused() {
        // Unlike a background entry, pausing an activity always stops collection, whatever the
        // background recording option says.
        activityPaused = true;
        pauseAll();
    }

    private void onBackgroundExit() {
        inBackground = false;
        resumeAll();
    }

    public void onActivityResumed() {
        activityPaused = false;
        resumeAll();
    }

    private void pauseAll() {
        closeFeedbackController();
        stopCollection();
        pauseScreenshots();
    }

    private void resumeAll() {
        // Both flags must be clear, so coming back from the background with an activity still
        // paused resumes nothing.
        if (activityPaused || inBackground) {
            return;
        }

        // Expects the lifecycle callbacks to be registered, which beginSession does.
        final Activity activity = lifecycleCallbacks.getCurrentActivity();

        // restart the session if it was stopped
        if (!sdkEnvironment.isSessionActive() && appToken != null) {
            // No restart happens while the update dialog or the update activity is on screen,
            // which keeps a restart from racing the update flow.
            if (appContext != null && !autoUpdater.isDialogShowing() && !isAutoUpdateActivity(activity)) {
                startSessionWithPreviousUrl(appContext, lastSessionUrl);
            }
        }

        showFeedbackIfEnabled();
        startCollection();

        // resume an already running screenshot task
        resumeScreenshots();
    }

    private void stopCollection() {
        // Expects startSession to have created collectorGroup. Log reading pauses too, so logs
        // written in the background are not read while it is paused.
        if (logReader != null) {
            logReader.pause();
        }

        collectorGroup.pause();
        viewScanState.pause();
    }

    private void startCollection() {
        if (logReader != null) {
            logReader.resume();
        }

        collectorGroup.resume();
        viewScanState.resume();
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    public void takeScreenshotNow() {
        // Calls the task's run on the calling thread, in addition to its scheduled runs every 250
        // ms.
        if (screenshotTask != null) {
            screenshotTask.run();
        }
    }

    public void saveBitmap(Bitmap bitmap) {
        if (screenshotTask != null) {
            screenshotTask.onBitmap(bitmap);
        }
    }

    public void queueScreenshotTask(Runnable runnable) {
        if (screenshotTask != null) {
            screenshotTask.enqueue(runnable);
        } else {
            // Only one pending runnable is kept. A second call before the task exists replaces the
            // first.
            pendingScreenshotTask = runnable;
        }
    }

    /**
     * Parses the start response. On "ok", it attaches the queue to the new session, installs the
     * hooks and notifies listeners. On "fail", it releases the start guard and handles an update
     * offer, a redirect, or stored options. Parse errors, including a missing status or code, are
     * caught and logged.
     */
    private void handleServerResponse(String response) {
        logVerbose("Received server response");

        try {

            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.getString("status");
            if (status != null && status.equals("fail")) {
                int code = jsonResponse.optInt("code", 0);
                // Code 107 only logs and returns. It neither notifies listeners nor changes
                // readyToStart here, which leaves that to serverCallback.onFinish.
                if (code == 107) {
                    Log.e(Constants.TAG, "Failed to initialize Skylark, this is probably the wrong SDK App " + "Token. Please use the token from https://app.skylark.example/settings/#app-token and referer to the documentation for more " + "information");
                    return;
                }
            }

            if (status != null && status.equals("ok")) {
                String token = jsonResponse.getString("sessionToken");
                String url = jsonResponse.getString("endpointAddress");
                // The session gets its token, and a sender created for the returned endpoint
                // address. isSessionActive becomes true from this point.
                session.start(token, httpClientFactory, url);

                // The response is stored, and its options replace the cached ones applied at
                // start.
                sessionStore = new SessionStore(appContext, jsonResponse, endpointUrl);
                applySessionOptions(sessionStore.getOptions());

                // A saved id of -1 means no build was recorded. With a saved 41 and a current 42,
                // a type-15 event carries 41 and 42 is saved.
                int lastBuildId = sessionStore.getSavedBuildId();
                if (lastBuildId != -1) {
                    // there we had a last build. appending the last build id
                    // back to the session, if it's a new build.
                    int buildId = sessionStore.getBuildId();
                    if (lastBuildId != buildId) {
                        eventQueue.addTypedEvent(15, "previousBuildId", lastBuildId);
                        sessionStore.saveBuildId(buildId);
                    }
                }

                if (jsonResponse.has("credentials")) {
                    JSONObject credentials = jsonResponse.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secretKey = credentials.getString("secret");
                    sessionStore.saveCredentials(testerId, secretKey);
                }

                // The queue gets the session and its sender before it is started and flushed, so
                // events held since the start request go to this session.
                eventQueue.setSession(session);
                eventQueue.setClient(session.getSender());
                eventQueue.start();
                eventQueue.flush();

                // override last session
                String cachedSessionName = ProcessUtils.getOwnServiceClassName(appContext);
                // A previous session token stored under the same service class name is ended on
                // the server. The new token then replaces it, so each process name keeps one
                // entry.
                String lastSession = sessionStore.popPreviousSessionToken(cachedSessionName);
                if (lastSession != null) {
                    sessionStore.sendSessionEnd(lastSession);
                }
                sessionStore.savePreviousSessionToken(session.getTester(), cachedSessionName);

                if (jsonResponse.has("sessionUrl")) {
                    session.setToken(jsonResponse.getString("sessionUrl"));
                }

                // The server value replaces the default background timeout for later background
                // entries.
                if (jsonResponse.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeoutMs = jsonResponse.getInt("backgroundTimeUntilStopSession");
                }

                moduleManager.onSessionStarted(appContext, jsonResponse);

                // Installing hooks needs the session timer that session.start created above.
                installHooks();

                for (SessionStateListener listener : sessionListeners) {
                    listener.onSessionStarted(getSessionUrl());
                    listener.onNoAutoUpdateAvailable();
                }

                reportNewRelicUrl();
            } else if (status != null && status.equals("fail")) {
                // set to ready
                readyToStart = true;

                // getInt throws when the code is missing. That throw skips the listener calls
                // below and is logged by the outer catch.
                int code = jsonResponse.getInt("code");

                // notify session fail
                for (SessionStateListener listener : sessionListeners) {
                    listener.onSessionFailed();
                }

                if (code != 101) {
                    // only notify when version is actually the latest
                    for (SessionStateListener listener : sessionListeners) {
                        listener.onNoAutoUpdateAvailable();
                    }
                }

                if (code == 101) {
                    // The update details are parsed before listeners are called, because they read
                    // the upgrade URL from the auto updater.
                    autoUpdater.parseUpdateInfo(jsonResponse);

                    for (SessionStateListener listener : sessionListeners) {
                        listener.onAutoUpdateAvailable(autoUpdater.getUpgradeUrl());
                    }
                    autoUpdater.showUpdate(lifecycleCallbacks.getCurrentActivity(), false);
                } else if (code == 122) {
                    // redirect code
                    String host = jsonResponse.getString(Keys.REDIRECT_HOST);
                    // The expiry is optional. A null expiry is saved as no expiry, so the redirect
                    // then lasts until it is replaced.
                    String expires = jsonResponse.optString(Keys.REDIRECT_EXPIRES, null);
                    saveEndpoint(appContext, host, expires);

                    setEndpoint(getEndpoint(appContext, endpointUrl));

                    // readyToStart was set again above, so this start goes through, this time
                    // against the redirect host.
                    startSession(appContext);
                } else {
                    // NOT a new build, store server response
                    sessionStore = new SessionStore(appContext, jsonResponse, endpointUrl);
                    applySessionOptions(sessionStore.getOptions());

                    setupFeedbackController();

                    // No session's queue sends the event files left on disk, so a background
                    // uploader takes them to the server.
                    new BackgroundUploader(appContext, sdkEnvironment).scheduleUpload();
                    logVerbose("Start session fail (code: " + code + ")");
                }
            } else {
                logVerbose("Can't start session");
            }
        } catch (Throwable jsonException) {
            // if something goes wrong parsing errors, just notify:
            logErrorWithThrowable("Throwable", jsonException);
        }
    }

    /**
     * Looks up an optional class by reflection and sets the session URL on it as an attribute. Any
     * failure, including the class being absent, is swallowed.
     */
    private void reportNewRelicUrl() {
        try {
            Class<?> newRelicClass = Class.forName("com.newrelic.agent.android.NewRelic");
            Method setAttributeMethod = newRelicClass.getMethod("setAttribute", String.class, String.class);
            setAttributeMethod.invoke(null, "LanviZa URL", getSessionUrl());
        } catch (Throwable e) {
            // NewRelic is not available
        }
    }

    /**
     * A null string gives an empty option array and so the parser's defaults. "a,b" splits into
     * ["a","b"]. The queue's connectivity handling follows the new options.
     */
    private void applySessionOptions(String rawOptions) {
        String options[] = new String[0];
        if (rawOptions != null) {
            options = rawOptions.split(",");
        }
        sessionOptions = new SdkConfigParser(appContext, configStore).parse(options);
        eventQueue.setConnectivity(sessionOptions);
    }

    /**
     * Builds the collectors that the options enable and schedules every recurring task on the
     * session timer. It returns early when the session has no timer, which means it has not been
     * started.
     */
    private void installHooks() {
        logVerbose("Installing hooks");

        // Only a session started from a server response has a timer, so nothing is scheduled
        // before that response.
        Timer timer = session.getTimer();
        if (timer == null) {
            logVerbose("Can't install hooks, there is no valid session");
            return;
        }

        if (sessionOptions.isLogcatEnabled()) {
            // The file-based reader is used when /dev/log/main exists, and logcat is used
            // otherwise. Either reader reports to the shared logSink.
            boolean hasLogcat = isLogcatAvailable();
            logReader = hasLogcat ? new LogFileReader(logSink) : new LogcatReader(logSink);
            logReader.start();
        }

        if (sessionOptions.isMotionEnabled()) {
            MotionTracker motionTracker = new MotionTracker(eventQueue, deviceInfo.sensorManager);
            collectorGroup.add(motionTracker);
        }

        if (sessionOptions.isFrameTrackingEnabled()) {
            frameTracker = new FrameTracker(eventQueue);
            collectorGroup.add(frameTracker);
        }

        if (sessionOptions.isActivityStateEnabled()) {
            ActivityStateTracker activityStateTracker = new ActivityStateTracker(eventQueue, deviceInfo.activityManager);
            collectorGroup.add(activityStateTracker);
        }

        if (sessionOptions.isPhoneStateEnabled()) {
            if (hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)) {
                PhoneStateTracker phoneStateTracker = new PhoneStateTracker(eventQueue, deviceInfo.telephonyManager);
                collectorGroup.add(phoneStateTracker);
            } else {
                // When phone state is enabled but READ_PHONE_STATE is missing, only a type-10
                // event is queued and no tracker is added. A missing Wi-Fi permission gives type 9
                // below.
                eventQueue.addTypeEvent(10);
            }
        }

        setupFeedbackController();

        if (sessionOptions.isWifiEnabled()) {
            if (hasPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiTracker wifiTracker = new WifiTracker(eventQueue, NetworkState.getWifiManager());

                collectorGroup.add(wifiTracker);
            } else {
                eventQueue.addTypeEvent(9);
            }
        }

        if (sessionOptions.isDataTrackingEnabled()) {
            DataTracker dataTracker = new DataTracker(eventQueue, sdkEnvironment);
            collectorGroup.add(dataTracker);
        }

        // Memory/CPU and connectivity are always collected, whatever the options say.
        MemoryCpuTracker memAndCpu = new MemoryCpuTracker(eventQueue);
        collectorGroup.add(memAndCpu);

        ConnectivityTracker connectivityTracker = new ConnectivityTracker(eventQueue, deviceInfo.connectivityManager);
        collectorGroup.add(connectivityTracker);

        // The collector group and the view scan run at once and then every second. The heartbeat
        // runs every 60 seconds.
        timer.schedule(collectorGroup, 0, 1000);

        timer.schedule(new ViewScanTask(), 0, 1000);

        // Schedule the heartbeat task
        timer.schedule(new HeartbeatTask(), 0, 60 * 1000);

        // Enable the crash reporter after 5 seconds
        boolean enableCrashReporter = configStore.getBoolean("enableCrashReporter", true);
        if (enableCrashReporter) {
            // A one-shot task that runs after 5000 ms.
            timer.schedule(new CrashReportTask(), 5 * 1000);
        }

        if (sessionOptions != null && sessionOptions.isScreenshotsEnabled()) {
            synchronized (session) {
                // Any earlier screenshot task is stopped under the session lock before it is
                // replaced, so that only one runs against the queue.
                if (screenshotTask != null) {
                    screenshotTask.stop();
                }
                screenshotTask = new ScreenshotTask(
                        eventQueue,
                        sessionOptions,
                        sdkEnvironment,
                        lifecycleCallbacks,
                        new ScreenshotTask.ScreenshotListener() {
                            @Override
                            public void onStopped() {
                                onDataNetworkLost();
                            }

                            @Override
                            public void onInterval(long millis) {
                                Log.d(Constants.TAG, "Screenshot took " + millis + " Millis, ScreenshotTask is aborted!");
                                // A screenshot that took too long cancels the whole task for this
                                // session and records a type-11 event.
                                screenshotTask.cancel();
                                eventQueue.addTypeEvent(11);
                            }

                            @Override
                            public void onSent(int size) {
                                if (frameTracker != null) {
                                    frameTracker.record(ScreenshotTask.SCREENSHOT_TYPE, size);
                                }
                                onDataNetworkRestored();
                            }
                        });

                screenshotTask.setEncryptor(encryptor);
                screenshotTask.setRestClient(session.getSender());

                // Work queued before the task existed is passed on here, once.
                if (pendingScreenshotTask != null) {
                    screenshotTask.enqueue(pendingScreenshotTask);
                    pendingScreenshotTask = null;
                }

                timer.schedule(screenshotTask, 0, 250);
            }
        }

        // A limit of -1 means no limit. Otherwise SessionLimitTask fires once after the limit in
        // milliseconds.
        if (sessionOptions.getSessionLengthLimit() != -1) {
            timer.schedule(new SessionLimitTask(), sessionOptions.getSessionLengthLimit());
        }
    }

    /**
     * A null context is treated as lacking the permission.
     */
    private boolean hasPermission(Context ctx, String permission) {
        if (ctx == null) {
            logVerbose("Can't check if " + permission + " exist, context is null");
            return false;
        }

        return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends a crash report built from the common params, device data, user data, message and stack
     * trace. During an active session with screenshots enabled, the report waits for one captured
     * frame. Otherwise it is sent at once with a null frame.
     */
    @Override
    public void onCrash(final Thread thread, final Throwable throwable) {
        FrameListener listener = new FrameListener() {
            @Override
            public void onFrame(CapturedFrame frame) {
                Map<String, String> params = buildCommonParams();
                params.put("deviceData", sdkEnvironment.getDeviceData().toString());
                params.put("userId", sdkEnvironment.getUserId());
                params.put("sessionAttributes", sdkEnvironment.getUserAttributes().toString());
                params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                params.put("message", throwable.getMessage());
                params.put("stackTrace", StackTraceUtils.getStackTraceString(throwable));

                crashReporter.sendReport(session.getTester(), params);

                moduleManager.onCrash(appContext, frame);
            }
        };

        // Pending events are flushed first, so that they are sent before the report.
        if (sdkEnvironment.isSessionActive()) {
            // session can be turned off before a crash!
            eventQueue.flushAndSchedule();

            if (sessionOptions != null && sessionOptions.isScreenshotsEnabled()) {
                ScreenshotTask.startSingleShot(sdkEnvironment, lifecycleCallbacks, listener);
            } else {
                listener.onFrame(null);
            }
        } else {
            listener.onFrame(null);
        }
    }

    private void onDataNetworkRestored() {
        // Acts only on a change from disabled to enabled. It queues a type-15 event with data
        // "true" and flushes what piled up while disabled.
        if (sdkEnvironment.isSessionActive() && !session.isEnabled()) {
            session.setEnabled(true);

            Map<String, String> vars = new HashMap<String, String>(2);
            vars.put("data", "true");
            Event event = new Event(15, vars);
            eventQueue.addEvent(event);

            Log.d(Constants.TAG, "Data network is available again");

            eventQueue.flush();
        }
    }

    private void onDataNetworkLost() {
        // Acts only on a change from enabled to disabled, and queues the matching event with data
        // "false" without flushing.
        if (sdkEnvironment.isSessionActive() && session.isEnabled()) {
            session.setEnabled(false);

            Map<String, String> vars = new HashMap<String, String>(2);
            vars.put("data", "false");
            Event event = new Event(15, vars);
            eventQueue.addEvent(event);

            Log.d(Constants.TAG, "Data network is unavailable");
        }
    }

    /**
     * Prepares crash handling before any session. It throws for a null context or token, and also
     * when the token differs from one already given.
     */
    public void initialize(Context context, String appToken) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (appToken == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        // Repeating the same token is allowed. Passing "B" after "A" throws
        // InvalidParameterException.
        if (this.appToken != null && !appToken.equals(this.appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        }

        appContext = context.getApplicationContext();
        this.appToken = appToken;

        // Device info and crash reporter are created only while no session has a tester token, and
        // only if absent.
        if (session.getTester() == null) {
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo(appContext);
            }

            if (crashReporter == null) {
                crashReporter = new CrashReporter(httpClient, sdkEnvironment.getFilesPath());
            }
        }

        CrashHandler.setCallback(this);
    }

    private static void logVerbose(String str) {
        Log.v(Constants.TAG, str);
    }

    private static void logErrorWithThrowable(String str, Throwable e) {
        Log.e(Constants.TAG, str, e);
    }

    /**
     * Decides which log reader installHooks builds.
     */
    private static boolean isLogcatAvailable() {
        return new File("/dev/log/main").exists();
    }

    public void setFeedbackOptions(FeedbackOptions options) {
        // Options set before a controller exists are kept and applied when setupFeedbackController
        // builds one.
        feedbackOptions = options;
        if (feedbackController != null) {
            feedbackController.setOptions(feedbackOptions);
        }
    }

    public void setEndpoint(String endpointUrl) {
        // The endpoint is normalized first, and the client is rebuilt from the current factory.
        this.endpointUrl = normalizeEndpoint(endpointUrl);
        this.httpClient = this.httpClientFactory.create(this.endpointUrl);
    }

    private String normalizeEndpoint(String endpoint) {
        // if given endpoint is http:// instead of https:// or didn't have scheme, fix it
        if (endpoint.contains("http://")) {
            endpoint = endpoint.replace("http", "https");
        } else if (!endpoint.contains("https")) {
            endpoint = "https://" + endpoint;
        }

        // must end with slash
        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }

        // must end with the "services/" endpoint
        if (!endpoint.contains("services")) {
            endpoint += "services/";
        }

        return endpoint;
    }

    public void logVerboseEvent(String tag, String message) {
        if (eventQueue == null) {
            return;
        }

        try {
            // Seconds since the session start as a double. A message 2500 ms after the start gets
            // 2.5. Unlike the log listener, no tie-break is applied.
            double timestamp = (System.currentTimeMillis() - sdkEnvironment.getSessionStartTime()) / 1000.0;

            if (encryptor != null) {
                eventQueue.addEvent(new TextLogEvent(
                        timestamp,
                        "V",
                        tag,
                        Base64.encodeToString(encryptor.encrypt(message.getBytes("UTF-8")), Base64.NO_WRAP)));
            } else {
                eventQueue.addEvent(new LogEvent(timestamp, "V", tag, message));
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Add a new file attachment to current session.
     *
     * @param file the file you would like to attach
     */
    public void attachFile(File file) {
        moduleManager.attachFile(file);
    }

    /**
     * Open feedback form
     */
    private void triggerFeedbackForm() {
        if (feedbackController != null) {
            // Opens the form through the same path as a shake.
            feedbackController.onShake();
        }
    }

    /**
     * Returns the saved redirect endpoint, or the default when none is saved. An expiry that
     * cannot be parsed, or whose day has begun, also gives the default.
     */
    String getEndpoint(Context context, String defaultEndpoint) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        String endpoint = pref.getString(Keys.ENDPOINT, defaultEndpoint);
        String expires = pref.getString(Keys.ENDPOINT_EXPIRES, null);

        if (expires == null) {
            return endpoint;
        }

        try {
            Date now = new Date();
            // The expiry parses to midnight at the start of its day, so the redirect ends when
            // that day begins.
            if (now.after(DATE_FORMAT.parse(expires))) {
                return defaultEndpoint;
            }
        } catch (Exception e) {
            return defaultEndpoint;
        }

        return endpoint;
    }

    void saveEndpoint(Context context, String endpoint, String expiresAt) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);

        // apply writes asynchronously. Reads through the same SharedPreferences object see the new
        // values at once.
        pref.edit().putString(Keys.ENDPOINT, endpoint).putString(Keys.ENDPOINT_EXPIRES, expiresAt).apply();
    }

    public void addSessionListener(SessionStateListener listener) {
        // A listener that is already registered is not added again.
        if (!sessionListeners.contains(listener)) {
            sessionListeners.add(listener);
        }
    }

    /**
     * Sets up encryption of log messages and screenshots. A random AES key and IV are sent under
     * the RSA public key once per session, and an AesEncryptor is created from them. A key that
     * cannot be used leaves a NoOpEncryptor and queues a type-29 event.
     */
    public void setPublicKey(final String publicKey) {
        if (encryptor != null) {
            logVerboseEvent(Constants.TAG, "Cannot setPublicKey twice. Request ignored.");
            Log.e(Constants.TAG, "Cannot setPublicKey twice. Request ignored.");
            return;
        }

        final SecureRandomHelper secureRandomHelper = new SecureRandomHelper();
        // 32 bytes give a 256-bit AES key. The IV is 16 bytes, one AES block.
        final byte[] aesKey = secureRandomHelper.nextRandomBytes(32);
        final byte[] aesIv = secureRandomHelper.nextRandomBytes(16);

        try {
            final RsaCipher cipher = new RsaCipher(publicKey);

            // if init fails here, exception handler will catch it

            encryptionSetupTask = new Runnable() {
                // Hash code of the session object that last got the key event. It tells a new
                // session apart, because stopSessionInternal replaces that object.
                private int lastSessionHash = 0;

                @Override
                public void run() {
                    try {
                        // Queues the key when no session has started yet, or when the session
                        // object has changed since the last run, so repeated starts of the same
                        // session do not queue it twice.
                        if (sessionStartTime == 0 || lastSessionHash != session.hashCode()) {
                            lastSessionHash = session.hashCode();

                            Map<String, Object> map = new HashMap<>(4);
                            map.put("type", 28);
                            map.put("version", 1);
                            map.put("aesKey", cipher.encryptToBase64(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                            map.put("aesIv", cipher.encryptToBase64(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));
                            eventQueue.addEvent(new Event(16, map));
                        }
                    } catch (Exception e) {
                        logVerboseEvent(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        Log.e(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        eventQueue.addEvent(new TypedEvent(29));
                        // Setting the no-op encryptor also makes setPublicKey's check skip
                        // creating an AesEncryptor.
                        encryptor = new NoOpEncryptor();
                    }
                }
            };
            encryptionSetupTask.run();

            // The encryptor is set only after the first key event was queued, so no encrypted
            // payload is queued ahead of its key; a task that could not queue it has set the
            // no-op encryptor, which stays.
            if (encryptor == null) {
                encryptor = new AesEncryptor(aesKey, aesIv, false);
            }
        } catch (Exception ex) {
            logVerboseEvent(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            Log.e(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            eventQueue.addEvent(new TypedEvent(29));
            encryptor = new NoOpEncryptor();
        }
    }

    void unregisterLifecycle() {
        // Without an application context, nothing was registered, and the call does nothing. After
        // the callbacks are dropped, the next begin registers new ones.
        if (appContext != null) {
            Application app = (Application) appContext.getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    boolean isSessionReady() {
        // True when no start request is outstanding.
        return readyToStart;
    }

    /**
     * Receives lifecycle events from the registered callbacks. It routes them to the event queue,
     * the modules, the feedback controller and the update dialog.
     */
    Module lifecycleListener = new Module() {
        @Override
        public void onBackground() {
            // The background event is flushed at once, before collection may stop.
            eventQueue.addTypeEvent(4);
            eventQueue.flush();
            onBackgroundEnter();
            logVerbose("backgroundTimer started " + backgroundTimeoutMs + " (ms)");
            // A new timer is created on each background entry, and onForeground cancels it. With
            // the default 180000 ms, the session stops after three minutes away.
            backgroundTimer = new Timer("skylark-background-timer");
            backgroundTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (sdkEnvironment.isSessionActive()) {
                        eventQueue.addTypeEvent(17);
                    }
                    stopSessionInternal();
                    // Cancelling its own timer from within the task ends that timer thread once
                    // this run returns.
                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }
            };
            backgroundTimer.schedule(backgroundTimerTask, backgroundTimeoutMs);
        }

        @Override
        public void onForeground(Context context) {
            // The pending stop is cancelled before resuming, so a quick return keeps the same
            // session.
            cancelBackgroundTimer();
            onBackgroundExit();
            if (eventQueue != null) {
                eventQueue.addTypeEvent(5);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Open dialogs are dismissed, because they belong to the activity being paused.
            // onActivityResumed shows them again on the next activity.
            moduleManager.onActivityPaused(activity);
            if (feedbackController != null) {
                feedbackController.dismissDialog();
            }
            if (autoUpdater.isDialogShowing()) {
                autoUpdater.dismissDialog();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moduleManager.onActivityResumed(activity);
            if (feedbackController != null) {
                feedbackController.reshowFeedback();
            }
            // The dialog is recreated on the resumed activity, so an update offer survives
            // activity changes.
            if (autoUpdater.isDialogShowing()) {
                logVerbose("Recreating NewVersionDialog onActivityResumed");
                autoUpdater.showUpdate(activity, false);
            }
        }

        @Override
        public void onScreenChanged(String name) {
            logScreenChange(name);
        }
    };
    /**
     * Gives modules read access to this manager's live fields. Each getter reads the current
     * value, so a module sees a new session, options or client as soon as they are replaced.
     */
    final SdkContext sdkEnvironment = new SdkContext() {
        @Override
        public boolean isHandlingCrash() {
            return CrashHandler.isHandling();
        }

        @Override
        public SessionStore getSessionStore() {
            return sessionStore;
        }

        @Override
        public RecordingSession getSession() {
            return session;
        }

        @Override
        public String getFilesPath() {
            File file = appContext.getFilesDir();
            // Returns null when the files directory is unavailable. Callers pass that path on for
            // reports and queue files.
            return (file == null) ? null : file.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceData() {
            return deviceDataCollector.collect(appContext);
        }

        // Active means a server-issued tester token and, when limited, being within the limit. A
        // start at T with a limit of 600000 stays active up to and including T+600000.
        @Override
        public boolean isSessionActive() {
            // no session started, just return
            if (getSession().getTester() == null) {
                return false;
            }

            // session is never limited
            if (sessionOptions.getSessionLengthLimit() == -1) {
                return true;
            }

            // session is time limited
            return System.currentTimeMillis() <= (sessionStartTime + sessionOptions.getSessionLengthLimit());
        }

        @Override
        public long getSessionStartTime() {
            return sessionStartTime;
        }

        @Override
        public String getSessionUrl() {
            return getSession().getToken();
        }

        @Override
        public String getCurrentScreenName() {
            return currentScreenName;
        }

        @Override
        public String getEndpointUrl() {
            return endpointUrl;
        }

        @Override
        public String getUserId() {
            return userAttributes.getUserId();
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public String getPlatform() {
            return "0";
        }

        @Override
        public String getBundleVersion() {
            return String.valueOf(ActivityUtils.getVersionCode(appContext));
        }

        @Override
        public String getBundleShortVersion() {
            return ActivityUtils.getVersionName(appContext);
        }

        @Override
        public String getBundleDisplayName() {
            String packageName = ActivityUtils.getPackageName(appContext);
            return ActivityUtils.getAppLabel(deviceInfo.packageManager, packageName);
        }

        @Override
        public String getBundleIdentifier() {
            return ActivityUtils.getPackageName(appContext);
        }

        @Override
        public String getTesterId() {
            int testerId = getCachedTesterId(appContext);
            // A stored tester id of 0 or less is reported as null.
            return (testerId > 0) ? String.valueOf(testerId) : null;
        }

        @Override
        public SdkConfig getSdkConfig() {
            return sessionOptions;
        }

        @Override
        public HttpClientFactory getHttpClientFactory() {
            return httpClientFactory;
        }

        @Override
        public EventSink getEventQueue() {
            return eventQueue;
        }

        @Override
        public ServerApi getServerApi() {
            return httpClient;
        }

        @Override
        public SecureViewRegistry getSecureViewRegistry() {
            return secureViewRegistry;
        }

        @Override
        public JSONObject getUserAttributes() {
            return userAttributes.getAttributes();
        }
    };
    /**
     * Records user event types and sends them to the queue attached in
     * startSessionWithPreviousUrl.
     */
    private final MethodRecorder userEventTracker = new MethodRecorder();
}
