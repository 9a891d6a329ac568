/*
 * Callback interface that VxEditText calls when a finger lifts over its left or right drawable.
 */
package com.prilavio.vpsxprint.screens.views;

/**
 * Told which compound drawable of a VxEditText was tapped.
 */
public interface DrawableClickListener {

    enum DrawablePosition { LEFT, RIGHT }

    void onClick(DrawablePosition target);
}
