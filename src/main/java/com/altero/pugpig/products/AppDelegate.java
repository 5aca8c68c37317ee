package com.altero.pugpig.products;

import android.app.Activity;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpigbolt.App;

/**
 * Routes the older core's internal pugpig:// links; "pugpig://login" opens the sign-in screen.
 */
public class AppDelegate {
    public static final AppDelegate INSTANCE = new AppDelegate();

    public void routeInternalAppUri(Uri uri) {
        Activity activity = Application.topActivity();
        // A link with no activity on top, or with another host, is dropped silently.
        if (activity != null && "login".equals(uri.getHost())) {
            activity.startActivity(App.getAuth().getLoginIntent(activity));
        }
    }
}
