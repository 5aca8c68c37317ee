/*
 * Parses the gallery JSON passed in the intent, turns each object in images into a GalleryImage,
 * and hands the list to the pager, which opens at the given index. Entries that are not objects
 * are skipped, and missing fields become empty strings through optString.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;
import com.altero.pugpigbolt.ui.adapter.ImageGalleryAdapter;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages the images a story's web content hands over, {"images":[{"url","caption","copyright"}],
 * "index"}, starting at index.
 */
public class ImageGalleryActivity extends BaseActivity {

    public static void start(Activity activity, String galleryJson) {
        Intent intent = new Intent(activity, ImageGalleryActivity.class);
        intent.putExtra("GALLERY_JSON", galleryJson);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityImageGalleryBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);

        JSONObject gallery = JSONUtils.parse(getIntent().getStringExtra("GALLERY_JSON"));
        JSONArray array = gallery.optJSONArray("images");
        List<ImageGalleryAdapter.GalleryImage> images = new ArrayList<>();
        // A missing or non-array images value gives an empty list instead of an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject image = array.optJSONObject(i);
            if (image != null) {
                images.add(new ImageGalleryAdapter.GalleryImage(image.optString("url"), image.optString("caption"), image.optString("copyright")));
            }
        }
        binding.galleryPager.setAdapter(new ImageGalleryAdapter(this, images));
        // optInt gives 0 when index is absent, so the gallery then opens at the first image.
        binding.galleryPager.setCurrentItem(gallery.optInt("index"), false);
    }
}
