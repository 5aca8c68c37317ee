// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/fragment_metered_paywall_banner.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * The metered banner's views, looked up once by id when the binding is built; findViewById gives
 * null for an id the inflated layout lacks.
 */
public abstract class FragmentMeteredPaywallBannerBinding extends ViewDataBinding {
    public final TextView meterRemaining;
    public final Button meterSubscribe;

    protected FragmentMeteredPaywallBannerBinding(DataBindingComponent component, View root) {
        // The 0 means no observable local fields are tracked.
        super(component, root, 0);
        meterRemaining = root.findViewById(R.id.meter_remaining);
        meterSubscribe = root.findViewById(R.id.meter_subscribe);
    }
}
