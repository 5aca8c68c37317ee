/*
 * Callbacks the audio player fires as playback and the queue change. Most events carry the
 * affected item; play, started-playing, pause and both skips also carry the position and duration
 * at the moment of the event.
 */
package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;

/**
 * Audio player events. Positions and durations are in milliseconds.
 */
public interface AudioPlayerAnalytics {
    void trackAudioPlay(AudioItem item, long position, long duration);

    void trackAudioStartedPlaying(AudioItem item, long position, long duration);

    void trackAudioPause(AudioItem item, long position, long duration);

    void trackAudioSkipNext(AudioItem item, long position, long duration);

    void trackAudioSkipPrevious(AudioItem item, long position, long duration);

    void trackAudioClear();

    void trackAudioOfflineToggle(boolean newValue);

    void trackAudioTrackComplete(AudioItem item, long duration);

    void trackAudioPlayerAppear(Activity activity);

    void trackAudioAddToQueue(AudioItem item);
}
