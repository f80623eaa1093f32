package com.lanviza;

/**
 * Implemented by the app to hear how sessions and auto updates go.
 */
public interface SessionStateListener {
    /**
     * MainActivity stores this URL, and the runner asserts it is non-null.
     */
    void onSessionStarted(String sessionUrl);

    void onSessionStopped();

    void onSessionFailed();

    void onSessionLengthReached(long seconds);

    void onNoAutoUpdateAvailable();

    void onAutoUpdateAvailable(String url);

    void onAutoUpdateDismissed();

    void onAutoUpdateDownloadFailed();

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadCompleted();
}
