/*
 * Turns a server JSON response into session settings and keeps part of them across launches in
 * private SharedPreferences: options tied to a build id, tester credentials, the build id itself
 * and previous session tokens stored under optional tags. The constructor must read buildId before
 * loadOptions runs, because stored options are reused only for the same build. Values from the
 * response always win over stored ones and are written back with synchronous commits.
 * sendSessionEnd posts the end time of a session to endpointUrl, not to serverEndpoint.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.api.ServerApi;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {

    public static final String PREFERENCES_NAME = "lanviza.preferences";
    private static final String SESSION_FILE_NAME = "lanviza_session.json";
    private final SharedPreferences preferences;

    private final int projectId;
    private final int buildId;

    private int testerId = 0;
    private String secret = "";

    private final String serverEndpoint;

    private String options;
    private final String endpointUrl;

    public SessionStore(Context context, JSONObject response, String endpointUrl) throws JSONException {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Missing keys give -1 for the ids and an empty string for the endpoint rather than
        // throwing.
        this.projectId = response.optInt("project", -1);
        this.buildId = response.optInt("build", -1);
        this.serverEndpoint = response.optString("serverEndpoint", "");

        this.endpointUrl = endpointUrl;

        // Set options
        options = loadOptions();
        // When the response has options, they replace the loaded ones and are saved. Otherwise the
        // stored key is removed, but this instance keeps whatever loadOptions returned until it is
        // discarded.
        if (response.has("options")) {
            options = response.getString("options");
            saveOptions(options);
        } else {
            clearOptions();
        }

        // Set testerId
        testerId = preferences.getInt("testerId", 0);
        secret = preferences.getString("secret", "");
        // Credentials in the response overwrite the stored pair and are saved. getInt and
        // getString throw JSONException if either field is absent, and that exception leaves the
        // constructor.
        if (response.has("credentials")) {
            JSONObject credentials = response.getJSONObject("credentials");
            testerId = credentials.getInt("testerId");
            secret = credentials.getString("secret");
            saveCredentials(testerId, secret);
        }
    }

    private String loadOptions() {
        SharedPreferences prefs = this.getPreferences();
        int savedBuildId = prefs.getInt("buildId", -1);
        // Stored options count only for the build that saved them. A saved id of 12 with a current
        // build of 12 returns the stored string; a current build of 13 gives an empty string. A
        // current build of -1, meaning "build" was missing, never matches, because of the -1
        // guard.
        if (savedBuildId != -1 && savedBuildId == buildId) {
            return prefs.getString("options", "");
        } else {
            return "";
        }
    }

    public void saveCredentials(int testerId, String secret) {
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putString("options", options);
        // The build id is written next to the options so that loadOptions can tell which build
        // they belong to.
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public void clearOptions() {
        this.getPreferences().edit().remove("options").commit();
    }

    public String getOptions() {
        return this.options;
    }

    public boolean hasOption(String name) {
        // Names must match exactly, with no trimming. With "a, b", the parts are "a" and " b", so
        // hasOption("b") is false. With empty options, split yields one empty string, so
        // hasOption("") is true.
        String[] options = this.getOptions().split(",");
        if (options != null) {
            for (String option : options) {
                if (option.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getTesterId() {
        return testerId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getEndpointUrl() {
        return this.endpointUrl;
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    public void sendSessionEnd(String sessionToken) {
        // Builds a new ServerApi for each call. The end time is sent as epoch milliseconds in
        // decimal text.
        ServerApi sender = new ServerApi(endpointUrl);
        RequestParams param = new RequestParams();
        param.put("sessionToken", sessionToken);
        param.put("endTime", String.valueOf(System.currentTimeMillis()));
        sender.post(param, new ResponseCallback());
    }

    public String popPreviousSessionToken(String tag) {
        String key = "previousSessionToken";
        // A non-null tag is appended to the base key, so each tag keeps its own token.
        if (tag != null) {
            key += tag;
        }
        // Reads the token and then removes it, so a second pop for the same tag returns null until
        // a new token is saved.
        String previousSessionToken = getPreferences().getString(key, null);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
        return previousSessionToken;
    }

    public void savePreviousSessionToken(String previousSessionToken, String tag) {
        String key = "previousSessionToken";
        if (tag != null) {
            key += tag;
        }
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putString(key, previousSessionToken);
        editor.commit();
    }

    public int getSavedBuildId() {
        // Uses the same "buildId" key that saveOptions writes, so saveBuildId also decides whether
        // loadOptions reuses stored options.
        return this.getPreferences().getInt("buildId", -1);
    }

    public void saveBuildId(int buildId) {
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putInt("buildId", buildId);
        editor.commit();
    }
}
