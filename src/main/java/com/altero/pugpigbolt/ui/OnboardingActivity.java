/*
 * Builds one OnboardingFragment per help screen name from the config, passing its name, whether it
 * is the last screen and whether navigation shows. The fragments report back by name through
 * onPageNext and onPageSkip. These either move the pager on, or track the outcome and go to the
 * main tab screen. An empty list leaves at once, and a single screen hides the dot indicator.
 */
package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayoutMediator;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.ui.fragment.OnboardingFragment;

import java.util.List;

/**
 * Pages through the config's help screens; finishing or skipping lands on the main tab screen.
 */
public class OnboardingActivity extends BaseActivity {

    private ActivityOnboardingBinding binding;
    /**
     * Read once in onCreate; the pager adapter and both callbacks index into this list.
     */
    private List<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);
        names = App.getConfig().helpScreenNames;
        if (names.isEmpty()) {
            finishOnboarding();
            return;
        }
        binding.onboardingPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                Bundle args = new Bundle();
                args.putString(OnboardingFragment.NAME, names.get(position));
                args.putBoolean(OnboardingFragment.IS_LAST_SCREEN, position == names.size() - 1);
                // Navigation shows only when there is more than one screen, matching the dots set
                // up below.
                args.putBoolean(OnboardingFragment.IS_NAVIGATION_VISIBLE, names.size() > 1);
                Fragment fragment = new OnboardingFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getItemCount() {
                return names.size();
            }
        });
        if (names.size() > 1) {
            // The mediator gives one dot per page; the empty configurer leaves the tabs without
            // labels.
            new TabLayoutMediator(binding.onboardingDots, binding.onboardingPager, (tab, position) -> { }).attach();
        } else {
            binding.onboardingDots.setVisibility(View.GONE);
        }
    }

    public void onPageNext(String screenName) {
        // An unknown name gives -1, which is below the last index, so the pager goes to page 0; a
        // name listed twice resolves to its first position.
        int position = names.indexOf(screenName);
        if (position < names.size() - 1) {
            binding.onboardingPager.setCurrentItem(position + 1);
        } else {
            App.getAnalytics().trackOnboardingCompleted(screenName);
            finishOnboarding();
        }
    }

    public void onPageSkip(String screenName) {
        App.getAnalytics().trackOnboardingSkipped(screenName);
        finishOnboarding();
    }

    private void finishOnboarding() {
        // CLEAR_TOP with SINGLE_TOP reuses a main tab screen already in the task and closes the
        // screens above it, instead of stacking a second one.
        startActivity(new Intent(this, TabContainerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
