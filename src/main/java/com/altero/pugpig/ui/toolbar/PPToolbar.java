/*
 * A LinearLayout, horizontal by default, holding one back button built in code. A tap sends "back"
 * to the delegate's handleUrl and does not use the boolean it returns. With no delegate set, the
 * tap does nothing.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altero.pugpigbolt.R;

/**
 * A toolbar with a back button; its actions reach the delegate as URLs ("back").
 */
public class PPToolbar extends LinearLayout {
    public interface Delegate {
        boolean handleUrl(String url);
    }

    private Delegate delegate;

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button back = new Button(context);
        back.setText(R.string.auth_back);
        back.setOnClickListener(v -> {
            if (delegate != null) delegate.handleUrl("back");
        });
        addView(back);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
