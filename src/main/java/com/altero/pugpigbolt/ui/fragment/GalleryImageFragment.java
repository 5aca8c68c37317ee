package com.altero.pugpigbolt.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBinding;
import com.altero.pugpigbolt.util.IRunnableWith2;

import okhttp3.Response;

public class GalleryImageFragment extends Fragment {

    public static final String URL = "URL";
    public static final String CAPTION = "CAPTION";
    public static final String COPYRIGHTMESSAGE = "COPYRIGHTMESSAGE";

    private String url;

    private FragmentGalleryImageBinding binding = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gallery_image, container, false);

        binding.setTheme(App.getTheme());

        Bundle args = getArguments();

        // A null or empty url means no download is started, so the progress view stays on screen.
        url = args != null ? args.getString(URL) : null;
        // The empty-string fallback applies only when there are no arguments; a missing key gives
        // null.
        String caption = args != null ? args.getString(CAPTION) : "";
        String copyright = args != null ? args.getString(COPYRIGHTMESSAGE) : "";

        binding.galleryCaption.setMaxLines(3);
        binding.galleryCaption.setText(caption);
        binding.galleryCopyright.setText(copyright);

        binding.galleryCaption.setOnClickListener(v -> {
            TransitionManager.beginDelayedTransition((ViewGroup)GalleryImageFragment.this.getView(), new AutoTransition());
            // Each tap toggles between 3 and 100 lines, animated by a delayed transition on the
            // fragment's root view.
            binding.galleryCaption.setMaxLines(binding.galleryCaption.getMaxLines() == 3 ? 100 : 3);
        });

        startFetchImage();

        return binding.getRoot();
    }

    /**
     * Downloads the image at the given url and shows it on the UI thread once decoded.
     */
    void startFetchImage() {
        if (!TextUtils.isEmpty(url)) {
            App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
                @Override
                public void run(Response response, Exception error) {
                    if (response != null) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Decoding consumes the whole body stream; a null Bitmap means the
                            // data could not be decoded and the progress view stays.
                            final Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                            if (bmp != null) {
                                FragmentActivity activity = GalleryImageFragment.this.getActivity();
                                // A null activity means the fragment is detached, and the decoded
                                // image is dropped.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showImage(bmp);
                                        }
                                    });
                                }
                            }
                        }
                        // The response is closed whether or not it succeeded or decoded.
                        response.close();
                    }
                }
            });
        }
    }

    void showImage(Bitmap bitmap)
    {
        binding.galleryProgress.setVisibility(View.GONE);
        ((ViewGroup)binding.galleryProgress.getParent()).removeView(binding.galleryProgress);

        binding.galleryCaption.setVisibility(!TextUtils.isEmpty(binding.galleryCaption.getText()) ? View.VISIBLE : View.GONE);

        binding.galleryCopyright.setVisibility(View.VISIBLE);
        binding.galleryCopyright.setPivotX(binding.galleryCopyright.getWidth());
        binding.galleryCopyright.setPivotY(binding.galleryCopyright.getHeight());

        binding.galleryImage.setVisibility(View.VISIBLE);
        binding.galleryImage.setImageBitmap(bitmap);
        binding.galleryImage.setOnDismiss(new Runnable() {
            @Override
            public void run() {
                if (GalleryImageFragment.this.getActivity() != null) {
                    GalleryImageFragment.this.getActivity().finish();
                }
            }
        });
    }
}
