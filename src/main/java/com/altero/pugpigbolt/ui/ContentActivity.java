/*
 * Reads its launch extras to choose a mode. A DEEP_LINK extra gives a pager over that one link and
 * skips everything else. Otherwise STORY_JSON rebuilds the story and pages the articles of its
 * timeline, falling back to the saved timeline for saved stories and to the story alone when no
 * articles are found. The articles list is shared by the pager, the scrubber, the menu and the
 * analytics. onPageShown keeps the scrubber selection, the toolbar title and colours, and the menu
 * in step with the page on screen.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.adapter.ContentPagerAdapter;
import com.altero.pugpigbolt.ui.adapter.ScrubberAdapter;

import java.util.Collections;
import java.util.List;

/**
 * The reader. From the timeline it pages the stories of the story's timeline, starting at the
 * chosen one, with a scrubber of pages when the timeline allows it; from a content deep link it
 * shows the one URL.
 */
public class ContentActivity extends BaseActivity {

    /**
     * Menu item IDs; the switch in onOptionsItemSelected tells them apart from android.R.id.home.
     */
    private static final int MENU_SHARE = Menu.FIRST;
    private static final int MENU_CALENDAR = Menu.FIRST + 1;
    private static final int MENU_PAGES = Menu.FIRST + 2;

    private ActivityContentBinding binding;
    /**
     * Starts empty because the deep-link path returns before assigning it, so currentStory and
     * navigateToUrl then find no stories.
     */
    private List<Story> articles = Collections.emptyList();
    /**
     * Stays null unless the timeline allows the navigator; onPageShown and the menu both check for
     * null.
     */
    private ScrubberAdapter scrubberAdapter;

    /**
     * These are the extras onCreate reads; since no DEEP_LINK extra is set, the story path runs.
     */
    public static void start(Activity activity, String sourceScreen, String storyJson) {
        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra("SOURCE_SCREEN", sourceScreen);
        intent.putExtra("STORY_JSON", storyJson);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_content);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String sourceScreen = getIntent().getStringExtra("SOURCE_SCREEN");
        String deepLink = getIntent().getStringExtra("DEEP_LINK");
        // A deep link wins over a story. Returning here skips the page callback, so this mode gets
        // no swipe analytics and no toolbar styling.
        if (deepLink != null) {
            binding.contentPager.setAdapter(new ContentPagerAdapter(this, sourceScreen, deepLink));
            return;
        }

        Story story = new Story(getIntent().getStringExtra("STORY_JSON"));
        Timeline timeline = App.getTimelineByStory(story);
        // A story found in no loaded timeline but saved by the user is paged within the saved
        // timeline.
        if (timeline == null && StoryManager.isSaved(story.getXId())) {
            timeline = App.getSavedTimeline();
        }
        articles = timeline != null ? timeline.getArticles() : Collections.emptyList();
        // A missing or empty timeline still gives one page: the story itself.
        if (articles.isEmpty()) {
            articles = Collections.singletonList(story);
        }
        ArticleContentPagerAdapter adapter = new ArticleContentPagerAdapter(this, sourceScreen, story.getFeedId(), articles);
        int index = adapter.getArticleIndexOf(story);

        if (timeline != null && timeline.allowNavigator()) {
            scrubberAdapter = new ScrubberAdapter(binding.scrubber, (selected, position) -> {
                App.getAnalytics().trackScrubberItemSelected(selected, position);
                Story from = currentStory();
                // Section analytics fire only when the chosen page lies in a different section
                // from the one shown; TextUtils.equals treats two null sections as equal.
                if (from != null && !TextUtils.equals(from.getSection(), selected.getSection())) {
                    App.getAnalytics().trackScrubberSectionSelected(from.getSection(), selected);
                }
                // This move comes with no drag, so the page callback does not count it as a swipe.
                binding.contentPager.setCurrentItem(position);
            });
            binding.scrubber.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            binding.scrubber.setAdapter(scrubberAdapter);
            scrubberAdapter.setItems(articles, index, true);
            binding.scrubber.setVisibility(View.VISIBLE);
        }

