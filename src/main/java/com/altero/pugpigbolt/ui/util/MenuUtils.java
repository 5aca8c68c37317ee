package com.altero.pugpigbolt.ui.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {

    /**
     * Adds an action item that is always shown in the toolbar.
     */
    public static MenuItem addMenuItem(Menu menu, int itemId, String title, Drawable icon) {
        // Group and order are Menu.NONE, so items of equal order appear in the order they were
        // added.
        MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, title);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return item;
    }
}
