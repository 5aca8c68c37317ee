/*
 * A timeline page bound to the app's saved timeline, which reloads whenever a SavedTimelineUpdated
 * broadcast arrives. Each time it becomes visible, on resume while shown or when unhidden, it also
 * runs an appearance callback.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.util.ScreenType;

/**
 * The saved stories shown as a timeline. Saving or unsaving anywhere makes the page pull the
 * stories again.
 */
public class SavedTimelineFragment extends TimelineFragment {

    /**
     * Set only by create and not kept in the arguments, so a recreated fragment has none; the null
     * checks below allow for that.
     */
    private Runnable onAppearance;

    private AppBroadcastReceiver savedReceiver;

    public static Fragment create(String tabName, Runnable onAppearance) {
        SavedTimelineFragment fragment = new SavedTimelineFragment();
        Bundle args = new Bundle();
        args.putString(TIMELINE_GROUP, tabName);
        fragment.setArguments(args);
        fragment.onAppearance = onAppearance;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the saved timeline is in place while the base
        // class is created.
        timeline = App.getSavedTimeline();
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so updates arrive for the whole life of
        // the fragment.
        savedReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.SavedTimelineUpdated, bundle -> updateTimeline(null));
    }

    @Override
    public void onDestroy() {
        savedReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab still resumes with its activity, so its callback waits for onHiddenChanged.
        if (!isHidden() && onAppearance != null) { onAppearance.run(); }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && onAppearance != null) { onAppearance.run(); }
    }

    @Override
    protected String getType() {
        return ScreenType.SavedTimeline.name();
    }
}
