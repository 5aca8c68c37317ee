// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/fragment_onboarding.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.button.MaterialButton;

import com.altero.pugpigbolt.R;

/**
 * Views of the onboarding screen, each looked up once by id in the constructor. findViewById
 * returns null for an id that root does not contain, so any of these fields is null when the
 * inflated layout lacks that view, and callers should check before use.
 */
public abstract class FragmentOnboardingBinding extends ViewDataBinding {
    public final View tabDotsPadding;
    public final View onboardingButtonspacer;
    public final RelativeLayout videoFrame;
    public final ImageView onboardingBackgroundImage;
    public final ImageView onboardingImage;
    public final View onboardingContainer;
    public final TextView onboardingTitle;
    public final TextView onboardingBody;
    public final MaterialButton onboardingActionbutton;
    public final MaterialButton onboardingNextbutton;
    public final MaterialButton onboardingSkipbutton;

    /**
     * The 0 tells ViewDataBinding that no observable local fields are tracked, so no variable
     * change triggers a rebind. Each lookup is cast through findViewById's generic return type, so
     * a view of a different class under one of these ids fails here with ClassCastException rather
     * than later.
     */
    protected FragmentOnboardingBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        tabDotsPadding = root.findViewById(R.id.tab_dots_padding);
        onboardingButtonspacer = root.findViewById(R.id.onboarding_buttonspacer);
        videoFrame = root.findViewById(R.id.video_frame);
        onboardingBackgroundImage = root.findViewById(R.id.onboarding_background_image);
        onboardingImage = root.findViewById(R.id.onboarding_image);
        onboardingContainer = root.findViewById(R.id.onboarding_container);
        onboardingTitle = root.findViewById(R.id.onboarding_title);
        onboardingBody = root.findViewById(R.id.onboarding_body);
        onboardingActionbutton = root.findViewById(R.id.onboarding_actionbutton);
        onboardingNextbutton = root.findViewById(R.id.onboarding_nextbutton);
        onboardingSkipbutton = root.findViewById(R.id.onboarding_skipbutton);
    }
}
