/*
 * Wraps LocalBroadcastManager for app-wide events. register builds a receiver, maps each Action's
 * intent string to its handler and registers it with a filter for exactly those actions.
 * sendBroadcast turns an Action and optional extras into an Intent, and onReceive finds the
 * handler by the intent's action. The caller keeps the returned receiver and calls unregister when
 * done.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide events over LocalBroadcastManager. Each registered action has a handler that receives
 * the broadcast's extras (an empty Bundle when none were sent).
 */
public class AppBroadcastReceiver extends BroadcastReceiver {
    public enum Action {
        SecurityChecked,
        AppIsReady,
        ApplicationForegrounded,
        SessionExpired,
        AuthorisationUpdated,
        EditionUpdate,
        StoryMarkedRead,
        SavedTimelineUpdated;

        /**
         * Example: AppIsReady becomes "com.altero.pugpigbolt.AppIsReady". Senders and receivers
         * both go through this, so the strings always match.
         */
        String intentAction() {
            return "com.altero.pugpigbolt." + name();
        }
    }

    private final LocalBroadcastManager broadcastManager;
    private final Map<String, IRunnableWith<Bundle>> handlers = new HashMap<>();

    /**
     * Private, so only register creates receivers, and every receiver handed out is already
     * registered.
     */
    private AppBroadcastReceiver(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    /**
     * Each call makes its own receiver. An empty map registers a filter with no actions, and the
     * receiver never fires.
     */
    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> handlers) {
        AppBroadcastReceiver receiver = new AppBroadcastReceiver(LocalBroadcastManager.getInstance(context));
        IntentFilter filter = new IntentFilter();
        for (Map.Entry<Action, IRunnableWith<Bundle>> entry : handlers.entrySet()) {
            receiver.handlers.put(entry.getKey().intentAction(), entry.getValue());
            filter.addAction(entry.getKey().intentAction());
        }
        receiver.broadcastManager.registerReceiver(receiver, filter);
        return receiver;
    }

    public static AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> handler) {
        Map<Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
        handlers.put(action, handler);
        return register(context, handlers);
    }

    public static void sendBroadcast(LocalBroadcastManager broadcastManager, Action action, Bundle extras) {
        Intent intent = new Intent(action.intentAction());
        // Null extras send an intent with none, and onReceive then hands the handler an empty
        // Bundle.
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public void unregister() {
        broadcastManager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action without a handler in this receiver is ignored.
        IRunnableWith<Bundle> handler = handlers.get(intent.getAction());
        if (handler != null) {
            Bundle extras = intent.getExtras();
            handler.run(extras != null ? extras : new Bundle());
        }
    }
}
