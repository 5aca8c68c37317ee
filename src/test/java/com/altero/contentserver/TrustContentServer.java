package com.altero.contentserver;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Makes every Robolectric test trust the stand-in content server before the app starts and builds
 * its HTTP clients (named in META-INF/services).
 */
public class TrustContentServer implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Called once per test in the same JVM, so repeated calls must be harmless.
        ContentServer.trustInThisJvm();
    }
}
