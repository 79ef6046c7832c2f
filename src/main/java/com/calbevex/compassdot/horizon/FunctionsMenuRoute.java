package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Intent;

/**
 * Tag-passthrough helper for the Functions menu. Handles two tags here:
 *
 *   tag "__settings" → startActivity(SettingsActivity)
 *   tag "__about"    → SkyCoachAboutDialog.show(act)
 */
public final class FunctionsMenuRoute {

    private FunctionsMenuRoute() {}

    /**
     * @return true if the tag was consumed; false to fall through to existing
     *         switch handlers.
     */
    public static boolean handle(Activity act, String tag) {
        // Null inputs fall through so existing switch handlers still run.
        if (act == null || tag == null) return false;
        try {
            if ("__settings".equals(tag)) {
                // Consumed even if the activity can't be started
                try {
                    Class<?> sa = Class.forName("com.calbevex.compassdot.activities.SettingsActivity");
                    act.startActivity(new Intent(act, sa));
                } catch (Throwable ignored) {}
                // Returning true even after a failed start keeps the tag from reaching other
                // handlers.
                return true;
            }
            if ("__about".equals(tag)) {
                SkyCoachAboutDialog.show(act);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
