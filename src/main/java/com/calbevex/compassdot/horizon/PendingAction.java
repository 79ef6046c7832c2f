package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

/**
 * Tiny bridge that queues a click on a button (by resource id name) and
 * performs it on an activity when {@link #consume(Activity)} is called.
 */
public final class PendingAction {

    private PendingAction() {}

    /**
     * Holds only one pending click. A second queue() before consume() replaces the first.
     */
    private static volatile String pendingResName;
    private static volatile boolean exitAhrsFirst;

    /** Stash a button click for the next consume(). */
    public static void queue(String resName, boolean exitAhrs) {
        pendingResName = resName;
        exitAhrsFirst = exitAhrs;
    }

    /** Consume the pending click on the given activity. No-op if none queued. */
    public static void consume(final Activity a) {
        // The pending click stays queued when no activity is given.
        if (a == null) return;
        final String name = pendingResName;
        final boolean exitFirst = exitAhrsFirst;
        // The stored values are read and cleared before posting, so each queued click fires at
        // most once.
        pendingResName = null;
        exitAhrsFirst = false;
        if (name == null) return;
        // Posted with a short delay on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // With exitFirst set, AHRS is switched off before the target button is
                    // clicked.
                    if (exitFirst) {
                        // If AHRS is on, toggle it off first.
                        if (isAhrsActive(a)) clickById(a, "ahrsButton");
                    }
                    clickById(a, name);
                } catch (Throwable ignored) {}
            }
        }, 120);
    }

    private static void clickById(Activity a, String name) {
        // Sentinels: toggle AHRS to a known state instead of clicking a
        // specific button.  "__ensureAhrsOn" = turn AHRS on (if currently off).
        // "__ensureAhrsOff" = turn AHRS off (if currently on).
        if ("__ensureAhrsOn".equals(name)) {
            if (isAhrsActive(a)) return; // already on
            name = "ahrsButton"; // fall through to the normal click below
        } else if ("__ensureAhrsOff".equals(name)) {
            if (!isAhrsActive(a)) return; // already off
            name = "ahrsButton";
        }
        try {
            // A name that is not an id in this package gives 0 and is skipped without error.
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            if (id == 0) return;
            View v = a.findViewById(id);
            if (v != null) v.performClick();
        } catch (Throwable ignored) {}
    }

    /** Returns true if AHRS is currently on (ahrsButton shows green text). */
    public static boolean isAhrsActive(Activity a) {
        try {
            int id = a.getResources().getIdentifier("ahrsButton", "id", a.getPackageName());
            if (id == 0) return false;
            View v = a.findViewById(id);
            if (!(v instanceof Button)) return false;
            int color = ((Button) v).getCurrentTextColor();
            // Strong green channel, weak red and blue.
            return ((color >> 8) & 0xFF) > 200 && ((color >> 16) & 0xFF) < 80
                    && (color & 0xFF) < 80;
        } catch (Throwable ignored) { return false; }
    }
}
