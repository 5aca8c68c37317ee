/*
 * Checks the floating mini player on TabContainerActivity, using an AudioTestApp built in a fresh
 * temporary folder for each test and stopped after it. An audio payload is handed to
 * AudioUtil.handleAudioPayload, and the main looper is idled half a second so the floater appears;
 * the test then drives it with clicks and synthetic touch events. Dragging the floater onto the
 * dismiss target clears the queue. Switching it off on AudioPlayerActivity stores a preference
 * that keeps it hidden while later audio plays.
 */
package com.altero.pugpigbolt.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.util.AudioUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The floating mini player over the app's screens while audio plays. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new AudioTestApp(folder.getRoot());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Half a second of main-looper time lets posted UI updates and player state changes run before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sends one touch event at view-local coordinates and recycles it after dispatch; idle() then
     * lets the drag handler's posted work run.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /**
     * Returns the screen coordinates of the view's centre, its top-left corner plus half its size;
     * the drag distance below is the difference between two such centres.
     */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    @Test
    public void showsWhileAudioPlaysIsDismissedByDragAndRemembersItsVisibility() throws Exception {
        ActivityController<TabContainerActivity> tabs = Robolectric.buildActivity(TabContainerActivity.class, app.mainScreen).setup();
        View decor = tabs.get().getWindow().getDecorView();
        // Before any audio plays, the floater's views are not in the window at all.
        assertNull(decor.findViewById(R.id.audio_floater_title));

        AudioUtil.handleAudioPayload(tabs.get(), null, new JSONObject().put("url", AudioTestApp.STORY_AUDIO).put("title", "Story one"));
        idle();
        TextView title = decor.findViewById(R.id.audio_floater_title);
        Button play = decor.findViewById(R.id.audio_floater_play);
        // The floater is the title's grandparent view.
        View floater = (View) title.getParent().getParent();
        assertEquals(View.VISIBLE, floater.getVisibility());
        assertEquals("Story one", title.getText().toString());
        // The payload starts playback, so one click pauses it, and the button then offers Play.
        play.performClick();
        assertEquals(PugpigAudioPlayer.State.Paused, PugpigAudioPlayer.getState());
        assertEquals("Play", play.getText().toString());
        // Clicking the floater's body opens the full audio player screen.
        floater.performClick();
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());

        // Dragged onto the dismiss target shown during the drag, it clears the audio and hides.
        // (Touches land on the floater's own padding, at 5,5; the drag follows their moves.)
        touch(floater, MotionEvent.ACTION_DOWN, 5, 5);
        // The first move, 40 px up and to the left, starts the drag, which shows the dismiss
        // target in a dialog.
        touch(floater, MotionEvent.ACTION_MOVE, 5 - 40, 5 - 40);
        View target = ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_icon_container);
        int[] from = centre(floater);
        int[] to = centre(target);
        // This move shifts the touch by the gap between the floater's centre and the target's
        // centre, both measured after the first move, so the floater's centre lands on the target;
        // the up event then ends the drag there.
        touch(floater, MotionEvent.ACTION_MOVE, 5 - 40 + to[0] - from[0], 5 - 40 + to[1] - from[1]);
        touch(floater, MotionEvent.ACTION_UP, 5 - 40 + to[0] - from[0], 5 - 40 + to[1] - from[1]);
        assertEquals(0, PugpigAudioPlayer.getQueue().size());
        assertEquals(View.INVISIBLE, floater.getVisibility());

        // Switched off on the player screen, it stays hidden while audio plays, also after a restart.
        tabs.pause();
        ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        // Clicking the mini-player setting on the player screen switches the floater off.
        player.get().findViewById(R.id.audio_mini_player).performClick();
        player.pause();
        tabs.resume();
        // The new payload plays, yet the floater stays invisible, and the stored preference shows
        // why.
        AudioUtil.handleAudioPayload(tabs.get(), null, new JSONObject().put("url", AudioTestApp.STORY_AUDIO));
        idle();
        assertEquals(PugpigAudioPlayer.State.Playing, PugpigAudioPlayer.getState());
        assertEquals(View.INVISIBLE, floater.getVisibility());
        assertFalse(new AudioPreferences(tabs.get()).showMiniPlayer());
    }
}
