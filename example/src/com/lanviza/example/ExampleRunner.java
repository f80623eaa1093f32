package com.lanviza.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.stubs.LogcatStub;
import com.lanviza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the example app under Robolectric, which stands for the phone, against the server
 * stand-in. It does only the host's part: start the stand-in, install the app (grant its
 * permissions, give it a signing certificate), launch MainActivity, let the main looper and time
 * run, and close the activity. With the logcat option it also puts the logcat stand-in in place
 * and copies the app's log lines to its buffer as they are logged (see LogcatStub). The stand-in's
 * settings come from the stub.* system properties (see StubServer.Settings), the app token from
 * example.appToken.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, used by the stand-in and the SDK's client, fails to start with Conscrypt first.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleRunner {

    /**
     * Real-time limits for runUntil. START_WAIT_MS covers the session start and the log reading.
     * STOP_WAIT_MS covers the stop event and log events after the activity closes.
     */
    private static final long START_WAIT_MS = 20000;
    private static final long STOP_WAIT_MS = 15000;

    /**
     * Static so the lambdas and copyAppLogs share them. logBuffer stays null unless the logcat
     * option is set. logsCopied indexes ShadowLog's lines for MainActivity.TAG that were already
     * appended.
     */
    private static File logBuffer;
    private static int logsCopied;

    @Test
    public void run() throws Exception {
        String token = System.getProperty("example.appToken", MainActivity.DEFAULT_TOKEN);
        StubServer stub = new StubServer(StubServer.Settings.fromSystemProperties());
        stub.start();
        try {
            // Set before the activity starts, so every HTTPS connection the SDK opens afterwards
            // trusts the stub's certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientContext().getSocketFactory());

            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none; an empty array is
            // granted then.
            String[] permissions = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
            System.out.println("[runner] granted " + Arrays.toString(permissions));

            // An installed app carries its signing certificate; Robolectric's package has none.
            PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            // A package that already has signatures keeps them; the random bytes are used only
            // when there are none.
            if (installed.signatures == null || installed.signatures.length == 0) {
                byte[] certificate = new byte[256];
                new SecureRandom().nextBytes(certificate);
                installed.signatures = new Signature[] {new Signature(certificate)};
            }

            // options is a comma list and "logcat" must match one element exactly. An entry with
            // spaces around it, or an empty options string, does not turn it on.
            if (Arrays.asList(stub.settings().options.split(",")).contains("logcat")) {
                logBuffer = LogcatStub.install();
            }

            Intent intent = new Intent(app, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_ENDPOINT, stub.baseUrl())
                    .putExtra(MainActivity.EXTRA_TOKEN, token);
            // setup() drives create, start, resume and visible, so onCreate has already called
            // LanviZa.begin here.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            MainActivity activity = controller.get();

            // The name matches the custom event MainActivity logs in onSessionStarted; renaming
            // either side breaks this wait.
            boolean custom = runUntil(() -> hasEvent(stub, 25, "name", "example-started"), START_WAIT_MS);
            System.out.println("[runner] custom event " + (custom ? "received" : "not received"));
            if (logBuffer != null) {
                // Done only once at least one app line was copied and LogcatStub.printed() has
                // caught up with the count copied.
                boolean read = runUntil(() -> logsCopied > 0 && LogcatStub.printed() >= logsCopied, START_WAIT_MS);
                System.out.println("[runner] app log lines " + (read ? "read by logcat" : "not read by logcat"));
            }

            // Closing the activity is the host's part; the activity stops the session itself.
            controller.pause().stop().destroy();
            // The destroy above runs MainActivity.onDestroy, which calls LanviZa.stop.
            boolean stopped = runUntil(() -> hasEvent(stub, 16, "type", 19), STOP_WAIT_MS);
            System.out.println("[runner] stop event " + (stopped ? "received" : "not received"));
            if (logBuffer != null) {
                boolean logs = runUntil(() -> hasEvent(stub, 1, "tag", MainActivity.TAG), STOP_WAIT_MS);
                System.out.println("[runner] app log events " + (logs ? "received" : "not received"));
            }

            for (Map.Entry<String, Integer> count : stub.counts().entrySet()) {
                System.out.println("[runner] stub " + count.getKey() + ": " + count.getValue());
            }

            // The asserts come after the counts are printed, so the counts show even when an
            // assert fails.
            assertFalse("the stand-in issued no session", stub.sessionTokens().isEmpty());
            assertNotNull("the listener heard no session start", activity.getSessionUrl());
        } finally {
            // Runs even when an assert or wait throws, so the stub is always stopped.
            stub.stop();
            if (logBuffer != null) {
                // the logcat stand-in ends with its buffer
                logBuffer.delete();
            }
        }
    }

    /** Idles the main looper, advancing its clock, and lets real time pass until done or ms pass. */
    private static boolean runUntil(BooleanSupplier done, long ms) throws Exception {
        // Each round advances the looper clock 100 ms and sleeps 100 ms of real time, so 20000 ms
        // allows at most about 100 rounds.
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            copyAppLogs();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return done.getAsBoolean();
    }

    /** The device's log: the app's new lines go to the logcat stand-in's buffer, if it is in place. */
    private static void copyAppLogs() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.TAG);
        // Copying resumes at logsCopied, so each line is appended once. With no buffer nothing is
        // copied and logsCopied stays 0.
        for (; logBuffer != null && logsCopied < logs.size(); logsCopied++) {
            ShadowLog.LogItem item = logs.get(logsCopied);
            // item.type must be a Log priority from 2 to 7. Log.i gives priority 4, substring(2,
            // 3) and "I".
            LogcatStub.append(logBuffer, System.currentTimeMillis(), "VDIWEF".substring(item.type - 2, item.type - 1), item.tag, item.msg);
        }
    }

    /** Whether any session on the stand-in received an event of type whose data holds key=value. */
    private static boolean hasEvent(StubServer stub, int type, String key, Object value) {
        // Every session is searched, not only the latest.
        for (String session : stub.sessionTokens()) {
            List<JSONObject> events = stub.events(session);
            for (JSONObject event : events) {
                JSONObject data = event.optJSONObject("data");
                // String forms are compared, so 19 matches a JSON number 19. An event without a
                // type reads as -1 and never matches.
                if (event.optInt("type", -1) == type && data != null && String.valueOf(value).equals(String.valueOf(data.opt(key)))) {
                    return true;
                }
            }
        }
        return false;
    }
}
