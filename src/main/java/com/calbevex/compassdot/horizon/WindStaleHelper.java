package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * When the stored wind is older than the stale threshold, hides the wind
 * icon and shows a "Set Wind" call-to-action in the wind speed label.
 */
public final class WindStaleHelper {

    /** Threshold above which the wind is considered stale (5 h, in ms). */
    private static final long STALE_MS = 5 * 60 * 60 * 1000L;

    /** Light blue used for the call-to-action text. */
    private static final int CTA_COLOR = 0xFF66CCFF;

    private static final String CTA = "\u25b6 Set Wind";

    private WindStaleHelper() { }

    public static void apply(Context c, ImageView windIcon, TextView windSpeedTV) {
        if (windSpeedTV == null) return;
        long age = WindBridge.getWindAgeMs(c);
        // Fresh wind, and an age of exactly five hours, leave both views untouched.
        if (age <= STALE_MS) return;

        if (windIcon != null) {
            windIcon.setVisibility(View.GONE);
        }
        // The stale state overrides any speed text already shown.
        windSpeedTV.setText(CTA);
        windSpeedTV.setTextColor(CTA_COLOR);
        windSpeedTV.setVisibility(View.VISIBLE);
    }
}
