/*
 * Counts the locked stories a reader who is not authorised has opened, in one list per meter, and
 * keeps each list in UserDefaults. Each meter's limit comes from the "meters" object of the
 * paywall config. read adds a story only while the meter's count is below that limit, and isLocked
 * and isPaywallUnlocked both depend on whether a story's id is already in the list.
 * getBannerFragment reports how many free stories remain and hands that number, with the story, to
 * BannerFragment.
 */
package com.altero.pugpigbolt.net.paywall;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The metered paywall: each meter (config "paywall": {"meters": {"default": 3}}) lets that many
 * protected stories through to a user who is not authorised; the stories read are kept per meter.
 */
public class MeteredPaywallManager extends PaywallManager {
    private final JSONObject meters;

    public MeteredPaywallManager(BoltConfig.Paywall config) {
        JSONObject meters = config.parameters.optJSONObject("meters");
        // Without a "meters" object every limit is 0, so no locked story is ever let through.
        this.meters = meters != null ? meters : new JSONObject();
    }

    /**
     * One UserDefaults entry per meter name, made by adding that name to a fixed prefix.
     */
    private static String key(String meter) {
        return "com.altero.pugpigbolt.meter." + meter;
    }

    private static List<String> reads(String meter) {
        String stored = new UserDefaults().stringForKey(key(meter));
        // Ids are stored as one string joined by newlines. A missing or empty entry gives an
        // empty, modifiable list.
        return TextUtils.isEmpty(stored) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split("\n")));
    }

    @Override
    public synchronized void read(Story story) {
        List<String> reads = reads(story.meter());
        // Counts only locked stories not yet in the list, and only below the limit. optInt gives 0
        // for a meter the config does not name. With limit 3 and reads [a, b], story c is added;
        // story d then stays locked.
        if (story.isLocked() && !reads.contains(story.getId()) && reads.size() < meters.optInt(story.meter())) {
            reads.add(story.getId());
            // The whole list is written back on each addition, so a story read once stays open for
            // good.
            new UserDefaults().setObject(TextUtils.join("\n", reads), key(story.meter()));
        }
    }

    @Override
    public synchronized boolean isLocked(Story story) {
        // A story counted under its meter is no longer locked.
        return story.isLocked() && !reads(story.meter()).contains(story.getId());
    }

    @Override
    public synchronized boolean isPaywallUnlocked(Story story) {
        // True only for locked stories the meter let through; stories that were never locked are
        // not counted as unlocked.
        return story.isLocked() && reads(story.meter()).contains(story.getId());
    }

    @Override
    public Fragment getBannerFragment(Story story) {
        // Clamped at 0 so the banner never shows a negative count. With limit 3 and 2 reads, 1
        // remains.
        int remaining = Math.max(0, meters.optInt(story.meter()) - reads(story.meter()).size());
        // Analytics record the banner as shown on every call, before the fragment exists.
        App.getAnalytics().trackMeteredDisplayShown(story, remaining);
        BannerFragment fragment = new BannerFragment();
        Bundle arguments = new Bundle();
        // Values go through arguments rather than fields so that they survive the fragment being
        // recreated.
        arguments.putInt("remaining", remaining);
        arguments.putString("story", PaywallActivity.storyJson(story));
        fragment.setArguments(arguments);
        return fragment;
    }

    /** How many free stories are left, with a way to subscribe or sign in. */
    public static class BannerFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragmentMeteredPaywallBannerBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_metered_paywall_banner, container, false);
            binding.meterRemaining.setText(getString(R.string.auth_meter_remaining, requireArguments().getInt("remaining")));
            binding.meterSubscribe.setOnClickListener(v -> {
                // The story is rebuilt from the JSON stored in the arguments when the banner is
                // tapped.
                App.getAnalytics().trackMeterDisplayTapped(new Story(requireArguments().getString("story")));
                // Shows the store subscription screen when a purchase is possible. Otherwise it
                // shows the sign-in screen.
                startActivity(App.getAuth().isEligibleForStoreSubscriptionPurchase()
                        ? new Intent(requireContext(), SubscribeActivity.class) : App.getAuth().getLoginIntent(requireContext()));
            });
            return binding.getRoot();
        }
    }
}
