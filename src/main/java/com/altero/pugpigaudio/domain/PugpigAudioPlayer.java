/*
 * Drives audio playback from static state: the queue and the current index live in
 * AudioPlayerCache, and load() creates one MediaPlayer for the current item, which release()
 * discards. Playing a fresh item goes play() → load() → prepareAsync; the prepared callback starts
 * playback, completion advances through moveTo(), and an error releases the player. Every visible
 * change ends in changed(), which refreshes the service notification, refreshes the mini player on
 * the resumed activity and runs the registered listeners. setUp must run first, because the
 * context, preferences and service calls depend on its provider. Analytics and logging are skipped
 * while no handler is set.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.altero.pugpigaudio.analytics.AudioEventLogListener;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioNotificationDelegate;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.AudioUIEventListener;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigaudio.util.RunnableWith;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide audio player: the queue in AudioPlayerCache, played one item at a time with a
 * MediaPlayer. Call it on the main thread; listeners run there after every change. Positions and
 * durations are in milliseconds.
 */
public class PugpigAudioPlayer {

    /**
     * Asked again on every getContext() call, so the player never holds a context itself.
     */
    public interface ContextProvider {
        Context getContext();
    }

    /**
     * Idle means no loaded player or one just released. Preparing covers the time between
     * prepareAsync and the prepared callback.
     */
    public enum State { Idle, Preparing, Playing, Paused }

    private static ContextProvider contextProvider;
    private static String appId;
    private static AudioNotificationDelegate notificationDelegate;
    private static AudioUIEventListener uiEventListener;
    private static AudioEventLogListener logListener;
    private static AudioPlayerAnalytics analytics;
    private static AudioFloaterManager floaterManager;
    private static AudioPreferences preferences;
    /**
     * Held weakly, so a paused activity is not kept alive by this static field.
     */
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    /**
     * A copy-on-write list lets a listener add or remove listeners while changed() is iterating
     * over them.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null whenever nothing is loaded. The callbacks compare against it to ignore players that
     * have already been replaced.
     */
    private static MediaPlayer player;
    /**
     * True only after the current player's prepared callback, and false again after release(). It
     * gates every call that needs a prepared MediaPlayer.
     */
    private static boolean prepared;
    private static State state = State.Idle;

