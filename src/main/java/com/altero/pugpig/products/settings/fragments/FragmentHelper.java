/*
 * Maps a screen name to a fragment. For example, "account_existing_subscribers:2" gives the
 * sign-in for index 2 and no suffix gives index 0; a non-numeric suffix throws
 * NumberFormatException, and any other name gives null.
 */
package com.altero.pugpig.products.settings.fragments;

import androidx.fragment.app.Fragment;

public class FragmentHelper {
    /** "account_existing_subscribers:<n>" is the sign-in of the n-th server provider. */
    public static Fragment createFragment(String name) {
        String[] parts = name.split(":");
        if (parts[0].equals("account_existing_subscribers")) {
            return ExistingSubscribersFragment.newInstance(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        }
        return null;
    }
}
