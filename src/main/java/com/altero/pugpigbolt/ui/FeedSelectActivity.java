/*
 * Builds one checkbox per feed of the timeline set named in the launch extra, and finishes at once
 * when the config has no such set. Each box first shows its feed ID and takes the feed's title
 * when the catalog returns it. Clicks edit a local ordered set of IDs, which is written back to
 * the timeline set after each change. The changed flag makes onDestroy reset the session once,
 * however many clicks came before.
 */
package com.altero.pugpigbolt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Chooses the feeds of one timeline set; at least one stays chosen. The choice is stored in the
 * set, so App.getTimelineSets() returns it, and the session is reset so timelines reload.
 */
public class FeedSelectActivity extends BaseActivity {

    private static final String TIMELINE_SET = "TIMELINE_SET";

    private boolean changed;

    public static Intent create(Context context, String timelineSetName) {
        return new Intent(context, FeedSelectActivity.class).putExtra(TIMELINE_SET, timelineSetName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String setName = getIntent().getStringExtra(TIMELINE_SET);
        final BoltConfig.TimelineSet timelineSet = App.getConfig().timelineSets.get(setName);
        if (timelineSet == null) {
            finish();
            return;
        }
        ActivitySubSettingBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_sub_setting);
        String title = StringUtils.getNamedLocalisableString("timelineset_" + setName + "_title");
        binding.subSettingTitle.setText(TextUtils.isEmpty(title) ? StringUtils.getLocalisableString(R.string.settings_item_timelineset) : title);
        setTitle(binding.subSettingTitle.getText());
        // A LinkedHashSet keeps the order of the stored selection and ignores duplicate adds.
        final Set<String> selected = new LinkedHashSet<>(timelineSet.getSelected());
        for (String feedId : timelineSet.feeds) {
            CheckBox box = new CheckBox(this);
            box.setId(View.generateViewId());
            box.setText(feedId);
            box.setChecked(selected.contains(feedId));
            // The lookup may answer off the main thread, so the title is set through
            // runOnUiThread; a null feed leaves the ID as the label.
            App.getCatalogFeed().getFeedByFeedId(feedId, feed -> {
                if (feed != null) {
                    runOnUiThread(() -> box.setText(feed.title));
                }
            });
            box.setOnClickListener(v -> {
                if (box.isChecked()) {
                    selected.add(feedId);
                } else if (selected.size() > 1) {
                    selected.remove(feedId);
                } else {
                    box.setChecked(true);
                    return;
                }
                // A new list is handed over on every change, so the timeline set is never given
                // the local set itself.
                timelineSet.setSelected(new ArrayList<>(selected));
                App.getAnalytics().trackTimelineSetChosen(setName);
                changed = true;
            });
            binding.subSettingOptions.addView(box);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/Settings/TimelineSet", null, null);
    }

    @Override
    protected void onDestroy() {
        // The reset waits until the screen closes, so several toggles lead to a single reload.
        if (changed) {
            App.getSession().reset();
        }
        super.onDestroy();
    }
}
