/*
 * Shows a full-screen popup that lists the available subscriptions with their prices and lets the
 * user buy one, log in instead, or dismiss it. Factory, run as a Runnable, gathers the
 * subscriptions and the top view controller, inflates the layout and shows the popup centred over
 * that controller's view. The constructor styles each part from the current theme and builds one
 * row per subscription. The chosen flag is shared between the action handlers and the dismiss
 * listener: buying and logging in set it before dismissing, so only a cancel tap, an outside tap
 * or another dismissal records the cancelled marker in analytics.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.util.ColourUtils;

import java.util.ArrayList;

public class SubscriptionModalPopup extends PopupWindow {
    /**
     * Value sent to analytics in place of a product identifier when the popup closes without a
     * choice.
     */
    private static final String PPSubscriptionCancelled = "com.altero.ppsubscriptioncancelled";

    /**
     * Set to true by the buy and login handlers and read by the dismiss listener; it stays false
     * for cancel and outside taps.
     */
    private boolean chosen;

    public static class Factory implements Runnable {
        @Override
        public void run() {
            // Needs a top view controller with a context and a view; the subscriptions are read
            // once, at the moment the popup is built.
            ArrayList<KGMultipleStoreSubscription> subscriptions = PPPurchasesManager.sharedManager().availableSubscriptions();
            ViewController controller = Application.topViewController();

            LayoutInflater inflater = LayoutInflater.from(controller.getContext());
            View contentView = inflater.inflate(R.layout.subscription_modal, null);

            // Matching the parent on both axes lets the layout's outer area cover the screen, so a
            // tap on R.id.outside can close the popup.
            PopupWindow modal = new SubscriptionModalPopup(controller.getContext(), contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, subscriptions);
            modal.setOutsideTouchable(true);
            modal.setFocusable(true);
            modal.showAtLocation(controller.view(), Gravity.CENTER, 0, 0);
        }
    }

    public SubscriptionModalPopup(Context context, View contentView, int width, int height, ArrayList<KGMultipleStoreSubscription> subscriptions) {
        super(contentView, width, height, true);
        // A transparent window background leaves only the layout's own backgrounds and the themed
        // modal background visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        PPTheme theme = PPTheme.currentTheme();
        int backgroundColor = theme.colorForKey("Subscriptions.BackgroundColor");
        int borderColor = theme.colorForKey("Subscriptions.BorderColor");

        contentView.findViewById(R.id.outside).setOnClickListener(this::closeOnOutsideClick);

        View modal = contentView.findViewById(R.id.modal);
        // UNSET marks a colour that is not set in the theme
        if (borderColor != ColourUtils.UNSET) {
            ShapeDrawable shape = new ShapeDrawable(new RectShape());

            int borderInsets = (int)PPTheme.dpToPixels(theme.floatForKey("Subscriptions.BorderInset", 10));
            // The same inset value also serves as the shape's padding.
            shape.setPadding(borderInsets, borderInsets, borderInsets, borderInsets);
            shape.getPaint().setStyle(Paint.Style.STROKE);
            shape.getPaint().setStrokeWidth(PPTheme.dpToPixels(theme.floatForKey("Subscriptions.BorderWidth", 2)));
            shape.getPaint().setColor(borderColor);

            InsetDrawable drawable = new InsetDrawable(shape, borderInsets);
            LayerDrawable layer = new LayerDrawable(new Drawable[] { new ColorDrawable(backgroundColor), drawable });
            modal.setBackground(layer);
        } else {
            modal.setBackgroundColor(backgroundColor);
        }

        TextView subscriptionTitle = (TextView) contentView.findViewById(R.id.subscription_title);
        subscriptionTitle.setText(StringUtils.getLocalizedString("pugpig_alert_title_subscription", "Buy Subscription"));
        theme.styleTextViewWithName(subscriptionTitle, "Subscriptions.Title", 16, backgroundColor);

        TextView subscriptionSubtitle = (TextView) contentView.findViewById(R.id.subscription_subtitle);
        PPStringUtils.setHTML(subscriptionSubtitle, StringUtils.getLocalizedString("pugpig_copy_subscription_buy", "Purchase a subscription and get access immediately."));
        theme.styleTextViewWithName(subscriptionSubtitle, "Subscriptions");

        TextView subscriberTitle =  (TextView) contentView.findViewById(R.id.subscriber_title);
        TextView subscriberSubtitle =  (TextView) contentView.findViewById(R.id.subscriber_subtitle);
        Button loginButton = (Button) contentView.findViewById(R.id.login_button);
        // The login section appears only when the purchases manager reports that login is
        // possible; otherwise its title, subtitle and button are all hidden.
        if (PPPurchasesManager.sharedManager().canLogin()) {
            subscriberTitle.setText(StringUtils.getLocalizedString("pugpig_title_subscription_alreadysubscribed", "Already a subscriber?"));
            theme.styleTextViewWithName(subscriberTitle, "Subscriptions.Title", 16, backgroundColor);

            subscriberSubtitle.setText(StringUtils.getLocalizedString("pugpig_copy_subscription_alreadysubscribed", "Log in using your existing account."));
            theme.styleTextViewWithName(subscriberSubtitle, "Subscriptions");

            loginButton.setText(StringUtils.getLocalizedString("pugpig_button_subscription_login", "Log in"));
            theme.styleButtonWithName(loginButton, "Subscriptions.LoginButton", backgroundColor);

            loginButton.setOnClickListener(this::routeToLogin);
        } else {
            subscriberTitle.setVisibility(View.GONE);
            subscriberSubtitle.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        }

        TextView termsAndConditions = (TextView) contentView.findViewById(R.id.terms_and_conditions);
        // The terms string has no default text, so the terms view is shown only when a localized
        // string exists and is not empty.
        String tcText = StringUtils.getLocalizedString("pugpig_copy_subscription_tcs", null);
        if (!TextUtils.isEmpty(tcText)) {
            PPStringUtils.setHTML(termsAndConditions, tcText);
            theme.styleTextViewWithName(termsAndConditions, "Subscriptions");
        } else {
            termsAndConditions.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) contentView.findViewById(R.id.dismiss_button);
        cancelButton.setOnClickListener(this::closeOnCancel);
        cancelButton.setText(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"));
        theme.styleButtonWithName(cancelButton, "Subscriptions.CancelButton", backgroundColor);

        LinearLayout container = (LinearLayout) contentView.findViewById(R.id.products_container);

        // Rows keep their layout background when this colour is UNSET, but the same value, set or
        // not, is passed to the row text and button styling.
        int productBackgroundColor = theme.colorForKey("Subscriptions.SubscribeOptionBackground");

        // Adds one inflated row per subscription, in list order, each with a 10 dp bottom margin;
        // an empty list leaves the container empty.
        for (final KGMultipleStoreSubscription subscription : subscriptions) {
            View subscribeView = LayoutInflater.from(context).inflate(R.layout.subscription_modal_product, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, (int)PPTheme.dpToPixels(10));
            subscribeView.setLayoutParams(params);
            if (productBackgroundColor != ColourUtils.UNSET)
                subscribeView.setBackgroundColor(productBackgroundColor);

            TextView productTitle = (TextView) subscribeView.findViewById(R.id.product_title);
            productTitle.setText(subscription.description);
            theme.styleTextViewWithName(productTitle, "Subscriptions.SubscribeTitle", 16, productBackgroundColor);

            Button productButton = (Button) subscribeView.findViewById(R.id.product_button);
            // The button label is the store price string for the SKU rather than fixed text.
            productButton.setText(PPPurchasesManager.sharedManager().priceStringForSubscription(subscription.sku));
            theme.styleButtonWithName(productButton, "Subscriptions.SubscribeButton", productBackgroundColor);
            productButton.setOnClickListener(v -> buySubscriptionAndClose(subscription, v));

            String productNotes = PPPurchasesManager.sharedManager().offerDescriptionFromSku(subscription.sku);
            // When the SKU has no offer description, the notes view keeps its inflated state and
            // is not styled.
            if (!TextUtils.isEmpty(productNotes)) {
                TextView productNotesView = (TextView) subscribeView.findViewById(R.id.product_notes);
                productNotesView.setText(productNotes);
                theme.styleTextViewWithName(productNotesView, "Subscriptions.SubscribeNotes", 14, productBackgroundColor);
            }

            container.addView(subscribeView);
        }

        // Only a dismissal without a choice (cancel or an outside tap) reports the cancelled marker.
        setOnDismissListener(() -> {
            if (!chosen) KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(PPSubscriptionCancelled);
        });
    }

    /**
     * Leaves chosen false, so the dismiss listener records a cancellation.
     */
    private void closeOnOutsideClick(View v) {
        dismiss();
    }

    private void routeToLogin(View v) {
        // Must be set before dismiss so the dismiss listener does not record a cancellation; the
        // login screen is then opened through the app's internal URI routing.
        chosen = true;
        dismiss();
        AppDelegate appDelegate = (AppDelegate)Application.delegate();
        appDelegate.routeInternalAppUri(Uri.parse("pugpig://login"));
    }

    /**
     * Like an outside tap, this leaves chosen false, so the dismissal is reported as cancelled.
     */
    private void closeOnCancel(View v) {
        dismiss();
    }

    /**
     * Dismissed before buying, so the purchase flow is not hidden behind the modal.
     */
    private void buySubscriptionAndClose(KGMultipleStoreSubscription product, View v) {
        // Uses the same order as login, setting the flag before dismissing, then hands the
        // product's SKU to the purchases manager.
        chosen = true;
        dismiss();
        PPPurchasesManager.sharedManager().buySubscription(product.sku);
    }
}
