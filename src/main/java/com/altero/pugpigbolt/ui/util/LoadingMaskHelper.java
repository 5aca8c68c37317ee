package com.altero.pugpigbolt.ui.util;

import android.view.View;

import androidx.annotation.ColorInt;

/**
 * A mask in the background colour that covers a view until its content is ready.
 */
public class LoadingMaskHelper {

    private View mask;

    /**
     * The mask must not be null here. Only after destroy do show and hide do nothing.
     */
    public LoadingMaskHelper(View mask, @ColorInt int colour) {
        this.mask = mask;
        mask.setBackgroundColor(colour);
    }

    public void show() {
        if (mask != null) { mask.setVisibility(View.VISIBLE); }
    }

    public void hide() {
        if (mask != null) { mask.setVisibility(View.GONE); }
    }

    public void destroy() {
        // After this, show and hide do nothing, and the view is no longer referenced.
        mask = null;
    }
}
