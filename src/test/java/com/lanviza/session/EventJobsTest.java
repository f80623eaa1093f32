package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Keys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The event jobs of SessionManager, each seen arriving at the stand-in.
 */
public class EventJobsTest extends StubTestBase {

    /** How many events of this type (and, for typed events, kind) the stand-in received with data key=value. */
    private long count(int type, int kind, String key, Object value) {
        // A negative kind matches any kind. Values are compared by their string form, so 5 matches
        // "5" and true matches "true".
        return received(type).stream().filter(data -> (kind < 0 || data.optInt("type") == kind)
                && String.valueOf(value).equals(String.valueOf(data.opt(key)))).count();
    }

    /**
     * Collects the data of matching events from every session token the stub has seen. Events with
     * no type read as -1 and never match.
     */
    private List<JSONObject> received(int type) {
        return stub.sessionTokens().stream().flatMap(session -> stub.events(session).stream())
                .filter(event -> event.optInt("type", -1) == type).map(event -> event.optJSONObject("data")).collect(Collectors.toList());
    }

    /**
     * Each test gets a new manager aimed at the stub. It carries the shared listener, so
     * awaitStarted can see its "started " line.
     */
    private SessionManager manager() {
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        manager.addSessionListener(listener);
        return manager;
    }

    private void awaitStarted() {
        await(() -> heard.stream().anyMatch(s -> s.startsWith("started ")));
    }

    /**
     * Lists only files named "lanviza-events.*". An empty text matches every such file. A file
     * that fails to read went away between listing and reading, and is left out.
     */
    private List<File> eventFiles(String text) {
        List<File> found = new ArrayList<File>();
        for (File file : activity.getFilesDir().listFiles((dir, name) -> name.startsWith("lanviza-events."))) {
            try {
                if (new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(text)) {
                    found.add(file);
                }
            } catch (IOException e) {
                // sent and deleted meanwhile
            }
        }
        return found;
    }

    @Test
    public void loggedEventsReachTheSession() {
        SessionManager manager = manager();
        // "early" is logged here before the session and again after it, yet the wait below expects
        // exactly one "early" event.
        manager.logUserEvent("early");
        manager.beginSession(activity, TOKEN);
        awaitStarted();

        long now = System.currentTimeMillis();
        manager.logCustomEvent("checkout");
        // Both repeated calls here, and the repeated "tap" below, are expected to arrive once
        // each.
        manager.logScreenChange("Cart");
        manager.logScreenChange("Cart");
        // The end time is now + 5, so a responseTime of 5 is expected.
        manager.logNetworkEvent(URI.create("https://example.com/a"), "GET", 200, now, now + 5, 10, 20, "none");
        manager.logVerboseEvent("tag", "hello");
        manager.logUserEvent("tap");
        manager.logUserEvent("tap");
        manager.logUserEvent("early");
        manager.flushEvents();

        // Every count must be exactly 1, so a duplicate keeps the wait from passing.
        await(() -> count(25, -1, "name", "checkout") == 1 && count(18, -1, "name", "Cart") == 1 && count(24, -1, "responseTime", 5) == 1
                && count(1, -1, "text", "hello") == 1 && count(16, 27, "method", "tap") == 1 && count(16, 27, "method", "early") == 1);
        // The heartbeat's first run, at once, queues a type-0 event and flushes.
        assertFalse(received(0).isEmpty());
        manager.stopSession();
    }

    @Test
    public void userDataReachesTheSessionAndGoesWithTheNextStart() {
        SessionManager manager = manager();
        manager.beginSession(activity, TOKEN);
        awaitStarted();
        // The first session's token, used to tie user-data requests to this session.
        String session = stub.sessionTokens().get(0);

        manager.setUserId("u1");
        // An empty key is refused and returns false.
        assertFalse(manager.addUserAttribute("", "x"));
        assertTrue(manager.addUserAttribute("plan", "pro"));
        manager.addUserAttributes("device", Collections.<String, Object>singletonMap("os", "android"));
        // The whole accumulated user data, compared as an exact string, so key order and nesting
        // matter.
        String identity = "{\"userId\":\"u1\",\"attributes\":{\"plan\":\"pro\",\"device\":{\"os\":\"android\"}}}";
        await(() -> stub.requests(StubServer.USER_DATA).stream().anyMatch(r -> r.token.equals(session) && identity.equals(r.params.get(Keys.IDENTITY))));

        manager.stopSession();
        // The second start on the same manager must carry the identity gathered in the first
        // session.
        manager.beginSession(activity, TOKEN);
        await(() -> stub.requests(StubServer.START).size() == 2);
        assertEquals(identity, stub.lastStartParams().get(Keys.IDENTITY));
        manager.stopSession();
    }

    @Test
    public void userDataChangesArriveInTheOrderTheyWereMade() {
        SessionManager manager = manager();
        manager.beginSession(activity, TOKEN);
        awaitStarted();
        for (int i = 0; i < 20; i++) {
            manager.addUserAttribute("n", String.valueOf(i));
        }
        // 20 changes make 21 requests. The one without the "n" attribute is filtered out below.
        await(() -> stub.requests(StubServer.USER_DATA).size() == 21);
        List<String> sent = stub.requests(StubServer.USER_DATA).stream().map(r -> r.params.get(Keys.IDENTITY))
                .filter(identity -> identity.contains("\"n\"")).collect(Collectors.toList());
        for (int i = 0; i < 20; i++) {
            // Each request carries only the changed attribute, and the values must arrive in order
            // 0 to 19.
            assertEquals("{\"attributes\":{\"n\":\"" + i + "\"}}", sent.get(i));
        }
        manager.stopSession();
    }

