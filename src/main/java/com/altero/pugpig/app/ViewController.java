/*
 * Pairs a context with a root view; both are fixed at construction and returned as given, with no
 * lookup or null check.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.view.View;

/**
 * A controller wrapping a root view.
 */
public class ViewController {
    private final Context context;
    private final View view;

    public ViewController(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public Context getContext() {
        return context;
    }

    public View view() {
        return view;
    }
}
