package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.Constants;
import com.lanviza.StubTestBase;
import com.lanviza.modules.logcat.LogFileReader;
import com.lanviza.modules.logcat.LogcatReader;
import com.lanviza.stubs.LogcatStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class LogsTest extends StubTestBase {

    private File buffer;

    @Before
    public void installLogcat() throws Exception {
        // Returns the buffer file the logcat stub reads. Deleting the file ends the stub.
        buffer = LogcatStub.install();
        stub.settings().options = "logcat";
    }

    @After
    public void endLogcat() {
        buffer.delete(); // which ends the stand-in
    }

    @Test
    public void appLogLinesBecomeLogEvents() throws Exception {
        // Stamped a minute before the session, so it must not become an event.
        LogcatStub.append(buffer, System.currentTimeMillis() - 60000, "I", "App", "before the session");
        SessionManager manager = beginStarted();
        // Lines whose message holds "secret" are dropped.
        manager.setLogEventFilter((level, tag, message) -> !message.contains("secret"));

        long now = System.currentTimeMillis();
        LogcatStub.append(buffer, now, "W", "App", "disk: almost full");
        // Lines under the SDK's own tag are never turned into events.
        LogcatStub.append(buffer, now, "I", Constants.TAG, "the SDK's own line");
        LogcatStub.append(buffer, now, "E", "App", "a secret");
        LogcatStub.append(buffer, now, "D", "App", "last");
        // "last" is appended last, so once it arrives the earlier lines have been handled.
        awaitLog(manager, "last");

        assertTrue(hasEvent(1, "text", "disk: almost full") && hasEvent(1, "level", "W") && hasEvent(1, "tag", "App"));
        assertFalse(hasEvent(1, "text", "before the session"));
        assertFalse(hasEvent(1, "text", "the SDK's own line"));
        assertFalse(hasEvent(1, "text", "a secret"));
        manager.stopSession();
    }

    @Test
    public void aFailedReaderGivesWayToTheNextThenReportsTheFailure() throws Exception {
        SessionManager manager = beginStarted();
        assertTrue(manager.logReader instanceof LogcatReader);
        // the log device, which this host does not have
        manager.logReader.stop();
        // The file reader fails here and is expected to hand over to a new LogcatReader.
        manager.logReader = new LogFileReader(manager.logSink);
        manager.logReader.start();
        await(() -> manager.logReader instanceof LogcatReader);
        LogcatStub.append(buffer, System.currentTimeMillis(), "I", "App", "read by logcat");
        awaitLog(manager, "read by logcat");

        // Ending logcat makes the reader fail. That failure is reported as a type 16 event with
        // type 3.
        buffer.delete();
        await(() -> {
            manager.flushEvents();
            return hasEvent(16, "type", 3);
        });
        manager.stopSession();
    }

    @Test
    public void repeatedMillisecondsGetIncreasingMicroseconds() {
        SessionManager.LogEventListener listener = new SessionManager().new LogEventListener();
        // (11500 - 10000) ms gives 1.5. Each repeat of the same millisecond adds 1 µs (1.500001,
        // 1.500002). A new millisecond starts again at +0.
        assertEquals(1.5, listener.computeTimestampMicros(11500, 10000), 0);
        assertEquals(1.500001, listener.computeTimestampMicros(11500, 10000), 1e-9);
        assertEquals(1.500002, listener.computeTimestampMicros(11500, 10000), 1e-9);
        assertEquals(1.501, listener.computeTimestampMicros(11501, 10000), 1e-9);
        assertEquals(1.501001, listener.computeTimestampMicros(11501, 10000), 1e-9);
    }

    private void awaitLog(SessionManager manager, String text) {
        await(() -> {
            manager.flushEvents();
            return hasEvent(1, "text", text);
        });
    }
}
