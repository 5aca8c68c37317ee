/*
 * Shows one page of content in a content view: either a story from its JSON argument or a plain
 * URL. The view is a PDF view when the story has a PDF URL, and a web view otherwise. The fragment
 * passes its resume, pause and destroy steps on to that view, and the view reports back through
 * the delegate methods. Each resume marks the story read and sets the analytics screen.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;
import com.altero.pugpigbolt.ui.views.ContentWebView;

/**
 * One page of the content pager: a story (STORY_JSON) or a URL (URL), shown in a web view, or as a
 * PDF page when the story has a PDF. A story is marked read while its page is the resumed one.
 */
public class ContentFragment extends Fragment implements ContentViewDelegate {

    private FragmentContentBinding binding;
    private ContentView contentView;
    private Story story;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);

        // Missing arguments count as an empty bundle, which gives neither a story nor a URL.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String storyJson = args.getString("STORY_JSON");
        story = storyJson != null ? new Story(storyJson) : null;
        // A story's absolute URL takes precedence over a URL argument.
        String url = story != null ? story.getAbsoluteUrl() : args.getString("URL");

        // A non-empty PDF URL replaces the story URL and switches to the PDF layout.
        if (story != null && !TextUtils.isEmpty(story.getPdfUrl())) {
            url = story.getPdfUrl();
            contentView = (ContentView) inflater.inflate(R.layout.view_content_pdf, binding.contentContainer, false);
        } else {
            contentView = new ContentWebView(requireActivity());
        }
        // Inserted at index 0 so that the container's other children draw over it.
        binding.contentContainer.addView((View) contentView, 0);
        contentView.setDelegate(this);
        contentView.setStory(story);
        // With no URL, nothing is loaded.
        if (url != null) {
            contentView.setContentUrl(url, false);
        }
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        contentView.onResume();
        // onPause undoes these two calls in reverse order.
        contentView.onVisibilityChanged(true);
        if (story != null) {
            // Runs on every resume, so the story is marked each time this page becomes the resumed
            // one.
            StoryManager.setStoryRead(story);
        }
        App.getAnalytics().setScreen(getActivity(), "/ArticleView", story != null ? story.getFeedId() : null, story);
    }

    @Override
    public void onPause() {
        contentView.onVisibilityChanged(false);
        contentView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The view is removed from the container before it is destroyed.
        binding.contentContainer.removeView((View) contentView);
        contentView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onContentReady() {
        // binding stays null until onCreateView has run.
        if (binding != null) {
            binding.contentProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAppbar(boolean visible) {
        ContentActivity activity = contentActivity();
        if (activity != null) {
            activity.showAppbar(visible);
        }
    }

    @Override
    public ContentActivity contentActivity() {
        // The host must be a ContentActivity or absent for this cast to hold; getActivity returns
        // null once detached, which showAppbar checks.
        return (ContentActivity) getActivity();
    }
}
