/*
 * Shows the audio player's state and drives it through static PugpigAudioPlayer calls. While the
 * screen is resumed, update is registered as a player listener and redraws the whole screen on
 * each player change. Meanwhile tick repeats every second on the main thread and refreshes only
 * the position, the duration and the progress bar. onPause removes both, so nothing redraws a
 * paused screen. The controls and queue rows only send commands to the player; the screen changes
 * when the listener calls update.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.audio.BoltAudioUIEventListener;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBinding;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The audio player: the current item with its artwork and times, the controls, the queue (a tap
 * plays an item) and the mini player switch.
 */
public class AudioPlayerActivity extends BaseActivity {

    private ActivityAudioPlayerBinding binding;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so that addListener and removeListener are given the same object.
     */
    private final Runnable update = this::update;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            // Reposts itself, so once it is posted the tick runs every second until
            // removeCallbacks in onPause stops it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_player);
        binding.toolbar.setNavigationOnClickListener(v -> finish());
        binding.audioPlayPause.setOnClickListener(v -> {
            // The button acts on BoltAudioUIEventListener.isActive(), the same test update uses to
            // choose the button's label.
            if (BoltAudioUIEventListener.isActive()) {
                PugpigAudioPlayer.pause();
            } else {
                PugpigAudioPlayer.play();
            }
        });
        binding.audioPrevious.setOnClickListener(v -> PugpigAudioPlayer.skipPrevious());
        binding.audioNext.setOnClickListener(v -> PugpigAudioPlayer.skipNext());
        binding.audioClear.setOnClickListener(v -> PugpigAudioPlayer.clear());
        binding.audioMiniPlayer.setChecked(PugpigAudioPlayer.getPreferences().showMiniPlayer());
        binding.audioMiniPlayer.setOnCheckedChangeListener((button, checked) ->
                PugpigAudioPlayer.getPreferences().setMiniPlayerVisibilityPreference(checked));
    }

    @Override
    protected void onResume() {
        super.onResume();
        PugpigAudioPlayer.addListener(update);
        update();
        // update has just drawn the times; the tick keeps them moving from now on.
        handler.post(tick);
        App.getAnalytics().trackAudioPlayerAppear(this);
    }

    @Override
    protected void onPause() {
        PugpigAudioPlayer.removeListener(update);
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void update() {
        AudioItem current = PugpigAudioPlayer.getCurrentItem();
        binding.audioTitle.setText(current != null ? current.getTitle() : getString(R.string.audio_nothing_playing));
        binding.audioPlayPause.setText(BoltAudioUIEventListener.isActive() ? R.string.audio_pause : R.string.audio_play);
        // With no current item, every playback control is disabled, but the queue rows built below
        // stay clickable.
        for (View control : new View[]{binding.audioPlayPause, binding.audioPrevious, binding.audioNext, binding.audioClear}) {
            control.setEnabled(current != null);
        }
        BoltAudioUIEventListener.showArtwork(binding.audioArtwork, current);

        // The queue is rebuilt from scratch on each update, so rows never go stale, though every
        // player change inflates every row again.
        binding.audioQueue.removeAllViews();
        List<AudioItem> queue = PugpigAudioPlayer.getQueue();
        for (final AudioItem item : queue) {
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, binding.audioQueue, false);
            // Item durations are in seconds; updateTimes multiplies them by 1000 when one stands
            // in for the player's own duration.
            String duration = TimeUtil.getReadableTime(item.getDuration(), TimeUnit.SECONDS);
            // The current item is matched by reference, so a row gets the current-row string only
            // when getQueue holds the very object getCurrentItem returned.
            row.setText(getString(item == current ? R.string.audio_queue_current_row : R.string.audio_queue_row, item.getTitle(), duration));
            row.setOnClickListener(v -> PugpigAudioPlayer.play(item));
            binding.audioQueue.addView(row);
        }
        updateTimes();
    }

    /** The position and the duration; the item's own duration stands in until the player knows it. */
    private void updateTimes() {
        AudioItem current = PugpigAudioPlayer.getCurrentItem();
        long position = PugpigAudioPlayer.getPosition();
        long duration = PugpigAudioPlayer.getDuration();
        // A negative player duration counts as not yet known; for example, an item of 180 seconds
        // then shows 180000 until the player reports its own value.
        if (duration < 0 && current != null && current.getDuration() > 0) {
            duration = current.getDuration() * 1000;
        }
        binding.audioPosition.setText(position > 0 ? TimeUtil.getReadableTime(position) : getString(R.string.audio_zero_time));
        binding.audioDuration.setText(duration > 0 ? TimeUtil.getReadableTime(duration) : getString(R.string.audio_zero_time));
        // A max of 1 when no duration is known keeps the bar's range above zero; position and
        // duration are cast to int here.
        binding.audioProgress.setMax(duration > 0 ? (int) duration : 1);
        binding.audioProgress.setProgress((int) position);
    }
}
