package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;

import org.json.JSONObject;

/**
 * The timeline's audio: a payload names the audio "url" (relative ones resolve against the
 * story), and may give "title", "image" and "duration" (seconds); the story's title and thumbnail
 * stand in for missing ones. With "queue": true the item is added to the queue, otherwise it plays.
 */
public class AudioUtil {

    public static void handleAudioPayload(Activity activity, Story story, JSONObject payload) {
        // optString gives "" for a missing key. Without a URL nothing plays.
        String url = payload.optString("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // No scheme means relative, e.g. "audio/1.mp3". It resolves only when there is a story,
        // otherwise it is used as is.
        if (story != null && Uri.parse(url).getScheme() == null) {
            url = story.resolveRelativeUrl(url);
        }
        // The duration of -1 stands for a missing one. The story's text form rides along as the
        // extra, for getStory to rebuild.
        final AudioItem item = new AudioItem(
                url,
                payload.optString("title", story != null ? story.getTitle() : ""),
                payload.optString("image", story != null ? story.getThumbnailUrl() : ""),
                payload.optLong("duration", -1),
                story != null ? story.toString() : null);
        // A missing "queue" reads as false, so the item plays.
        final boolean queue = payload.optBoolean("queue");
        // The timeline bridge calls in on its own thread; the player runs on the main thread.
        activity.runOnUiThread(() -> {
            if (queue) {
                PugpigAudioPlayer.addToQueue(item);
            } else {
                PugpigAudioPlayer.play(item);
            }
        });
    }

    public static void openAudioPlayer(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The story the item was played from, or null. */
    public static Story getStory(AudioItem item) {
        // The extra is the story's text form set in handleAudioPayload.
        return item.getExtra() != null ? new Story(item.getExtra()) : null;
    }
}
