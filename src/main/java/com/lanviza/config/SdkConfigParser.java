package com.lanviza.config;

import android.content.Context;
import android.util.Log;

import com.lanviza.ConfigStore;
import com.lanviza.Constants;
import com.lanviza.utils.Keys;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the server's option list, such as ["video", "screenshot-interval=500", "shake"], into an
 * SdkConfig. Metric names may also be switched on and off with the x-enabled-metrics and
 * x-disabled-metrics options, whose values list names separated by "|".
 */
public class SdkConfigParser {
    private static final String MOTION_METRIC = "motion";

    private final ConfigStore configStore;

    /**
     * The options need no context; the store gives the app's screenshot scale.
     */
    public SdkConfigParser(Context context, ConfigStore configStore) {
        this.configStore = configStore;
    }

    public SdkConfig parse(String[] options) {
        SdkConfig config = new SdkConfig();
        Set<String> enabled = new HashSet<String>();
        Set<String> disabled = new HashSet<String>();

        for (String raw : options) {
            // Surrounding spaces are dropped, so " shake " still enables shake.
            String option = raw.trim();
            int equals = option.indexOf('=');
            // Only the first '=' splits: "a=b=c" gives name "a" and value "b=c". Without '=' the
            // value is null.
            String name = equals < 0 ? option : option.substring(0, equals);
            String value = equals < 0 ? null : option.substring(equals + 1);

            try {
                // Matched against the whole option, so it works only without a value; it turns on
                // video and the wifi-only limit together.
                if (option.equals(Keys.videoWifiOption)) {
                    enabled.add(Keys.videoOption);
                    config.videoOnlyWifi = true;
                } else if (name.equals(Keys.screenshotIntervalOption)) {
                    config.screenshotInterval = Long.parseLong(value);
                } else if (name.equals(Keys.videoQualityOption)) {
                    config.screenshotQuality = parseQuality(value);
                } else if (name.equals(Keys.maxShakesAllowedOption)) {
                    config.shakeDialogLimit = Integer.parseInt(value);
                } else if (name.equals(Keys.sessionLengthMetric)) {
                    // Seconds to milliseconds: "600" becomes 600000.
                    config.sessionLengthLimit = Long.parseLong(value) * 1000;
                } else if (name.equals(Keys.enabledMetricsOption)) {
                    // split takes a regular expression, so the bar is escaped; "a|b" adds "a" and
                    // "b". A missing value throws and is caught below.
                    enabled.addAll(Arrays.asList(value.split("\\|")));
                } else if (name.equals(Keys.disabledMetricsOption)) {
                    disabled.addAll(Arrays.asList(value.split("\\|")));
                } else if (value == null) {
                    enabled.add(name);
                }
            } catch (RuntimeException e) {
                Log.w(Constants.TAG, "Ignoring malformed option " + Keys.firstLine(option));
            }
        }
        // A disabled name wins over an enabled one, whichever comes first in the list.
        enabled.removeAll(disabled);

        // The disable-video-recording option overrides video even when both are enabled.
        config.screenshots = enabled.contains(Keys.videoOption) && !enabled.contains(Keys.disableVideoRecordingOption);
        // |= keeps the true already set by the video-wifi option.
        config.videoOnlyWifi |= enabled.contains(Keys.videoOnlyWifiOption);
        config.logcat = enabled.contains(Keys.logcatMetric);
        config.location = enabled.contains(Keys.gpsMetric);
        config.wifi = enabled.contains(Keys.wifiMetric);
        config.phoneState = enabled.contains(Keys.phoneSignalMetric);
        config.dataTracking = enabled.contains(Keys.networkMetric);
        config.battery = enabled.contains(Keys.batteryMetric);
        config.motion = enabled.contains(MOTION_METRIC);
        config.activityState = enabled.contains(Keys.userInteractionsOption);
        config.shake = enabled.contains(Keys.shakeOption);
        config.backgroundRecording = enabled.contains(Keys.recordOnBackgroundOption);
        config.dataOnlyWifi = enabled.contains(Keys.dataOnlyWifiOption);
        config.hideUserInput = enabled.contains(Keys.hideUserInputOption);
        config.collectLayout = enabled.contains(Keys.viewtreeOption);
        config.collectTexts = enabled.contains(Keys.textOnScreenOption);
        config.invalidateBackgrounds = enabled.contains(Keys.invalidateViewOnScreenshotOption);
        config.invalidateNativeScript = enabled.contains(Keys.invalidateNativescriptOption);
        config.refreshAppBar = enabled.contains(Keys.invalidateAppbarOption);
        config.feedbackConfig.put(Keys.verifyEmailOption, enabled.contains(Keys.verifyEmailOption));
        config.feedbackConfig.put(Keys.disableFeedbackFooterOption, enabled.contains(Keys.disableFeedbackFooterOption));

        // The app's own scale factor, when set, decides the screenshot size.
        if (configStore.getScaleFactor() > 0) {
            config.screenshotScale = configStore.getScaleFactor();
        }
        return config;
    }

    /**
     * "low", "medium" and "high" name JPEG qualities; a number is taken as the quality itself.
     */
    private static int parseQuality(String value) {
        if ("low".equals(value)) {
            return 30;
        }
        if ("medium".equals(value)) {
            return 50;
        }
        if ("high".equals(value)) {
            return 80;
        }
        // Other numbers are clamped: "120" gives 100 and "-5" gives 0. A non-number throws to the
        // caller's catch.
        return Math.max(0, Math.min(100, Integer.parseInt(value)));
    }
}
