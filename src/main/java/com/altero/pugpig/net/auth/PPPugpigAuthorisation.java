/*
 * Extends the base token authorisation with optional automatic sign-in, a server sign-out call on
 * logout, and migration of tokens saved under an older key scheme. Sign-in and status refresh run
 * only while the base state is Idle, and both depend on activeToken, which the base class holds.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.net.URLEncoder;

public class PPPugpigAuthorisation extends PugpigAuthorisation
{
    public boolean autoLogin;
    public String parameterFormatting;
    public String userIDParameter;
    public String passwordParameter;
    public String signOutEndpoint;
    public String registrationEndpoint;

    public PPPugpigAuthorisation(String configEndpoint, String provider, String siteID, String clientID, String scheme, String signOutEndpoint, boolean autoLogin)
    {
        super(configEndpoint, provider, siteID, clientID, scheme, autoLogin);
        this.autoLogin = autoLogin;
        this.signOutEndpoint = signOutEndpoint;
    }

    /**
     * Sends a request to the sign-out endpoint with the URL-encoded token substituted into its
     * format string. The response is ignored and any exception is swallowed, so logout never waits
     * on this call or fails because of it.
     */
    private void signOutOfServer()
    {
        try
        {
            if (signOutEndpoint != null && !signOutEndpoint.equals("") && activeToken != null && !activeToken.equals(""))
            {
                URL url = URLUtils.URLWithString(StringUtils.machineFormat(signOutEndpoint, URLEncoder.encode(activeToken, "UTF-8")));
                URLRequest request = new URLRequest(url, false, 30);

                new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler()
                {
                    @Override
                    public void run(URLResponse response, byte[] responseData, Exception error)
                    {}
                });
            }
        }
        catch (Exception ignore) {}
    }

    public String activeToken()
    {
        return activeToken;
    }

    /**
     * A token counts only when it is non-null and non-empty.
     */
    public boolean hasValidToken()
    {
        return this.activeToken != null && this.activeToken.length() != 0;
    }

    public void loginAutomaticallyIfPossible()
    {
        /*
         * Only login automatically if we're allowed to
         */

        if (state != AuthState.Idle) return;

        // Needs auto-login enabled, no usable token and a reachable network; a failed attempt is
        // only logged.
        if (autoLogin && !hasValidToken() && NetworkReachability.isNetworkReachable())
        {
            Dictionary options = new Dictionary();
            if (userIDParameter != null)
                options.setObject("LOCATION", userIDParameter);
            if (passwordParameter != null)
                options.setObject("LOCATION", passwordParameter);
            loginWithSubscriberData(options, error -> {
                if (error != null)
                    PPLog.Log("automatic sign-in failed: %s", error.toString());
            });
        }

    }

    @Override
    public void logout()
    {
        // Runs before super.logout, so the sign-out request is built from the token as it stands
        // now.
        signOutOfServer();
        super.logout();
    }

    /**
     * Looks for a stored key of 45 characters, made of the 13-character KGPPAuthToken prefix plus
     * 32 lower-case hex characters. The first match is migrated, the settings-driven reset is
     * forced, and the loop stops, so any other matching keys are left alone.
     */
    void migrateFromAnyProvider()
    {
        UserDefaults userDefaults = new UserDefaults();

        for (String key : userDefaults.allKeys())
        {
            if (key.length() == 45 && key.startsWith("KGPPAuthToken"))
            {
                String md5 = key.substring(13);

                // Deleting every lower-case hex character leaves nothing only if the suffix is
                // entirely lower-case hex; upper-case letters or any other characters make the key
                // be skipped.
                if (md5.replaceAll("[abcdef0123456789]", "").length() == 0)
                {
                    migrateLegacyHash(md5);
                    forceResetFromSettings();
                    break;
                }
            }
        }
    }

    void setParameterFormatting(String format)
    {
        this.parameterFormatting = format;
    }

    void setPasswordParameter(String name)
    {
        this.passwordParameter = name;
    }

    void setUserIDParameter(String name)
    {
        this.userIDParameter = name;
    }

    public void updateSubscriptionStateIfPossible()
    {
        // Does nothing unless the state is Idle and a valid token exists.
        if (state != AuthState.Idle) return;

        if (hasValidToken()) updateSubscriptionState();
    }
}
