/*
 * Exercises the audio player screen in one scenario, using AudioTestApp: a fixture on a temporary
 * folder that serves the audio and records analytics events in app.events. The test reads the
 * activity's private view binding by reflection. It loads a story's track with artwork and queues
 * a second one through AudioUtil.handleAudioPayload. It then drives play/pause, next, previous, a
 * track's natural end and clear, advancing the main looper's clock with idle(). The last assertion
 * compares the whole ordered event log, so any change in which control sends which event, or in
 * their order, changes that list.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.audio.AudioTestApp;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBinding;
import com.altero.pugpigbolt.domain.Story;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The audio player screen: controls, their analytics, times, artwork and queue. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new AudioTestApp(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so the fixture is stopped after every test.
        app.stop();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock, which the player's position and completion follow
        // here; idle(0) only runs work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(ActivityAudioPlayerBinding binding, int row) {
        // Each queue row is a TextView, and row 0 is the current item.
        return ((TextView) binding.audioQueue.getChildAt(row)).getText().toString();
    }

    @Test
    public void controlsChangeThePlayerAndTrackPositionAndDuration() throws Exception {
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        // binding is private, so it is read through reflection.
        Field field = AudioPlayerActivity.class.getDeclaredField("binding");
        field.setAccessible(true);
        ActivityAudioPlayerBinding binding = (ActivityAudioPlayerBinding) field.get(activity);
        assertEquals(activity.getString(R.string.audio_nothing_playing), binding.audioTitle.getText().toString());
        // Play/pause stays disabled until something is loaded.
        assertFalse(binding.audioPlayPause.isEnabled());

        Story story = new Story(AudioTestApp.story("s1", "Story one"));
        File art = new File(folder.getRoot(), "audio/art.png");
        // Writes a 20x10 PNG under the folder's audio directory, served as /audio/art.png; its
        // width of 20 is checked later to prove this image was shown.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", art);
        AudioUtil.handleAudioPayload(activity, story, new JSONObject().put("url", AudioTestApp.STORY_AUDIO)
                .put("image", ContentServer.BASE_URL + "/audio/art.png"));
        AudioUtil.handleAudioPayload(activity, story, new JSONObject().put("url", AudioTestApp.SECOND_AUDIO)
                .put("title", "Second").put("duration", 30).put("queue", true));
        // Five seconds of play before pausing give the position "00:05"; the "01:00" for Story one
        // does not come from its payload, which set no duration.
        idle(5);
        binding.audioPlayPause.performClick();

        assertEquals(PugpigAudioPlayer.State.Paused, PugpigAudioPlayer.getState());
        assertEquals("Story one", binding.audioTitle.getText().toString());
        assertEquals("00:05", binding.audioPosition.getText().toString());
        assertEquals("01:00", binding.audioDuration.getText().toString());
        assertEquals(activity.getString(R.string.audio_play), binding.audioPlayPause.getText().toString());
        assertEquals(2, binding.audioQueue.getChildCount());
        assertTrue(text(binding, 0).startsWith("▶ Story one"));
        assertEquals("Second – 00:30", text(binding, 1));
        // The artwork comes from the content server.
        assertTrue(TimelineSite.waitFor(() -> binding.audioArtwork.getDrawable() instanceof BitmapDrawable));
        assertEquals(20, ((BitmapDrawable) binding.audioArtwork.getDrawable()).getBitmap().getWidth());

        // Next while paused stops on the next item; play starts it.
        binding.audioNext.performClick();
        assertEquals("Second", PugpigAudioPlayer.getCurrentItem().getTitle());
        assertEquals(PugpigAudioPlayer.State.Idle, PugpigAudioPlayer.getState());
        binding.audioPlayPause.performClick();
        assertTrue(TimelineSite.waitFor(() -> PugpigAudioPlayer.getState() == PugpigAudioPlayer.State.Playing));
        // Two seconds into Second, so the skip-back event logs 2/30.
        idle(2);
        binding.audioPrevious.performClick();
        // Runs the main-thread work left by the click before the player is checked.
        idle(0);
        assertEquals("Story one", PugpigAudioPlayer.getCurrentItem().getTitle());
        assertEquals(PugpigAudioPlayer.State.Playing, PugpigAudioPlayer.getState());

        // At its end the track completes and the next one plays.
        idle(61);
        // idle(61) runs past Story one's 60 s end, which logs TrackComplete 60/60 and starts
        // Second.
        assertEquals("Second", PugpigAudioPlayer.getCurrentItem().getTitle());
        assertEquals(PugpigAudioPlayer.State.Playing, PugpigAudioPlayer.getState());

        binding.audioClear.performClick();
        assertEquals(0, PugpigAudioPlayer.getQueue().size());
        assertEquals(PugpigAudioPlayer.State.Idle, PugpigAudioPlayer.getState());
        assertEquals(0, binding.audioQueue.getChildCount());
        // Clearing the queue also stops the player service.
        assertEquals(AudioPlayerService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Each entry is the event name, title and position/duration in seconds, with null where no
        // item or time applies, as for the queued item and the clear.
        assertEquals(Arrays.asList(
                "screen /AudioPlayer",
                "BoltAudioPlay Story one 0/0",
                "BoltAudioAddToQueue Second null/null",
                "BoltAudioStartedPlaying Story one 0/60",
                "BoltAudioPause Story one 5/60",
                "BoltAudioSkipForward Story one 5/60",
                "BoltAudioPlay Second 0/30",
                "BoltAudioStartedPlaying Second 0/30",
                "BoltAudioSkipBack Second 2/30",
                "BoltAudioStartedPlaying Story one 0/60",
                "BoltAudioTrackComplete Story one 60/60",
                "BoltAudioStartedPlaying Second 0/30",
                "BoltAudioClear null null/null"), app.events);
    }

    @Test
    public void longTimesKeepTheirWholeHoursAndDays() {
        // 25 hours stay whole instead of rolling into a day: 25*3600*1000 ms formats as 25:00:00.
        assertEquals("25:00:00", TimeUtil.getReadableTime(25 * 3600 * 1000L));
        // Eight days given in seconds must still start with 8 in the abbreviated form.
        assertTrue(TimeUtil.getReadableAbbreviatedTime(8 * 24 * 3600L, TimeUnit.SECONDS).startsWith("8"));
    }
}
