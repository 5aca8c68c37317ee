package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.altero.pugpigbolt.App;

/**
 * Opening links in other apps.
 */
public class UriUtils {
    public static void launchUri(Context context, Uri uri, boolean openExternal) {
        // Null when only this app could open the link. Then nothing opens.
        Intent intent = getLaunchUriIntent(uri, openExternal, false);
        if (intent != null) {
            // Starting an activity from a non-Activity context needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app can open the link. This is logged, not thrown.
                App.getLog().w("No app to open %s", uri);
            }
        }
    }

    /**
     * A view intent for the uri; with openExternal it opens in its own task. Unless allowSelf,
     * a link this app would handle goes to another app that can, and null is returned when no
     * other app can.
     */
    public static Intent getLaunchUriIntent(Uri uri, boolean openExternal, boolean allowSelf) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (openExternal) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!allowSelf) {
            Context context = App.getContext();
            PackageManager packageManager = context.getPackageManager();
            // Without a default app this resolves to the system chooser, whose package differs, so
            // the intent is returned unchanged.
            ResolveInfo preferred = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (preferred != null && preferred.activityInfo != null && context.getPackageName().equals(preferred.activityInfo.packageName)) {
                // The first other app in query order becomes the explicit target.
                for (ResolveInfo other : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    if (!context.getPackageName().equals(other.activityInfo.packageName)) {
                        intent.setComponent(new ComponentName(other.activityInfo.packageName, other.activityInfo.name));
                        return intent;
                    }
                }
                // No other app handles the link.
                return null;
            }
        }
        return intent;
    }
}
