package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.App;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

/** Test helper (H2): starts the app afresh for this test; ready() sends SecurityChecked and waits. */
public class NetApp {
    public static void init() throws Exception {
        // App is a JVM-wide singleton: let init run again for this test's application.
        for (Object[] field : new Object[][] {{"applicationContext", null}, {"darkTheme", null}, {"runAsyncComplete", new CountDownLatch(1)}}) {
            Field f = App.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(App.INSTANCE, field[1]);
        }
        App.INSTANCE.init(RuntimeEnvironment.getApplication(), "com.altero.pugpigbolt.fileprovider");
    }

    public static void ready() throws Exception {
        init();
        App.getSecurity().sendSecurityCheckedBroadcast();
        idleUntilReady(500);
        assertTrue(App.isReady());
    }

    public static void idleUntilReady(int tries) throws InterruptedException {
        for (int i = 0; i < tries && !App.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
