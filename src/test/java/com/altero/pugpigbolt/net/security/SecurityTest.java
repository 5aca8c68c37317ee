/*
 * Checks that startup waits on the security check. After NetApp.init, the app stays unready
 * through a short 50 ms idle. It turns ready only once the security-checked broadcast is sent and
 * the looper is idled up to 500 ms.
 */
package com.altero.pugpigbolt.net.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NetApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app finishes starting only once the security check has been reported. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void appBecomesReadyWhenSecurityIsChecked() throws Exception {
        NetApp.init();
        NetApp.idleUntilReady(50);
        assertFalse(App.isReady());

        App.getSecurity().sendSecurityCheckedBroadcast();
        NetApp.idleUntilReady(500);
        assertTrue(App.isReady());
    }
}
