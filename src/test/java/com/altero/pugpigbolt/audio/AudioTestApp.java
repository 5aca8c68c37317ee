package com.altero.pugpigbolt.audio;

import android.app.Activity;
import android.content.Intent;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsParam;
import com.altero.pugpigbolt.ui.TimelineSite;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The app started for an audio test as the README says, on the stand-in content server with the
 * timeline site, which also serves two story audio files (60 s and 30 s); the shadow media player
 * knows their durations, and the audio player's analytics events reach this provider as
 * "event title elapsed/total".
 */
public class AudioTestApp implements Analytics {
    public static final String STORY_AUDIO = ContentServer.BASE_URL + "/audio/story.wav";
    public static final String SECOND_AUDIO = ContentServer.BASE_URL + "/audio/second.wav";
    public final List<String> events = new ArrayList<>();
    /** The intent of the main screen the launcher opened. */
    public final Intent mainScreen;
    private final TimelineSite site;

    public AudioTestApp(File root) throws Exception {
        // The files exist before the server starts serving root.
        writeWav(new File(root, "audio/story.wav"), 60);
        writeWav(new File(root, "audio/second.wav"), 30);
        site = TimelineSite.start(root);
        mainScreen = site.startApp();
        // The shadow player decodes nothing; it needs each source's duration in ms up front (60 s
        // gives 60000) and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STORY_AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND_AUDIO), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Analytics has to be enabled as well, or sendEvent never reaches this provider.
        App.getAnalytics().addProvider(this);
        App.getAnalytics().setEnabled(true);
    }

    /** The timeline's story object for a payload; relative urls resolve against its feed. */
    public static String story(String id, String title) {
        // id and title go in unescaped, so they must hold no quote or backslash; the story url is
        // relative, /s/<id>.html.
        return "{\"x-id\":\"" + id + "\",\"feedid\":\"news-top\",\"originalBaseURL\":\"" + ContentServer.BASE_URL
                + "/feeds/news-top.json\",\"entry\":{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"url\":\"/s/" + id + ".html\"}}";
    }

    public void stop() {
        // Clears the static player queue, so the next test starts with none.
        PugpigAudioPlayer.clear();
        site.server.stop();
    }

    /** Silence as 8 kHz 8-bit mono PCM. */
    private static void writeWav(File file, int seconds) throws IOException {
        // 8000 one-byte samples per second: 60 s gives 480000 data bytes.
        int size = 8000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8, that is the 36 header bytes that follow it plus
        // the data; then PCM format 1, one channel, 8000 Hz, 8000 bytes/s, 1-byte blocks and 8
        // bits.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        byte[] silence = new byte[size];
        // 8-bit PCM is unsigned and centres on 0x80, so this is silence; 0 would be full negative.
        Arrays.fill(silence, (byte) 0x80);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(silence);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions) {
        if ("AudioPlayer".equals(category)) {
            // A missing dimension shows as "null" in the string, so an assertion shows what was
            // absent.
            events.add(event + " " + param.value + " " + dimensions.get("pugpigAudioElapsedSeconds#14") + "/" + dimensions.get("pugpigAudioTotalSeconds#15"));
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        events.add("screen " + screenName);
    }
}
