package com.calbevex.compassdot.horizon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * SmoothToggleDialog
 * ==================
 * Shows a dialog to toggle track smoothing. Writes the chosen value to
 * SharedPreferences so the change persists, and applies it to the live flag.
 */
public final class SmoothToggleDialog {

    private static final String PREF_NAME = "prefs";
    private static final String KEY = "track_smoothing_v1";

    private SmoothToggleDialog() {}

    /** Load the saved smoothing value into the live flag. */
    public static void loadPref(Context ctx) {
        try {
            // A missing key reads as true, so smoothing defaults to on until the user picks Off;
            // any failure leaves the live flag unchanged.
            boolean on = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY, true);
            GenerateGPS2.smoothingEnabled = on;
        } catch (Throwable ignored) {}
    }

    public static void show(final android.content.Context ctx) {
        try {
            boolean cur = GenerateGPS2.smoothingEnabled;
            String title = "Track Smoothing — currently " + (cur ? "On" : "Off");
            CharSequence[] items = { "On", "Off" };
            new android.app.AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setItems(items, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface d, int which) {
                            // Index 0 is "On" and 1 is "Off", matching the order of items;
                            // reordering items inverts the mapping.
                            boolean on = (which == 0);
                            GenerateGPS2.smoothingEnabled = on;        // live, instant
                            try {
                                // apply() writes asynchronously, so the live flag set above is
                                // what takes effect immediately; a failed write only loses
                                // persistence.
                                ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                   .edit().putBoolean(KEY, on).apply(); // persist
                            } catch (Throwable ignored) {}
                        }
                    })
                    .show();
        } catch (Throwable ignored) {}
    }
}
