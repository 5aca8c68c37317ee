/*
 * Tests the timeline page's JavaScript audio bridge in Robolectric, with an AudioTestApp built
 * over a temporary folder and stopped after the test. The test waits for a TimelineFragment under
 * the news tab that has a web view, then takes the interface registered as "pugpigBridgeService".
 * It calls playAudio with JSON payloads and checks the player's state, queue and current item, and
 * the list of events the app recorded. Finally, openAudioPlayer must start AudioPlayerActivity.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.audio.AudioTestApp;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.TimelineSite;
import com.altero.pugpigbolt.util.AudioUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The timeline page's audio calls through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class TimelineAudioTest {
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

    @Test
    public void playAudioPayloadPlaysOrQueuesTheStoryAudio() throws Exception {
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class, app.mainScreen).setup().get();
        // A one-element array lets the lambda store the fragment it finds, because locals captured
        // by a lambda must be effectively final.
        TimelineFragment[] page = new TimelineFragment[1];
        assertTrue(TimelineSite.waitFor(() -> {
            Fragment group = activity.getSupportFragmentManager().findFragmentByTag("tab_news");
            // Until the news tab group exists, an empty list is iterated and the condition returns
            // false, so waitFor polls again.
            for (Fragment f : group != null ? group.getChildFragmentManager().getFragments() : Arrays.<Fragment>asList()) {
                // A fragment counts only once its webView is set; otherwise any earlier match is
                // kept.
                page[0] = f instanceof TimelineFragment && ((TimelineFragment) f).webView != null ? (TimelineFragment) f : page[0];
            }
            return page[0] != null;
        }));
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) shadowOf(page[0].webView).getJavascriptInterface("pugpigBridgeService");
        // Events logged during startup are cleared, so the exact event list checked later covers
        // only the bridge calls below.
        app.events.clear();

        // This payload has a url and a story but no "queue" flag, so the audio plays straight
        // away.
        bridge.playAudio("{\"url\":\"" + AudioTestApp.STORY_AUDIO + "\",\"story\":" + AudioTestApp.story("news-top-1", "Story 1 of news-top") + "}");
        // Running the main looper's pending work lets the player reach Playing before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PugpigAudioPlayer.State.Playing, PugpigAudioPlayer.getState());
        AudioItem playing = PugpigAudioPlayer.getCurrentItem();
        assertEquals("Story 1 of news-top", playing.getTitle());
        assertEquals("news-top-1", AudioUtil.getStory(playing).getId());
        // The duration of 60000 here corresponds to the 60 shown in the logged "0/60" event.
        assertEquals(60000, PugpigAudioPlayer.getDuration());

        // A relative url resolves against the story's feed; "queue" adds without interrupting.
        bridge.playAudio("{\"url\":\"../audio/second.wav\",\"title\":\"Second\",\"queue\":true,\"story\":" + AudioTestApp.story("news-top-2", "Story 2 of news-top") + "}");
        // Nothing happens for an empty payload or one without a url.
        bridge.playAudio("");
        bridge.playAudio("{\"title\":\"No audio\",\"story\":" + AudioTestApp.story("news-top-3", "Story 3 of news-top") + "}");
        shadowOf(Looper.getMainLooper()).idle();

        List<AudioItem> queue = PugpigAudioPlayer.getQueue();
        // Only two items are queued, the playing story and "Second", because the empty payload and
        // the payload without a url added nothing.
        assertEquals(2, queue.size());
        // The relative "../audio/second.wav" must come out as AudioTestApp.SECOND_AUDIO once it is
        // resolved against the story's feed.
        assertEquals(AudioTestApp.SECOND_AUDIO, queue.get(1).getUrl());
        assertEquals("Second", queue.get(1).getTitle());
        assertEquals(playing, PugpigAudioPlayer.getCurrentItem());
        assertEquals(PugpigAudioPlayer.State.Playing, PugpigAudioPlayer.getState());
        // The exact list also fixes the order: the play, then its start with the duration now
        // known, then the queue addition, which logs no position.
        assertEquals(Arrays.asList(
                "BoltAudioPlay Story 1 of news-top 0/0",
                "BoltAudioStartedPlaying Story 1 of news-top 0/60",
                "BoltAudioAddToQueue Second null/null"), app.events);

        bridge.openAudioPlayer();
        // The activity's shadow reports the intent it tried to start, which is enough to check the
        // target class without launching it.
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
