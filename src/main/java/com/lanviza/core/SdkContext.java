package com.lanviza.core;

import com.lanviza.config.SdkConfig;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.network.HttpClientFactory;
import com.lanviza.modules.capture.SecureViewRegistry;
import com.lanviza.session.RecordingSession;
import com.lanviza.session.SessionStore;
import com.lanviza.upload.EventSink;

import org.json.JSONObject;

/**
 * What the session manager shares with the modules, the capture code and the feedback form.
 */
public interface SdkContext {
    boolean isHandlingCrash();

    SessionStore getSessionStore();

    RecordingSession getSession();

    String getFilesPath();

    JSONObject getDeviceData();

    boolean isSessionActive();

    long getSessionStartTime();

    String getSessionUrl();

    String getCurrentScreenName();

    String getEndpointUrl();

    String getUserId();

    String getAppToken();

    String getPlatform();

    String getBundleVersion();

    String getBundleShortVersion();

    String getBundleDisplayName();

    String getBundleIdentifier();

    String getTesterId();

    /**
     * The recording settings, as SdkConfigParser read them from the server's options.
     */
    SdkConfig getSdkConfig();

    HttpClientFactory getHttpClientFactory();

    EventSink getEventQueue();

    ServerApi getServerApi();

    SecureViewRegistry getSecureViewRegistry();

    JSONObject getUserAttributes();
}
