/*
 * Logs, once per process, the device identity and the grant state of four sensor-related
 * permissions, but only when the manufacturer or brand contains "google" or the model starts with
 * "pixel". run() does the gating and the identity log line, then passes each permission string to
 * checkPerm. checkPerm logs GRANTED, DENIED with the raw result code, or UNAVAILABLE with the
 * exception's class name. Failures in both methods are caught and logged, so a call never throws
 * to its caller.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class PixelSensorPermCheck {

    private static final String TAG = "PixelSensorPermCheck";
    private static volatile boolean sRan = false;

    private PixelSensorPermCheck() { /* static only */ }

    public static void run(Activity act) {
        if (act == null) return;
        if (sRan) return;
        // Set before any work, so a later call is skipped even when this one returns early on a
        // non-Google device or fails partway.
        sRan = true;

        try {
            String manufacturer = String.valueOf(Build.MANUFACTURER);
            String brand = String.valueOf(Build.BRAND);
            String model = String.valueOf(Build.MODEL);

            boolean isGoogleDevice =
                    manufacturer.toLowerCase().contains("google") ||
                    brand.toLowerCase().contains("google") ||
                    model.toLowerCase().startsWith("pixel");
            if (!isGoogleDevice) return;

            Log.i(TAG, "Pixel detected: MANUFACTURER=" + manufacturer
                    + " BRAND=" + brand
                    + " MODEL=" + model
                    + " SDK=" + Build.VERSION.SDK_INT);

            checkPerm(act, "android.permission.HIGH_SAMPLING_RATE_SENSORS");
            checkPerm(act, "android.permission.BODY_SENSORS");
            checkPerm(act, "android.permission.ACTIVITY_RECOGNITION");
            checkPerm(act, "android.permission.WAKE_LOCK");
        } catch (Throwable t) {
            Log.w(TAG, "diagnostic failed", t);
        }
    }

    private static void checkPerm(Activity act, String perm) {
        try {
            int result = act.checkSelfPermission(perm);
            if (result == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "  perm " + perm + " = GRANTED");
            } else {
                Log.i(TAG, "  perm " + perm + " = DENIED(" + result + ")");
            }
        } catch (Throwable t) {
            Log.i(TAG, "  perm " + perm + " = UNAVAILABLE ("
                    + t.getClass().getSimpleName() + ")");
        }
    }
}
