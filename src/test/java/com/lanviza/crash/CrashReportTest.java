package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.StubTestBase;
import com.lanviza.session.SessionManager;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Keys;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Crashes raised on a real thread of the app while SessionManager's handler is installed.
 */
public class CrashReportTest extends StubTestBase {
    /**
     * Static because APP_HANDLER is static. The crash thread writes it, hence copy-on-write.
     */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();
    /** The handler the app had before the SDK's; it must still hear every crash. */
    private static final Thread.UncaughtExceptionHandler APP_HANDLER = (thread, error) -> passedOn.add(error);
    /**
     * The runner's handler, restored after each test.
     */
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void installAppHandler() throws Exception {
        // CrashHandler's state is static and a crash leaves it handling: each test starts as a
        // fresh process would.
        setCrashHandler("handling", false);
        setCrashHandler("defaultHandler", null);
        passedOn.clear();
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before any session begins, so the SDK's handler finds this one to pass crashes
        // on to.
        Thread.setDefaultUncaughtExceptionHandler(APP_HANDLER);
    }

    @After
    public void restoreHandler() throws Exception {
        // Reset here as well, so a test that ended mid-crash leaves nothing behind.
        setCrashHandler("handling", false);
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtExceptionIsReportedForTheSessionAndPassedOn() throws Exception {
        SessionManager manager = beginStarted();
        manager.setUserId("tester-7");
        manager.addUserAttribute("plan", "pro");
        crash(new IllegalStateException("boom"));

        await(() -> !stub.requests(StubServer.CRASH).isEmpty());
        Map<String, String> params = stub.requests(StubServer.CRASH).get(0).params;
        assertEquals(stub.sessionTokens().get(0), params.get("sessionToken"));
        JSONObject data = new JSONObject(params.get("data"));
        assertEquals("boom", data.getString("message"));
        // Throwable.toString form: class name, colon, message.
        assertTrue(data.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(new JSONObject(data.getString("deviceData")).has("model"));
        assertEquals("tester-7", data.getString("userId"));
        assertEquals("pro", new JSONObject(data.getString("sessionAttributes")).getString("plan"));
        assertEquals(TOKEN, data.getString(Keys.APP_TOKEN));
        // Reported and then passed on exactly once.
        assertEquals(1, passedOn.size());
        // The saved copy goes once the report was sent, so the next start does not send it again.
        await(() -> savedFiles("lanviza-stacktrace").length == 0);

        // A crash while the first is handled goes straight to the app's handler, with no report.
        crash(new IllegalStateException("again"));
        assertEquals(2, passedOn.size());
        assertEquals("again", passedOn.get(1).getMessage());
        assertEquals(0, savedFiles("lanviza-stacktrace").length);
        assertEquals(1, stub.requests(StubServer.CRASH).size());
    }

    @Test
    public void aThrowingCallbackStillPassesTheCrashOn() throws Exception {
        // The callback throws, yet the crash still reaches the app's handler.
        CrashHandler.setCallback((thread, error) -> {
            throw new IllegalStateException("callback failed");
        });
        crash(new IllegalStateException("boom"));
        assertEquals(1, passedOn.size());
        assertEquals("boom", passedOn.get(0).getMessage());
    }

    @Test
    public void crashWithoutSessionIsSentAnonymously() throws Exception {
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        manager.initialize(activity, TOKEN);
        crash(new IllegalArgumentException("no session"));

        await(() -> !stub.requests(StubServer.ANONYMOUS_CRASH).isEmpty());
        Map<String, String> params = stub.requests(StubServer.ANONYMOUS_CRASH).get(0).params;
        assertEquals("no session", params.get("message"));
        assertEquals(TOKEN, params.get(Keys.APP_TOKEN));
        assertTrue(params.get("stackTrace").startsWith("java.lang.IllegalArgumentException"));
        // With no session, only the anonymous endpoint is called.
        assertTrue(stub.requests(StubServer.CRASH).isEmpty());
        assertEquals(1, passedOn.size());
    }

    @Test
    public void unsentReportGoesOutOnNextStartWhichKnowsTheLastSessionCrashed() throws Exception {
        // Started up front so it can serve the next start on its own port.
        StubServer next = new StubServer(new StubServer.Settings());
        next.start();
        beginStarted();
        String crashed = stub.sessionTokens().get(0);
        // With the stub down the report cannot go out, so it is saved under the session's token.
        stub.stop();
        crash(new IllegalStateException("offline"));
        assertEquals(1, savedFiles("lanviza-stacktrace." + crashed).length);

        // Reassigned so that begin points at the new stub and @After stops it.
        stub = next;
        SessionManager restarted = begin(TOKEN);
        await(() -> !stub.requests(StubServer.CRASH).isEmpty());
        Map<String, String> params = stub.requests(StubServer.CRASH).get(0).params;
        assertEquals(crashed, params.get("sessionToken"));
        assertEquals("offline", new JSONObject(params.get("data")).getString("message"));
        await(() -> savedFiles("lanviza-stacktrace").length == 0);

        await(() -> stub.lastStartParams() != null);
        Map<String, String> start = stub.lastStartParams();
        assertEquals("true", start.get(Keys.LAST_SESSION_CRASHED));
        // Seconds since the crash.
        assertTrue(Long.parseLong(start.get(Keys.LAST_CRASH_AGO)) < 60);
        assertTrue(restarted.isEventCollectionEnabled(activity));
        // The flag is read once per start: the start after that one is told nothing crashed.
        assertFalse(new SessionManager().isEventCollectionEnabled(activity));
    }

    @Test
    public void frameAtCrashTimeIsUploadedWithItsViewTreeOnNextStart() throws Exception {
        // Video and view tree options make the SDK keep a frame and its view tree at crash time.
        stub.settings().options = "video,viewtree";
        beginStarted();
        String crashed = stub.sessionTokens().get(0);
        crash(new IllegalStateException("on screen"));

        // The frame is taken on the main looper; the report and the saved frame follow it.
        await(() -> !stub.requests(StubServer.CRASH).isEmpty());
        assertEquals(1, savedFiles("lanviza-last-screenshot." + crashed).length);
        assertEquals(1, savedFiles("lanviza-last-viewnode." + crashed).length);

        begin(TOKEN);
        // The crash-time frame is uploaded for the crashed session with seq 1000000 and a
        // non-empty body.
        await(() -> stub.requests(StubServer.SCREENSHOT).stream()
                .anyMatch(r -> r.token.equals(crashed) && "1000000".equals(r.params.get("seq")) && r.body.length > 0));
        await(() -> viewTree(crashed) != null);
        assertTrue(viewTree(crashed).getJSONArray("views").length() > 0);
        await(() -> savedFiles("lanviza-last-").length == 0 && savedFiles("lanviza-screenshot-params").length == 0);
    }

    /** Throws error on a new thread of the app and waits for that thread to end. */
    private static void crash(RuntimeException error) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw error;
        });
        thread.start();
        // The default handler runs on the dying thread before it ends, so after join it has
        // finished.
        thread.join();
    }

    private String[] savedFiles(String prefix) {
        return activity.getFilesDir().list((dir, name) -> name.startsWith(prefix));
    }

    /** The view tree of the frame uploaded for session, or null while none came. */
    private JSONObject viewTree(String session) {
        for (JSONObject event : stub.events(session)) {
            JSONObject data = event.optJSONObject("data");
            // Matched by the same seq as the crash-time frame.
            if (event.optInt("type") == 23 && data != null && "1000000".equals(data.optString("seq"))) {
                return data.optJSONObject("viewNode");
            }
        }
        return null;
    }

    private static void setCrashHandler(String field, Object value) throws Exception {
        // Reflection on CrashHandler's private static fields; renaming them breaks these tests.
        Field f = CrashHandler.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
