package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;

/**
 * The start screen: its security check lets the app's startup go on, and once the app is ready it
 * opens the link it was started with, over the main tab screen, or else the main tab screen, in
 * its place.
 */
public class LauncherActivity extends GooglePlayServicesUpdateBaseActivity {

    private AppBroadcastReceiver readyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.isReady()) {
            openMainScreen();
        } else {
            // Registered on the application context and removed in onDestroy. If the app is ready
            // already, no receiver is made.
            readyReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AppIsReady, bundle -> openMainScreen());
        }
    }

    @Override
    protected void onDestroy() {
        if (readyReceiver != null) { readyReceiver.unregister(); }
        super.onDestroy();
    }

    private void openMainScreen() {
        // Guards against opening twice, or after this screen has already been closed.
        if (isFinishing()) { return; }
        // When the link is not handled, the main tab screen opens instead. Either way this screen
        // closes.
        if (!App.handleDeepLink(this, getIntent().getData(), true)) {
            startActivity(new Intent(this, TabContainerActivity.class));
        }
        finish();
    }
}
