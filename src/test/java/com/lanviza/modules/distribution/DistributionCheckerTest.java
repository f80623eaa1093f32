package com.lanviza.modules.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.DistributionStatus;
import com.lanviza.StubTestBase;
import com.lanviza.session.SessionManager;
import com.lanviza.stubs.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DistributionCheckerTest extends StubTestBase {
    private final List<DistributionStatus> statuses = new CopyOnWriteArrayList<DistributionStatus>();

    @Test
    public void checkDistributionReportsTheServersStatus() {
        stub.settings().distributionEnabled = true;
        // Version code 2 is above the app's 1, so an update is available.
        stub.settings().updateVersionCode = 2;
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        manager.checkDistribution(activity, TOKEN, statuses::add);

        await(() -> statuses.size() == 1);
        assertTrue(statuses.get(0).isEnabled());
        assertTrue(statuses.get(0).isAutoUpdateAvailable());
        assertEquals("https://localhost:" + stub.port() + "/download/Example-2.0.apk", statuses.get(0).getAutoUpdateDownloadUrl());
        // The app's own version is sent with the check.
        assertEquals("1", stub.requests(StubServer.DISTRIBUTION).get(0).params.get("bundleVersion"));
    }

    @Test
    public void badCallsAreRefusedAndAFailedRequestReportsDisabled() throws Exception {
        SessionManager manager = new SessionManager();
        manager.setEndpoint(stub.baseUrl());
        // An empty token and a null listener are each only logged: no callback and no request.
        manager.checkDistribution(activity, "", statuses::add);
        manager.checkDistribution(activity, TOKEN, null);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("App token cannot be null or empty.")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Listener cannot be null.")));

        int closedPort;
        // Opening and then closing a socket yields a port with nothing listening, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        manager.setEndpoint("https://localhost:" + closedPort + "/services/");
        manager.checkDistribution(activity, TOKEN, statuses::add);
        await(() -> statuses.size() == 1);
        assertFalse(statuses.get(0).isEnabled());
        assertFalse(statuses.get(0).isAutoUpdateAvailable());
        // The failed check never reached the stub.
        assertTrue(stub.requests(StubServer.DISTRIBUTION).isEmpty());
    }
}
