/*
 * Switches an activity into its thermal-intensity presentation: it calls
 * SkewTOverlayHider.apply(a, true), then makes the activity's layerLabel view visible. Each step
 * swallows its own failures, so a missing label still leaves the overlays hidden.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/** Thermal intensity chrome: hides overlays via {@link SkewTOverlayHider} and shows the layer label. */
public final class ThermalIntensityChrome {
    private ThermalIntensityChrome() {}

    public static void apply(Activity a) {
        if (a == null) return;
        try { SkewTOverlayHider.apply(a, true); } catch (Throwable ignored) {}
        try {
            // getDeclaredField searches only the activity's runtime class, not its superclasses.
            Field f = a.getClass().getDeclaredField("layerLabel");
            f.setAccessible(true);
            Object o = f.get(a);
            if (o instanceof View) {
                final View tv = (View) o;
                // Posting runs the change on the view's UI thread, so apply can be called from any
                // thread.
                tv.post(new Runnable() {
                    @Override public void run() {
                        try { tv.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable ignored) {}
    }
}
