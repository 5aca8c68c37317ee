/*
 * Tracks whether the app as a whole is in the foreground by counting started activities through
 * application lifecycle callbacks. When the count falls to zero it records the time. When the
 * first activity starts again it broadcasts ApplicationForegrounded, then calls reset() if the gap
 * exceeded the timeout. The very first launch sends nothing because no background time has been
 * recorded yet.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * The reading session. It sends ApplicationForegrounded when the app comes back to the
 * foreground, and SessionExpired (so timelines reload) on reset() or when the app comes back
 * after more than SESSION_TIMEOUT_MS in the background.
 */
public class Session {
    /**
     * Thirty minutes, in milliseconds (1,800,000).
     */
    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    private final LocalBroadcastManager broadcastManager;
    /**
     * Changed only inside lifecycle callbacks, which Android delivers on the main thread.
     */
    private int startedActivities = 0;
    /**
     * 0 means the app has not yet gone to the background since this object was created.
     */
    private long backgroundedAt = 0;

    public Session(Context context, LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
        // Callbacks are registered only when the application context is an Application; otherwise
        // the session ends only through reset().
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // The post-increment tests the count from before this start, so only a 0→1
                    // change counts as returning. When switching activities inside the app, the
                    // new one starts before the old one stops, so the count stays at 1 or more.
                    if (startedActivities++ == 0 && backgroundedAt != 0) {
                        // Strictly greater: 31 minutes away (1,860,000 ms) expires the session,
                        // while exactly 30 minutes does not.
                        boolean expired = System.currentTimeMillis() - backgroundedAt > SESSION_TIMEOUT_MS;
                        // ApplicationForegrounded always goes out before SessionExpired when both
                        // are sent.
                        AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);
                        if (expired) {
                            reset();
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // The pre-decrement compares the count after this stop, so the time is
                    // recorded only when the last visible activity stops.
                    if (--startedActivities == 0) {
                        backgroundedAt = System.currentTimeMillis();
                    }
                }

                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        }
    }

    /** Ends the session: timelines reload. */
    public void reset() {
        // Only broadcasts; backgroundedAt and the activity count are left as they are.
        AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
    }
}
