/*
 * Holds the error panel's title, message and retry button, all looked up under one root view, and
 * shows or hides the whole panel through that root. The panel starts hidden.
 */
package com.altero.pugpigbolt.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

/**
 * Wraps an error view: its title, message and retry button, shown or hidden together.
 */
public class LoadingErrorViewHelper {

    public final TextView title;

    public final TextView message;

    public final Button retryButton;

    private final View root;

    public LoadingErrorViewHelper(View root) {
        this.root = root;
        title = root.findViewById(R.id.loading_error_title);
        message = root.findViewById(R.id.loading_error_message);
        retryButton = root.findViewById(R.id.loading_error_retry);
        // The panel stays gone until fadeIn is called.
        hide();
    }

    public void hide() {
        // Cancelling first stops a running fade-in from carrying on after the panel is hidden.
        root.animate().cancel();
        root.setVisibility(View.GONE);
    }

    /**
     * True from the moment fadeIn starts, even while alpha is still rising.
     */
    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    public void fadeIn() {
        // Alpha is reset before the panel becomes visible, so every fade starts from transparent
        // and never flashes at full opacity.
        root.setAlpha(0f);
        root.setVisibility(View.VISIBLE);
        root.animate().alpha(1f).setDuration(300);
    }
}
