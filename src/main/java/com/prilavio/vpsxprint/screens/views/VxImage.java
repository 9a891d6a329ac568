/*
 * Converts a dp length to pixels with the given context's display metrics, returning the unrounded
 * float.
 */
package com.prilavio.vpsxprint.screens.views;

import android.content.Context;
import android.util.TypedValue;

/**
 * Image and size helpers.
 */
public class VxImage {

    public static float convertDpToPixels(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
