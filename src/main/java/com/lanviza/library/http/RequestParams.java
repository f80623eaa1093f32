package com.lanviza.library.http;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one request, and at most one stream sent as its body.
 */
public class RequestParams {
    /**
     * Insertion order is kept, and a second put for a key replaces its value.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String streamName;
    private InputStream stream;

    public RequestParams() {
    }

    /**
     * A null source gives no parameters; put drops null keys and values.
     */
    public RequestParams(Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A null key or value is left out.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * The stream is sent as the request body; a later call replaces an earlier one.
     */
    public void putStream(String key, InputStream stream) {
        // ServerApi reads and closes the stream when the request is sent, so it serves one request
        // only.
        this.streamName = key;
        this.stream = stream;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getStreamName() {
        return streamName;
    }

    public InputStream getStream() {
        return stream;
    }
}
