package com.altero.pugpigbolt.net.firebase;

import com.altero.pugpigbolt.App;
import com.google.firebase.FirebaseApp;

/**
 * Firebase is used only when the build carries a Firebase project (FirebaseApp.initializeApp
 * found its options at start-up).
 */
public class AppFirebase {

    public AppFirebase() {
        App.getLog().i("Firebase %s", isFirebaseAvailable() ? "available" : "not configured");
    }

    public static boolean isFirebaseAvailable() {
        // Empty when no FirebaseApp has been initialised in this process.
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }
}
