package com.calbevex.compassdot.horizon;

/**
 * The own altitude last given to the map (metres MSL), kept for the simulator's way back to GPS.
 */
public final class OwnAltStash {

    /** NaN until the first set. */
    private static volatile double altM = Double.NaN;

    private OwnAltStash() {}

    public static void set(double m) {
        // Any value is stored as given; setting NaN puts the stash back to unknown.
        altM = m;
    }

    /** The stashed altitude in metres, or NaN when unknown. */
    public static double getM() {
        return altM;
    }
}
