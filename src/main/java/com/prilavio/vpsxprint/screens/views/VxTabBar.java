/*
 * Builds one button per option inside the layout's tab bar, tagging each with its index as a
 * string. Selection lives in the options' isSelected flags; selectOption rewrites them and
 * updateIcons redraws every button as a coloured or gray icon. Option i is button i, so the list
 * must not change after create.
 */
package com.prilavio.vpsxprint.screens.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.objects.VxTabBarOption;

import java.util.List;

/**
 * The tab bar at the bottom of a screen (the layout's tab_bar view): one button per option, tagged
 * with its index, whose android:onClick is the activity's tabBarButtonTapped(View).
 */
public class VxTabBar {

    private final ViewGroup bar;
    private final List<VxTabBarOption> options;

    private VxTabBar(ViewGroup bar, List<VxTabBarOption> options) {
        this.bar = bar;
        this.options = options;
    }

    /** Null when the activity's layout has no tab_bar. */
    public static VxTabBar create(Activity activity, List<VxTabBarOption> options) {
        ViewGroup bar = activity.findViewById(R.id.tab_bar);
        if (bar == null) return null;
        // Clears any buttons already there, so calling create again rebuilds the bar instead of
        // adding to it.
        bar.removeAllViews();
        for (int i = 0; i < options.size(); i++) {
            View button = activity.getLayoutInflater().inflate(R.layout.view_tab_bar_button, bar, false);
            // The tag is the index as a string: the third option gets "2".
            button.setTag(String.valueOf(i));
            button.setEnabled(options.get(i).isEnabled);
            bar.addView(button);
        }
        VxTabBar tabBar = new VxTabBar(bar, options);
        tabBar.updateIcons();
        return tabBar;
    }

    public void show(boolean animated) {
        if (animated) VxAnimation.animateView(VxAnimation.Type.FADE_IN, bar);
        bar.setVisibility(View.VISIBLE);
    }

    public void selectOption(VxTabBarOption option) {
        for (VxTabBarOption o : options) {
            // Identity comparison: exactly the given option is selected, and an option not in the
            // list deselects them all.
            o.isSelected = o == option;
        }
        updateIcons();
    }

    private void updateIcons() {
        // Assumes child i is the ImageView inflated for option i; a selected option shows icon,
        // the others iconGray.
        for (int i = 0; i < options.size(); i++) {
            VxTabBarOption option = options.get(i);
            ((ImageView) bar.getChildAt(i)).setImageResource(option.isSelected ? option.icon : option.iconGray);
        }
    }
}
