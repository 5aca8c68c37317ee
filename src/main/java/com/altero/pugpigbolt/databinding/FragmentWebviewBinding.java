/*
 * Exposes the screen's single WebView, found by id once when the binding is built; it is null if
 * the inflated layout lacks R.id.webview.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class FragmentWebviewBinding extends ViewDataBinding {
    public final WebView webview;

    protected FragmentWebviewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        webview = root.findViewById(R.id.webview);
    }
}
