// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_analytics_consent.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Views of the consent screen, each looked up once by id. A field is null if the inflated layout
 * lacks that id.
 */
public abstract class ActivityAnalyticsConsentBinding extends ViewDataBinding {
    public final TextView consentTitle;
    public final TextView consentBody;
    public final Button consentAccept;
    public final Button consentDecline;

    protected ActivityAnalyticsConsentBinding(DataBindingComponent component, View root) {
        // 0 local fields: this binding observes nothing for rebinding.
        super(component, root, 0);
        consentTitle = root.findViewById(R.id.consent_title);
        consentBody = root.findViewById(R.id.consent_body);
        consentAccept = root.findViewById(R.id.consent_accept);
        consentDecline = root.findViewById(R.id.consent_decline);
    }
}
