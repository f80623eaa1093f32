package com.lanviza.modules.logcat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the kernel logger device directly. Each record is a logger_entry: len (u16), hdr_size or
 * padding (u16), pid, tid, sec, nsec (i32 each, little endian), then len payload bytes: the
 * priority byte, the tag and the message, each text ending with a zero byte. Any read failure is
 * reported once through onError and ends the reader.
 */
public class LogFileReader extends LogReader {

    private static final String LOG_DEVICE = "/dev/log/main";

    /** Header size of the first logger_entry version, which leaves hdr_size zero. */
    private static final int V1_HEADER_SIZE = 20;
    /** The device returns whole records, so one read needs room for the largest one. */
    private static final int MAX_ENTRY_SIZE = 5 * 1024 + 64;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private volatile InputStream input;

    public LogFileReader(LogListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws IOException {
        // The stream is published before the stop check, so a stop racing with the open either
        // closes it or is seen right here.
        InputStream in = new FileInputStream(LOG_DEVICE);
        input = in;
        if (isStopped()) {
            close();
            return;
        }

        // Twice the largest record, so after compaction a partial record at the front always
        // leaves room for at least one whole record more.
        byte[] buffer = new byte[MAX_ENTRY_SIZE * 2];
        int filled = 0;
        while (!isStopped()) {
            int count = in.read(buffer, filled, buffer.length - filled);
            // -1 marks the end; zero is treated the same, so the loop cannot spin.
            if (count <= 0) {
                throw new IOException("End of " + LOG_DEVICE);
            }
            filled += count;

            // Regular files may split or join records, so whole records are taken from the front
            // and a partial one waits for the next read.
            int offset = 0;
            while (filled - offset >= 4) {
                int length = readU16(buffer, offset);
                int headerSize = readU16(buffer, offset + 2);
                // Version 1 records have padding here, read as 0, so anything below 20 is taken as
                // the 20-byte header.
                if (headerSize < V1_HEADER_SIZE) {
                    headerSize = V1_HEADER_SIZE;
                }
                // Example: a 100-byte payload with a 24-byte header gives total 124.
                int total = headerSize + length;
                // Checked before waiting for more bytes, since a record larger than MAX_ENTRY_SIZE
                // could never be completed in the buffer.
                if (total > MAX_ENTRY_SIZE) {
                    throw new IOException("Bad log record length " + length);
                }
                if (filled - offset < total) {
                    break;
                }

                parseEntry(buffer, offset, headerSize, length);
                offset += total;
            }

            // Moves the partial record to the front; e.g. filled 150 and offset 124 leaves 26
            // bytes at 0.
            if (offset > 0) {
                System.arraycopy(buffer, offset, buffer, 0, filled - offset);
                filled -= offset;
            }
        }
    }

    private void parseEntry(byte[] buffer, int offset, int headerSize, int length) {
        if (length < 1) {
            return;
        }

        // sec is unsigned, so the mask keeps values above 2^31 positive.
        long sec = readI32(buffer, offset + 12) & 0xffffffffL;
        long nsec = readI32(buffer, offset + 16);
        // Example: sec 10 and nsec 250000000 give 10250 ms.
        long epochTimeMs = sec * 1000 + nsec / 1000000;

        int start = offset + headerSize;
        int end = start + length;
        String level = priorityToLevel(buffer[start]);

        int tagStart = start + 1;
        // A tag missing its zero byte runs to the payload end, and the message is then empty.
        int tagEnd = indexOfZero(buffer, tagStart, end);
        String tag = new String(buffer, tagStart, tagEnd - tagStart, UTF8);

        int messageStart = Math.min(tagEnd + 1, end);
        int messageEnd = indexOfZero(buffer, messageStart, end);
        // Messages usually carry a trailing line break that logcat does not show.
        while (messageEnd > messageStart && (buffer[messageEnd - 1] == '\n' || buffer[messageEnd - 1] == '\r')) {
            messageEnd--;
        }
        String message = new String(buffer, messageStart, messageEnd - messageStart, UTF8);

        deliver(epochTimeMs, level, tag, message);
    }

    /**
     * Android priorities 2..7 as logcat's letters; anything else gets logcat's '?'.
     */
    static String priorityToLevel(int priority) {
        switch (priority) {
            case 2: return "V";
            case 3: return "D";
            case 4: return "I";
            case 5: return "W";
            case 6: return "E";
            case 7: return "F";
            default: return "?";
        }
    }

    private static int indexOfZero(byte[] buffer, int from, int end) {
        for (int i = from; i < end; i++) {
            if (buffer[i] == 0) {
                return i;
            }
        }
        return end;
    }

    private static int readU16(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    /**
     * Little endian; the top byte lands in the sign bit, so callers mask when they need the
     * unsigned value.
     */
    private static int readI32(byte[] b, int offset) {
        return (b[offset] & 0xff)
                | ((b[offset + 1] & 0xff) << 8)
                | ((b[offset + 2] & 0xff) << 16)
                | ((b[offset + 3] & 0xff) << 24);
    }

    @Override
    protected void close() {
        // Clearing the field first makes a later close, from stop or from the thread, find nothing
        // to close.
        InputStream in = input;
        input = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }

    @Override
    protected String getThreadName() {
        return "lanviza-log-file-reader";
    }
}
