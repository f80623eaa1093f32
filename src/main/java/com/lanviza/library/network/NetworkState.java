package com.lanviza.library.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The device's network state, read from the services given to init. Before init nothing counts
 * as connected.
 */
public class NetworkState {
    /**
     * Both stay null until init, so every check below reports false until then.
     */
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        connectivityManager = connectivity;
        wifiManager = wifi;
    }

    /**
     * Null before init.
     */
    public static WifiManager getWifiManager() {
        return wifiManager;
    }

    public static boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Asks about the Wi-Fi network only, so this can differ from isConnected, which asks about the
     * active network.
     */
    public static boolean isWifiConnected() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }
        // No active network gives null, which counts as not connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
