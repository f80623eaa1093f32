package com.lanviza.modules.audio;

/**
 * One piece of audio the app recorded: the encoded bytes, their format (a mime type such as
 * "audio/aac") and when the sample starts, in milliseconds since the epoch.
 */
public class AudioSample {

    private final byte[] data;
    private final String format;
    private final long timestamp;

    /**
     * The array is kept as given, not copied, so later changes by the caller reach what is
     * uploaded.
     */
    public AudioSample(byte[] data, String format, long timestamp) {
        this.data = data;
        this.format = format;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public String getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
