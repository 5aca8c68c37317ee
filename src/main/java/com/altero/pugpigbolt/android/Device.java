/*
 * Reads the screen size, orientation and connectivity from the given context on each call, with
 * nothing cached. Connectivity is classified by the active network's transports.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;

/**
 * The device's screen and network state.
 */
public class Device {
    public enum OrientationState { portrait, landscape }

    public enum ConnectivityState { offline, wifi, cellular, other }

    private final Context context;

    public Device(Context context) {
        this.context = context;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    /** The longer screen side, in pixels. */
    public int getScreenMajorSize() {
        return Math.max(metrics().widthPixels, metrics().heightPixels);
    }

    public OrientationState getOrientationState() {
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? OrientationState.landscape : OrientationState.portrait;
    }

    public ConnectivityState getConnectivityState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager != null ? manager.getNetworkCapabilities(manager.getActiveNetwork()) : null;
        // Reported as offline when there is no connectivity service or no capabilities for the
        // active network.
        if (capabilities == null) {
            return ConnectivityState.offline;
        }
        // Wifi is checked first, so a network that reports both wifi and cellular counts as wifi.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectivityState.wifi;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectivityState.cellular;
        }
        // Covers any other transport, such as ethernet.
        return ConnectivityState.other;
    }

    public boolean isConnected() {
        // True for any network classification other than offline. It does not check that a server
        // can be reached.
        return getConnectivityState() != ConnectivityState.offline;
    }
}
