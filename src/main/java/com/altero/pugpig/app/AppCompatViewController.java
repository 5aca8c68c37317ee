package com.altero.pugpig.app;

import android.os.Bundle;

import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * An activity with the view-controller lifecycle: init() once the activity exists, then the
 * layout given to the constructor is set and viewDidLoad() runs.
 */
public class AppCompatViewController extends BaseActivity {
    private final int layoutResId;

    public AppCompatViewController() {
        this(0);
    }

    public AppCompatViewController(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // A layout id of 0, as the no-argument constructor gives, sets no content view and skips
        // viewDidLoad(); init() runs either way.
        if (layoutResId != 0) {
            setContentView(layoutResId);
            viewDidLoad();
        }
    }

    public void init() {
    }

    public void viewDidLoad() {
    }
}
