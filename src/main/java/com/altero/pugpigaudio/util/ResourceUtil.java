/*
 * Looks up the app's resources by name and type through the player's static Context. When no
 * Context is set, these methods return 0 or null instead of throwing.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class ResourceUtil {

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getStyle(String name) {
        return getIdentifier(name, "style");
    }

    private static int getIdentifier(String name, String type) {
        Context context = PugpigAudioPlayer.getContext();
        // Names resolve against the app's own package. A result of 0 means either no Context or no
        // resource of that name and type, and callers cannot tell which.
        return (context != null) ? context.getResources().getIdentifier(name, type, context.getPackageName()) : 0;
    }

    public static String getString(int id) {
        Context context = PugpigAudioPlayer.getContext();
        return (context != null) ? context.getResources().getString(id) : null;
    }

    public static Resources getResources() {
        return (PugpigAudioPlayer.getContext() != null) ? PugpigAudioPlayer.getContext().getResources() : null;
    }

    /**
     * Returns null when no drawable has that name. The drawable is resolved with a fresh Theme
     * from these resources, not an activity's theme.
     */
    public static Drawable getDrawable(String name) {
        int drawableId = getIdentifier(name, "drawable");
        if (drawableId != 0) {
            // Reached only after a non-zero id was found, which needed a non-null Context at that
            // lookup.
            Resources res = PugpigAudioPlayer.getContext().getResources();
            return ResourcesCompat.getDrawable(res, drawableId, res.newTheme());
        }
        return null;
    }
}
