package com.calbevex.compassdot.horizon;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Forces an airport-overlay refresh after a pan gesture by invoking
 * {@link WeatherCoachOverlay}'s private static pollOnce through reflection.
 *
 *   - pumpNow()  — a throttled pass right away, then two follow-up passes
 *                  (200 / 600 ms) on the main Looper;
 *   - pumpFast() — a lighter-throttled pass, callable from onDraw.
 */
public final class AirportPanRefresh {

    /**
     * Static helpers only; never instantiated.
     */
    private AirportPanRefresh() {}

    /** Minimum gap (ms) between pumpNow() passes. */
    private static final long PUMP_NOW_INTERVAL_MS = 80;
    /** Minimum gap (ms) between pumpFast() passes. */
    private static final long PUMP_FAST_INTERVAL_MS = 16;
    /**
     * Shared by both pumps, so a pumpFast pass also delays the next pumpNow by up to 80 ms.
     */
    private static volatile long lastFireMs = 0;

    private static Method pollOnce;

    /**
     * Called by the gesture path around each pan-offset change. A throttled
     * pass right away, then two timed follow-ups on the main Looper.
     */
    public static void pumpNow() {
        long now = System.currentTimeMillis();
        // Inside the 80 ms window the call returns early and schedules no follow-up passes either.
        if (now - lastFireMs < PUMP_NOW_INTERVAL_MS) return;
        lastFireMs = now;
        fire();
        try {
            final Handler h = new Handler(Looper.getMainLooper());
            // The follow-ups are not throttled and run on the main thread even when pumpNow was
            // called from another thread.
            h.postDelayed(new Runnable() { public void run() { fire(); } }, 200);
            h.postDelayed(new Runnable() { public void run() { fire(); } }, 600);
        } catch (Throwable ignored) {}
    }

    /** Throttled fire, callable from onDraw. */
    public static void pumpFast() {
        long now = System.currentTimeMillis();
        if (now - lastFireMs < PUMP_FAST_INTERVAL_MS) return;
        lastFireMs = now;
        fire();
    }

    private static void fire() {
        try {
            if (pollOnce == null) {
                // The looked-up Method is cached after the first success; if the lookup fails, it
                // is tried again on every call.
                pollOnce = WeatherCoachOverlay.class.getDeclaredMethod("pollOnce");
                pollOnce.setAccessible(true);
            }
            // A null target works only because the method is static; any exception from the lookup
            // or the call is ignored.
            pollOnce.invoke(null);   // WeatherCoachOverlay.pollOnce is static
        } catch (Throwable ignored) {}
    }
}
