/*
 * Holds the state of one tab-bar button; the constructor sets every field once, and callers update
 * isSelected and isEnabled directly afterwards.
 */
package com.prilavio.vpsxprint.objects;

/**
 * One button of a VxTabBar: its index, its icon when selected and when not, and its state.
 */
public class VxTabBarOption {
    public int id;
    public int icon;
    public int iconGray;
    public boolean isSelected;
    public boolean isEnabled;

    public VxTabBarOption(int id, int icon, int iconGray, boolean isSelected, boolean isEnabled) {
        this.id = id;
        this.icon = icon;
        this.iconGray = iconGray;
        this.isSelected = isSelected;
        this.isEnabled = isEnabled;
    }
}
