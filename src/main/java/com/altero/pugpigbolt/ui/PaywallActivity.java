/*
 * Shows a paywall for one story, passed in as JSON through the intent, with buttons to subscribe,
 * to sign in or to close. Each auth change checks the story again. Once it is no longer locked,
 * the story opens in ContentActivity and the paywall finishes; otherwise the buttons are
 * re-evaluated. The auth listener is registered under this activity's hash code in onCreate and
 * removed under the same key in onDestroy.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.domain.Story;

/**
 * Shown instead of a locked story: subscribe or sign in. Once the story unlocks it opens.
 */
public class PaywallActivity extends BaseActivity {
    /**
     * Intent extra key that carries the JSON built by storyJson.
     */
    private static final String STORY_JSON = "STORY_JSON";
    private Story story;
    private FragmentPaywallBinding binding;

    public static void start(Activity activity, Story story) {
        Intent intent = new Intent(activity, PaywallActivity.class);
        intent.putExtra(STORY_JSON, storyJson(story));
        activity.startActivity(intent);
    }

    /** The story's JSON with its feed id (the augmented form) when it has one. */
    public static String storyJson(Story story) {
        // Picks the augmented JSON only when it has an "entry" key, and the plain story JSON
        // otherwise; onCreate parses the result back into a Story.
        return (story.jsonAugmentedStory.has("entry") ? story.jsonAugmentedStory : story.jsonStory).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.fragment_paywall);
        story = new Story(getIntent().getStringExtra(STORY_JSON));
        binding.paywallStoryTitle.setText(story.getTitle());
        binding.paywallSubscribe.setOnClickListener(v -> startActivity(new Intent(this, SubscribeActivity.class)));
        binding.paywallSignIn.setOnClickListener(v -> {
            App.getAnalytics().trackLoginSelected(story, "Paywall");
            startActivity(App.getAuth().getLoginIntent(this));
        });
        binding.paywallClose.setOnClickListener(v -> {
            App.getAnalytics().trackPaywallDismissed(story);
            finish();
        });
        // Keyed by hashCode so that onDestroy removes exactly this listener; the story's lock
        // state is checked again on every auth change.
        App.getAuth().addOnAuthChanged(hashCode(), group -> {
            if (!story.isLocked()) {
                ContentActivity.start(this, "/Paywall", storyJson(story));
                finish();
            } else {
                showOptions();
            }
        });
        App.getAnalytics().trackPaywallDisplayed(story);
        showOptions();
    }

    private void showOptions() {
        // Subscribe shows only while Auth allows a store purchase. Sign-in shows only when the
        // purchases manager allows login and no third-party authorisation is already in place.
        binding.paywallSubscribe.setVisibility(App.getAuth().isEligibleForStoreSubscriptionPurchase() ? View.VISIBLE : View.GONE);
        binding.paywallSignIn.setVisibility(PPPurchasesManager.sharedManager().canLogin() && !App.getAuth().isAuthorisedByThirdParty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroy();
    }
}
