// Stands in for Firebase Crashlytics (firebase-crashlytics), which no registry here serves. It
// sends nothing: without a Firebase project there is nowhere to report to.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
    }

    public void recordException(Throwable throwable) {
    }
}
