/*
 * Registers a sensor listener with batching, and raises sampling periods that are too short on
 * Google devices. register() rejects null arguments. On API 31 and above, on a device that
 * isPixel() detects, it raises any positive period below 5000 µs to 5000, and it leaves periods of
 * 0 or less unchanged. It first tries the four-argument registerListener with a 20 ms maximum
 * report latency: a SecurityException returns false, while any other failure retries the
 * three-argument form without a latency argument.
 */
package com.calbevex.compassdot.horizon;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

public final class SensorBatchHook {

    private static final String TAG = "SensorBatchHook";

    private static final int PIXEL_MIN_PERIOD_US = 5_000;

    private static final int MAX_REPORT_LATENCY_US = 20_000;

    private static volatile Boolean sIsPixelCached = null;

    private SensorBatchHook() { /* static only */ }

    private static boolean isPixel() {
        // The detection result is cached in a volatile Boolean. Concurrent first calls may each
        // compute it, but they reach the same value.
        Boolean c = sIsPixelCached;
        if (c != null) return c;
        boolean pixel;
        try {
            String man = String.valueOf(Build.MANUFACTURER).toLowerCase();
            String brand = String.valueOf(Build.BRAND).toLowerCase();
            String model = String.valueOf(Build.MODEL).toLowerCase();
            pixel = man.contains("google")
                    || brand.contains("google")
                    || model.startsWith("pixel");
        } catch (Throwable t) {
            pixel = false;
        }
        sIsPixelCached = pixel;
        return pixel;
    }

    public static boolean register(SensorManager sm, SensorEventListener l, Sensor s, int periodUs) {
        if (sm == null || l == null || s == null) return false;

        int effectivePeriodUs = periodUs;
        if (isPixel()
                && Build.VERSION.SDK_INT >= 31
                && periodUs > 0
                && periodUs < PIXEL_MIN_PERIOD_US) {
            Log.w(TAG, "Pixel clamp: samplingPeriodUs " + periodUs
                    + " -> " + PIXEL_MIN_PERIOD_US + " for sensor type " + s.getType());
            effectivePeriodUs = PIXEL_MIN_PERIOD_US;
        }

        try {
            return sm.registerListener(l, s, effectivePeriodUs, MAX_REPORT_LATENCY_US);
        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException on registerListener"
                            + " (sensor type " + s.getType()
                            + ", periodUs " + effectivePeriodUs + ") - missing permission?",
                    se);
            return false;
        } catch (Throwable t) {
            try {
                return sm.registerListener(l, s, effectivePeriodUs);
            } catch (SecurityException se) {
                Log.e(TAG, "SecurityException on 3-arg fallback registerListener", se);
                return false;
            } catch (Throwable t2) {
                return false;
            }
        }
    }
}
