package com.altero.pugpigbolt.android;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sharing files with other apps through the app's FileProvider (the manifest's provider of this
 * authority).
 */
public class Share {
    private final Context context;
    private final String authority;

    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    /** A content: URI other apps can read for a file under the app's files or cache dirs. */
    public Uri uriForFile(File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
