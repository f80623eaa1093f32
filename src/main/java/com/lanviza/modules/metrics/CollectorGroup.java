package com.lanviza.modules.metrics;

import android.util.Log;

import com.lanviza.Constants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.TimerTask;

/**
 * Runs every added collector on each timer tick. A collector that throws is logged and the others
 * still run. A paused or stopped group does nothing when run.
 */
public class CollectorGroup extends TimerTask {

    /**
     * Copy-on-write, so add may run during a tick; a collector added mid-tick runs from the next
     * tick.
     */
    private final List<Runnable> collectors = new CopyOnWriteArrayList<>();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public void add(Runnable collector) {
        collectors.add(collector);
    }

    @Override
    public void run() {
        if (paused || stopped) {
            return;
        }

        for (Runnable collector : collectors) {
            try {
                collector.run();
            } catch (Throwable t) {
                Log.w(Constants.TAG, "Collector " + collector.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Cancels the timer task for good; unlike pause it cannot be undone.
     */
    public void stop() {
        stopped = true;
        // cancel stops future runs; a run already in progress finishes.
        cancel();
    }
}