    /**
     * Keeps the resumed activity, for the mini player, and gives it the remembered mini player
     * visibility before the floater manager (registered after this) shows or creates its floater.
     */
    private static final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = new WeakReference<>(activity);
            if (floaterManager != null) {
                floaterManager.setFloaterVisibilityForActivity(activity, getPreferences().showMiniPlayer());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only the activity currently held is forgotten, so a pause for some other activity
            // leaves the record alone.
            if (resumedActivity.get() == activity) {
                resumedActivity = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Calling this again replaces the provider and drops the cached preferences, which are rebuilt
     * lazily from the new context.
     */
    public static void setUp(ContextProvider provider, String id, AudioNotificationDelegate delegate) {
        contextProvider = provider;
        appId = id;
        notificationDelegate = delegate;
        preferences = null;
        resumedActivity = new WeakReference<>(null);
        Context context = getContext();
        // The callbacks are registered only when the provider's context is the Application.
        // Otherwise resumedActivity stays empty and changed() never touches a floater.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    public static Context getContext() {
        return contextProvider != null ? contextProvider.getContext() : null;
    }

    public static String getAppId() {
        return appId;
    }

    public static AudioNotificationDelegate getNotificationDelegate() {
        return notificationDelegate;
    }

    public static AudioUIEventListener getUIEventListener() {
        return uiEventListener;
    }

    /** Also sets up the mini player on the activities the listener names. */
    public static void setUIEventListener(AudioUIEventListener listener) {
        uiEventListener = listener;
        // Replaces any earlier floater manager. A null listener throws here.
        floaterManager = new AudioFloaterManager(listener.getAudioFloaterActivities());
    }

    public static void setLogListener(AudioEventLogListener listener) {
        logListener = listener;
    }

    public static void setAnalyticsManager(AudioPlayerAnalytics analyticsManager) {
        analytics = analyticsManager;
    }

    /**
     * Built lazily from the context the provider returns at the first call after setUp.
     */
    public static AudioPreferences getPreferences() {
        if (preferences == null) {
            preferences = new AudioPreferences(getContext());
        }
        return preferences;
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public static State getState() {
        return state;
    }

    public static AudioItem getCurrentItem() {
        return AudioPlayerCache.getCurrentItem();
    }

    public static List<AudioItem> getQueue() {
        return AudioPlayerCache.getQueue();
    }

    /** 0 until the current item is loaded. */
    public static long getPosition() {
        // Before the prepared callback, the MediaPlayer is not asked for its position at all.
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** -1 until the current item is loaded. */
    public static long getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Adds the item at the end of the queue unless its url is queued already; it does not play. */
    public static void addToQueue(AudioItem item) {
        // Queue entries are identified by url, so a second item with the same url is ignored.
        if (AudioPlayerCache.indexOf(item.getUrl()) >= 0) {
            return;
        }
        // On an empty queue, AudioPlayerCache.add makes this item current, but nothing starts
        // playing.
        AudioPlayerCache.add(AudioPlayerCache.getQueue().size(), item);
        logD("Queued " + item.getUrl());
        track(a -> a.trackAudioAddToQueue(item));
        changed();
    }

    /** Plays the item: a queued url is played where it is, a new one is put after the current item. */
    public static void play(AudioItem item) {
        // Example: with queue [A,B,C] and A current (index 0), play(D) inserts D at index 1,
        // giving [A,D,B,C]. Current stays 0, because add only shifts it for inserts at or before
        // it. Since 1 != 0, the player is released and D becomes current.
        int index = AudioPlayerCache.indexOf(item.getUrl());
        if (index < 0) {
            index = AudioPlayerCache.getCurrentIndex() + 1;
            AudioPlayerCache.add(index, item);
        }
        if (index != AudioPlayerCache.getCurrentIndex()) {
            // Releasing resets state to Idle, so the play() below loads the new item instead of
            // returning early as Playing.
            release();
            AudioPlayerCache.setCurrentIndex(index);
        }
        play();
    }

    /** Plays or resumes the current item. */
    public static void play() {
        final AudioItem item = getCurrentItem();
        // A second play while loading or playing does nothing, so no second MediaPlayer is
        // created.
        if (item == null || state == State.Playing || state == State.Preparing) {
            return;
        }
        // Tracked before loading, so a fresh item reports position 0 and duration -1.
        track(a -> a.trackAudioPlay(item, getPosition(), getDuration()));
        // A prepared player here is a paused one, and start resumes it from where it stopped.
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            load();
        }
    }

    public static void pause() {
        final AudioItem item = getCurrentItem();
        // Only a playing item can be paused. In Idle or Preparing, this returns without effect.
        if (state != State.Playing) {
            return;
        }
        player.pause();
        // Tracked after pausing, so the reported position is where playback stopped.
        track(a -> a.trackAudioPause(item, getPosition(), getDuration()));
        setState(State.Paused);
    }

    public static void skipNext() {
        final AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        track(a -> a.trackAudioSkipNext(item, getPosition(), getDuration()));
        // On the last item, moveTo gets an index past the end and stops there instead of wrapping.
        moveTo(AudioPlayerCache.getCurrentIndex() + 1);
    }

    /** Goes to the previous item; the first item starts again. */
    public static void skipPrevious() {
        final AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        track(a -> a.trackAudioSkipPrevious(item, getPosition(), getDuration()));
        // Example: at index 0, Math.max(0, -1) gives 0, so moveTo releases and reloads the first
        // item from its start if playback was on.
        moveTo(Math.max(0, AudioPlayerCache.getCurrentIndex() - 1));
    }

    /** Stops playback and empties the queue. */
    public static void clear() {
        // The player is released before the queue is emptied, so no live player refers to a
        // removed item.
        release();
        AudioPlayerCache.clear();
        logD("Queue cleared");
        track(AudioPlayerAnalytics::trackAudioClear);
        Context context = getContext();
        if (context != null) {
            AudioPlayerService.stop(context);
        }
        changed();
    }

    /** Past the end it stops on the last item. Playback goes on if it was on. */
    private static void moveTo(int index) {
        // Read before release(), which resets state to Idle.
        boolean wasPlaying = state == State.Playing || state == State.Preparing;
        release();
        // Example: with 3 items and current index 2, skipNext calls moveTo(3). Since 3 < 3 fails,
        // the player is released, the index stays 2 and state is Idle.
        if (index < AudioPlayerCache.getQueue().size()) {
            AudioPlayerCache.setCurrentIndex(index);
            if (wasPlaying) {
                // load() reports its own change through setState, so the early return avoids a
                // second changed().
                load();
                return;
            }
        }
        changed();
    }

    private static void load() {
        final AudioItem item = getCurrentItem();
        // Any previous player is dropped first. Its pending callbacks then fail the mp != player
        // checks below.
        release();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        // Assigned before prepareAsync, so this player's callbacks recognise it as the current
        // one.
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> {
            if (mp != player) {
                return;
            }
            prepared = true;
            mp.start();
            // Starting playback before tracking lets trackAudioStartedPlaying see the real
            // duration.
            setState(State.Playing);
            track(a -> a.trackAudioStartedPlaying(item, getPosition(), getDuration()));
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp != player) {
                return;
            }
            track(a -> a.trackAudioTrackComplete(item, getDuration()));
            // State is still Playing here, so moveTo sees playback as on and loads the next item.
            // After the last item, it stops.
            moveTo(AudioPlayerCache.getCurrentIndex() + 1);
        });
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp != player) {
                return true;
            }
            logE("Playback error " + what + "/" + extra + " for " + item.getUrl());
            release();
            changed();
            return true;
        });
        try {
            mediaPlayer.setDataSource(item.getUrl());
            mediaPlayer.prepareAsync();
            logD("Loading " + item.getUrl());
            // Preparing is set after prepareAsync is queued. The prepared callback arrives later
            // through the main looper, so it cannot be overwritten by this line.
            setState(State.Preparing);
            AudioPlayerService.start(getContext());
        } catch (Exception e) {
            logE("Cannot play " + item.getUrl() + ": " + e);
            release();
            changed();
        }
    }

    /**
     * Resets state without calling changed(). Callers report the change themselves, through
     * changed() or setState.
     */
    private static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        state = State.Idle;
    }

    private static void setState(State newState) {
        state = newState;
        changed();
    }

    /**
     * Runs in this order: notification, then mini player, then listeners. Each runs only when its
     * context, activity or manager is present.
     */
    private static void changed() {
        Context context = getContext();
        if (context != null) {
            AudioPlayerService.update(context);
        }
        Activity activity = resumedActivity.get();
        if (activity != null && floaterManager != null) {
            floaterManager.createFloaterForActivity(activity, false);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static void track(RunnableWith<AudioPlayerAnalytics> event) {
        if (analytics != null) {
            event.run(analytics);
        }
    }

    private static void logD(String s) {
        if (logListener != null) {
            logListener.logD(s);
        }
    }

    private static void logE(String s) {
        if (logListener != null) {
            logListener.logE(s);
        }
    }
}
