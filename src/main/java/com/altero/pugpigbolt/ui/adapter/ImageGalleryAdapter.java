package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.GalleryImageFragment;

import java.util.List;

/**
 * Image gallery adapter - provides GalleryImageFragments for images in the gallery.
 */
public class ImageGalleryAdapter extends FragmentStateAdapter {

    private final List<GalleryImage> images;

    public ImageGalleryAdapter(FragmentActivity activity, List<GalleryImage> images) {
        super(activity);
        this.images = images;
    }

    @Override
    public Fragment createFragment(int position) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        // A position past the end produces a fragment with empty arguments instead of throwing.
        if (position < images.size()) {
            GalleryImage image = images.get(position);
            args.putString("URL", image.url);
            args.putString("CAPTION", image.caption);
            args.putString("COPYRIGHTMESSAGE", image.copyright);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Holds one image's three strings in final fields. The adapter reads the fields directly, and
     * only the URL has a public getter.
     */
    public static class GalleryImage {
        final String url;
        final String  caption;
        final String  copyright;

        public GalleryImage(String url, String caption, String copyright) {
            this.url = url;
            this.caption = caption;
            this.copyright = copyright;
        }

        public String getUrl() {
            return url;
        }
    }
}
