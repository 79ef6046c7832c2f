/*
 * Converts dp to pixels with the system-wide display density from Resources.getSystem(), and holds
 * a preference key string for sound.
 */
package com.calbevex.compassdot;

import android.content.res.Resources;

public class AndroidUtils {

  public static String PREF_SOUND_ENABLE = "sound_enable";

  public static float dpToPx(int dp) {
    return dpToPx((float) dp);
  }

  private static float dpToPx(float dp) {
    Resources resources = Resources.getSystem();
    float px = dp * resources.getDisplayMetrics().density;
    return px;
  }
}
