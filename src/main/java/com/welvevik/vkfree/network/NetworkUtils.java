/*
 * Maps the active network, as the system's ConnectivityManager reports it, to one of three states.
 */
package com.welvevik.vkfree.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network now, and of which kind.
 */
public class NetworkUtils {
    public enum NetworkStatus {
        NO_NETWORK, WIFI, MOBILE
    }

    public static NetworkStatus getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing connectivity service, no active network, or one not yet connected all give
        // NO_NETWORK.
        if (info == null || !info.isConnected()) {
            return NetworkStatus.NO_NETWORK;
        }
        // Every other connected type counts as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.WIFI : NetworkStatus.MOBILE;
    }
}
