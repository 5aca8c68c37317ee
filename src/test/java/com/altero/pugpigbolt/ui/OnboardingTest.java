/*
 * Tests the onboarding pager over the config's help screens, where "welcome" comes first and
 * "choose" is the last page. setUp restarts the app and builds the activity, then idles the main
 * looper so the pager's fragments exist before page() looks them up by their NAME argument. The
 * tests check that Next moves the pager and that the last page's action finishes onboarding. They
 * check that Skip goes straight to the tab screen, and that a help screen given a video shows its
 * video frame. started() lists the launched activities, compared by short class name.
 */
package com.altero.pugpigbolt.ui;

import static com.altero.pugpigbolt.StartedApp.classes;
import static com.altero.pugpigbolt.StartedApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartedApp;
import com.altero.pugpigbolt.ui.fragment.OnboardingFragment;
import com.altero.pugpigbolt.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Onboarding pages through the config's help screens and lands on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private OnboardingActivity activity;

    @Before
    public void setUp() throws Exception {
        StartedApp.start();
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id on the page of the named help screen. */
    private View page(String name, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Skips fragments that are not onboarding pages; the first page whose NAME argument
            // matches is used.
            if (fragment instanceof OnboardingFragment && name.equals(fragment.getArguments().getString(OnboardingFragment.NAME))) {
                return fragment.getView().findViewById(id);
            }
        }
        // Throws rather than returning null, so a missing page fails at the lookup with its name.
        throw new AssertionError("no page " + name);
    }

    @Test
    public void nextPagesThroughAndTheActionFinishes() {
        ViewPager2 pager = activity.findViewById(R.id.onboarding_pager);
        assertEquals("Welcome", ((TextView) page("welcome", R.id.onboarding_title)).getText().toString());
        // The welcome page shows no action button; the last page does.
        assertEquals(View.GONE, page("welcome", R.id.onboarding_actionbutton).getVisibility());
        page("welcome", R.id.onboarding_nextbutton).performClick();
        // Idling lets the pager finish the page change before its current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // The last screen: upper-case title, no skip, "Get started", and an action.
        assertEquals("YOUR TIMELINES", ((TextView) page("choose", R.id.onboarding_title)).getText().toString());
        assertEquals(View.GONE, page("choose", R.id.onboarding_skipbutton).getVisibility());
        assertEquals("Get started", ((TextView) page("choose", R.id.onboarding_nextbutton)).getText().toString());
        page("choose", R.id.onboarding_actionbutton).performClick();
        assertTrue(activity.isFinishing());
        // The action opens the tab screen and then feed selection, in this order.
        assertEquals(Arrays.asList(".ui.TabContainerActivity", ".ui.FeedSelectActivity"), classes(started()));
    }

    @Test
    public void skipLandsOnTheMainScreen() {
        page("welcome", R.id.onboarding_skipbutton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList(".ui.TabContainerActivity"), classes(started()));
    }

    @Test
    public void aHelpScreenVideoPlays() throws Exception {
        // The welcome screen with a video: a small HLS playlist of one H.264 segment.
        ReflectionHelpers.setField(App.getConfig().helpScreen("welcome"), "hasVideo", true);
        // The localized override points the video URL at a test resource playlist.
        StringUtils.localizedOverrides.put("help_screen_welcome_video_url", getClass().getResource("/onboarding/video.m3u8").toString());
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        View frame = page("welcome", R.id.video_frame);
        // Alternates looper time with real sleep so work off the main thread can progress, for up
        // to 500 rounds (about 5 s of sleep), and stops once the frame is visible.
        for (int i = 0; i < 500 && frame.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, frame.getVisibility());
    }
}
