package com.lanviza.modules.capture;

import com.lanviza.library.http.ResponseCallback;

import java.util.Map;

/**
 * Keeps the exact headers, payload and callback of the last upload so a failed send can be
 * repeated unchanged.
 */
public class ScreenshotRequest {
	public final Map<String, String> headers;
	public final byte[]				body;
	public final ResponseCallback	callback;

	public ScreenshotRequest(Map<String, String> headers, byte[] body, ResponseCallback callback) {
		this.headers = headers;
		this.body = body;
		this.callback = callback;
	}
}
