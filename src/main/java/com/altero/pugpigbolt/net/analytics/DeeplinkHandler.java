package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/** A provider that may claim a link; it returns true when it has handled it. */
public interface DeeplinkHandler {
    boolean openUri(Context context, Uri uri);
}
