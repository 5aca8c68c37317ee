package com.altero.pugpigbolt.net.security;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * Reports the end of the start-up security check (the Play services provider check); the app
 * finishes starting when it hears it.
 */
public class Security {
    /**
     * A local broadcast manager, so only receivers in this app's process hear the result.
     */
    private final LocalBroadcastManager broadcastManager;

    public Security(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    /**
     * Sends SecurityChecked with nothing attached; listeners learn only that the check has ended.
     */
    public void sendSecurityCheckedBroadcast() {
        AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.SecurityChecked, null);
    }
}
