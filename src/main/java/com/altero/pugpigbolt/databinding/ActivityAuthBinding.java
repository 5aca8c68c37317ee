// Hand-written stand-in for the class the data-binding compiler would generate from
// res/layout/activity_auth.xml: the views the code uses, looked up by id.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Typed access to the sign-in screen's views, each found once by id under the root given to the
 * constructor. A missing id leaves its field null.
 */
public abstract class ActivityAuthBinding extends ViewDataBinding {
    public final TextView authTitle;
    public final EditText authUsername;
    public final EditText authPassword;
    /**
     * A separate text view, so error text is shown apart from the input fields.
     */
    public final TextView authError;
    public final Button authSignIn;
    /**
     * Both the sign-in and sign-out buttons are bound; the binding itself does not decide which
     * one is visible.
     */
    public final Button authSignOut;

    protected ActivityAuthBinding(DataBindingComponent component, View root) {
        // 0 local observable fields, so no data expressions update these views.
        super(component, root, 0);
        authTitle = root.findViewById(R.id.auth_title);
        authUsername = root.findViewById(R.id.auth_username);
        authPassword = root.findViewById(R.id.auth_password);
        authError = root.findViewById(R.id.auth_error);
        authSignIn = root.findViewById(R.id.auth_sign_in);
        authSignOut = root.findViewById(R.id.auth_sign_out);
    }
}
