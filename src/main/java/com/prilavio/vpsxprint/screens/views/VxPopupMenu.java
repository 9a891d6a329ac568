/*
 * A popup menu attached to an anchor view. create inflates the menu resource; show then decides
 * whether item icons are drawn before showing it.
 */
package com.prilavio.vpsxprint.screens.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

/**
 * A popup menu anchored to a view, inflated from a menu resource whose items may name their
 * activity handler with android:onClick.
 */
public class VxPopupMenu extends PopupMenu {

    private VxPopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public static VxPopupMenu create(Context context, View anchor, int menuRes) {
        VxPopupMenu menu = new VxPopupMenu(context, anchor);
        menu.inflate(menuRes);
        return menu;
    }

    /** Shows the menu, with the items' icons when showIcons. */
    @SuppressLint("RestrictedApi")
    public static void show(VxPopupMenu menu, boolean showIcons) {
        // Icon visibility is only reachable through the internal MenuBuilder, a restricted API, so
        // any other menu type shows with its default icon behaviour.
        if (menu.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) menu.getMenu()).setOptionalIconsVisible(showIcons);
        }
        menu.show();
    }
}
