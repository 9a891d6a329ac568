/*
 * Turns dp into pixels by multiplying by the display density, so 16 dp at density 2.0 gives 32.0
 * pixels.
 */
package com.prilavio.vpsxprint;

import android.content.Context;

/** Unit conversions for layout code. */
public class VxFormat {

  public static float convertDpToPixels(Context context, int dp) {
    return dp * context.getResources().getDisplayMetrics().density;
  }
}
