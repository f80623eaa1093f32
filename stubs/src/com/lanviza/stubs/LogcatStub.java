package com.lanviza.stubs;

import com.lanviza.utils.Keys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the device's logcat binary, which is not part of this project; the stubs/logcat
 * script runs it. Its arguments are compared with the commands held in Keys: those of the help
 * command (Keys.encodedU) print a help text naming both output formats; those of the microsecond
 * command (Keys.encodedS) or the time command (Keys.encodedT) print every line of the log buffer in
 * that command's format, then follow the buffer as logcat follows the log, until killed or until
 * the buffer file is removed. The log buffer is $LANVIZA_LOGCAT_DIR/buffer (default directory
 * /tmp/lanviza-logcat), one entry a line: epoch ms, level letter, tag and message, tab-separated.
 * On reaching the buffer's end it writes how many lines it printed to the file "printed" there.
 */
public class LogcatStub {

    /** The directory holding the buffer and the java command the script runs. */
    public static File directory() {
        String dir = System.getenv("LANVIZA_LOGCAT_DIR");
        return new File(dir == null ? "/tmp/lanviza-logcat" : dir);
    }

    /**
     * Copies stubs/logcat to the path the SDK runs logcat from (which needs write access there,
     * as root has), writes the java command it runs, and empties the buffer, which it returns.
     */
    public static File install() throws IOException {
        File dir = directory();
        dir.mkdirs();
        File java = new File(System.getProperty("java.home"), "bin/java");
        Files.write(new File(dir, "java").toPath(), Arrays.asList(java.getPath(), System.getProperty("java.class.path")));
        File buffer = new File(dir, "buffer");
        Files.write(buffer.toPath(), new byte[0]);
        new File(dir, "printed").delete();

        File target = new File(words(Keys.encodedS)[0]);
        target.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs", "logcat"), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        target.setExecutable(true, false);
        return buffer;
    }

    /** Appends one entry to the buffer. */
    public static void append(File buffer, long epochMs, String level, String tag, String message) throws IOException {
        String line = epochMs + "\t" + level + "\t" + tag + "\t" + message + "\n";
        Files.write(buffer.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** How many buffer lines the running stand-in has printed, as it last wrote; 0 before. */
    public static int printed() {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(new File(directory(), "printed").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> given = Arrays.asList(args);
        String[] micros = words(Keys.encodedS);
        String[] time = words(Keys.encodedT);
        if (given.equals(tail(words(Keys.encodedU)))) {
            System.out.println("Usage: logcat [options]");
            System.out.println("  -v <format>  output format: " + micros[micros.length - 1] + ", " + time[time.length - 1]);
            return;
        }
        boolean usec = given.equals(tail(micros));
        if (!usec && !given.equals(tail(time))) {
            System.err.println("logcat stand-in: unknown arguments " + given.size());
            System.exit(2);
        }

        File buffer = new File(directory(), "buffer");
        long pid = ProcessHandle.current().pid();
        SimpleDateFormat date = new SimpleDateFormat("MM-dd HH:mm:ss");
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(buffer), StandardCharsets.UTF_8))) {
            while (buffer.exists()) {
                String line = reader.readLine();
                if (line == null) {
                    Files.write(new File(directory(), "printed").toPath(), String.valueOf(count).getBytes(StandardCharsets.UTF_8));
                    Thread.sleep(50);
                    continue;
                }
                count++;
                String[] entry = line.split("\t", 4);
                long ms = Long.parseLong(entry[0]);
                String stamp = date.format(new Date(ms));
                if (usec) {
                    // The microseconds are the milliseconds times 1000, so 1234 ms prints .234000,
                    // where real logcat prints the entry's own microseconds.
                    System.out.printf("%s.%06d %5d %5d %s %-8s: %s%n", stamp, ms % 1000 * 1000, pid, pid, entry[1], entry[2], entry[3]);
                } else {
                    System.out.printf("%s.%03d %s/%-8s(%5d): %s%n", stamp, ms % 1000, entry[1], entry[2], pid, entry[3]);
                }
                if (System.out.checkError()) {
                    return;
                }
            }
        }
        System.exit(1);
    }

    private static String[] words(String command) {
        return command.trim().split("\\s+");
    }

    private static List<String> tail(String[] words) {
        return words.length < 2 ? Collections.<String>emptyList() : Arrays.asList(words).subList(1, words.length);
    }
}
