/*
 * Supplies the audio module's playback notification with its small icon, a channel name taken from
 * string resources, and a tap action that opens the audio player screen.
 */
package com.altero.pugpigbolt.audio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpigaudio.service.AudioNotificationDelegate;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;

/**
 * The app's look of the playback notification; tapping it opens the audio player screen.
 */
public class BoltAudioNotificationDelegate implements AudioNotificationDelegate {

    /**
     * Used both to resolve the channel name string and to build the tap intent.
     */
    private final Context context;

    public BoltAudioNotificationDelegate(Context context) {
        this.context = context;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.audio_ic_notification;
    }

    @Override
    public String getChannelName() {
        return context.getString(R.string.audio_channel_name);
    }

    @Override
    public PendingIntent getContentIntent() {
        // The tap starts the activity from the notification rather than from one of the app's
        // activities, so the intent is sent with FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(context, AudioPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and FLAG_UPDATE_CURRENT make repeated calls reuse and refresh one
        // PendingIntent instead of adding new ones. FLAG_IMMUTABLE stops the receiver from
        // altering the intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
