/*
 * Plays the fade_in or fade_out view animation on a view. A fresh Animation is loaded on each
 * call, so views never share one instance.
 */
package com.prilavio.vpsxprint.screens.views;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.prilavio.vpsxprint.R;

/**
 * Short view animations shared by the screens.
 */
public class VxAnimation {

    public enum Type { FADE_IN, FADE_OUT }

    public static void animateView(Type type, View view) {
        int anim = type == Type.FADE_IN ? R.anim.fade_in : R.anim.fade_out;
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), anim));
    }
}
