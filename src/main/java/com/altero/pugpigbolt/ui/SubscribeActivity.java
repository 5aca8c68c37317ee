/*
 * Lists the store subscriptions the purchases manager offers. Each gets one row with its
 * description, any offer notes and a price button that starts a purchase through Auth. The list is
 * rebuilt on every auth change unless the user has become authorised, in which case the screen
 * finishes. The auth listener is added in onCreate and removed under the same hash-code key in
 * onDestroy.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.net.auth.KGMultipleStoreSubscription;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding;

import java.util.List;

/**
 * The store's subscriptions with their prices; buying goes through Auth, and the screen closes
 * once the user is subscribed.
 */
public class SubscribeActivity extends BaseActivity {
    private ActivitySubscribeBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscribe);
        binding.subscribeClose.setOnClickListener(v -> finish());
        App.getAuth().addOnAuthChanged(hashCode(), group -> {
            // Any authorisation closes the screen, not only one that comes from a store purchase.
            if (App.getAuth().isAuthorised()) finish();
            else showSubscriptions();
        });
        App.getAnalytics().trackSubscriptionClicked();
        showSubscriptions();
    }

    private void showSubscriptions() {
        PPPurchasesManager manager = PPPurchasesManager.sharedManager();
        List<KGMultipleStoreSubscription> subscriptions = manager.availableSubscriptions();
        // Cleared first because this runs again on each auth change, and rows would otherwise pile
        // up.
        binding.subscribeProducts.removeAllViews();
        // The empty-state view shows only when the manager offers no subscriptions.
        binding.subscribeEmpty.setVisibility(subscriptions.isEmpty() ? View.VISIBLE : View.GONE);
        for (KGMultipleStoreSubscription subscription : subscriptions) {
            View row = getLayoutInflater().inflate(R.layout.subscription_modal_product, binding.subscribeProducts, false);
            ((TextView) row.findViewById(R.id.product_title)).setText(subscription.description);
            String notes = manager.offerDescriptionFromSku(subscription.sku);
            ((TextView) row.findViewById(R.id.product_notes)).setText(notes);
            // Notes are hidden when the offer text is null or empty, so the row has no blank gap.
            row.findViewById(R.id.product_notes).setVisibility(TextUtils.isEmpty(notes) ? View.GONE : View.VISIBLE);
            Button buy = row.findViewById(R.id.product_button);
            // The button's label is the price text for the SKU, and a tap hands that SKU to Auth.
            buy.setText(manager.priceStringForSubscription(subscription.sku));
            buy.setOnClickListener(v -> App.getAuth().buySubscription(subscription.sku));
            binding.subscribeProducts.addView(row);
        }
    }

    @Override
    protected void onDestroy() {
        App.getAuth().removeOnAuthChanged(hashCode());
        super.onDestroy();
    }
}
