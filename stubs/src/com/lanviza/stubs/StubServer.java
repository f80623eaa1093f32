package com.lanviza.stubs;

import com.lanviza.utils.Keys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK's server, which is not part of this project. A small HTTPS server on
 * localhost (a free port unless Settings.port says otherwise) that answers every method ServerApi
 * calls, with answers computed from each request and its Settings. Every request is kept under the
 * session token it names ("anonymous" when it names none this server issued) so a run can be
 * checked, and is logged as one line on stdout. Its certificate is self-signed for localhost, made
 * with the JDK's keytool the first time a stand-in starts in this class loader; clientContext()
 * trusts it. Server methods are recognised through the Keys fields and logged by a kind word.
 * Settings are read on every request, so a test may change them while the server runs.
 */
public class StubServer {

    public static final String START = "start";
    public static final String RESUME = "resume";
    public static final String EVENTS = "events";
    public static final String SCREENSHOT = "screenshot";
    public static final String SEALED_SCREENSHOT = "sealed-screenshot";
    public static final String CRASH = "crash";
    public static final String ANONYMOUS_CRASH = "anonymous-crash";
    public static final String FEEDBACK = "feedback";
    public static final String ANONYMOUS_FEEDBACK = "anonymous-feedback";
    public static final String USER_DATA = "user-data";
    public static final String BUILD_INFO = "build-info";
    public static final String ATTACH_FILE = "attach-file";
    public static final String AUDIO = "audio";
    public static final String CLOSE_SESSION = "close-session";
    public static final String DISTRIBUTION = "distribution";
    public static final String DOWNLOAD = "download";
    public static final String UNKNOWN = "unknown";

    /** The token under which requests naming no issued session are kept. */
    public static final String ANONYMOUS = "anonymous";

    /** The app token the default Settings know, the one the example app uses. */
    public static final String DEFAULT_APP_TOKEN = "example-app-1";

    private static final String SESSION_TOKEN = "sessionToken";
    private static final String BUNDLE_VERSION = "bundleVersion";
    private static final int MAX_LOGGED_VALUE = 48;

    private static final Map<String, String> METHOD_KINDS = new HashMap<String, String>();

    static {
        METHOD_KINDS.put(Keys.encodedL, START);
        METHOD_KINDS.put(Keys.encodedM, RESUME);
        METHOD_KINDS.put(Keys.encodedD, EVENTS);
        METHOD_KINDS.put(Keys.encodedE, SCREENSHOT);
        METHOD_KINDS.put(Keys.encodedF, SEALED_SCREENSHOT);
        METHOD_KINDS.put(Keys.encodedI, CRASH);
        METHOD_KINDS.put(Keys.encodedO, ANONYMOUS_CRASH);
        METHOD_KINDS.put(Keys.encodedJ, FEEDBACK);
        METHOD_KINDS.put(Keys.encodedK, ANONYMOUS_FEEDBACK);
        METHOD_KINDS.put(Keys.encodedN, USER_DATA);
        METHOD_KINDS.put(Keys.encodedG, BUILD_INFO);
        METHOD_KINDS.put(Keys.encodedQ, ATTACH_FILE);
        METHOD_KINDS.put(Keys.encodedH, AUDIO);
        METHOD_KINDS.put(Keys.encodedP, CLOSE_SESSION);
        METHOD_KINDS.put(Keys.encodedR, DISTRIBUTION);
    }

    /** Texts held by Keys fields, mapped to the field's name, so the log shows names only. */
    private static final Map<String, String> KEY_NAMES = keyNames();

    private static KeyStore keyStore;
    private static char[] keyPassword;

    /**
     * What the stand-in answers with. Public fields, read on every request.
     */
    public static class Settings {
        /** App tokens a start accepts; any other gets code 107. */
        public final Set<String> appTokens = ConcurrentHashMap.newKeySet();
        /** The comma list of options sent with a start. */
        public volatile String options = "";
        public volatile int buildId = 1;
        public volatile int projectId = 1;
        public volatile int testerId = 1;
        public volatile String secret = "stub-secret";
        /** A start whose bundleVersion is lower than this is offered an update (code 101); 0 offers none. */
        public volatile int updateVersionCode = 0;
        public volatile String newVersion = "2.0";
        public volatile String appName = "Example";
        /** When set, a start not already on this host (host or host:port) is redirected there (code 122). */
        public volatile String redirectHost;
        /** Sent with a redirect when set, as a yyyy-MM-dd day. */
        public volatile String redirectExpires;
        /** When not 0, a start with a known token fails with this code. */
        public volatile int failCode = 0;
        public volatile boolean distributionEnabled = false;
        /** Sent by the distribution status; when null, the served update file while an update is offered. */
        public volatile String autoUpdateDownloadUrl;
        /** The port to listen on; 0 picks a free one. */
        public volatile int port = 0;
        /** This many of the next screenshot uploads fail with HTTP 500. */
        public volatile int failScreenshots = 0;

