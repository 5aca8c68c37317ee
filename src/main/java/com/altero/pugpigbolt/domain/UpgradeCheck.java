/*
 * Schedules a delayed fetch of the remote properties JSON and acts on it in two ways: it downloads
 * and activates a newer configuration bundle when the advertised version exceeds the current one,
 * and it asks the user to upgrade when the installed app version is below the minimum for its
 * store. A static isChecking flag keeps checks from overlapping: it is set when a fetch is
 * scheduled and cleared when the properties download finishes or no URL is configured. The bundle
 * download runs in its own callback and does not hold the flag. Configuration mode reads "latest"
 * versions instead of "active" ones and, like debug builds, shortens the delay.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpgradeCheck
{

    /**
     * While true, schedulePropertiesUpdate does nothing, so repeated calls before the download
     * completes collapse into one check.
     */
    private static boolean isChecking;

    // Public API

    public static void schedulePropertiesUpdate() {
        if(!isChecking) {
            isChecking = true;
            // A Handler built without a looper binds to the calling thread's Looper, so this must
            // be called on a thread that has one; fetchProperties then runs on that thread.
            Handler handler = new Handler();
            // One second in configuration or debug mode, otherwise fifteen.
            long delay = (App.isConfigurationModeActive() || AppUtils.isDebugMode()) ? 1000L
                                                                                     : 15000L;
            handler.postDelayed(new Runnable() {
                public void run() {
                    fetchProperties();
                }
            }, delay);
        }
    }


    // Support methods

    private static void fetchProperties() {
        String url = App.getBoltPropertiesUrl();
        if (TextUtils.isEmpty(url)) {
            App.getLog().w("Failed config update check: No properties URL at %s?", url);
            // Cleared here so that a later schedule call can try again.
            isChecking = false;
            return;
        }
        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception error) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            try {
                                JSONObject propertiesJson = JSONUtils.parse(body.string());
                                // Configuration mode follows "latest_version", otherwise
                                // "active_version"; a missing key yields 0.
                                int latestVersion = propertiesJson.optInt(App.isConfigurationModeActive() ? "latest_version" : "active_version");
                                updateConfigBundleIfNecessary(latestVersion);
                                // Prompt user to upgrade?
                                JSONObject minBuildVersions = propertiesJson.optJSONObject("min_supported_build_versions");
                                if (minBuildVersions != null) {
                                    String channel        = App.getContext().getString(R.string.app_target_os);
                                    // Amazon builds read "min_build_version_amazonstore"; every
                                    // other target reads "min_build_version_googleplay".
                                    String upgradeKey     = "min_build_version_" + (channel.equals("amazon") ? "amazonstore" : "googleplay");
                                    String minimumVersion = JSONUtils.string(minBuildVersions, upgradeKey);
                                    if (!minimumVersion.isEmpty()) {
                                        String installedVersion = App.getContext().getString(R.string.app_version_name);
                                        // A negative comparison means the installed version is
                                        // older than the required minimum.
                                        if (StringUtils.versionCompare(installedVersion, minimumVersion) < 0) {
                                            showUpdateMessage(installedVersion, minimumVersion);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                App.getLog().w("Failed config update check: %s", e);
                            }
                        }
                    }
                    // Closed whether or not the request succeeded, releasing the connection.
                    response.close();
                }
                // Also reached when the response is null after a download error, so a failed fetch
                // does not block future checks.
                isChecking = false;
            }
        });
    }

    private static void updateConfigBundleIfNecessary(final int version) {
        if ( ! AppUtils.allowConfigUpdates()) {
            return;
        }
        // When the active bundle reports version 0, the built-in config version is the baseline.
        // For example, with bundle 0 and config 12, an advertised 13 triggers a download, while 12
        // does nothing.
        int configVersionToCompareAgainst = (BoltBundle.activeBundle.version == 0) ? App.getConfig().version : BoltBundle.activeBundle.version;
        if (version > configVersionToCompareAgainst) {
            final String mode = App.isConfigurationModeActive() ? "latest" : "active";
            App.getLog().d("Configuration: updating %s to %d", mode, version);
            App.getDownloader().download(App.getConfigurationUrlForVersion(version), new IRunnableWith2<Response, Exception>() {
                @Override
                public void run(Response response, Exception error) {
                    // Holds the reason for the last stage reached: "malformed response" for a
                    // null, unsuccessful or bodiless response, "bad zip" once a body exists, and
                    // null after a successful unzip.
                    String failure = "malformed response";
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    failure = "bad zip";
                                    // The archive is unpacked into a container path specific to
                                    // this version.
                                    if (ZipUtils.unzip(body.byteStream(), BoltBundle.getLocalBundleContainerPathForVersion(version))) {
                                        failure = null;
                                        App.getLog().d("Configuration: fetched %s v.%d", mode, version);
                                        // Only a bundle that passes validation becomes the active
                                        // configuration; a rejected one is logged but not reported
                                        // as a failure, since failure is already null.
                                        if (new BoltBundle(version).validate()) {
                                            App.getLog().d("Configuration: marked good %s v.%d", mode, version);
                                            App.setActiveConfigurationVersion(version);
                                        } else {
                                            App.getLog().d("Configuration: rejected %s v.%d", mode, version);
                                        }
                                    }
                                }
                            }
                            // If an exception is thrown earlier in the block, the catch closes it.
                            response.close();
                        }
                    } catch (Exception e) {
                        // The exception's text becomes the logged reason.
                        failure = e.toString();
                        if (response != null) response.close();
                    }
                    if (failure != null) {
                        App.getLog().w("Configuration: updating %s to %d FAILED: %s", mode, version, failure);
                    }
                }
            });
        }
    }

    private static void showUpdateMessage(final String installedVersion, final String minimumVersion) {
        // A dialog needs an activity window: it is shown on the foreground activity, if any.
        final Context context = App.foregroundActivity();
        if (context != null) {
            // Dialogs must be built on the UI thread, and the download callback may run elsewhere,
            // so the work is posted to the activity's main looper.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                .setTitle(StringUtils.getLocalisableString(R.string.version_nag_title))
                                .setMessage(StringUtils.getLocalisableString(R.string.version_nag_message, installedVersion, minimumVersion))
                                .setCancelable(true)
                                .setPositiveButton(StringUtils.getLocalisableString(R.string.version_nag_update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Opens the store page for this app's id; if no app
                                            // handles the market URI, the exception is logged
                                            // instead.
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.app_id))));
                                        } catch(Exception e) {
                                            App.getLog().w("Could not link to the store: %s", e.getLocalizedMessage());
                                        }
                                    }
                                })
                                .setNegativeButton(StringUtils.getLocalisableString(R.string.version_nag_later), new DialogInterface.OnClickListener() {
                                    // "Later" only dismisses; setCancelable also lets the back
                                    // button dismiss the dialog.
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .show();
                    } catch (Exception e) {
                        /* Failure to show the dialog is ignored */
                    }
                }
            });
        }
    }

}
