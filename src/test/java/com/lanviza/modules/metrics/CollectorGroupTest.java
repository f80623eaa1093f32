package com.lanviza.modules.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CollectorGroupTest {

    @Test
    public void pausedOrStoppedGroupRunsNoCollector() {
        AtomicInteger runs = new AtomicInteger();
        CollectorGroup group = new CollectorGroup();
        // A throwing collector does not stop the ones after it.
        group.add(() -> {
            throw new IllegalStateException("broken collector");
        });
        group.add(runs::incrementAndGet);

        group.run();
        assertEquals(1, runs.get());

        group.pause();
        assertTrue(group.isPaused());
        group.run();
        assertEquals(1, runs.get());

        group.resume();
        assertFalse(group.isPaused());
        group.run();
        assertEquals(2, runs.get());

        group.stop();
        // Stop is final: resume after it runs nothing.
        group.resume();
        group.run();
        assertEquals(2, runs.get());
    }
}
