package com.calbevex.compassdot.horizon;

/**
 * Dead-zone filter for the displayed compass heading: small changes
 * relative to the last shown value are suppressed.
 */
public final class CompassDeadzone {
    private CompassDeadzone() {}

    /** Hysteresis half-width in degrees: a heading must move more than
     *  this many degrees away from the last-shown value before the
     *  shown value changes. */
    private static final int DZ = 2;

    /** Last 0..359-normalized value that was shown. Starts at -1
     *  so the first incoming heading always passes. */
    private static volatile int lastShownPerf = -1;

    /**
     * Returns the heading to show for {@code targetDeg}: the last shown
     * value if the shortest angular distance to it is at most {@link #DZ},
     * otherwise the normalized target.
     * <p>
     * Inputs accept any integer (including negatives and >= 360); the
     * helper normalizes to 0..359 internally.
     */
    public static int filter(int targetDeg) {
        // Double modulo maps negatives into range: -5 % 360 is -5, plus 360 gives 355.
        int target = ((targetDeg % 360) + 360) % 360;
        int last = lastShownPerf;
        if (last < 0) {
            // First call — adopt the target verbatim.
            lastShownPerf = target;
            return target;
        }
        int diff = target - last;
        // Shortest signed delta in -179..180.
        diff = ((diff % 360) + 360) % 360;
        // Folds the wrap-around, so last 359 and target 1 give diff 2 rather than -358, and the
        // value stays held.
        if (diff > 180) diff -= 360;
        if (Math.abs(diff) <= DZ) {
            // The stored value is not moved here, so slow drift of 1 degree per call adds up until
            // it exceeds DZ and the display jumps.
            return last;
        }
        lastShownPerf = target;
        return target;
    }
}
