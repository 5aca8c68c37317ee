// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/fragment_paywall.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * The paywall screen's story title and its three buttons, each looked up once by id.
 */
public abstract class FragmentPaywallBinding extends ViewDataBinding {
    public final TextView paywallStoryTitle;
    public final Button paywallSubscribe;
    public final Button paywallSignIn;
    public final Button paywallClose;

    protected FragmentPaywallBinding(DataBindingComponent component, View root) {
        // The 0 means no observable fields. A field is null when the root's layout has no view
        // with that id.
        super(component, root, 0);
        paywallStoryTitle = root.findViewById(R.id.paywall_story_title);
        paywallSubscribe = root.findViewById(R.id.paywall_subscribe);
        paywallSignIn = root.findViewById(R.id.paywall_sign_in);
        paywallClose = root.findViewById(R.id.paywall_close);
    }
}
