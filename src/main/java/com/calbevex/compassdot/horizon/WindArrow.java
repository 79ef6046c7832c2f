package com.calbevex.compassdot.horizon;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Compass arrow showing wind direction relative to the plane.
 *
 * Screen rot = ((windFrom - heading - bank) mod 360 + 720) mod 360
 */
public final class WindArrow {

    private WindArrow() {}

    private static volatile float  headingDeg      = 0f;
    private static volatile float  bankDeg         = 0f;
    private static volatile float  calibrationDeg  = 0f;
    private static volatile int    windFromDeg     = 0;
    private static volatile WeakReference<ImageView> arrowRef = null;

    /** Attach arrow view + set rot now. */
    public static void attachArrow(ImageView iv) {
        if (iv == null) return;
        try {
            WeakReference<ImageView> r = arrowRef;
            // Re-attaching the same view does nothing and keeps its current rotation.
            if (r != null && r.get() == iv) return;
            arrowRef = new WeakReference<ImageView>(iv);
            iv.setRotation(screenRotationDeg());
        } catch (Throwable ignored) {}
    }

    /** Wind-from minus bank, normalized to [0, 360). */
    public static float mapCanvasArrowAngle() {
        // Adding 720 after % keeps the result non-negative, since Java % keeps the sign of the
        // dividend. Example: wind 10, bank 30 gives -20, then 700 % 360 = 340.
        try { return ((windFromDeg - bankDeg) % 360f + 720f) % 360f; }
        catch (Throwable t) { return 0f; }
    }

    /** Explicit-param variant: 180 + windFrom - heading - bank, normalized. */
    public static float mapCanvasArrowAngle(float windFromDegIn, float headingIn) {
        try {
            // Correct only while 180 + wind - heading - bank stays above -720; a more negative sum
            // gives a negative result.
            float ds = (180f + windFromDegIn - headingIn - bankDeg + 720f) % 360f;
            return ds;
        } catch (Throwable t) { return 0f; }
    }

    /** Bank already calibrated — straight mirror. */
    public static void publishBankCalibrated(float bankIn) {
        try { bankDeg = bankIn; pushUpdate(); }
        catch (Throwable ignored) {}
    }

    /** Raw bank + calibration — subtract. */
    public static void publishBankFromRawRoll(float rollIn) {
        try { bankDeg = rollIn - calibrationDeg; pushUpdate(); }
        catch (Throwable ignored) {}
    }

    /** Calibration baseline for publishBankFromRawRoll. */
    public static void publishCalibration(float calibIn) {
        // Does not push an update; the new baseline takes effect at the next raw-roll publish.
        calibrationDeg = calibIn;
    }

    public static void publishHeading(float headingIn) {
        try { headingDeg = headingIn; pushUpdate(); }
        catch (Throwable ignored) {}
    }

    public static void publishWindFrom(int windFromIn) {
        try { windFromDeg = windFromIn; pushUpdate(); }
        catch (Throwable ignored) {}
    }

    private static void pushUpdate() {
        try {
            WeakReference<ImageView> r = arrowRef;
            if (r == null) return;
            ImageView iv = r.get();
            if (iv == null) return;
            iv.setRotation(screenRotationDeg());
        } catch (Throwable ignored) {}
    }

    /**
     * Rotation of the arrow view (image base points up, toward the heading):
     * wind-from bearing measured clockwise from the nose, minus bank,
     * normalized to [0, 360).
     */
    public static float screenRotationDeg() {
        // Example: wind 270, heading 90, bank 0 gives 180, so the arrow points down the screen.
        try { return ((windFromDeg - headingDeg - bankDeg) % 360f + 720f) % 360f; }
        catch (Throwable t) { return 0f; }
    }
}
