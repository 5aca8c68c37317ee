/*
 * Renders HTML into a TextView in legacy mode; the LinkMovementMethod makes the link spans respond
 * to taps.
 */
package com.altero.pugpig.util;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class PPStringUtils {
    /** Shows HTML text with working links. */
    public static void setHTML(TextView textView, String html) {
        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
