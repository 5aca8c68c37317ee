/*
 * Shows a modal screen that hosts one login fragment, picked by an index passed in the launching
 * intent, with a themed close icon that finishes the activity.
 */
package com.altero.pugpig.net.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class LoginModalActivity extends AppCompatViewController
{
    public static final String AUTH_LOGIN_INDEX = "AUTH_LOGIN_INDEX";
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        this.setContentView(R.layout.account_login_modal);

        ImageView dismiss = findViewById(R.id.dismiss_modal);
        // The icon takes the theme's Settings.IconColor colour, or black when the theme has none.
        PPTheme.setIconForegroundColor(dismiss, PPTheme.currentTheme().colorForKey("Settings.IconColor", Color.BLACK));

        dismiss.setOnClickListener(this::onDismissClicked);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Calls finish explicitly after the default back handling, so the modal closes on back.
        finish();
    }

    private void finishModal(View view)
    {
        finish();
    }

    public void onDismissClicked(View sender) {
        finishModal(sender);
    }

    @Override
    public void init()
    {
        super.init();

        // The fragment key carries the AUTH_LOGIN_INDEX extra in place of %d, with 0 as the
        // default; an index of 2 gives account_existing_subscribers:2.
        Fragment result = FragmentHelper.createFragment(
                StringUtils.machineFormat("account_existing_subscribers:%d", getIntent().getIntExtra(AUTH_LOGIN_INDEX, 0)));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replacing instead of adding keeps a single fragment in the container if init runs again.
        ft.replace(R.id.modal_login_fragment, result);
        ft.commit();
    }
}
