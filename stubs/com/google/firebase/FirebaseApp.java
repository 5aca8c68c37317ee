// Stands in for Firebase's FirebaseApp (firebase-common), which no registry here serves. Like the
// real one, initializeApp gives no app when the build has no Firebase project (no google_app_id).
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (!apps.isEmpty()) return apps.get(0);
        if (context.getResources().getIdentifier("google_app_id", "string", context.getPackageName()) == 0) return null;
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }
}
