/*
 * Builds the main tab bar from the config's visible tabs and shows one fragment per tab in a
 * shared container. onCreate picks the starting tab from the intent extras or the saved state. It
 * then shows that tab with the requested feed, story and web query; later taps show tabs without
 * these extras. Fragments are created once per tab and tagged by tab name. When another tab is
 * selected they are hidden, not removed. Child fragments call updateToolbarAppearance and
 * applyDynamicActionBar to restyle the shared toolbar.
 */
package com.altero.pugpigbolt.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.util.StringUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * The main screen: one tab for each tab of the config that is not hidden. The extras App puts
 * choose the tab and, for a timeline, the feed and story; a web tab takes the encoded query; a
 * dynamic timeline (by id or definition) opens as a feed of the first timeline tab.
 */
public class TabContainerActivity extends BaseActivity implements ActionBarHelper.AppearanceUpdater {

    /**
     * Intent extra keys read in onCreate: the tab to select, the feed and story for a timeline,
     * and a raw query for a web tab.
     */
    public static final String TCSA_SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String TCSA_SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";
    public static final String TCSA_SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";
    /**
     * Either of these two keys asks for a dynamic timeline; the ID extra wins when both are
     * present.
     */
    public static final String TIMELINE_DYNAMIC_ID = "TIMELINE_DYNAMIC_ID";
    public static final String TIMELINE_DYNAMIC = "TIMELINE_DYNAMIC";
    /**
     * Bundle key under which the current tab index survives recreation.
     */
    private static final String SELECTED_INDEX = "SELECTED_INDEX";

    private ActivityTabcontainerBinding binding;
    /**
     * Only the tabs not marked hidden, in config order; a position here matches the same position
     * in the tab bar.
     */
    private final ArrayList<BoltConfig.CustomTab> tabs = new ArrayList<>();
    private int selectedIndex = 0;
    /**
     * The logo URL from the latest applyDynamicActionBar call, used to drop logo loads that finish
     * late.
     */
    private String logoUpdateId;

    public static String titleForTab(String tabName) {
        // A localised title named after the tab wins. Without one, the raw tab name shows: the
        // lookup is "custom_tab_news_title", and the fallback is "news".
        String title = StringUtils.getNamedLocalisableString("custom_tab_" + tabName + "_title");
        return TextUtils.isEmpty(title) ? tabName : title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        setSupportActionBar(binding.toolbar);

        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (!tab.hidden) { tabs.add(tab); }
        }

        String tabName = getIntent().getStringExtra(TCSA_SELECTED_TAB_NAME);
        String feedId = getIntent().getStringExtra(TCSA_SELECTED_FEED_ID);
        String dynamicFeedId = getIntent().hasExtra(TIMELINE_DYNAMIC_ID)
                ? getIntent().getStringExtra(TIMELINE_DYNAMIC_ID) : getIntent().getStringExtra(TIMELINE_DYNAMIC);
        // Walks backwards, so the lowest matching index is written last: timeline tabs at 1 and 3
        // select 1. With a dynamic feed, the first timeline tab wins; otherwise the tab whose name
        // matches does. No match leaves 0.
        for (int i = tabs.size() - 1; i >= 0; i--) {
            BoltConfig.CustomTab tab = tabs.get(i);
            if (dynamicFeedId != null ? tab.type == BoltConfig.TabType.timeline : tab.name.equals(tabName)) { selectedIndex = i; }
        }
        // The dynamic feed replaces any feed ID from the extras and opens in the chosen timeline
        // tab.
        if (dynamicFeedId != null) { feedId = dynamicFeedId; }
        // A saved index overrides the intent's choice, so recreation returns to the tab the user
        // was on.
        if (savedInstanceState != null) { selectedIndex = savedInstanceState.getInt(SELECTED_INDEX, selectedIndex); }

