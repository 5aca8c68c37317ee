/*
 * Runs as a foreground service whose only job is the playback notification. The player starts it
 * when an item loads, updates it on every change and stops it when the queue is cleared. The
 * static running flag is set in onStartCommand and cleared in onDestroy. It decides whether start
 * sends an intent and whether update posts anything. Each notification is built fresh from the
 * player's current item and state and from the host's delegate.
 */
package com.altero.pugpigaudio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

/**
 * Keeps the process in the foreground while there is audio, with a notification naming the
 * current item that opens the host's player screen.
 */
public class AudioPlayerService extends Service {

    /**
     * The same id is used for startForeground and notify, so update replaces the foreground
     * notification instead of adding another.
     */
    static final int NOTIFICATION_ID = 0x4155;
    private static boolean running = false;

    /** Clears the queue and stops playback. */
    public static void removeTracks(Context context) {
        PugpigAudioPlayer.clear();
    }

    public static void start(Context context) {
        if (!running) {
            ContextCompat.startForegroundService(context, new Intent(context, AudioPlayerService.class));
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AudioPlayerService.class));
    }

    /** Refreshes the notification while the service runs. */
    public static void update(Context context) {
        if (running) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, buildNotification(context));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before startForeground, so update calls from then on repost the notification.
        running = true;
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static Notification buildNotification(Context context) {
        AudioNotificationDelegate delegate = PugpigAudioPlayer.getNotificationDelegate();
        // The channel id comes from the app id, e.g. an app id "news" gives "news.audio". setUp
        // must have supplied the delegate before this is built.
        String channelId = PugpigAudioPlayer.getAppId() + ".audio";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound.
            NotificationChannel channel = new NotificationChannel(channelId, delegate.getChannelName(), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        AudioItem item = PugpigAudioPlayer.getCurrentItem();
        // Only a playing item makes the notification ongoing, and setOnlyAlertOnce keeps the
        // repeated notify calls from update from alerting again.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(delegate.getSmallIcon())
                .setContentTitle(item != null ? item.getTitle() : null)
                .setContentIntent(delegate.getContentIntent())
                .setOngoing(PugpigAudioPlayer.getState() == PugpigAudioPlayer.State.Playing)
                .setOnlyAlertOnce(true)
                .build();
    }
}
