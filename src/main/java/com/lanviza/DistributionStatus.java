package com.lanviza;

/**
 * The server's answer to a distribution check.
 */
public interface DistributionStatus {
    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    String getAutoUpdateDownloadUrl();
}
