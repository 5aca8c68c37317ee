// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_onboarding.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import com.altero.pugpigbolt.R;

/**
 * Pager and dot indicator of onboarding, looked up by id. Each is null if its id is missing.
 */
public abstract class ActivityOnboardingBinding extends ViewDataBinding {
    public final ViewPager2 onboardingPager;
    public final TabLayout onboardingDots;

    protected ActivityOnboardingBinding(DataBindingComponent component, View root) {
        // 0 local fields: nothing is observed.
        super(component, root, 0);
        onboardingPager = root.findViewById(R.id.onboarding_pager);
        onboardingDots = root.findViewById(R.id.onboarding_dots);
    }
}
