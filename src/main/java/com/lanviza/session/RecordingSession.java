/*
 * Holds the state of one recording session: the tester, the ServerApi built for the events
 * endpoint, a named Timer for scheduling, the session token and an enabled flag. start must run
 * before getSender and getTimer return anything but null, because only start creates those two
 * objects; the other fields are set through their own setters.
 */
package com.lanviza.session;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.network.HttpClientFactory;
import com.lanviza.modules.capture.CaptureEvent;
import com.lanviza.utils.Keys;

import java.util.Timer;

public class RecordingSession {

    /**
     * Computed once, when the class loads, from the current time in milliseconds, so every session
     * in the same process shares this one id.
     */
    public static final String anonymousId = "anonymous-" + System.currentTimeMillis();

    // the timer used for scheduling events
    private Timer timer;

    // where it should be sent
    private ServerApi sender;

    // the token of the session
    private String token;

    private Bitmap screenshot;

    // whether the recording is enabled
    private boolean enabled = true;

    // the tester given when the session was started
    private String tester = null;

    // includes capture event helper methods
    private CaptureEvent encoder;

    private boolean sending = false;

    public void start(String tester, HttpClientFactory serverApiFactory, String serverEndpoint) {
        this.tester = tester;

        if (!serverEndpoint.startsWith("http://") && !serverEndpoint.startsWith("https://")) {
            serverEndpoint = "https://" + serverEndpoint + "/services/";
        }

        Log.d(Constants.TAG, "Using " + Keys.firstLine(serverEndpoint) + " as our endpoint for events");

        this.sender = serverApiFactory.create(serverEndpoint);
        // Each call to start creates a new Timer, which runs its own thread under this name.
        this.timer = new Timer("lanviza-recorder");
    }

    public String getTester() {
        return tester;
    }

    public ServerApi getSender() {
        return sender;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Returns this so that the screenshot can be set in the same expression that uses the session.
     */
    public RecordingSession withScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
        return this;
    }

    public void setEncoder(CaptureEvent encoder) {
        this.encoder = encoder;
    }

}
