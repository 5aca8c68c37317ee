package com.altero.pugpigaudio.service;

import android.app.PendingIntent;

/**
 * What the host app supplies to the playback notification.
 */
public interface AudioNotificationDelegate {
    int getSmallIcon();

    /**
     * The channel name users see on Android 8 and later.
     */
    String getChannelName();

    /**
     * Run when the notification is tapped.
     */
    PendingIntent getContentIntent();
}
