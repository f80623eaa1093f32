package com.lanviza.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The recording settings of a session, as SdkConfigParser read them from the server's options.
 * Absent options keep recording off and limits unset.
 */
public class SdkConfig {
    boolean screenshots;
    boolean logcat;
    boolean location;
    boolean wifi;
    boolean phoneState;
    boolean dataTracking;
    boolean motion;
    boolean activityState;
    boolean battery;
    boolean shake;
    boolean backgroundRecording;
    boolean hideUserInput;
    boolean collectLayout;
    boolean collectTexts;
    boolean dataOnlyWifi;
    boolean videoOnlyWifi;
    boolean invalidateBackgrounds;
    boolean invalidateNativeScript;
    boolean refreshAppBar;
    /**
     * These defaults stay in place when the matching option is absent or cannot be parsed.
     */
    long screenshotInterval = 1000;
    int screenshotQuality = 50;
    /**
     * Replaced only by a positive scale factor from the app's config store.
     */
    float screenshotScale = 1.0f;
    /**
     * The session-length option arrives in seconds and is stored here in milliseconds; -1 means no
     * limit.
     */
    long sessionLengthLimit = -1;
    /**
     * Integer.MAX_VALUE leaves the number of shake dialogs uncapped.
     */
    int shakeDialogLimit = Integer.MAX_VALUE;
    /**
     * The parser always stores both feedback keys, so a lookup gives false, not null, when an
     * option was absent.
     */
    final Map<String, Boolean> feedbackConfig = new HashMap<String, Boolean>();

    public boolean isScreenshotsEnabled() {
        return screenshots;
    }

    public boolean isLogcatEnabled() {
        return logcat;
    }

    public boolean isLocationEnabled() {
        return location;
    }

    public boolean isWifiEnabled() {
        return wifi;
    }

    public boolean isPhoneStateEnabled() {
        return phoneState;
    }

    public boolean isDataTrackingEnabled() {
        return dataTracking;
    }

    public boolean isMotionEnabled() {
        return motion;
    }

    /**
     * Sent frames are counted whenever frames are sent.
     */
    public boolean isFrameTrackingEnabled() {
        return screenshots;
    }

    public boolean isActivityStateEnabled() {
        return activityState;
    }

    public boolean isBatteryEnabled() {
        return battery;
    }

    public boolean isShakeFeedbackEnabled() {
        return shake;
    }

    public boolean isBackgroundRecordingEnabled() {
        return backgroundRecording;
    }

    /**
     * Every edit text is blanked in screenshots, not only password fields.
     */
    public boolean isEditTextMode() {
        return hideUserInput;
    }

    public boolean shouldCollectLayout() {
        return collectLayout;
    }

    public boolean shouldCollectTexts() {
        return collectTexts;
    }

    public boolean shouldInvalidateBackgrounds() {
        return invalidateBackgrounds;
    }

    public boolean shouldInvalidateNativeScript() {
        return invalidateNativeScript;
    }

    public boolean shouldRefreshAppBar() {
        return refreshAppBar;
    }

    /**
     * Events are sent only over wifi, and kept on disk otherwise.
     */
    public boolean isWifiOnly() {
        return dataOnlyWifi;
    }

    /**
     * Screenshots are taken only while the device is connected.
     */
    public boolean requiresConnectivity() {
        // Set by either Keys.videoWifiOption or Keys.videoOnlyWifiOption.
        return videoOnlyWifi;
    }

    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    public int getScreenshotQuality() {
        return screenshotQuality;
    }

    public float getScreenshotScale() {
        return screenshotScale;
    }

    /**
     * In milliseconds, or -1 for no limit.
     */
    public long getSessionLengthLimit() {
        return sessionLengthLimit;
    }

    public int getShakeDialogLimit() {
        return shakeDialogLimit;
    }

    /**
     * The feedback form's switches, keyed by their option names.
     */
    public Map<String, Boolean> getFeedbackConfig() {
        // This is the live map, not a copy; a caller's changes are seen by every later reader.
        return feedbackConfig;
    }
}
