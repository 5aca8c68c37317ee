package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/** Test helper: starts the app afresh for this test; ready() sends SecurityChecked and waits. */
public class NetApp {
    /**
     * App is a JVM-wide singleton: lets init run again for this test's application, with the
     * launcher's once-per-process security check and no receiver left from an earlier start.
     */
    public static void reset() throws Exception {
        // A receiver registered by an earlier init is unregistered before init runs again.
        AppBroadcastReceiver waiting = (AppBroadcastReceiver) field(App.class, "localBroadcastReceiver").get(App.INSTANCE);
        if (waiting != null) {
            waiting.unregister();
        }
        // Cleared so the once-per-process provider check runs again for this test.
        field(GooglePlayServicesUpdateBaseActivity.class, "providerChecked").set(null, false);
        // The latch gets a fresh instance: a CountDownLatch never resets, so one counted down by
        // an earlier start would report completion at once.
        for (Object[] f : new Object[][] {{"applicationContext", null}, {"darkTheme", null}, {"runAsyncComplete", new CountDownLatch(1)}}) {
            field(App.class, (String) f[0]).set(App.INSTANCE, f[1]);
        }
    }

    public static void init() throws Exception {
        reset();
        App.INSTANCE.init(RuntimeEnvironment.getApplication(), "com.altero.pugpigbolt.fileprovider");
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets private fields be read and set.
        field.setAccessible(true);
        return field;
    }

    public static void ready() throws Exception {
        init();
        // The app becomes ready only after this broadcast. Idling the main looper runs the work
        // that follows it.
        App.getSecurity().sendSecurityCheckedBroadcast();
        // 500 tries of about 10 ms each; the assert fails the test rather than continuing with a
        // half-started app.
        idleUntilReady(500);
        assertTrue(App.isReady());
    }

    public static void idleUntilReady(int tries) throws InterruptedException {
        // This does not assert; callers check App.isReady() themselves.
        for (int i = 0; i < tries && !App.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
