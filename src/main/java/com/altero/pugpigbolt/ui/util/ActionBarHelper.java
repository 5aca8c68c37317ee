package com.altero.pugpigbolt.ui.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

public class ActionBarHelper {

    /**
     * Implemented by the activities that host tabs, so a tab can restyle the toolbar.
     */
    public interface AppearanceUpdater {
        void updateToolbarAppearance(String title, Typeface font, @ColorInt int tintColour, @ColorInt int backgroundColour);

        void applyDynamicActionBar(String title, String toolbarLogoImageUrl);
    }

    /**
     * Shows the logo in the toolbar's custom view (an ImageView); a null logo hides the view.
     */
    public static void setLogoForActionBarView(Activity activity, View customView, Drawable logo) {
        // Does nothing for a finishing activity or a missing view.
        if (activity == null || activity.isFinishing() || customView == null) { return; }
        // A custom view that is not an ImageView only has its visibility changed.
        if (customView instanceof ImageView) {
            ((ImageView) customView).setImageDrawable(logo);
        }
        customView.setVisibility(logo != null ? View.VISIBLE : View.GONE);
    }
}
