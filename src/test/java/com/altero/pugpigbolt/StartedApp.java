package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpigbolt.net.NetApp;
import com.altero.pugpigbolt.ui.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: starts the app as the README says, afresh for this test, and waits until it is ready. */
public class StartedApp {
    public static void start() throws Exception {
        NetApp.init();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // At most 1000 rounds of 10 ms, about 10 s of real time, for background start-up work the
        // looper alone does not finish.
        for (int i = 0; i < 1000 && !App.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(App.isReady());
        // Drains the launcher's own starts, so the next call holds only what the test caused.
        started();
    }

    /** The activities started since the last call, in the order they were started. */
    public static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Each call pops the most recently started intent, so the list is reversed into start
        // order.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        Collections.reverse(intents);
        return intents;
    }

    public static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // An intent with no component, such as a VIEW for another app, is listed by its
            // action.
            names.add(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
        }
        return names;
    }

    /** The view under root showing this text (the first found). */
    public static View withText(View root, String text) {
        // contentEquals compares characters, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first; null when nothing under root matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
