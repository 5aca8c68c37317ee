/*
 * Gives the audio player screen typed access to its views, each looked up once by id under the
 * root passed to the constructor. The fields are final, so a view whose id is missing from the
 * layout stays null for the binding's whole life. This class holds no data and sets no listeners;
 * other code wires the views.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class ActivityAudioPlayerBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final ImageView audioArtwork;
    public final TextView audioTitle;
    public final ProgressBar audioProgress;
    public final TextView audioPosition;
    public final TextView audioDuration;
    public final Button audioPrevious;
    public final Button audioPlayPause;
    public final Button audioNext;
    public final Button audioClear;
    /**
     * Typed as a CompoundButton, so it carries a checked state as well as clicks.
     */
    public final CompoundButton audioMiniPlayer;
    /**
     * Typed as a LinearLayout container rather than a single view.
     */
    public final LinearLayout audioQueue;

    /**
     * Protected, so instances come only from a concrete subclass.
     */
    protected ActivityAudioPlayerBinding(DataBindingComponent component, View root) {
        // The 0 is the ViewDataBinding count of local observable fields; nothing in this layout is
        // driven by observed data.
        super(component, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        audioArtwork = root.findViewById(R.id.audio_artwork);
        audioTitle = root.findViewById(R.id.audio_title);
        audioProgress = root.findViewById(R.id.audio_progress);
        audioPosition = root.findViewById(R.id.audio_position);
        audioDuration = root.findViewById(R.id.audio_duration);
        audioPrevious = root.findViewById(R.id.audio_previous);
        audioPlayPause = root.findViewById(R.id.audio_play_pause);
        audioNext = root.findViewById(R.id.audio_next);
        audioClear = root.findViewById(R.id.audio_clear);
        audioMiniPlayer = root.findViewById(R.id.audio_mini_player);
        audioQueue = root.findViewById(R.id.audio_queue);
    }
}
