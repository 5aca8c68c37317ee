package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;

/** Hand-written binding of layout/fragment_gallery_image.xml (no data-binding compiler here). */
public abstract class FragmentGalleryImageBinding extends ViewDataBinding {
    public final ZoomableImageView galleryImage;
    public final View galleryProgress;
    public final TextView galleryCaption;
    public final TextView galleryCopyright;
    /**
     * Protected, so subclasses can read the theme. It stays null until setTheme is called.
     */
    protected BoltTheme mTheme;

    protected FragmentGalleryImageBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        galleryImage = root.findViewById(R.id.gallery_image);
        galleryProgress = root.findViewById(R.id.gallery_progress);
        galleryCaption = root.findViewById(R.id.gallery_caption);
        galleryCopyright = root.findViewById(R.id.gallery_copyright);
    }

    /**
     * Only stores the theme; this call itself restyles none of the views.
     */
    public void setTheme(BoltTheme theme) {
        mTheme = theme;
    }
}
