/*
 * Keeps two mini-player flags in a private SharedPreferences store. Each flag is read once into a
 * field at construction, so the getters read memory rather than the store. Each setter updates its
 * field first and then writes the value with apply(), which returns without waiting for the write.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AudioPreferences {

	private static final String PREFERENCES_TAG = "com.altero.pugpigaudio.util.AudioPreferences";
    private static final String MINI_PLAYER_VISIBILITY_KEY = PREFERENCES_TAG + ".MINI_PLAYER_VISIBILITY_KEY";
    private static final String MINI_PLAYER_HAS_SHOWN_KEY = PREFERENCES_TAG + ".MINI_PLAYER_HAS_SHOWN_KEY";

    private final SharedPreferences preferences;

    private boolean miniPlayerVisibilityPreference;
    private boolean hasShownMiniPlayer;

    public AudioPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // Visibility defaults to true, so the mini player is shown until something stores false.
        miniPlayerVisibilityPreference = preferences.getBoolean(MINI_PLAYER_VISIBILITY_KEY, true);
        // Defaults to false until setHasShownMiniPlayer(true) is called.
        hasShownMiniPlayer = preferences.getBoolean(MINI_PLAYER_HAS_SHOWN_KEY, false);
    }

    public boolean showMiniPlayer() {
        return miniPlayerVisibilityPreference;
    }

    public void setMiniPlayerVisibilityPreference(boolean showMiniPlayer) {
        miniPlayerVisibilityPreference = showMiniPlayer;
        // The cached field already holds the new value, so showMiniPlayer() on this instance sees
        // it at once. An instance constructed earlier keeps the value it read when it was built.
        preferences.edit().putBoolean(MINI_PLAYER_VISIBILITY_KEY, miniPlayerVisibilityPreference).apply();
    }

    public boolean hasShownMiniPlayer() {
        return hasShownMiniPlayer;
    }

    public void setHasShownMiniPlayer(boolean hasShownMiniPlayer) {
        this.hasShownMiniPlayer = hasShownMiniPlayer;
        preferences.edit().putBoolean(MINI_PLAYER_HAS_SHOWN_KEY, this.hasShownMiniPlayer).apply();
    }
}
