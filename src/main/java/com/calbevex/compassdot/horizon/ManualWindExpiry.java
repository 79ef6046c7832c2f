/*
 * Replaces a manually set wind speed and direction with the system-computed wind once thirty
 * minutes have passed since that change. A change is any write to either wind key in the
 * wind_bridge preferences that happens after a startup grace window. ensureInstalled must run
 * first: it finds the application instance, creates a main-thread handler and registers activity
 * callbacks. Each activity resume then installs the preference listener once, starts a one-minute
 * ticker once and runs an immediate sweep. The timestamp of the last recorded change is the state
 * shared between the listener and the sweeps, and 0 means nothing is pending.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Replaces a manual wind override in the wind_bridge SharedPreferences with the
 * system-computed wind once EXPIRY_MS has passed since the manual change.
 */
public final class ManualWindExpiry {
    private ManualWindExpiry() {}

    private static final String PREFS = "wind_bridge";
    private static final String K_SPEED = "speed_kn";
    private static final String K_FROM = "from_deg";

    // Expire manual override after 30 minutes.
    private static final long EXPIRY_MS = 30L * 60L * 1000L;

    // Ticker interval (1 minute).
    private static final long TICK_MS = 60_000L;

    // Grace period at startup so startup writes don't set the manual flag.
    private static final long STARTUP_GRACE_MS = 45_000L;

    private static volatile boolean installed = false;
    private static volatile boolean prefsListenerInstalled = false;

    private static volatile Handler ui;
    private static volatile Runnable ticker;
    private static volatile boolean tickerRunning = false;

    /**
     * Captured when the class is initialized, so the grace window counts from first use of this
     * class.
     */
    private static final long PROCESS_START_ELAPSED_MS = SystemClock.elapsedRealtime();

    /**
     * Measured on elapsedRealtime, which keeps counting through device sleep, so the thirty-minute
     * age is real time since the change.
     */
    private static volatile long manualSetAtElapsedMs = 0;

    private static volatile SharedPreferences prefsRef = null;
    private static volatile SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

    public static void ensureInstalled() {
        if (installed) return;
        try {
            Object o = Class.forName("com.calbevex.compassdot.GPSApplication")
                    .getMethod("getInstance").invoke(null);
            if (!(o instanceof Application)) return;
            Application app = (Application) o;
            // Set only after the application instance was found, so a failed lookup lets a later
            // call retry.
            installed = true;

            // The main-looper handler makes the ticker run on the same thread as the lifecycle
            // callbacks.
            if (ui == null) ui = new Handler(Looper.getMainLooper());

            app.registerActivityLifecycleCallbacks(new ActivityCb());
        } catch (Throwable ignored) { }
    }

    private static void ensurePrefsListener(Context ctx) {
        if (prefsListenerInstalled) return;
        if (ctx == null) return;

        try {
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefsRef = sp;

            // Kept in a static field because SharedPreferences holds registered listeners only
            // weakly; a listener referenced nowhere else could be collected and stop firing.
            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                    if (key == null) return;
                    if (!K_SPEED.equals(key) && !K_FROM.equals(key)) return;

                    // Startup grace window: ignore auto writes
                    if ((SystemClock.elapsedRealtime() - PROCESS_START_ELAPSED_MS) < STARTUP_GRACE_MS) return;

                    // Any write to either key after the grace window restarts the clock; for
                    // example, a write 60 s after class init makes the sweep act at about 30 min
                    // 60 s.
                    manualSetAtElapsedMs = SystemClock.elapsedRealtime();
                }
            };

            sp.registerOnSharedPreferenceChangeListener(prefsListener);
            // Marked installed only after registration succeeds, so a failure is retried on the
            // next resume.
            prefsListenerInstalled = true;
        } catch (Throwable ignored) { }
    }

    private static void startTicker() {
        if (tickerRunning) return;
        if (ui == null) return;
        // Guards against repeated resumes stacking several tickers on the handler.
        tickerRunning = true;

        ticker = new Runnable() {
            @Override
            public void run() {
                try {
                    // A null context makes the sweep look up the application instance itself.
                    runExpirySweep(null);
                } catch (Throwable ignored) { }

                Handler h = ui;
                // Reposts itself every minute even when the sweep threw, so a failed sweep is
                // retried a minute later.
                if (h != null) h.postDelayed(this, TICK_MS);
            }
        };

        ui.postDelayed(ticker, TICK_MS);
    }

    private static void runExpirySweep(Context ctxOrNull) {
        long flagAt = manualSetAtElapsedMs;
        if (flagAt <= 0) return;

        long age = SystemClock.elapsedRealtime() - flagAt;
        // For example, a change at time t is left alone by a sweep at t + 29 min and replaced by
        // any sweep at t + 30 min or later.
        if (age < EXPIRY_MS) return;

        Context ctx = ctxOrNull;
        if (ctx == null) {
            try {
                Object o = Class.forName("com.calbevex.compassdot.GPSApplication")
                        .getMethod("getInstance").invoke(null);
                if (o instanceof Context) ctx = (Context) o;
            } catch (Throwable ignored) { }
        }
        if (ctx == null) return;

        int sys = readSysSpeed(ctx);
        int deg = readSysDeg(ctx);
        // The readers return 0 or -1 when the lookup fails; the pending timestamp is then kept so
        // a later sweep retries.
        if (sys <= 0 || deg < 0) return;

        // Falls back to opening the file directly when the listener was never installed.
        SharedPreferences sp = prefsRef;
        if (sp == null) {
            try {
                sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            } catch (Throwable ignored) {
                return;
            }
        }

        try {
            // Clear the manual flag, then write the system wind.
            manualSetAtElapsedMs = 0;
            sp.edit().putInt(K_SPEED, sys).putInt(K_FROM, deg).apply();
        } catch (Throwable ignored) { }
    }

    private static int readSysSpeed(Context ctx) {
        try {
            Object o = Class.forName("com.calbevex.compassdot.horizon.WindByElevation1")
                    .getMethod("getWindSpeedKnAtCurrentAlt", Context.class)
                    .invoke(null, ctx);
            if (o instanceof Integer) return (Integer) o;
        } catch (Throwable ignored) { }
        return 0;
    }

    private static int readSysDeg(Context ctx) {
        try {
            Object o = Class.forName("com.calbevex.compassdot.horizon.WindByElevation1")
                    .getMethod("getWindFromDegAtCurrentAlt", Context.class)
                    .invoke(null, ctx);
            // Uses -1 as the failure value because 0 is a valid direction.
            if (o instanceof Integer) return (Integer) o;
        } catch (Throwable ignored) { }
        return -1;
    }

    private static final class ActivityCb
            implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        /**
         * Resume is the only callback that does work, so sweeping starts with the first resumed
         * activity.
         */
        @Override public void onActivityResumed(Activity a) {
            ensurePrefsListener(a);
            startTicker();
            // catch-up sweep on resume
            runExpirySweep(a);
        }
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }
}
