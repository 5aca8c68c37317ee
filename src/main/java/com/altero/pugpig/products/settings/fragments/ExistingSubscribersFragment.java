/*
 * Shows a sign-in form for one server provider, chosen by its position in PPPurchasesManager's
 * provider list, or a sign-out button once that provider holds a valid token. onCreateView
 * resolves the provider from the "index" argument, wires both buttons and sets visibility through
 * showState. signIn and signOut then act on that provider and finish the hosting activity on
 * success. All methods share the binding; onDestroyView clears it, and the asynchronous login
 * callback checks for that before touching views.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAuthBinding;

/**
 * Sign-in of existing subscribers with a server provider; once signed in, sign-out.
 */
public class ExistingSubscribersFragment extends Fragment {
    private ActivityAuthBinding binding;
    private PPPugpigAuthorisation provider;

    /**
     * The index travels in the arguments bundle, so it is still there when the system recreates
     * the fragment.
     */
    static ExistingSubscribersFragment newInstance(int index) {
        ExistingSubscribersFragment fragment = new ExistingSubscribersFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("index", index);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_auth, container, false);
        int index = requireArguments().getInt("index");
        // An index past the end leaves provider null. showState then hides the form and the
        // sign-out button, so neither signIn nor signOut can run with a null provider; for
        // example, index 2 with two providers shows only the sign-in title.
        if (index < PPPurchasesManager.sharedManager().providers().size()) {
            provider = PPPurchasesManager.sharedManager().providers().get(index);
        }
        binding.authSignIn.setOnClickListener(v -> signIn());
        binding.authSignOut.setOnClickListener(v -> signOut());
        showState();
        return binding.getRoot();
    }

    private void showState() {
        boolean signedIn = provider != null && provider.hasValidToken();
        binding.authTitle.setText(signedIn ? R.string.auth_signed_in : R.string.auth_sign_in_title);
        int form = signedIn || provider == null ? View.GONE : View.VISIBLE;
        binding.authUsername.setVisibility(form);
        binding.authPassword.setVisibility(form);
        binding.authSignIn.setVisibility(form);
        binding.authSignOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        binding.authError.setVisibility(View.GONE);
    }

    private void signIn() {
        Dictionary parameters = new Dictionary();
        parameters.setObject(binding.authUsername.getText().toString(), provider.userIDParameter);
        parameters.setObject(binding.authPassword.getText().toString(), provider.passwordParameter);
        // Disabling the button while the login is in flight stops a second tap from sending
        // another request; the callback enables it again.
        binding.authSignIn.setEnabled(false);
        provider.loginWithSubscriberData(parameters, error -> {
            // The login may finish after the view is destroyed; binding is null then, and the
            // result is dropped.
            if (binding == null) return;
            binding.authSignIn.setEnabled(true);
            if (error == null) {
                App.getAnalytics().trackLogin();
                requireActivity().finish();
            } else {
                App.getAnalytics().trackLoginFailed(error);
                binding.authError.setText(error.getLocalizedMessage());
                binding.authError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void signOut() {
        provider.logout();
        App.getAnalytics().trackLogout();
        requireActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
