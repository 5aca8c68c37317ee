// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_link_subscription.xml (no view of it is used by the code).
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityLinkSubscriptionBinding extends ViewDataBinding {
    protected ActivityLinkSubscriptionBinding(DataBindingComponent component, View root) {
        // 0 local fields. The binding holds only its root view.
        super(component, root, 0);
    }
}
