package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.session.SessionManager;
import com.lanviza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs each test against a server stand-in started in-process, with the host's part done as an
 * install would: permissions granted, the package signed, an activity on screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StubTestBase {
    protected static final String TOKEN = StubServer.DEFAULT_APP_TOKEN;

    protected StubServer stub;
    protected Activity activity;
    /**
     * Listener callbacks write this list and await conditions read it, possibly from other
     * threads. A copy-on-write list can be iterated while it is being written.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();

    protected final SessionStateListener listener = new SessionStateListener() {
        public void onSessionStarted(String url) { heard.add("started " + url); }
        public void onSessionStopped() { heard.add("stopped"); }
        public void onSessionFailed() { heard.add("failed"); }
        public void onSessionLengthReached(long seconds) { heard.add("length " + seconds); }
        public void onNoAutoUpdateAvailable() { heard.add("no update"); }
        public void onAutoUpdateAvailable(String url) { heard.add("update " + url); }
        public void onAutoUpdateDismissed() { heard.add("update dismissed"); }
        public void onAutoUpdateDownloadFailed() { heard.add("download failed"); }
        public void onAutoUpdateDownloadStarted() { heard.add("download started"); }
        public void onAutoUpdateDownloadCompleted() { heard.add("download completed"); }
    };

    @Before
    public void startStub() throws Exception {
        stub = new StubServer(new StubServer.Settings());
        stub.start();
        // Each test gets a new stub with its own certificate, so the default factory is reset
        // here. Without it, HTTPS calls to the stub fail the handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientContext().getSocketFactory());

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Gives the package one signature, so code that reads the signing info finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // setup() creates, starts and resumes the activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /**
     * A manager pointed at the stand-in and heard by the test's listener, with a session begun.
     */
    protected SessionManager begin(String token) {
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        manager.addSessionListener(listener);
        manager.beginSession(activity, token);
        return manager;
    }

    protected SessionManager beginStarted() {
        SessionManager manager = begin(TOKEN);
        // Returns only after the stub answered the start and the listener heard "started <url>".
        await(() -> heard.stream().anyMatch(s -> s.startsWith("started ")));
        return manager;
    }

    /**
     * Lets the main looper and real time run until the condition holds; fails after 20 s.
     */
    protected void await(BooleanSupplier condition) {
        // Between checks, the main looper advances 50 ms of its clock, so posted and delayed work
        // runs. On timeout, the message lists what was heard and the stub's counts.
        if (!stub.await(condition, 20000, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)))) {
            throw new AssertionError("condition not reached; heard " + heard + ", stub " + stub.counts());
        }
    }

    /**
     * Whether a session on the stand-in received an event of this type whose data holds key=value.
     */
    protected boolean hasEvent(int type, String key, Object value) {
        for (String session : stub.sessionTokens()) {
            for (JSONObject event : stub.events(session)) {
                JSONObject data = event.optJSONObject("data");
                // Values are compared as strings, so an Integer 5 matches 5 or "5" in the event
                // data.
                if (event.optInt("type", -1) == type && data != null && String.valueOf(value).equals(String.valueOf(data.opt(key)))) {
                    return true;
                }
            }
        }
        return false;
    }
}
