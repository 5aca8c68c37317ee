// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_subscribe.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Shared by the default, landscape and sw600dp bindings, so every one of those layouts needs these
 * ids or the field is null.
 */
public abstract class ActivitySubscribeBinding extends ViewDataBinding {
    public final TextView subscribeTitle;
    public final TextView subscribeEmpty;
    public final Button subscribeClose;
    public final LinearLayout subscribeProducts;

    protected ActivitySubscribeBinding(DataBindingComponent component, View root) {
        // 0 local fields: nothing is observed.
        super(component, root, 0);
        subscribeTitle = root.findViewById(R.id.subscribe_title);
        subscribeEmpty = root.findViewById(R.id.subscribe_empty);
        subscribeClose = root.findViewById(R.id.subscribe_close);
        subscribeProducts = root.findViewById(R.id.subscribe_products);
    }
}
