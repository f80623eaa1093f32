package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanviza.LanviZa;
import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;
import com.lanviza.utils.Keys;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class SessionStartTest extends StubTestBase {

    @Test
    public void beginStartsASessionThatStopEnds() {
        LanviZa.manager.setEndpoint(stub.baseUrl());
        LanviZa.manager.addSessionListener(listener);
        LanviZa.begin(activity, TOKEN);

        // The listener reports the URL the stub built for the first issued token, so both must be
        // present before the start parameters are checked.
        await(() -> !stub.sessionTokens().isEmpty() && heard.contains("started " + stub.sessionUrl(stub.sessionTokens().get(0))));
        Map<String, String> start = stub.lastStartParams();
        assertEquals(TOKEN, start.get(Keys.APP_TOKEN));
        assertEquals("20190923-fa83304-1.9.14", start.get(Keys.SDK_VERSION));
        assertEquals(activity.getPackageName(), start.get("bundleIdentifier"));
        assertNotNull(start.get(Keys.START_TIME));
        assertNotNull(start.get(Keys.DEVICE_DATA));

        LanviZa.manager.logCustomEvent("checkout");
        LanviZa.manager.flushEvents();
        await(() -> hasEvent(25, "name", "checkout"));

        // stop() tells listeners right away, so "stopped" needs no wait, but the closing event is
        // sent later and must be awaited.
        LanviZa.stop();
        assertTrue(heard.contains("stopped"));
        await(() -> hasEvent(16, "type", 19));
    }

    @Test
    public void unknownTokenStartsNoSession() {
        begin("not-a-token");

        await(() -> stub.requests(StubServer.START).size() == 1);
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("wrong SDK App")));
        assertTrue(stub.sessionTokens().isEmpty());
        // This failure is only logged. Unlike the fail code in the next test, it never reaches the
        // listeners.
        assertFalse(heard.contains("failed"));
    }

    @Test
    public void otherFailCodeTellsListeners() {
        stub.settings().failCode = 105;
        begin(TOKEN);

        await(() -> heard.contains("failed"));
        // A failed start also reports "no update" to listeners.
        assertTrue(heard.contains("no update"));
        assertTrue(stub.sessionTokens().isEmpty());
    }

    @Test
    public void redirectSavesTheHostAndStartsThere() throws Exception {
        StubServer target = new StubServer(new StubServer.Settings());
        target.start();
        try {
            // The redirect host is saved and compared as host:port, with no scheme.
            stub.settings().redirectHost = "localhost:" + target.port();
            begin(TOKEN);

            await(() -> heard.stream().anyMatch(s -> s.startsWith("started ")));
            assertTrue(stub.sessionTokens().isEmpty());
            assertEquals(1, target.sessionTokens().size());
            String saved = activity.getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE).getString(Keys.ENDPOINT, null);
            assertEquals("localhost:" + target.port(), saved);

            // A later start, as on the app's next launch, goes straight to the saved host.
            begin(TOKEN);
            await(() -> target.sessionTokens().size() == 2);
            // The first stub still saw only the first start request.
            assertEquals(1, stub.requests(StubServer.START).size());
        } finally {
            // Stopping the target in finally frees its port even when an assertion fails.
            target.stop();
        }
    }
}
