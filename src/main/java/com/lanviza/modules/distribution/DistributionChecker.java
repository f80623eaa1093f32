/*
 * Asks the server whether distribution is enabled for an app and reports the answer through a
 * listener. checkDistribution validates the token and listener, then builds request parameters
 * from the token, fixed version values and the bundle details that SdkContext supplies, and hands
 * them to ServerApi. The response callback parses a JSON body into a private DistributionStatus
 * implementation. If parsing fails or the request fails, the listener still receives a status left
 * at its defaults: disabled, with no update URL.
 */
package com.lanviza.modules.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.core.SdkContext;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.utils.Keys;

import org.json.JSONObject;

/**
 * Checks app for distribution.
 */
public class DistributionChecker {

    private final SdkContext sdk;
    private final ServerApi uploadClient;

    public DistributionChecker(SdkContext sdk, ServerApi uploadClient) {
        this.sdk = sdk;
        this.uploadClient = uploadClient;
    }

    /**
     * Checks the server for the distribution status of this app
     * @param appToken Unique token identifying your app
     * @param listener called with the distribution status
     */
    public void checkDistribution(String appToken, final DistributionStatusListener listener) {
        // Both input checks log and return without calling the listener, so a caller waiting on
        // the listener gets no response at all.
        if (TextUtils.isEmpty(appToken)) {
            Log.e(Constants.TAG, "App token cannot be null or empty.");
            return;
        }

        if (listener == null) {
            Log.e(Constants.TAG, "Listener cannot be null.");
            return;
        }

        RequestParams params = new RequestParams();
        params.put(Keys.APP_TOKEN, appToken);
        params.put(Keys.SDK_VERSION, "20190923-fa83304-1.9.14");
        params.put(Keys.PROTOCOL_VERSION, String.valueOf(2));
        params.put("platform", sdk.getPlatform());
        params.put("bundleVersion", sdk.getBundleVersion());
        params.put("bundleShortVersion", sdk.getBundleShortVersion());
        params.put("bundleIdentifier", sdk.getBundleIdentifier());

        uploadClient.getDistributionStatus(params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                final DistributionStatusImpl distributionStatus = new DistributionStatusImpl();

                try {
                    JSONObject message = new JSONObject(response);
                    // getString throws if "status" is absent, and that skips the URL line too.
                    // Only the exact value "enabled" turns the flag on; any other status reads as
                    // disabled.
                    String status = message.getString("status");
                    distributionStatus.setEnabled("enabled".equals(status));
                    // optString gives an empty string for a missing key, which
                    // isAutoUpdateAvailable treats as no update.
                    distributionStatus.setAutoUpdateDownloadUrl(message.optString("autoUpdateDownloadUrl"));

                } catch (Throwable e) {
                    Log.e(Constants.TAG, "Throwable", e);
                }

                // This sits outside the try, so the listener hears back even when parsing stops
                // part way.
                listener.onResponse(distributionStatus);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                listener.onResponse(new DistributionStatusImpl());
            }
        });
    }

    /**
     * It starts disabled with a null URL, and these defaults are what callers see after a failed
     * request or an unparsable body.
     */
    private static final class DistributionStatusImpl implements DistributionStatus {

        private boolean enabled = false;
        private String autoUpdateDownloadUrl = null;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean value) {
            enabled = value;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            return !TextUtils.isEmpty(autoUpdateDownloadUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateDownloadUrl;
        }

        void setAutoUpdateDownloadUrl(String value) {
            this.autoUpdateDownloadUrl = value;
        }

    }

}
