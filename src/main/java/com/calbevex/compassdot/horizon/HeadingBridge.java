package com.calbevex.compassdot.horizon;

/**
 * Static holder for the most recent device heading (degrees, wrapped to
 * [0,360)) with its timestamp, so readers can pick up a fresh heading
 * from any source via {@link #getFreshDeg()}.
 */
public final class HeadingBridge {

    /** Samples older than this are treated as stale. */
    private static final long FRESH_MS = 1500L;

    /**
     * -1 is the "no heading" sentinel, outside the stored range [0,360).
     */
    private static volatile float lastDeg = -1f;
    /**
     * The 0 timestamp makes getFreshDeg report stale until the first set().
     */
    private static volatile long  lastMs  = 0L;

    private HeadingBridge() {}

    /** Stores a heading sample. NaN and infinite values are ignored;
     *  other values are wrapped to [0,360). */
    public static void set(float deg) {
        if (Float.isNaN(deg) || Float.isInfinite(deg)) return;
        // Java's % keeps the dividend's sign: -30 % 360 = -30, which the next line turns into 330.
        float w = deg % 360f;
        if (w < 0) w += 360f;
        // The two fields are written separately, so a reader between the writes may pair the new
        // heading with the old timestamp.
        lastDeg = w;
        lastMs  = System.currentTimeMillis();
    }

    /** Returns the most-recent heading iff within FRESH_MS, else -1f. */
    public static float getFreshDeg() {
        long age = System.currentTimeMillis() - lastMs;
        // Wall-clock time; a clock set backwards gives a negative age, which is treated as stale.
        if (age < 0 || age > FRESH_MS) return -1f;
        return lastDeg;
    }
}
