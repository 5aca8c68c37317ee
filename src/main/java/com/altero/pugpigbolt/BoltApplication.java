package com.altero.pugpigbolt;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The Application named in the manifest: starts the app's services. It also gives WorkManager
 * its configuration, so WorkManager initialises on first use.
 */
public class BoltApplication extends Application implements Configuration.Provider {
  /**
   * Runs before any activity, service or receiver of the app is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // The authority of the FileProvider in the manifest, through which Share offers files.
    App.INSTANCE.init(this, getString(R.string.file_provider_authority));
  }

  @NonNull
  @Override
  public Configuration getWorkManagerConfiguration() {
    // Names the main process, which Robolectric leaves unnamed, so WorkManager schedules work here.
    return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
  }
}
