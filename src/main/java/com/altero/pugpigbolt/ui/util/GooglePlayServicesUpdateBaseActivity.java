/*
 * Checks once per process, as an activity is created, whether Google Play services can update the
 * platform security provider, and asks ProviderInstaller to do so asynchronously when the services
 * report SUCCESS. Any other status skips the install and reports the security check as finished
 * through App.getSecurity(). When the install fails with a user-resolvable error, an error dialog
 * is shown. Its result in onActivityResult arms one retry, which onPostResume then performs. The
 * static providerChecked flag is shared by every instance, so once it is set, later activities
 * skip the whole check.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.List;

public abstract class GooglePlayServicesUpdateBaseActivity extends BaseActivity
                                                        implements ProviderInstaller.ProviderInstallListener
{
    /**
     * Tri-state retry flag: null means no dialog result has arrived yet, true means a retry is
     * waiting for onPostResume, and false means the retry has been made, so the next result gives
     * up.
     */
    private Boolean mRetryProviderInstall = null;

    /**
     * Ties the Play services error dialog to its result in onActivityResult.
     */
    private final static int ERROR_DIALOG_REQUEST_CODE = 1;

    /**
     * Static, so it spans all subclass instances. It is set after a successful install or for
     * statuses with no recovery, and left false for update-required and updating so a later
     * activity checks again.
     */
    private static boolean providerChecked =  false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (providerChecked)
            return;

        // Read afresh in each onCreate until providerChecked has been set.
        int googlePlayAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        boolean installOrUpdate = false;
        switch (googlePlayAvailability)
        {
            case ConnectionResult.SUCCESS:
                App.getLog().i("Google Play services SUCCESS (is available and up to date)");
                // Only SUCCESS leads to an install attempt. Every other case falls through to
                // onProviderInstallerNotAvailable below.
                installOrUpdate = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
                providerChecked = true;
                App.getLog().i("Google Play services SERVICE_MISSING");
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                App.getLog().i("Google Play services SERVICE_VERSION_UPDATE_REQUIRED");
                break;
            case ConnectionResult.SERVICE_DISABLED:
                providerChecked = true;
                App.getLog().i("Google Play services SERVICE_DISABLED");
                break;
            case ConnectionResult.SERVICE_INVALID:
                providerChecked = true;
                App.getLog().i("Google Play services SERVICE_INVALID");
                break;
            case ConnectionResult.SERVICE_UPDATING:
                App.getLog().i("Google Play services SERVICE_UPDATING");
                break;
            default:
                providerChecked = true;
                App.getLog().i("Google Play services ???" + googlePlayAvailability);
        }

        if (installOrUpdate)
        {
            // Reports back on this listener through onProviderInstalled or
            // onProviderInstallFailed.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        else
        {
            // Sends the same broadcast as a successful install, so the security check counts as
            // finished even though nothing was installed.
            onProviderInstallerNotAvailable();
        }
    }

    @Override
    public void onProviderInstalled()
    {
        App.getLog().i("Google Play services updated and security provider installed.");
        App.getSecurity().sendSecurityCheckedBroadcast();
        // From here on, no later activity's onCreate repeats the check.
        providerChecked = true;
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent)
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability.isUserResolvableError(errorCode))
        {
            // Recoverable error. Show a dialog prompting the user to install/update/enable Google Play services.
            googleApiAvailability.showErrorDialogFragment(this, errorCode, ERROR_DIALOG_REQUEST_CODE, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // The user chose not to take the recovery action
                    onProviderInstallerNotAvailable();
                }
            });
        }
        else
        {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ERROR_DIALOG_REQUEST_CODE)
        {
            // Adding a fragment via GoogleApiAvailability.showErrorDialogFragment need to recall onPostResume after onActivityResult.
            if (mRetryProviderInstall == null)
            {
                // The first dialog result only arms the retry, and onPostResume performs it.
                mRetryProviderInstall = true;
            }
            else
            {
                // A second result for the same request means the retry also ended in the dialog,
                // so the activity stops retrying.
                App.getLog().i("Google Play services not updated and security provider could not be installed. Need to use DeprecatedTLSSocketFactory.");
                onProviderInstallerNotAvailable();
            }
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // The Boolean may be null, so it is tested before unboxing.
        if (mRetryProviderInstall != null && mRetryProviderInstall)
        {
            // Cleared before the call, so a later resume does not start another install.
            mRetryProviderInstall = false;
            ProviderInstaller.installIfNeededAsync(this, this);
        }
    }

    /**
     * Logs and broadcasts without setting providerChecked, so the next activity created checks
     * again.
     */
    private void onProviderInstallerNotAvailable()
    {
        App.getLog().i("Google Play services security provider could not be installed.");
        App.getSecurity().sendSecurityCheckedBroadcast();
    }

    /**
     * Removes every fragment held by the support fragment manager in one transaction.
     * commitNowAllowingStateLoss runs it at once and is allowed after state has been saved. An
     * empty list skips the transaction.
     */
    protected void clearFragments()
    {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (!fragments.isEmpty())
        {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : fragments)
                transaction.remove(fragment);
            transaction.commitNowAllowingStateLoss();
        }
    }
}