    @Test
    public void configStoreJobsAndBeginAttributes() {
        // The process-wide handler is saved and put back in finally, so later tests see the
        // original.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler app = (thread, error) -> { };
        Thread.setDefaultUncaughtExceptionHandler(app);
        try {
            SessionManager manager = manager();
            manager.initialize(activity, TOKEN);
            // initialize replaces the app's handler with its own.
            assertNotSame(app, Thread.getDefaultUncaughtExceptionHandler());

            Map<String, String> attributes = new HashMap<String, String>();
            // With enableCrashReporter false in the begin attributes, the app's own handler is
            // back in place once the session starts.
            attributes.put("enableCrashReporter", "false");
            attributes.put(Keys.GROUP, "qa");
            // Set before the begin so the session's config carries it.
            manager.setScaleFactor(0.5f);
            manager.beginSessionWithAttributes(activity, TOKEN, attributes);
            awaitStarted();
            assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
            assertEquals("qa", stub.lastStartParams().get(Keys.GROUP));
            assertEquals(0.5f, manager.sdkEnvironment.getSdkConfig().getScreenshotScale(), 0);

            manager.addSessionTag("beta");
            manager.removeSessionTag("beta");
            manager.logMetric("fps", "60", 1.5f);
            manager.setUserLabel("gold");
            manager.startGestureRecording();
            manager.stopGestureRecording();
            manager.startSettingsTracking();
            manager.stopSettingsTracking();
            manager.flushEvents();
            // Each start and stop call must arrive exactly once, with true for start and false for
            // stop. The metric is found through its nested "metric" key.
            await(() -> count(16, 20, "tag", "beta") == 1 && count(16, 21, "tag", "beta") == 1 && count(16, 23, "label", "gold") == 1
                    && count(16, 24, "gestureRecording", true) == 1 && count(16, 24, "gestureRecording", false) == 1
                    && count(16, 25, "settingsTracking", true) == 1 && count(16, 25, "settingsTracking", false) == 1
                    && received(16).stream().anyMatch(data -> data.optInt("type") == 22 && "fps".equals(data.optJSONObject("metric").optString("key"))));
            manager.stopSession();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void loggedErrorsAttachedFileAndBuildInfoReachTheSession() throws Exception {
        SessionManager manager = manager();
        File file = new File(activity.getFilesDir(), "notes.txt");
        // Attached before beginSession. It is uploaded only once a session exists, with its name
        // and bytes, under that session's token.
        Files.write(file.toPath(), "hi".getBytes("UTF-8"));
        manager.attachFile(file);
        manager.beginSession(activity, TOKEN);
        awaitStarted();
        String session = stub.sessionTokens().get(0);

        manager.logException(new IllegalStateException("boom"));
        manager.logError("bad");
        manager.flushEvents();
        await(() -> count(22, -1, "message", "boom") == 1 && count(22, -1, "message", "bad") == 1
                && stub.requests(StubServer.ATTACH_FILE).size() == 1 && stub.requests(StubServer.BUILD_INFO).size() == 1);
        StubServer.Request attached = stub.requests(StubServer.ATTACH_FILE).get(0);
        assertEquals(session, attached.token);
        assertEquals("notes.txt", attached.params.get("fileName"));
        assertEquals("hi", new String(attached.body, "UTF-8"));
        StubServer.Request build = stub.requests(StubServer.BUILD_INFO).get(0);
        assertEquals(session, build.token);
        assertTrue(build.params.get("activities").contains("com.lanviza.example.MainActivity"));
        manager.stopSession();
    }

    @Test
    public void aSessionAfterAnOfflineStartSendsWhileItRuns() throws Exception {
        // Binding port 0 and closing the socket yields a port nothing listens on, so the start
        // fails and the queue goes offline.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        int closedPort = socket.getLocalPort();
        socket.close();
        SessionManager manager = manager();
        manager.setEndpoint("https://localhost:" + closedPort + "/services/");
        manager.beginSession(activity, TOKEN);
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("setting event queue to offline mode")));

        // A second begin on the same manager, now reaching the stub, must send live.
        manager.setEndpoint(stub.baseUrl());
        manager.beginSession(activity, TOKEN);
        awaitStarted();
        manager.logCustomEvent("online");
        manager.flushEvents();
        await(() -> count(25, -1, "name", "online") == 1);
        // Nothing is left in event files once the session is online.
        assertTrue(eventFiles("").isEmpty());
        manager.stopSession();
    }

    @Test
    public void eventsKeptOffWifiGoToFilesThatTheNextRunSends() throws Exception {
        // With this option, the assertions below show events written to files rather than sent.
        stub.settings().options = Keys.dataOnlyWifiOption;
        SessionManager offWifi = manager();
        offWifi.beginSession(activity, TOKEN);
        awaitStarted();
        offWifi.logCustomEvent("offline");
        offWifi.flushEvents();
        offWifi.stopSession();
        // The stop event is the last one the session writes.
        await(() -> !eventFiles("\"type\":19").isEmpty());
        String session = stub.sessionTokens().get(0);
        assertFalse(eventFiles("offline").isEmpty());
        // File names carry the session token: "lanviza-events.<session>.".
        assertTrue(eventFiles("").stream().allMatch(f -> f.getName().startsWith("lanviza-events." + session + ".")));
        assertEquals(0, count(25, -1, "name", "offline"));

        // With the option cleared, a new manager sends the stored files and deletes them.
        stub.settings().options = "";
        SessionManager next = manager();
        next.beginSession(activity, TOKEN);
        await(() -> count(25, -1, "name", "offline") == 1 && eventFiles("").isEmpty());
        next.stopSession();
    }
}
