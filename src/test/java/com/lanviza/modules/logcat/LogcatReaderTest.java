package com.lanviza.modules.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LogcatReaderTest {

    private static long local(int month, int day, int hour, int minute, int second, int ms) {
        // Log lines carry no year, so the current one is assumed in local time. Calendar months
        // start at 0.
        Calendar calendar = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis() + ms;
    }

    private static void assertLine(String line, long epochMs, String level, String tag, String message) {
        LogcatReader.ParsedLine parsed = LogcatReader.parse(line);
        assertEquals(epochMs, parsed.epochTimeMs);
        assertEquals(level, parsed.level);
        assertEquals(tag, parsed.tag);
        assertEquals(message, parsed.message);
    }

    @Test
    public void parsesBothFormats() {
        // Threadtime format with pid and tid; .535897 keeps only its milliseconds, 535.
        assertLine("03-14 15:09:26.535897  1234  1240 W App     : disk: almost full",
                local(3, 14, 15, 9, 26, 535), "W", "App", "disk: almost full");
        // A colon inside the tag stays part of the tag.
        assertLine("03-14 15:09:26.535897  1234  1240 I a:b     : x", local(3, 14, 15, 9, 26, 535), "I", "a:b", "x");
        // Brief format: the tag keeps its inner space but not its trailing spaces, and the message
        // keeps its parentheses.
        assertLine("12-31 23:59:59.007 E/My Tag  (  321): boom (again)", local(12, 31, 23, 59, 59, 7), "E", "My Tag", "boom (again)");
        // ".5" is a fraction, 500 ms. A line with nothing after the colon gives an empty message.
        assertLine("01-02 03:04:05.5 D/App(  321):", local(1, 2, 3, 4, 5, 500), "D", "App", "");
    }

    @Test
    public void refusesWhatIsNoLogEntry() {
        assertNull(LogcatReader.parse("--------- beginning of main"));
        // Month 13 is refused, not rolled over.
        assertNull(LogcatReader.parse("13-45 15:09:26.535 I/App(  321): bad date"));
        assertNull(LogcatReader.parse(null));
    }
}
