package com.calbevex.compassdot.horizon;

import com.calbevex.compassdot.GPSApplication;

/**
 * Estimates glider bank from GPS ground track and ground speed:
 *   bank = atan2( v * dψ/dt , g )
 * with sign from dψ/dt. Clamped and smoothed.
 */
public final class BankFromGps {

    private BankFromGps() {}

    // --- Tuning ---
    private static final float  MIN_GS_KT  = 20.0f;   // don't compute below ~20 kt
    private static final long   MIN_DT_MS  = 200L;    // ignore spikes under 200 ms between headings
    private static final long   MAX_DT_MS  = 5000L;   // reset if gap > 5 s
    private static final float  BANK_CLAMP = 75f;     // degrees
    private static final float  SMOOTH_A   = 0.30f;   // EMA factor (0..1)

    private static final double G_MPS2     = 9.80665;
    private static final double KT_TO_MPS  = 0.514444;

    // --- State ---
    private static long   prevTrackTsMs = 0L;
    private static float  prevTrackDeg  = Float.NaN;
    private static float  smoothedBank  = 0f;
    private static boolean hasSmoothed  = false;

    /** Returns the smoothed bank in degrees, or NaN when no estimate is available. */
    public static float computeAndGetBankDeg() {
        // Lock suppression
        if (CdLock.isTurnLockedFast()) { return 0f; }
        try {
            com.calbevex.compassdot.GPSApplication app = com.calbevex.compassdot.GPSApplication.getInstance();
            if (app == null) return Float.NaN;

            if (!app.hasBearingCached) {
                // No bearing available: reset and NaN
                reset();
                return Float.NaN;
            }

            // If GS too low, reset and NaN
            final float gsKt = app.gsKtCached;
            if (gsKt < MIN_GS_KT) {
                prevTrackDeg = Float.NaN; prevTrackTsMs = 0L; hasSmoothed = false; smoothedBank = 0f;
                return Float.NaN;
            }

            final float trackNow = app.bearingCached;

            final long now = System.currentTimeMillis();
            // The first sample only seeds the state; a rate needs two headings.
            if (Float.isNaN(prevTrackDeg)) {
                prevTrackDeg = trackNow; prevTrackTsMs = now; return Float.NaN;
            }

            long dt = now - prevTrackTsMs;
            // Under 200 ms the previous heading and time are kept, so the next sample measures the
            // change over a longer interval.
            if (dt < MIN_DT_MS) {
                // Too soon since last heading change; return current smoothed value if any
                return hasSmoothed ? smoothedBank : Float.NaN;
            }
            // After a gap over 5 s the old heading is too stale to give a rate, so it becomes the
            // new starting sample.
            if (dt > MAX_DT_MS) {
                // New segment; restart
                prevTrackDeg = trackNow; prevTrackTsMs = now; hasSmoothed = false; smoothedBank = 0f; return Float.NaN;
            }

            // Wrapping keeps the change within -180..180 so a track crossing north (350 to 10)
            // counts as +20, not -340.
            float dPsi = trackNow - prevTrackDeg;
            while (dPsi > 180f) dPsi -= 360f;
            while (dPsi < -180f) dPsi += 360f;

            // Turn rate is the wrapped heading change over the elapsed seconds, e.g. 10 degrees in
            // 1 s gives about 0.1745 rad/s.
            double omega = dPsi * Math.PI / 180.0 / (dt / 1000.0); // rad/s
            double vMps  = gsKt * KT_TO_MPS;

            double aLat  = vMps * omega;
            // Bank follows from lateral acceleration over gravity; at 50 kt (about 25.7 m/s) and
            // 0.1745 rad/s that is about 4.49 m/s2, roughly 24.6 degrees.
            double phi   = Math.atan2(aLat, G_MPS2);
            float  bankInstant = (float) (phi * 180.0 / Math.PI);

            if (bankInstant > BANK_CLAMP)  bankInstant = BANK_CLAMP;
            if (bankInstant < -BANK_CLAMP) bankInstant = -BANK_CLAMP;

            if (!hasSmoothed) { smoothedBank = bankInstant; hasSmoothed = true; }
            else {
                // Exponential smoothing with factor 0.3: from 10 degrees with a new 20, the result
                // is 13.
                smoothedBank = smoothedBank + SMOOTH_A * (bankInstant - smoothedBank);
            }

            prevTrackDeg = trackNow; prevTrackTsMs = now;
            return smoothedBank;

        } catch (Throwable ignored) {
            // Keep robust: return NaN if anything goes wrong
            return Float.NaN;
        }
    }

    private static void reset() {
        prevTrackTsMs = 0L; prevTrackDeg = Float.NaN; smoothedBank = 0f; hasSmoothed = false;
    }
}