        public Settings() {
            appTokens.add(DEFAULT_APP_TOKEN);
        }

        /**
         * Defaults overridden by the system properties stub.appTokens (comma list, replaces the
         * known tokens), stub.options, stub.build, stub.project, stub.testerId, stub.secret,
         * stub.updateVersionCode, stub.newVersion, stub.appName, stub.redirectHost,
         * stub.redirectExpires, stub.failCode, stub.distribution (true/false),
         * stub.autoUpdateUrl and stub.port.
         */
        public static Settings fromSystemProperties() {
            Settings settings = new Settings();
            String tokens = System.getProperty("stub.appTokens");
            if (tokens != null) {
                settings.appTokens.clear();
                for (String token : tokens.split(",")) {
                    if (!token.trim().isEmpty()) {
                        settings.appTokens.add(token.trim());
                    }
                }
            }
            settings.options = System.getProperty("stub.options", settings.options);
            settings.buildId = Integer.getInteger("stub.build", settings.buildId);
            settings.projectId = Integer.getInteger("stub.project", settings.projectId);
            settings.testerId = Integer.getInteger("stub.testerId", settings.testerId);
            settings.secret = System.getProperty("stub.secret", settings.secret);
            settings.updateVersionCode = Integer.getInteger("stub.updateVersionCode", settings.updateVersionCode);
            settings.newVersion = System.getProperty("stub.newVersion", settings.newVersion);
            settings.appName = System.getProperty("stub.appName", settings.appName);
            settings.redirectHost = System.getProperty("stub.redirectHost", settings.redirectHost);
            settings.redirectExpires = System.getProperty("stub.redirectExpires", settings.redirectExpires);
            settings.failCode = Integer.getInteger("stub.failCode", settings.failCode);
            settings.distributionEnabled = Boolean.parseBoolean(System.getProperty("stub.distribution", String.valueOf(settings.distributionEnabled)));
            settings.autoUpdateDownloadUrl = System.getProperty("stub.autoUpdateUrl", settings.autoUpdateDownloadUrl);
            settings.port = Integer.getInteger("stub.port", settings.port);
            return settings;
        }
    }

    /**
     * One request as received: its kind word, the session token it was kept under, its
     * parameters (query string and form body) and its raw body bytes (empty for form bodies).
     */
    public static final class Request {
        public final String kind;
        public final String token;
        public final String host;
        public final Map<String, String> params;
        public final byte[] body;
        public final long receivedAt;

