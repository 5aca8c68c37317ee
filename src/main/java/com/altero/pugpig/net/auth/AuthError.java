/*
 * An error code with an optional message. The message is used when present and not empty;
 * otherwise the code picks a localized text with an English fallback.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.StringUtils;

/**
 * An authorisation error: -1 unknown, -2 network, -3 cancelled, -4 subscription expired,
 * -5 not purchasable, -6 not in the store, -7 sign-in refused, -9 no internet connection.
 */
public class AuthError {
    private final int code;
    private final String message;

    public AuthError(int code) {
        this(code, null);
    }

    public AuthError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    /** The message given with the error, else the text for its code. */
    public String getLocalizedMessage() {
        // An empty message counts as none: new AuthError(-7, "") gives the sign-in text, while new
        // AuthError(-7, "Bad password") gives "Bad password".
        if (message != null && message.length() > 0) return message;
        switch (code) {
            case -2: return StringUtils.getLocalizedString("pugpig_auth_error_network", "The server could not be reached.");
            case -3: return StringUtils.getLocalizedString("pugpig_auth_error_cancelled", "The purchase was cancelled.");
            case -4: return StringUtils.getLocalizedString("pugpig_auth_error_expired", "Your subscription has expired.");
            case -5: return StringUtils.getLocalizedString("pugpig_auth_error_unavailable", "This item cannot be bought.");
            case -6: return StringUtils.getLocalizedString("pugpig_auth_error_no_product", "This item is not in the store.");
            case -7: return StringUtils.getLocalizedString("pugpig_auth_error_signin", "Sign in failed. Check your details and try again.");
            case -9: return StringUtils.getLocalizedString("pugpig_auth_error_offline", "There is no internet connection.");
            // Every other code, including -1 and any code not listed, gets the generic text.
            default: return StringUtils.getLocalizedString("pugpig_auth_error_unknown", "Something went wrong. Please try again.");
        }
    }

    @Override
    public String toString() {
        // Always includes the resolved text, so logging an error may look up a localized string.
        return "AuthError " + code + ": " + getLocalizedMessage();
    }
}
