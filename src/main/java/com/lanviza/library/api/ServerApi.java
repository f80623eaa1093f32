package com.lanviza.library.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.utils.Keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the server: each call POSTs to the server method named by its Keys field, below the
 * url this client was made for. Plain calls send their parameters form-encoded; calls that carry
 * bytes send the parameters in the query string and the bytes as the body. Requests run on a
 * background thread, and the callback runs on the calling thread's looper, or on the request
 * thread when the caller has none.
 */
public class ServerApi {
    /**
     * Fifteen seconds to connect and thirty to read; a timeout reaches the callback as onFailure.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final ThreadFactory THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "lanviza-http");
            // Daemon threads never keep the process alive for a pending request.
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * Requests on this pool run in parallel, so the order in which they arrive is not fixed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(THREADS);
    /**
     * User data goes one request at a time, so the server receives the changes in the order they
     * were made and keeps the latest.
     */
    private static final ExecutorService USER_DATA_EXECUTOR = Executors.newSingleThreadExecutor(THREADS);

    /**
     * The address this client sends to.
     */
    public final String collector;

    public ServerApi(String url) {
        // A trailing slash lets a method name be appended directly: "host/api" becomes
        // "host/api/". A null url stays null.
        this.collector = url == null || url.endsWith("/") ? url : url + "/";
    }

    public void startSession(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedL, params, null, callback, null);
    }

    public void resumeSession(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedM, params, null, callback, null);
    }

    public void sendEvents(String version, String token, String data, ResponseCallback callback) {
        sendEventsToCollector(version, token, collector, data, callback);
    }

    public void sendEventsToCollector(String version, String token, String collectorUrl, String data, ResponseCallback callback) {
        send(collectorUrl.endsWith("/") ? collectorUrl : collectorUrl + "/", Keys.encodedD, eventParams(version, token, data), null, callback, null);
    }

    public void sendViewNodeEvents(String version, String token, String data, UploadFiles files) {
        send(collector, Keys.encodedD, eventParams(version, token, data), null, null, files);
    }

    public void uploadScreenshot(Map<String, String> params, byte[] jpeg, ResponseCallback callback) {
        send(collector, Keys.encodedE, new RequestParams(params), jpeg, callback, null);
    }

    public void uploadEncryptedScreenshot(Map<String, String> params, byte[] data, ResponseCallback callback) {
        send(collector, Keys.encodedF, new RequestParams(params), data, callback, null);
    }

    public void sendScreenshot(Map params, byte[] jpeg, UploadFiles files) {
        send(collector, Keys.encodedE, new RequestParams(params), jpeg, null, files);
    }

    public void sendCrashReport(String data, String token, UploadFiles files) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);
        params.put("data", data);
        send(collector, Keys.encodedI, params, null, null, files);
    }

    public void sendAnonymousReport(RequestParams params, UploadFiles files) {
        send(collector, Keys.encodedO, params, null, null, files);
    }

    public void sendFeedback(RequestParams params, UploadFiles files) {
        send(collector, Keys.encodedJ, params, null, null, files);
    }

    public void sendFeedback(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedJ, params, null, callback, null);
    }

    public void sendAnonymousFeedback(RequestParams params, UploadFiles files) {
        send(collector, Keys.encodedK, params, null, null, files);
    }

    public void getDistributionStatus(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedR, params, null, callback, null);
    }

    /**
     * Closes a previous session.
     */
    public void post(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedP, params, null, callback, null);
    }

    public void sendUserData(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedN, params, null, callback, null);
    }

    public void sendBuildInfo(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedG, params, null, callback, null);
    }

    public void attachFile(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedQ, params, null, callback, null);
    }

    public void sendAudio(RequestParams params, ResponseCallback callback) {
        send(collector, Keys.encodedH, params, null, callback, null);
    }

    private static RequestParams eventParams(String version, String token, String data) {
        RequestParams params = new RequestParams();
        params.put(Keys.SDK_VERSION, version);
        params.put("sessionToken", token);
        params.put("data", data);
        return params;
    }

    private void send(final String base, final String method, final RequestParams params, final byte[] body,
                      final ResponseCallback callback, final UploadFiles files) {
        // The looper must be read here, on the calling thread; inside the task it would belong to
        // the pool thread, which has none.
        Looper looper = Looper.myLooper();
        final Handler handler = looper == null ? null : new Handler(looper);
        (Keys.encodedN.equals(method) ? USER_DATA_EXECUTOR : EXECUTOR).execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = open(base + method, params, body);
                    int code = connection.getResponseCode();
                    // Only 2xx counts as success. Any other code becomes an IOException, and the
                    // error body is still handed to onFailure.
                    boolean ok = code >= 200 && code < 300;
                    // getErrorStream can return null, and the response is then null.
                    response = read(ok ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                    if (!ok) {
                        error = new IOException("HTTP " + code);
                    }
                } catch (Throwable t) {
                    error = t;
                }

                // A failed request leaves the files on disk.
                if (error == null && files != null) {
                    files.delete();
                }
                if (error != null) {
                    Log.d(Constants.TAG, "Request failed: " + error);
                }
                deliver(handler, callback, response, error);
            }
        });
    }

    private static HttpURLConnection open(String address, RequestParams params, byte[] body) throws IOException {
        byte[] payload = body;
        // A byte body takes precedence; the params' stream is read only when no body was passed.
        if (payload == null && params != null && params.getStream() != null) {
            payload = readAll(params.getStream());
        }

        Map<String, String> values = new HashMap<String, String>();
        if (params != null) {
            values.putAll(params.getParams());
            // The stream's name is sent whenever a byte payload goes out and a name was set, even
            // when the bytes came from the body argument.
            if (payload != null && params.getStreamName() != null) {
                values.put("stream", params.getStreamName());
            }
        }

        String form = encode(values);
        boolean binary = payload != null;
        // With a byte payload the parameters move to the query string: {"a": "1"} gives "...?a=1".
        // No parameters leave a bare "?".
        if (binary) {
            address += "?" + form;
        } else {
            payload = form.getBytes("UTF-8");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", binary ? "application/octet-stream" : "application/x-www-form-urlencoded; charset=UTF-8");
        // The length is known before writing, so the body goes out unchunked with exactly this
        // Content-Length.
        connection.setFixedLengthStreamingMode(payload.length);
        OutputStream out = connection.getOutputStream();
        out.write(payload);
        out.close();
        return connection;
    }

    /**
     * The values arrive in a HashMap, so parameter order need not follow the order of put.
     * URLEncoder turns a space into "+": key "a b", value "c&d" gives "a+b=c%26d".
     */
    private static String encode(Map<String, String> values) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The stream is closed after reading, so a RequestParams stream can be sent only once.
        in.close();
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        return in == null ? null : new String(readAll(in), "UTF-8");
    }

    private static void deliver(Handler handler, final ResponseCallback callback, final String response, final Throwable error) {
        if (callback == null) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(error, response);
                    }
                } finally {
                    callback.onFinish();
                }
            }
        };
        // With no looper the callback runs on the request thread itself.
        if (handler == null) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
    }
}
