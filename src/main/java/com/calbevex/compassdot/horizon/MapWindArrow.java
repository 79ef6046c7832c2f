package com.calbevex.compassdot.horizon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * MapWindArrow — compute canvas-rotation (degrees) for a "wind" arrow drawn
 * in the map view. Works for either rotation mode:
 *   - North-up (or effectively-north-up): canvas rotation = wind FROM
 *     direction in degrees.
 *   - Otherwise the map rotates by myHeading, so the arrow must subtract
 *     heading: canvas rotation = (windFrom - heading).
 *
 * GliderRadarView state is read via reflection wrapped in Throwable catches
 * so a missing method or field never crashes the app.
 */
public final class MapWindArrow {

    private static Method mIsNorthUp;
    private static Field  fMyHeading;

    private MapWindArrow() {}

    /**
     * Returns the angle (degrees, normalised to [0, 360)) the canvas should
     * rotate the wind arrow to. North-up / effectiveNorthUp returns the
     * absolute wind FROM direction (WeatherCoachOverlay.windFromDeg());
     * otherwise the result is rotated by -heading. polarView is the live
     * GliderRadarView.
     */
    public static float forCanvas(GliderRadarView polarView) {
        boolean northUp = readIsEffectiveNorthUp();
        // In north-up mode the heading is never read, so the arrow shows the absolute wind FROM
        // direction.
        float heading = northUp ? 0f : readMyHeading(polarView);
        float windFrom;
        // A failing wind lookup falls back to 0, which points the arrow north rather than aborting
        // the draw.
        try { windFrom = WeatherCoachOverlay.windFromDeg(); }
        catch (Throwable t) { windFrom = 0f; }
        // Java's % keeps the dividend's sign, so adding 720 before the second % maps any result
        // into [0, 360). Example: windFrom 10, heading 350 gives -340 % 360 = -340, +720 = 380, %
        // 360 = 20.
        return ((windFrom - heading) % 360f + 720f) % 360f;
    }

    /**
     * Any reflection failure reports false, which sends forCanvas down the heading-subtracting
     * path.
     */
    private static boolean readIsEffectiveNorthUp() {
        try {
            if (mIsNorthUp == null) {
                mIsNorthUp = GliderRadarView.class.getDeclaredMethod("isEffectiveNorthUp");
                mIsNorthUp.setAccessible(true);
            }
            // The receiver is null, so this call only works while isEffectiveNorthUp is static.
            Object r = mIsNorthUp.invoke(null);
            // A non-Boolean or null result counts as not north-up.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignore) { return false; }
    }

    private static float readMyHeading(GliderRadarView polarView) {
        try {
            // A null view reads as heading 0, which gives the same result as north-up.
            if (polarView == null) return 0f;
            if (fMyHeading == null) {
                fMyHeading = GliderRadarView.class.getDeclaredField("myHeadingDeg");
                fMyHeading.setAccessible(true);
            }
            return fMyHeading.getFloat(polarView);
        } catch (Throwable ignore) { return 0f; }
    }
}
