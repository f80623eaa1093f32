package com.lanviza.modules.metrics.collectors;

import android.os.Debug;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import com.lanviza.events.Event;
import com.lanviza.library.data.EventMap;
import com.lanviza.upload.EventSink;
import com.lanviza.utils.Keys;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Process CPU and memory. Queues an event of type 2 when the reading differs from the last run.
 * Data: "cpu" (percent of one core since the last run), "utime"/"stime" (jiffies since the last
 * run), "threads", "memory" (used Java heap bytes), "heapTotal", "heapMax", "nativeHeap"
 * (allocated native bytes). The CPU fields are left out when /proc/self/stat cannot be read and on
 * the first run, which only records the starting point.
 */
public class MemoryCpuTracker implements Runnable {

    public static final int EVENT_TYPE = 2;

    private final EventSink sink;
    /**
     * Read once. Ticks per second convert jiffies to CPU seconds.
     */
    private final long clockTicks = clockTicks();
    private long lastUtime = -1;
    private long lastStime = -1;
    private long lastSampleMs = 0;
    private EventMap last;

    public MemoryCpuTracker(EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void run() {
        EventMap data = new EventMap();

        long[] stat = readStat();
        long now = SystemClock.elapsedRealtime();
        if (stat != null) {
            // The first readable run only sets the baseline, and no CPU fields are added. now >
            // lastSampleMs keeps the divisor non-zero.
            if (lastUtime >= 0 && now > lastSampleMs) {
                long utime = stat[0] - lastUtime;
                long stime = stat[1] - lastStime;
                double seconds = (now - lastSampleMs) / 1000.0;
                // Example: 100 ticks/s, 2000 ms elapsed and 50 jiffies gives 50*100/(100*2) = 25.
                // Several busy cores can push it above 100.
                data.put(Keys.cpuMetric, Math.round((utime + stime) * 100.0 / (clockTicks * seconds)));
                data.put(Keys.userTimeKey, utime);
                data.put(Keys.systemTimeKey, stime);
            }
            data.put(Keys.threadsKey, stat[2]);
            lastUtime = stat[0];
            lastStime = stat[1];
            // The baseline only moves when /proc/self/stat was read. A failed read leaves it in
            // place for the next delta.
            lastSampleMs = now;
        }

        Runtime runtime = Runtime.getRuntime();
        data.put(Keys.memoryMetric, runtime.totalMemory() - runtime.freeMemory());
        data.put("heapTotal", runtime.totalMemory());
        data.put("heapMax", runtime.maxMemory());
        data.put("nativeHeap", Debug.getNativeHeapAllocatedSize());

        // Memory readings change often, so most runs queue an event. Runs without CPU fields
        // differ from runs with them.
        if (data.equals(last)) {
            return;
        }
        last = data;
        sink.addEvent(new Event(EVENT_TYPE, data));
    }

    /**
     * utime, stime and num_threads of /proc/self/stat, or null when it cannot be read. Fields are
     * counted after the closing parenthesis of the command name, which may itself hold spaces.
     */
    static long[] readStat() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // Skips ") " after the last ')', so a command name holding ')' or spaces does not
            // shift the fields.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // fields[0] is field 3 (state): utime is field 14, stime 15, num_threads 20.
            return new long[]{Long.parseLong(fields[11]), Long.parseLong(fields[12]), Long.parseLong(fields[17])};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long clockTicks() {
        try {
            long ticks = Os.sysconf(OsConstants._SC_CLK_TCK);
            return ticks > 0 ? ticks : 100;
        } catch (Throwable t) {
            // 100 Hz is the Linux USER_HZ on every Android ABI.
            return 100;
        }
    }
}
