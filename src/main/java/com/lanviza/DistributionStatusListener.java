package com.lanviza;

/**
 * Called with the server's answer to a distribution check.
 */
public interface DistributionStatusListener {
    void onResponse(DistributionStatus status);
}
