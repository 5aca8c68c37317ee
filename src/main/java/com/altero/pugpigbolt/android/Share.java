package com.altero.pugpigbolt.android;

import android.content.Context;

/**
 * Sharing with other apps. It holds the authority of the app's FileProvider (declared in the
 * manifest), through which files are offered to them.
 */
public class Share {
    private final Context context;
    private final String authority;

    /**
     * authority has to match the FileProvider authority declared in the manifest.
     */
    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }
}
