package com.altero.pugpigaudio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpigaudio.util.RunnableWith;

import java.util.HashSet;
import java.util.Locale;

/**
 * What the host app supplies to the audio module's UI: the mini player view and the activities
 * that show it, the full player screen, artwork loading and the locale for times.
 */
public interface AudioUIEventListener {
    /**
     * Read once, when the listener is set on PugpigAudioPlayer.
     */
    HashSet<Class<? extends Activity>> getAudioFloaterActivities();

    View getAudioFloater(Activity activity);

    void onDismissAudioFloater(ImageView dismissIcon);

    /**
     * Opens the full player screen.
     */
    void onOpenAudioPlayer(Context context);

    /** The callback runs on the main thread, with null when there is no image. */
    void retrieveBitmapFromUri(String uri, Size size, RunnableWith<Bitmap> callback);

    /**
     * The locale used to format times.
     */
    Locale getLocale();
}