        for (BoltConfig.CustomTab tab : tabs) {
            // Tabs are added unselected, so the only selection happens below, after the empty
            // check.
            binding.tabs.addTab(binding.tabs.newTab().setText(titleForTab(tab.name)), false);
        }
        // Without tabs there is nothing to select or show.
        if (tabs.isEmpty()) { return; }
        // The tab is selected before the listener is attached, so this first selection neither
        // logs a tap nor calls showTab. The explicit showTab below does that, with the intent's
        // extras.
        binding.tabs.getTabAt(selectedIndex).select();
        binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                App.getAnalytics().trackTabBarTapped(tabs.get(tab.getPosition()).name);
                // Taps pass no feed, story or query; these values matter only when the tab's
                // fragment is first created.
                showTab(tab.getPosition(), null, null, null);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        showTab(selectedIndex, feedId, getIntent().getStringExtra(TCSA_SELECTED_STORY_ID), getIntent().getStringExtra(WEB_ENCODED_QUERY));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_INDEX, selectedIndex);
    }

    /**
     * Tabs keep their fragment once made: the others are hidden, so a timeline keeps its page.
     */
    private void showTab(int index, String feedId, String storyId, String query) {
        // Saved here so that onSaveInstanceState stores the tab last shown.
        selectedIndex = index;
        final BoltConfig.CustomTab tab = tabs.get(index);
        final String tag = "tab_" + tab.name;
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            // Every other fragment in the manager is hidden rather than removed, so it keeps its
            // state.
            if (!tag.equals(fragment.getTag())) { transaction.hide(fragment); }
        }
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.show(fragment);
        } else {
            fragment = createFragment(tab, feedId, storyId, query);
            // An unknown tab type yields no fragment, and the container then shows nothing for
            // that tab.
            if (fragment != null) { transaction.add(binding.container.getId(), fragment, tag); }
        }
        transaction.commit();

        // Each tab's config decides whether the toolbar shows.
        binding.toolbar.setVisibility(tab.toolbarHidden ? View.GONE : View.VISIBLE);
    }

    private Fragment createFragment(BoltConfig.CustomTab tab, String feedId, String storyId, String query) {
        final BoltTheme theme = App.getTheme();
        switch (tab.type) {
            case timeline:
                // Only a timeline tab takes the feed and story IDs.
                return TimelineGroupFragment.create(tab.name, feedId, storyId, null);
            case saved_timeline:
                return SavedTimelineFragment.create(tab.name, () -> updateToolbarAppearance(
                        StringUtils.getLocalisableString(R.string.screen_title_saved),
                        theme.saved_toolbar_titleFont, theme.saved_toolbar_tintColour, theme.saved_toolbar_backgroundColour));
            case webview:
                // The query replaces the URL's query part as-is, already encoded. A null URL or an
                // empty query leaves the configured URL unchanged.
                String url = BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_" + tab.name + "_url");
                if (url != null && !TextUtils.isEmpty(query)) {
                    url = Uri.parse(url).buildUpon().encodedQuery(query).toString();
                }
                // Scrolling stays disabled unless the tab parameters set disable_scrolling to
                // false.
                return WebViewFragment.create(tab.name, url, tab.parameters.optBoolean("disable_scrolling", true), () -> updateToolbarAppearance(
                        null, theme.custom_web_toolbar_titleFont, theme.custom_web_toolbar_tintColour, theme.custom_web_toolbar_backgroundColour));
            case settings:
                return SettingsFragment.create(tab.name, () -> updateToolbarAppearance(
                        StringUtils.getLocalisableString(R.string.screen_title_settings),
                        theme.settings_toolbar_titleFont, theme.settings_toolbar_tintColour, theme.settings_toolbar_backgroundColour));
            case storefront:
                return StorefrontGroupFragment.create(tab.name, tab.parameters, null);
            default:
                return null;
        }
    }

    @Override
    public void updateToolbarAppearance(String title, Typeface font, @ColorInt int tintColour, @ColorInt int backgroundColour) {
        getSupportActionBar().setTitle(BoltTheme.styledStringWithFont(title, font));
        // Without a title the logo view takes its place, as for web tabs.
        getSupportActionBar().setDisplayShowTitleEnabled(title != null);
        // The logo view shows only when there is no title and the view already holds a drawable.
        binding.toolbarCustomView.setVisibility(title != null || binding.toolbarCustomView.getDrawable() == null ? View.GONE : View.VISIBLE);
        binding.toolbar.setTitleTextColor(tintColour);
        binding.toolbar.setBackgroundColor(backgroundColour);
        binding.toolbarCustomView.setBackgroundColor(backgroundColour);
    }

    @Override
    public void applyDynamicActionBar(String title, String toolbarLogoImageUrl) {
        // A later call makes a logo still loading for an earlier one stale.
        logoUpdateId = toolbarLogoImageUrl;
        final BoltTheme theme = App.getTheme();
        if (toolbarLogoImageUrl != null) {
            BoltBundle.activeBundle.getBitmapDrawable(toolbarLogoImageUrl, drawable -> {
                // The loaded drawable is applied only if no later call has changed logoUpdateId.
                if (toolbarLogoImageUrl.equals(logoUpdateId)) {
                    ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, drawable);
                }
            });
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else if (theme.timeline_toolbarImage != null) {
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, theme.timeline_toolbarImage);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, null);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
        }
    }
}
