/*
 * Static entry points the older core calls for app-wide things: the context, the foreground
 * activity, a view controller over that activity's content view, the delegate and two notification
 * names.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;

import com.altero.pugpigbolt.App;

/**
 * The older core's application facade, answered by the app.
 */
public class Application {
    public static final String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
    public static final String WillTerminateNotification = "UIApplicationWillTerminateNotification";

    public static Context context() {
        return App.getContext();
    }

    public static Activity topActivity() {
        return App.foregroundActivity();
    }

    /** The top activity's content as a view controller. */
    public static ViewController topViewController() {
        Activity activity = topActivity();
        // Null when there is no top activity; otherwise a new wrapper is built on every call, so
        // two calls never give the same object.
        return activity == null ? null : new ViewController(activity, activity.findViewById(android.R.id.content));
    }

    public static Object delegate() {
        return com.altero.pugpig.products.AppDelegate.INSTANCE;
    }
}
