package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;

/**
 * Wipes the app's data (files, caches and BoltUserDefaults) at start-up when a build raises
 * R.integer.sandbox_reset_version above the value recorded by the previous start. A fresh install
 * only records it.
 */
public class SandboxReset {
    private static final SandboxReset instance = new SandboxReset();
    private static final String KEY = "version";

    public static SandboxReset sharedInstance() {
        return instance;
    }

    /**
     * Wipes only when a version was recorded by an earlier start and it is below the resource
     * value.
     */
    public void onApplicationCreate(Context context) {
        int required = context.getResources().getInteger(R.integer.sandbox_reset_version);
        SharedPreferences state = context.getSharedPreferences("SandboxReset", Context.MODE_PRIVATE);
        // No recorded key means a fresh install: nothing is wiped, and only the version is stored
        // below.
        if (state.contains(KEY) && state.getInt(KEY, 0) < required) {
            // getExternalCacheDir can return null when external storage is unavailable, and that
            // entry is skipped.
            for (File dir : new File[]{context.getFilesDir(), context.getCacheDir(), context.getExternalCacheDir()}) {
                File[] children = dir != null ? dir.listFiles() : null;
                // listFiles gives null for a missing or unreadable directory, which is treated as
                // empty. The directories themselves are kept and only their contents are deleted.
                for (File child : children != null ? children : new File[0]) {
                    FileUtils.deleteRecursively(child);
                }
            }
            // commit rather than apply, so the clear is written to disk before start-up goes on.
            context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Stored on every start, even when the value is lowered, so the next build is compared
        // with this one.
        state.edit().putInt(KEY, required).apply();
    }
}