        Request(String kind, String token, String host, Map<String, String> params, byte[] body) {
            this.kind = kind;
            this.token = token;
            this.host = host;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<String, String>(params));
            this.body = body;
            this.receivedAt = System.currentTimeMillis();
        }
    }

    /** What handling a request gives: the token it belongs to, the HTTP status and the body. */
    private static final class Answer {
        final String token;
        final int status;
        final byte[] body;
        final String contentType;
        final String summary;

        Answer(String token, int status, JSONObject json, String summary) {
            this(token, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", summary);
        }

        Answer(String token, int status, byte[] body, String contentType, String summary) {
            this.token = token;
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.summary = summary;
        }
    }

    private final Settings settings;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    /** Issued session tokens, in order, mapped to their session URL. */
    private final Map<String, String> sessions = new LinkedHashMap<String, String>();
    private final Map<String, List<JSONObject>> events = new HashMap<String, List<JSONObject>>();
    private final List<Request> requests = new ArrayList<Request>();

    private HttpsServer server;
    private ExecutorService executor;
    private SSLContext clientContext;

    public StubServer(Settings settings) {
        this.settings = settings;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * Binds localhost and starts answering. The first start in this class loader runs keytool.
     */
    public void start() throws IOException {
        SSLContext serverContext;
        try {
            KeyStore keys = serverKeys();
            KeyManagerFactory keyManagers = keyManagerFactory();
            keyManagers.init(keys, keyPassword);
            serverContext = tlsContext();
            serverContext.init(keyManagers.getKeyManagers(), null, random);

            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            Certificate certificate = keys.getCertificate("stub");
            trusted.setCertificateEntry("stub", certificate);
            TrustManagerFactory trustManagers = trustManagerFactory();
            trustManagers.init(trusted);
            clientContext = tlsContext();
            clientContext.init(null, trustManagers.getTrustManagers(), random);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up TLS for the stand-in", e);
        }

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), settings.port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        System.out.println("[stub] listening on " + baseUrl());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The services URL the SDK is pointed at, "https://localhost:<port>/services/". */
    public String baseUrl() {
        return "https://localhost:" + port() + "/services/";
    }

    /** A TLS context that trusts this stand-in's certificate (shared by every stand-in in this class loader). */
    public SSLContext clientContext() {
        return clientContext;
    }

    /** Session tokens issued so far, oldest first. */
    public List<String> sessionTokens() {
        synchronized (lock) {
            return new ArrayList<String>(sessions.keySet());
        }
    }

    /** The session URL given with token, or null for a token this server did not issue. */
    public String sessionUrl(String token) {
        synchronized (lock) {
            return sessions.get(token);
        }
    }

    /** Events received for token, in arrival order. */
    public List<JSONObject> events(String token) {
        synchronized (lock) {
            List<JSONObject> list = events.get(token);
            return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
        }
    }

    /** Requests of one kind (START, EVENTS, ...), in arrival order. */
    public List<Request> requests(String kind) {
        List<Request> found = new ArrayList<Request>();
        synchronized (lock) {
            for (Request request : requests) {
                if (request.kind.equals(kind)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The parameters of the latest start request, or null when none came. */
    public Map<String, String> lastStartParams() {
        List<Request> all = requests(START);
        return all.isEmpty() ? null : all.get(all.size() - 1).params;
    }

    /** How many requests of each kind came, plus "events received" and "sessions". */
    public Map<String, Integer> counts() {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        synchronized (lock) {
            for (Request request : requests) {
                counts.merge(request.kind, 1, Integer::sum);
            }
            int eventCount = 0;
            for (List<JSONObject> list : events.values()) {
                eventCount += list.size();
            }
            counts.put("events received", eventCount);
            counts.put("sessions", sessions.size());
        }
        return counts;
    }

    /**
     * Checks condition every 50 ms until it holds or ms pass, running step (for example idling a
     * Robolectric looper) before each check; returns whether it held.
     */
    public boolean await(BooleanSupplier condition, long ms, Runnable step) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            if (step != null) {
                step.run();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "localhost:" + port();
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());

            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
                body = new byte[0];
            }

            String kind;
            Answer answer;
            if ("GET".equals(exchange.getRequestMethod())) {
                kind = path.startsWith("/download/") ? DOWNLOAD : UNKNOWN;
                answer = answerGet(path);
            } else {
                String method = path.substring(path.lastIndexOf('/') + 1);
                kind = METHOD_KINDS.containsKey(method) ? METHOD_KINDS.get(method) : UNKNOWN;
                answer = answerPost(kind, host, params, body);
            }

            synchronized (lock) {
                requests.add(new Request(kind, answer.token, host, params, body));
            }
            System.out.println("[stub] " + kind + " session=" + answer.token + " params=" + describe(params)
                    + (body.length > 0 ? " bytes=" + body.length : "") + " -> " + answer.summary);

            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            if (answer.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        } catch (Throwable t) {
            System.out.println("[stub] error " + mask(String.valueOf(t)));
            byte[] text = "{\"status\":\"fail\"}".getBytes(StandardCharsets.UTF_8);
            try {
                exchange.sendResponseHeaders(500, text.length);
                exchange.getResponseBody().write(text);
            } catch (IOException ignored) {
                // The headers already went out; closing below ends the exchange.
            }
        } finally {
            exchange.close();
        }
    }

    private Answer answerPost(String kind, String host, Map<String, String> params, byte[] body) throws JSONException {
        switch (kind) {
            case START:
                return startSession(host, params);
            case RESUME:
                return resumeSession(host, params);
            case EVENTS:
                return receiveEvents(params);
            case CLOSE_SESSION:
                return closeSession(params);
            case DISTRIBUTION:
                return distributionStatus(host, params);
            case UNKNOWN:
                return new Answer(ANONYMOUS, 404, fail(404), "fail 404 (no such method)");
            case SCREENSHOT:
            case SEALED_SCREENSHOT:
                if (settings.failScreenshots > 0) {
                    settings.failScreenshots--;
                    return new Answer(sessionOf(params), 500, fail(500), "fail 500 (failScreenshots)");
                }
                // fall through: kept like the other uploads
            default:
                // Screenshots, crash reports, feedback, user data, build info, files and audio:
                // kept with their parameters and bytes.
                return new Answer(sessionOf(params), 200, ok(), "ok");
        }
    }

    private Answer startSession(String host, Map<String, String> params) throws JSONException {
        Settings s = settings;
        String appToken = params.get(Keys.APP_TOKEN);
        // An upload of offline events starts its session with the tester's credentials instead.
        boolean offline = appToken == null && (s.testerId + "-" + s.projectId + "-" + s.buildId + "-" + s.secret).equals(params.get(Keys.IDENTITY));
        if (!offline && (appToken == null || !s.appTokens.contains(appToken))) {
            return new Answer(ANONYMOUS, 200, fail(107), "fail 107 (app not known)");
        }

        String redirect = s.redirectHost;
        if (redirect != null && !redirect.isEmpty() && !isOnHost(redirect, host)) {
            JSONObject answer = fail(122);
            answer.put(Keys.REDIRECT_HOST, redirect);
            if (s.redirectExpires != null) {
                answer.put(Keys.REDIRECT_EXPIRES, s.redirectExpires);
            }
            return new Answer(ANONYMOUS, 200, answer, "fail 122 (redirect to " + redirect + ")");
        }

        if (s.failCode != 0) {
            JSONObject answer = fail(s.failCode);
            putSessionSettings(answer, s, host);
            return new Answer(ANONYMOUS, 200, answer, "fail " + s.failCode);
        }

        int bundleVersion = parseInt(params.get(BUNDLE_VERSION), -1);
        if (s.updateVersionCode > 0 && bundleVersion >= 0 && bundleVersion < s.updateVersionCode && !ignoresUpdate(params)) {
            JSONObject answer = fail(101);
            answer.put(Keys.appNameKey, s.appName);
            answer.put(Keys.newVersionKey, s.newVersion);
            answer.put(Keys.upgradeUrlKey, "https://" + host + "/upgrade/" + updateName(s));
            answer.put(Keys.downloadUrlKey, downloadUrl(host, s));
            return new Answer(ANONYMOUS, 200, answer, "fail 101 (update " + bundleVersion + " -> " + s.updateVersionCode + ")");
        }

        String token = newToken();
        String sessionUrl = "https://" + host + "/sessions/" + token;
        synchronized (lock) {
            sessions.put(token, sessionUrl);
        }
        JSONObject answer = ok();
        answer.put(SESSION_TOKEN, token);
        answer.put("endpointAddress", host);
        answer.put("sessionUrl", sessionUrl);
        putSessionSettings(answer, s, host);
        JSONObject credentials = new JSONObject();
        credentials.put("testerId", s.testerId);
        credentials.put("secret", s.secret);
        answer.put("credentials", credentials);
        return new Answer(token, 200, answer, "ok " + sessionUrl);
    }

    private Answer resumeSession(String host, Map<String, String> params) throws JSONException {
        String token = sessionOf(params);
        if (ANONYMOUS.equals(token)) {
            return new Answer(ANONYMOUS, 200, fail(404), "fail 404 (unknown session)");
        }
        JSONObject answer = ok();
        answer.put("endpointAddress", "https://" + host + "/services/");
        return new Answer(token, 200, answer, "ok");
    }

    private Answer receiveEvents(Map<String, String> params) throws JSONException {
        String token = sessionOf(params);
        String data = params.get("data");
        JSONArray received = null;
        if (data != null) {
            Object parsed = new JSONTokener(data).nextValue();
            if (parsed instanceof JSONObject) {
                received = ((JSONObject) parsed).optJSONArray("events");
            } else if (parsed instanceof JSONArray) {
                received = (JSONArray) parsed;
            }
        }
        if (received == null) {
            return new Answer(token, 400, fail(400), "fail 400 (no events in data)");
        }

        List<String> types = new ArrayList<String>();
        synchronized (lock) {
            List<JSONObject> list = events.computeIfAbsent(token, key -> new ArrayList<JSONObject>());
            for (int i = 0; i < received.length(); i++) {
                JSONObject event = received.optJSONObject(i);
                if (event != null) {
                    list.add(event);
                    types.add(String.valueOf(event.opt("type")));
                }
            }
        }
        return new Answer(token, 200, ok(), "ok " + types.size() + " events, types " + types);
    }

    private Answer closeSession(Map<String, String> params) throws JSONException {
        String token = sessionOf(params);
        return new Answer(token, 200, ok(), ANONYMOUS.equals(token) ? "ok (session not issued here)" : "ok (closed)");
    }

    private Answer distributionStatus(String host, Map<String, String> params) throws JSONException {
        Settings s = settings;
        String url = s.autoUpdateDownloadUrl;
        if (url == null) {
            int bundleVersion = parseInt(params.get(BUNDLE_VERSION), -1);
            boolean offered = s.updateVersionCode > 0 && bundleVersion >= 0 && bundleVersion < s.updateVersionCode;
            url = offered ? downloadUrl(host, s) : "";
        }
        JSONObject answer = new JSONObject();
        answer.put("status", s.distributionEnabled ? "enabled" : "disabled");
        answer.put("autoUpdateDownloadUrl", url);
        return new Answer(ANONYMOUS, 200, answer, answer.getString("status"));
    }

    private Answer answerGet(String path) throws IOException {
        Settings s = settings;
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/download/") && name.endsWith(".apk")) {
            return new Answer(ANONYMOUS, 200, packageBytes(name), "application/vnd.android.package-archive", "package " + name);
        }
        if (path.startsWith("/upgrade/")) {
            String page = "<html><body><a href=\"/download/" + updateName(s) + ".apk\">" + s.appName + " " + s.newVersion + "</a></body></html>";
            return new Answer(ANONYMOUS, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8", "upgrade page");
        }
        if (path.startsWith("/sessions/")) {
            synchronized (lock) {
                if (sessions.containsKey(name)) {
                    List<JSONObject> list = events.get(name);
                    String page = "<html><body>Session " + name + ": " + (list == null ? 0 : list.size()) + " events</body></html>";
                    return new Answer(name, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8", "session page");
                }
            }
        }
        return new Answer(ANONYMOUS, 404, new byte[0], "text/plain", "not found");
    }

    /** A small zip named like the update, standing for the package the update downloads. */
    private byte[] packageBytes(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("stub.txt"));
        zip.write(("Stand-in package " + name + " for " + settings.appName + " " + settings.newVersion + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private void putSessionSettings(JSONObject answer, Settings s, String host) throws JSONException {
        answer.put("options", s.options == null ? "" : s.options);
        answer.put("build", s.buildId);
        answer.put("project", s.projectId);
        answer.put("serverEndpoint", "https://" + host + "/services/");
    }

    private static String downloadUrl(String host, Settings s) {
        return "https://" + host + "/download/" + updateName(s) + ".apk";
    }

    private static String updateName(Settings s) {
        return (s.appName + "-" + s.newVersion).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static boolean ignoresUpdate(Map<String, String> params) {
        String direct = params.get(Keys.ignoreAutoUpdateOption);
        if (direct != null && !"false".equalsIgnoreCase(direct)) {
            return true;
        }
        String options = params.get("options");
        if (options != null) {
            try {
                return new JSONObject(options).optBoolean(Keys.ignoreAutoUpdateOption, false);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /** Whether the request came to redirect, given as host or host:port, optionally with scheme and path. */
    private static boolean isOnHost(String redirect, String requestHost) {
        String target = redirect.toLowerCase();
        int scheme = target.indexOf("://");
        if (scheme >= 0) {
            target = target.substring(scheme + 3);
        }
        int slash = target.indexOf('/');
        if (slash >= 0) {
            target = target.substring(0, slash);
        }
        String actual = requestHost.toLowerCase();
        if (!target.contains(":")) {
            int colon = actual.lastIndexOf(':');
            if (colon >= 0) {
                actual = actual.substring(0, colon);
            }
        }
        return target.equals(actual);
    }

    /**
     * The issued session a request belongs to: its sessionToken parameter first, then any
     * parameter holding an issued token or session URL; ANONYMOUS when none does.
     */
    private String sessionOf(Map<String, String> params) {
        synchronized (lock) {
            String found = issuedSession(params.get(SESSION_TOKEN));
            if (found != null) {
                return found;
            }
            for (String value : params.values()) {
                found = issuedSession(value);
                if (found != null) {
                    return found;
                }
            }
        }
        return ANONYMOUS;
    }

    private String issuedSession(String value) {
        if (value == null) {
            return null;
        }
        if (sessions.containsKey(value)) {
            return value;
        }
        for (Map.Entry<String, String> entry : sessions.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }

    private static JSONObject ok() throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", Keys.okKey);
        return answer;
    }

    private static JSONObject fail(int code) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", Keys.failKey);
        answer.put(Keys.codeKey, code);
        return answer;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    /** Parameter names and short values for the log; long values show their length only. */
    private static String describe(Map<String, String> params) {
        StringBuilder line = new StringBuilder("{");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (line.length() > 1) {
                line.append(", ");
            }
            String value = entry.getValue();
            line.append(mask(entry.getKey())).append('=');
            if (value.length() > MAX_LOGGED_VALUE) {
                line.append('(').append(value.length()).append(" chars)");
            } else {
                line.append(mask(value).replace('\n', ' ').replace('\r', ' '));
            }
        }
        return line.append('}').toString();
    }

    /** Replaces any text a Keys field holds with that field's name. */
    private static String mask(String text) {
        String name = KEY_NAMES.get(text);
        if (name != null) {
            return name;
        }
        for (Map.Entry<String, String> entry : KEY_NAMES.entrySet()) {
            if (entry.getKey().length() >= 3 && text.contains(entry.getKey())) {
                text = text.replace(entry.getKey(), entry.getValue());
            }
        }
        return text;
    }

    /** Longest texts first, so a text inside a longer one does not break the longer one's mask. */
    private static Map<String, String> keyNames() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : Keys.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                fields.add(field);
            }
        }
        Map<String, String> names = new HashMap<String, String>();
        try {
            for (Field field : fields) {
                if (field.getName().startsWith("encoded")) {
                    names.put((String) field.get(null), "Keys." + field.getName());
                }
            }
            // Aliases name the same texts more readably.
            for (Field field : fields) {
                Object value = field.get(null);
                if (!field.getName().startsWith("encoded") && names.containsKey(value)) {
                    names.put((String) value, "Keys." + field.getName());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        List<String> texts = new ArrayList<String>(names.keySet());
        texts.sort((a, b) -> b.length() - a.length());
        Map<String, String> ordered = new LinkedHashMap<String, String>();
        for (String text : texts) {
            ordered.put(text, names.get(text));
        }
        return ordered;
    }

    /**
     * The stand-in's key pair, made once per class loader with keytool: self-signed, CN=localhost,
     * valid for localhost and 127.0.0.1, in a PKCS12 file in a temporary directory.
     */
    private static synchronized KeyStore serverKeys() throws IOException, GeneralSecurityException {
        if (keyStore != null) {
            return keyStore;
        }
        byte[] secret = new byte[12];
        new SecureRandom().nextBytes(secret);
        StringBuilder password = new StringBuilder();
        for (byte b : secret) {
            password.append(String.format("%02x", b & 0xff));
        }

        Path dir = Files.createTempDirectory("lanviza-stub");
        Path file = dir.resolve("stub.p12");
        File keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool");
        Process process = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", password.toString(), "-keypass", password.toString())
                .redirectErrorStream(true)
                .start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for keytool", e);
        }

        KeyStore loaded = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            loaded.load(in, password.toString().toCharArray());
        }
        Files.deleteIfExists(file);
        Files.deleteIfExists(dir);
        keyPassword = password.toString().toCharArray();
        keyStore = loaded;
        return keyStore;
    }

    // The JDK's own TLS provider, also under Robolectric, which may put another provider first.
    private static SSLContext tlsContext() throws GeneralSecurityException {
        try {
            return SSLContext.getInstance("TLS", "SunJSSE");
        } catch (NoSuchProviderException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    private static KeyManagerFactory keyManagerFactory() throws GeneralSecurityException {
        try {
            return KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        } catch (NoSuchProviderException e) {
            return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        }
    }

    private static TrustManagerFactory trustManagerFactory() throws GeneralSecurityException {
        try {
            return TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        } catch (NoSuchProviderException e) {
            return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        }
    }

    /**
     * Starts a stand-in with Settings.fromSystemProperties(), prints its base URL and runs until
     * killed.
     */
    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Settings.fromSystemProperties());
        stub.start();
        System.out.println(stub.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }
}