        binding.contentPager.setAdapter(adapter);
        binding.contentPager.setCurrentItem(index, false);
        // The callback is registered only after this, so this direct call styles the first page,
        // and the first page is never counted as a swipe.
        onPageShown(index);
        binding.contentPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private int shown = index;
            private boolean dragged;

            @Override
            public void onPageScrollStateChanged(int state) {
                // Settling is ignored, so after a drag, dragged stays true through the settle in
                // which onPageSelected fires; idle then clears it. A scripted smooth scroll goes
                // straight to settling, so dragged stays false.
                if (state != ViewPager2.SCROLL_STATE_SETTLING) { dragged = state == ViewPager2.SCROLL_STATE_DRAGGING; }
            }

            @Override
            public void onPageSelected(int position) {
                // Only a page the user swiped to counts as a swipe, not one the scrubber or a link chose.
                if (dragged && position > shown) { App.getAnalytics().trackSwipeForward(articles.get(position)); }
                if (dragged && position < shown) { App.getAnalytics().trackSwipeBackward(articles.get(position)); }
                shown = position;
                onPageShown(position);
            }
        });
    }

    /**
     * Indexes articles by pager position, so it relies on the pager holding this same list; the
     * deep-link path never calls it.
     */
    private void onPageShown(int position) {
        if (scrubberAdapter != null) {
            scrubberAdapter.selectStory(articles.get(position));
        }
        Story.HeaderStyle style = articles.get(position).getHeaderStyle();
        // A null display title clears the toolbar title instead of leaving the previous page's.
        setTitle(style.getDisplay() != null ? style.getDisplay() : "");
        binding.toolbar.setTitleTextColor(style.getTintColour());
        binding.toolbar.setBackgroundColor(style.getBackgroundColour());
        // Rebuilds the menu so the Share and Add to calendar items follow the new story.
        invalidateOptionsMenu();
    }

    /** The story of the page shown, or null for a URL page. */
    public Story currentStory() {
        int position = binding.contentPager.getCurrentItem();
        // In deep-link mode articles is empty, so any position gives null.
        return position < articles.size() ? articles.get(position) : null;
    }

    /** Moves the pager to the page of the story at this URL; false when no page has it. */
    public boolean navigateToUrl(String url) {
        // Matches against both the URL as given and its source form from the URL rewriter, so a
        // story matches whichever form the link uses.
        String sourceUrl = App.getURLRewriter().sourceURL(url);
        for (int i = 0; i < articles.size(); i++) {
            String storyUrl = articles.get(i).getAbsoluteUrl();
            if (storyUrl.equals(url) || storyUrl.equals(sourceUrl)) {
                int position = i;
                // The pager move is posted to the UI thread, so this can be called from other
                // threads; the search and the return value happen on the caller's thread, before
                // the move.
                runOnUiThread(() -> binding.contentPager.setCurrentItem(position));
                return true;
            }
        }
        return false;
    }

    public void showAppbar(boolean visible) {
        binding.toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Story story = currentStory();
        if (story != null && story.isShareable()) {
            menu.add(Menu.NONE, MENU_SHARE, 0, R.string.content_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (story != null && story.isCalendarEvent()) {
            menu.add(Menu.NONE, MENU_CALENDAR, 1, R.string.content_add_to_calendar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The Pages item exists only in navigator mode, where it toggles the scrubber.
        if (scrubberAdapter != null) {
            menu.add(Menu.NONE, MENU_PAGES, 2, R.string.content_pages).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SHARE:
                new ShareStory().shareItem(currentStory());
                return true;
            case MENU_CALENDAR:
                new ShareStory().addToCalendar(currentStory());
                return true;
            case MENU_PAGES:
                // The item toggles the scrubber: a visible scrubber becomes GONE and sends a close
                // event, and a hidden one becomes VISIBLE and sends an open event.
                boolean open = binding.scrubber.getVisibility() != View.VISIBLE;
                binding.scrubber.setVisibility(open ? View.VISIBLE : View.GONE);
                if (open) { App.getAnalytics().trackScrubberOpen(); } else { App.getAnalytics().trackScrubberClose(); }
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
