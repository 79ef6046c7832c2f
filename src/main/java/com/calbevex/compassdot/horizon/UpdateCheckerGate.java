package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * "Is this Activity safe to show an AlertDialog onto" gate for UpdateChecker.
 */
public final class UpdateCheckerGate {
    private UpdateCheckerGate() {}

    /**
     * Returns true when the Activity is not finishing or destroyed and its
     * window is attached.
     */
    public static boolean okToShow(Activity a) {
        if (a == null) return false;
        try {
            if (a.isFinishing()) return false;
            try {
                // isDestroyed only exists from API 17, so on older versions just the finishing
                // check applies.
                if (Build.VERSION.SDK_INT >= 17 && a.isDestroyed()) return false;
            } catch (Throwable ignore) {}
            Window w = a.getWindow();
            if (w == null) return false;
            View dv = w.getDecorView();
            // Without a window token the decor view is not attached, and showing a dialog would
            // fail.
            if (dv == null || dv.getWindowToken() == null) return false;
        } catch (Throwable t) {
            // Any state error → treat as not-safe.
            return false;
        }
        return true;
    }
}
