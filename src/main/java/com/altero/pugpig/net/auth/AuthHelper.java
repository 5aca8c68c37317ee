package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;

public class AuthHelper {
    /** Shows the error's message over the top activity; a cancelled purchase shows nothing. */
    public static void displayAuthError(AuthError error) {
        Activity activity = Application.topActivity();
        // With no activity in front there is nowhere to show a dialog, and a cancelled purchase
        // (-3) is shown nothing; both return silently.
        if (activity == null || error.code() == -3) return;
        new AlertDialog.Builder(activity)
                .setMessage(error.getLocalizedMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
