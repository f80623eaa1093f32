package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.LanviZa;
import com.lanviza.SessionStateListener;

/**
 * The example app: points the SDK at the server named by the "endpoint" extra, begins a session
 * with the "appToken" extra, uses a few jobs once the session starts and stops the session when the
 * activity is destroyed. Every listener callback is printed as "[example] <callback> <arg>" and
 * logged under TAG.
 */
public class MainActivity extends Activity {

    public static final String EXTRA_ENDPOINT = "endpoint";
    public static final String EXTRA_TOKEN = "appToken";
    public static final String DEFAULT_TOKEN = "example-app-1";
    public static final String TAG = "Example";

    private TextView status;
    private EditText userId;
    /**
     * The listener writes this and the runner reads it through getSessionUrl; volatile makes the
     * write visible to the reading thread.
     */
    private volatile String sessionUrl;

    private final SessionStateListener listener = new SessionStateListener() {
        @Override
        public void onSessionStarted(String url) {
            sessionUrl = url;
            report("onSessionStarted", url);
            // The runner waits for an event with this name.
            LanviZa.manager.logCustomEvent("example-started");
            // "example-user" unless the field was edited before the session started.
            LanviZa.manager.setUserId(userId.getText().toString());
            LanviZa.manager.addUserAttribute("plan", "free");
            LanviZa.manager.logScreenChange("Main");
            // Called after the calls above so the events they queued are sent now.
            LanviZa.manager.flushEvents();
        }

        @Override
        public void onSessionStopped() {
            report("onSessionStopped", null);
        }

        @Override
        public void onSessionFailed() {
            report("onSessionFailed", null);
        }

        @Override
        public void onSessionLengthReached(long seconds) {
            report("onSessionLengthReached", String.valueOf(seconds));
        }

        @Override
        public void onNoAutoUpdateAvailable() {
            report("onNoAutoUpdateAvailable", null);
        }

        @Override
        public void onAutoUpdateAvailable(String url) {
            report("onAutoUpdateAvailable", url);
        }

        @Override
        public void onAutoUpdateDismissed() {
            report("onAutoUpdateDismissed", null);
        }

        @Override
        public void onAutoUpdateDownloadFailed() {
            report("onAutoUpdateDownloadFailed", null);
        }

        @Override
        public void onAutoUpdateDownloadStarted() {
            report("onAutoUpdateDownloadStarted", null);
        }

        @Override
        public void onAutoUpdateDownloadCompleted() {
            report("onAutoUpdateDownloadCompleted", null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        status = new TextView(this);
        status.setText("Starting a session...");
        userId = new EditText(this);
        userId.setInputType(InputType.TYPE_CLASS_TEXT);
        userId.setText("example-user");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(userId);
        setContentView(layout);

        String endpoint = getIntent().getStringExtra(EXTRA_ENDPOINT);
        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        // The runner always passes a token; the default covers other launches.
        if (token == null) {
            token = DEFAULT_TOKEN;
        }

        // Without the extra, the SDK keeps the endpoint it already has.
        if (endpoint != null) {
            LanviZa.manager.setEndpoint(endpoint);
        }
        // The listener is added before begin, so callbacks that begin triggers reach it.
        LanviZa.manager.addSessionListener(listener);
        LanviZa.begin(this, token);
    }

    @Override
    protected void onDestroy() {
        // The runner waits for the stop event after it closes the activity.
        LanviZa.stop();
        super.onDestroy();
    }

    /** The URL onSessionStarted gave, or null while no session started. */
    public String getSessionUrl() {
        return sessionUrl;
    }

    /**
     * Lines go to stdout and to the log under TAG, which the runner copies and waits on. The
     * status view is set through runOnUiThread, since the callback's thread is not fixed.
     */
    private void report(final String callback, String arg) {
        final String line = arg == null ? callback : callback + " " + arg;
        System.out.println("[example] " + line);
        Log.i(TAG, line);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(line);
            }
        });
    }
}
