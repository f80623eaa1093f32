package com.lanviza.modules.logcat;

import com.lanviza.utils.Keys;
import com.lanviza.utils.ProcessUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the logcat command held in Keys and parses its output lines. The microsecond command is
 * used when logcat's help lists its format word, the time command otherwise. Logcats of this uid
 * orphaned by an earlier run are killed first.
 */
public class LogcatReader extends LogReader {

    /** Stops the help probe should a logcat not exit after printing its help. */
    private static final int MAX_HELP_LINES = 1000;

    /** "MM-DD HH:MM:SS.uuuuuu  PID  TID L TAG: msg", the tag padded with spaces. */
    private static final Pattern THREADTIME_LINE = Pattern.compile(
            "^(\\d\\d)-(\\d\\d)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+([A-Z?])\\s(.*?)\\s*:(?: (.*))?$");

    /** "MM-DD HH:MM:SS.mmm L/TAG( PID): msg", the tag padded with spaces. */
    private static final Pattern TIME_LINE = Pattern.compile(
            "^(\\d\\d)-(\\d\\d)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d+)\\s+([A-Z?])/(.*?)\\(\\s*(\\d+)\\):(?: (.*))?$");

    /**
     * Guarded by this object's lock; holds the probe or the logcat, whichever started last, so
     * close can end either.
     */
    private Process process;

    public LogcatReader(LogListener listener) {
        super(listener);
    }

    /**
     * One parsed logcat line.
     */
    public static final class ParsedLine {
        public final long epochTimeMs;
        public final String level;
        public final String tag;
        public final String message;

        ParsedLine(long epochTimeMs, String level, String tag, String message) {
            this.epochTimeMs = epochTimeMs;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    /**
     * Parses a line in either output format, dating it in the current year and the local time
     * zone. Returns null for lines that are not log entries (headers, errors, bad dates).
     */
    public static ParsedLine parse(String line) {
        if (line == null) {
            return null;
        }

        // Group numbers differ per format: the level is group 9 in threadtime and 7 in time, the
        // tag follows it, and the message is 11 or 10.
        Matcher m = THREADTIME_LINE.matcher(line);
        int levelGroup;
        if (m.matches()) {
            levelGroup = 9;
        } else {
            m = TIME_LINE.matcher(line);
            if (!m.matches()) {
                return null;
            }
            levelGroup = 7;
        }

        long epochTimeMs;
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // clear drops the current time so unset fields are zero; non-lenient makes impossible
            // values, such as month 13, throw on getTimeInMillis.
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(year,
                    Integer.parseInt(m.group(1)) - 1,
                    Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)));
            // The fraction is in ms or us; its first three digits are the milliseconds.
            String fraction = (m.group(6) + "00").substring(0, 3);
            // Example: ".123456" gives 123 ms, and ".5" pads to "500", giving 500 ms.
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            epochTimeMs = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }

        String level = m.group(levelGroup);
        // Trimming drops the padding logcat adds after short tags.
        String tag = m.group(levelGroup + 1).trim();
        String message = m.group(levelGroup == 9 ? 11 : 10);
        // A line ending right after the colon has no message group; it becomes the empty string.
        if (message == null) {
            message = "";
        }

        return new ParsedLine(epochTimeMs, level, tag, message);
    }

    @Override
    protected void read() throws IOException {
        // Runs before this reader's logcat starts, so that logcat cannot be among those killed.
        killStaleLogcats();
        if (isStopped()) {
            return;
        }

        String[] command = chooseCommand();
        // Null means stop came first, and returning then is not reported as a failure.
        Process p = startProcess(command);
        if (p == null) {
            return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        try {
            String line;
            // The loop ends when the process ends or is destroyed; while not stopped that counts
            // as a failure.
            while ((line = reader.readLine()) != null) {
                ParsedLine parsed = parse(line);
                if (parsed != null) {
                    deliver(parsed.epochTimeMs, parsed.level, parsed.tag, parsed.message);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Picks the microsecond command when logcat's help names its format word (the last word of that
     * command), else the time command.
     */
    private String[] chooseCommand() {
        String[] micros = split(Keys.encodedS);
        String[] time = split(Keys.encodedT);
        String format = micros[micros.length - 1];

        // The probe runs the same binary as the commands, with the help command's arguments.
        String[] help = split(Keys.encodedU);
        List<String> probe = new ArrayList<String>();
        probe.add(micros[0]);
        // A help command of one word gives the binary with no arguments.
        probe.addAll(Arrays.asList(help).subList(1, help.length));

        // Word boundaries keep a longer word that merely contains the format from matching; quote
        // treats the format literally.
        Pattern word = Pattern.compile("\\b" + Pattern.quote(format) + "\\b");
        Process p = null;
        try {
            p = startProcess(probe.toArray(new String[0]));
            if (p == null) {
                return time;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            try {
                String line;
                int count = 0;
                // The count is checked only after a line was read, so at most 1000 lines are
                // searched.
                while ((line = reader.readLine()) != null && count++ < MAX_HELP_LINES) {
                    if (word.matcher(line).find()) {
                        return micros;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // no usable help: use the older format
        } finally {
            if (p != null) {
                // Destroyed on every path, including the early return once the word is found.
                p.destroy();
            }
        }
        return time;
    }

    private static String[] split(String command) {
        // Trimming first avoids an empty first element from leading spaces.
        return command.trim().split("\\s+");
    }

    /**
     * Starts a process whose output, stderr included, close() can end; null once stopped.
     */
    private synchronized Process startProcess(String[] command) throws IOException {
        // Checked under the lock close also takes, so a stop cannot miss a process started just
        // before it.
        if (isStopped()) {
            return null;
        }
        // With stderr merged there is one stream to read, and error text arrives as lines that
        // parse usually rejects.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        return process;
    }

    /**
     * Kills logcats of this uid whose parent is gone, left by an earlier run.
     */
    private static void killStaleLogcats() {
        try {
            int uid = android.os.Process.myUid();
            // An empty list string splits into one empty item, skipped below.
            for (String pid : ProcessUtils.getLogcatProcesses(uid).split(",")) {
                if (pid.length() == 0) {
                    continue;
                }
                // A malformed pid throws NumberFormatException, which ends the cleanup through the
                // catch below.
                int id = Integer.parseInt(pid);
                if (ProcessUtils.isLogcatProcess(id, uid)) {
                    android.os.Process.killProcess(id);
                }
            }
        } catch (RuntimeException e) {
            // no readable process list: nothing to clean up
        }
    }

    @Override
    protected void close() {
        Process p;
        synchronized (this) {
            // Taken and cleared under the lock, so only one caller destroys a given process.
            p = process;
            process = null;
        }
        if (p != null) {
            p.destroy();
        }
    }

    @Override
    protected String getThreadName() {
        return "lanviza-logcat-reader";
    }
}
