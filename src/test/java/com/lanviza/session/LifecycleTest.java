package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanviza.StubTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LifecycleTest extends StubTestBase {

    private long touches() {
        return stub.events(stub.sessionTokens().get(0)).stream().filter(event -> event.optInt("type") == 26).count();
    }

    private void touch(Activity target) {
        long now = SystemClock.uptimeMillis();
        target.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void backgroundPausesAndForegroundResumesOrRestarts() throws Exception {
        // "shake" makes the feedback controller listen while the app is in the foreground.
        stub.settings().options = "shake";
        SessionManager manager = beginStarted();
        String first = manager.getSessionUrl();
        // Pausing and stopping this second activity puts the app in the background.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();

        app.pause().stop();
        assertFalse(manager.feedbackController.isListening());
        // after one scan no window records touches
        Thread.sleep(1100);
        touch(activity);
        touch(app.get());
        manager.logCustomEvent("mark");
        manager.flushEvents();
        await(() -> hasEvent(25, "name", "mark"));
        assertTrue(hasEvent(16, "type", 4));
        // No touch is recorded while the app is in the background.
        assertEquals(0L, touches());

        app.restart().resume();
        assertTrue(manager.feedbackController.isListening());
        // the window below resumes with the next scan
        await(() -> {
            touch(activity);
            manager.flushEvents();
            return hasEvent(16, "type", 5) && touches() > 0;
        });
        assertTrue(hasEvent(26, "x", 10));

        // three minutes in the background stop the session, unless the test shortens the wait
        assertEquals(3 * 60 * 1000, manager.backgroundTimeoutMs);
        // Shortened so the next trip to the background ends the session within the wait.
        manager.backgroundTimeoutMs = 100;
        app.pause().stop();
        await(() -> heard.contains("stopped") && hasEvent(16, "type", 17));
        app.restart().resume();
        // Coming back after that stop starts a second session. Its events name the first session's
        // URL.
        await(() -> stub.sessionTokens().size() == 2);
        manager.flushEvents();
        await(() -> hasEvent(16, "previousSessionUrl", first));
    }

    @Test
    public void aBeginAfterUnregisteringTracksTheLifecycleAgain() {
        SessionManager manager = beginStarted();
        // Unregistering followed by a new begin must register the lifecycle callbacks again.
        manager.unregisterLifecycle();
        manager.stopSession();
        manager.beginSession(activity, TOKEN);
        await(() -> stub.sessionTokens().size() == 2);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        manager.flushEvents();
        await(() -> hasEvent(16, "type", 4));
    }

    @Test
    public void recordOnBackgroundKeepsCollecting() {
        stub.settings().options = "record-on-background";
        SessionManager manager = beginStarted();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // touches are recorded once a scan has hooked the window, background or not
        await(() -> {
            touch(activity);
            manager.flushEvents();
            return hasEvent(16, "type", 4) && touches() > 0;
        });
    }

    @Test
    public void sessionLengthStopsTheSession() {
        // A length of 1 ends the session by itself, and the listener hears "length 1".
        stub.settings().options = "session-length=1";
        beginStarted();
        await(() -> heard.contains("stopped") && hasEvent(16, "type", 2));
        assertTrue(heard.contains("length 1"));
    }
}
