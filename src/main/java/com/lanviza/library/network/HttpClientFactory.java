package com.lanviza.library.network;

import com.lanviza.library.api.ServerApi;

/**
 * Makes the client for a server address; tests and hosts may hand in another factory.
 */
public class HttpClientFactory {
    /**
     * Each call builds a new ServerApi; nothing is cached per url.
     */
    public ServerApi create(String url) {
        return new ServerApi(url);
    }
}
