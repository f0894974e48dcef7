/*
 * A static helper that stores one application context and queries ConnectivityManager with it on
 * each call.
 */
package com.ixrolio.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network. AudioCacheService hands in the
 * application context when it is created.
 */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context context) {
        // Storing the application context rather than the passed one keeps no service or activity
        // alive through this static field.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // Until setContext has run, the device is reported as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
