/*
 * Implements the audio module's UI callbacks. It names the two activities that show the mini
 * player and builds that mini player, keeping it in step with the player only while it is attached
 * to a window. It downloads, downscales and caches artwork, and it reports the locale used for
 * times. Artwork shown in views goes through BitmapUtils and one shared eight-entry LruCache, and
 * each ImageView's tag is compared with the artwork URL before any reload. Downloaded bitmaps are
 * always handed back on the main thread, with null when anything fails.
 */
package com.altero.pugpigbolt.audio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.AudioUIEventListener;
import com.altero.pugpigaudio.util.BitmapUtils;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.util.AudioUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

import okhttp3.ResponseBody;

/**
 * The app's side of the audio module's UI: the mini player on the tab and content screens, the
 * player screen, artwork downloads and the locale for times.
 */
public class BoltAudioUIEventListener implements AudioUIEventListener {

    /**
     * LruCache is not given a sizeOf override here, so it counts entries. At most eight bitmaps
     * are kept, and the least recently used one is evicted first.
     */
    public static final LruCache<String, Bitmap> ARTWORK_CACHE = new LruCache<>(8);

    /**
     * Preparing counts as active too, so while a track is still loading the button reads Pause and
     * a tap pauses instead of starting playback again.
     */
    public static boolean isActive() {
        PugpigAudioPlayer.State state = PugpigAudioPlayer.getState();
        return state == PugpigAudioPlayer.State.Playing || state == PugpigAudioPlayer.State.Preparing;
    }

    /** Shows the item's artwork, or the placeholder when it has none or it is still loading. */
    public static void showArtwork(ImageView view, AudioItem item) {
        String url = item != null ? item.getImageUrl() : null;
        if (TextUtils.isEmpty(url)) {
            // Clearing the tag means a later item with a URL is never taken as already shown.
            view.setTag(null);
            view.setImageResource(R.drawable.audio_artwork_placeholder);
        } else if (!url.equals(view.getTag())) {
            // The placeholder goes in first so the previous item's artwork does not stay visible
            // while the new one loads.
            view.setImageResource(R.drawable.audio_artwork_placeholder);
            BitmapUtils.applyBitmapToImageView(url, view, ARTWORK_CACHE, null);
        }
    }

    @Override
    public HashSet<Class<? extends Activity>> getAudioFloaterActivities() {
        // Only these two activity classes host the floater, and each call returns a new set.
        HashSet<Class<? extends Activity>> classes = new HashSet<>();
        classes.add(TabContainerActivity.class);
        classes.add(ContentActivity.class);
        return classes;
    }

    @Override
    public View getAudioFloater(Activity activity) {
        // It is inflated with no parent, so layout params on the XML root are not applied at this
        // point.
        final View floater = activity.getLayoutInflater().inflate(R.layout.view_audio_floater, null);
        final ImageView artwork = floater.findViewById(R.id.audio_floater_artwork);
        final TextView title = floater.findViewById(R.id.audio_floater_title);
        final Button play = floater.findViewById(R.id.audio_floater_play);
        // The tap toggles on the player's state at the moment of the click, not on the label the
        // button shows.
        play.setOnClickListener(v -> {
            if (isActive()) {
                PugpigAudioPlayer.pause();
            } else {
                PugpigAudioPlayer.play();
            }
        });
        // Refreshes the title, button label and artwork from the current item. With no current
        // item the title is blank and the placeholder is shown.
        final Runnable bind = () -> {
            AudioItem item = PugpigAudioPlayer.getCurrentItem();
            title.setText(item != null ? item.getTitle() : "");
            play.setText(isActive() ? R.string.audio_pause : R.string.audio_play);
            showArtwork(artwork, item);
        };
        // The listener is registered only while the view is attached, so a detached floater gets
        // no updates. Running bind on attach catches up with any changes it missed.
        floater.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                PugpigAudioPlayer.addListener(bind);
                bind.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removal works because the same Runnable instance that was added is passed back.
                PugpigAudioPlayer.removeListener(bind);
            }
        });
        return floater;
    }

    @Override
    public void onDismissAudioFloater(ImageView dismissIcon) {
        dismissIcon.setImageResource(R.drawable.audio_ic_close);
        dismissIcon.setColorFilter(Color.WHITE);
    }

    @Override
    public void onOpenAudioPlayer(Context context) {
        AudioUtil.openAudioPlayer(context);
    }

    @Override
    public void retrieveBitmapFromUri(String uri, Size size, RunnableWith<Bitmap> callback) {
        // Results are posted to the main looper so the callback can touch views whichever thread
        // the downloader calls back on.
        final Handler main = new Handler(Looper.getMainLooper());
        App.getDownloader().download(uri, (response, error) -> {
            Bitmap bitmap = null;
            // On a null response, a non-success status or an IOException, bitmap stays null and
            // the callback still runs with null.
            if (response != null) {
                ResponseBody body = response.body();
                try {
                    if (response.isSuccessful() && body != null) {
                        bitmap = decode(body.bytes(), size);
                    }
                } catch (IOException e) {
                    App.getLog().w("Audio artwork %s: %s", uri, e.getMessage());
                }
                // The response is closed after its body has been read, whether or not the decode
                // produced a bitmap.
                response.close();
            }
            final Bitmap result = bitmap;
            main.post(() -> callback.run(result));
        });
    }

    /** Decodes at the largest power-of-two reduction that still covers the size (when given). */
    private static Bitmap decode(byte[] data, Size size) {
        // Decodes in two passes. The bounds-only pass fills outWidth and outHeight without
        // allocating pixels, and the second pass decodes at the chosen sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // The sample size doubles while halving once more would still cover the requested size.
        // For a 2000x1500 image and a 400x300 size it goes 1 to 2 to 4 and stops, because 2000/8 =
        // 250 is below 400, giving a 500x375 bitmap. A null or non-positive size keeps the full
        // size.
        while (size != null && size.getWidth() > 0 && size.getHeight() > 0
                && options.outWidth / (options.inSampleSize * 2) >= size.getWidth()
                && options.outHeight / (options.inSampleSize * 2) >= size.getHeight()) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // BitmapFactory returns null when the bytes are not a decodable image, so the callback may
        // get null even after a successful download.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    @Override
    public Locale getLocale() {
        // The first entry of the configuration's locale list, which is the user's most preferred
        // locale.
        return App.getContext().getResources().getConfiguration().getLocales().get(0);
    }
}
