package com.altero.pugpigbolt.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigbolt.App;

/**
 * Common base of the app's activities: applies the bundle's locale and the portrait lock, and
 * keeps App's foreground activity current.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale and orientation are set before super.onCreate, so the first layout is built with
        // them.
        App.setLocaleForActivity(this);
        if (App.isPortraitLocked()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setForegroundActivity(this);
    }

    @Override
    protected void onPause() {
        // Cleared only if the slot is still this activity. Another activity that has already taken
        // it is never wiped.
        if (App.foregroundActivity() == this) {
            App.setForegroundActivity(null);
        }
        super.onPause();
    }
}
