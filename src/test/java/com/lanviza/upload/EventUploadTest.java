package com.lanviza.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.StubTestBase;
import com.lanviza.events.Event;
import com.lanviza.library.network.HttpClientFactory;
import com.lanviza.session.RecordingSession;
import com.lanviza.session.SessionManager;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Keys;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * EventSink's batching and retry rules, and BackgroundUploader's handling of the files left on disk.
 */
public class EventUploadTest extends StubTestBase {

    /** A sink for the (unissued) session "tok" on the stand-in, set up as SessionManager does; not started yet. */
    private EventSink sink() {
        RecordingSession session = new RecordingSession();
        session.start("tok", new HttpClientFactory(), stub.baseUrl());
        // The session's timer is cancelled, so only the sink is driven in these tests.
        session.getTimer().cancel();
        EventSink sink = new EventSink();
        sink.setPersistentPath(activity.getFilesDir().getAbsolutePath());
        sink.setSession(session);
        sink.setClient(session.getSender());
        return sink;
    }

    private static void add(EventSink sink, String name, int count) {
        for (int i = 0; i < count; i++) {
            sink.addEvent(new Event(25, Collections.singletonMap("name", name)));
        }
    }

    /** The names of the type-25 events a session received, in arrival order. */
    private List<String> names(String session) {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : stub.events(session)) {
            if (event.optInt("type") == 25) {
                names.add(event.optJSONObject("data").optString("name"));
            }
        }
        return names;
    }

    private File eventFile(String name, String eventName, long modified) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), ("{\"events\":[{\"type\":25,\"time\":1,\"data\":{\"name\":\"" + eventName + "\"}}]}").getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void eventsGoInBatchesOf64AndFlushSendsTheRest() throws JSONException {
        EventSink sink = sink();
        sink.start();
        add(sink, "e", 130);
        // With 130 events, two full batches of 64 go out without a flush, and the remaining 2 wait
        // for flush (130 = 64 + 64 + 2).
        await(() -> stub.requests(StubServer.EVENTS).size() == 2);
        sink.flush();
        await(() -> stub.requests(StubServer.EVENTS).size() == 3);

        List<Integer> sizes = new ArrayList<Integer>();
        for (StubServer.Request request : stub.requests(StubServer.EVENTS)) {
            sizes.add(new JSONObject(request.params.get("data")).getJSONArray("events").length());
        }
        assertEquals(Arrays.asList(64, 64, 2), sizes);
        sink.shutdown();
    }

    @Test
    public void aFailedBatchIsWrittenToDiskAndSentOnceTheServerIsBack() throws Exception {
        EventSink sink = sink();
        sink.start();
        int port = stub.port();
        // With the server down, the batch fails and is written to disk.
        stub.stop();
        add(sink, "lost", 3);
        sink.flush();
        // A saved batch is named lanviza-events.<token>.<six-digit sequence>, and the first one is
        // 000001.
        File saved = new File(activity.getFilesDir(), "lanviza-events.tok.000001");
        await(() -> saved.length() > 0);

        StubServer.Settings settings = new StubServer.Settings();
        settings.port = port;
        // The new server reuses the old port because the sink's client still points at it.
        stub = new StubServer(settings);
        stub.start();
        // Events for the unissued token "tok" arrive under StubServer.ANONYMOUS. The file is
        // deleted once its events are sent.
        await(() -> names(StubServer.ANONYMOUS).size() == 3 && !saved.exists());
        assertEquals(Arrays.asList("lost", "lost", "lost"), names(StubServer.ANONYMOUS));
        sink.shutdown();
    }

    @Test
    public void filesLeftOnDiskGoOldestFirstAndBeforeNewBatches() throws Exception {
        long now = System.currentTimeMillis();
        File older = eventFile("lanviza-events.tok.000001", "older", now - 2000);
        File newer = eventFile("lanviza-events.tok.000002", "newer", now - 1000);
        EventSink sink = sink();
        // Events flushed before start() wait, and still go out after the files already on disk.
        add(sink, "new", 1);
        sink.flush();
        sink.start();
        // Sequence number and modified time both put "older" first, so this order holds under
        // either sort.
        await(() -> names(StubServer.ANONYMOUS).size() == 3 && !older.exists() && !newer.exists());
        assertEquals(Arrays.asList("older", "newer", "new"), names(StubServer.ANONYMOUS));
        sink.shutdown();
    }

    @Test
    public void anAnonymousFileFromAnEarlierRunIsSentAndHoldsNothingBack() throws Exception {
        File left = eventFile("lanviza-events.anonymous-1500.000001", "earlier", System.currentTimeMillis() - 1000);
        EventSink sink = sink();
        add(sink, "new", 1);
        sink.flush();
        sink.start();
        await(() -> names(StubServer.ANONYMOUS).size() == 2 && !left.exists());
        // The earlier run's file goes out before the new batch and does not block it.
        assertEquals(Arrays.asList("earlier", "new"), names(StubServer.ANONYMOUS));
        sink.shutdown();
    }

    @Test
    public void aBatchSavedToDiskKeepsAnEarlierRunsFileOfTheSameToken() throws Exception {
        File left = eventFile("lanviza-events.tok.000001", "earlier", System.currentTimeMillis() - 1000);
        EventSink sink = sink();
        add(sink, "new", 1);
        // The sink was never started, so this batch is written to disk.
        sink.flushAndSchedule();
        assertTrue(new String(Files.readAllBytes(left.toPath()), "UTF-8").contains("earlier"));
        // The new batch takes its own file instead of overwriting 000001, which leaves two files
        // for the token.
        assertEquals(2, activity.getFilesDir().list((dir, name) -> name.startsWith("lanviza-events.tok.")).length);
    }

    @Test
    public void aFailedStartUploadsLeftFilesUnderTheirParsedOrRenamedToken() throws Exception {
        SessionManager first = beginStarted();
        String session = stub.sessionTokens().get(0);
        first.stopSession();
        long now = System.currentTimeMillis();
        eventFile("lanviza-events.anonymous-1500.000001", "anonymous", now - 2000);
        // A saved file goes to the token in its name, whatever its sequence number.
        eventFile("lanviza-events." + session + ".000004", "saved", now - 1000);

        // This start fails. The fail code is cleared once listeners hear "failed", so the sessions
        // the left files need can start.
        stub.settings().failCode = 105;
        begin(TOKEN);
        await(() -> heard.contains("failed"));
        stub.settings().failCode = 0;
        // The second token was issued for the anonymous file. The wait ends only when no
        // lanviza-events. file is left.
        await(() -> stub.sessionTokens().size() == 2 && names(stub.sessionTokens().get(1)).size() == 1 && names(session).size() == 1
                && activity.getFilesDir().list((dir, name) -> name.startsWith("lanviza-events.")).length == 0);

        // The anonymous file started a session at its parsed start time, and went there under the new token.
        assertEquals("1500", stub.lastStartParams().get(Keys.START_TIME));
        assertEquals(Arrays.asList("anonymous"), names(stub.sessionTokens().get(1)));
        assertEquals(Arrays.asList("saved"), names(session));
    }
}
