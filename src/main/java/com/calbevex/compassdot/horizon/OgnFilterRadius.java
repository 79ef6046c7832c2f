package com.calbevex.compassdot.horizon;

/**
 * Radius for the OGN #filter: the trail length in miles plus a 50 mi buffer,
 * converted to km and clamped to [MIN_KM, MAX_KM].
 */
public final class OgnFilterRadius {

    private static final int DEFAULT_KM = 800;

    private static final int  BUFFER_MI = 50;
    private static final int  MIN_KM    = 10;
    private static final int  MAX_KM    = 2500;

    private static volatile int km = DEFAULT_KM;

    private OgnFilterRadius() {}

    /**
     * Recompute the radius from the trail length in miles. Adds the 50 mi
     * buffer, converts to km rounding up, and clamps to [MIN_KM, MAX_KM].
     * Non-positive values are ignored.
     */
    public static void setMiles(int trailMi) {
        // Zero or negative input leaves the current radius unchanged.
        if (trailMi <= 0) return;                          // ignore bogus calls
        final int totalMi = trailMi + BUFFER_MI;           // trail miles plus buffer
        // Example: 100 mi + 50 = 150 mi, and 150 * 1.60934 = 241.4, which rounds up to 242 km. At
        // most 1503 trail miles stays under MAX_KM.
        int km2 = (int) Math.ceil(totalMi * 1.60934);      // mi -> km ceiling
        if (km2 < MIN_KM) km2 = MIN_KM;
        if (km2 > MAX_KM) km2 = MAX_KM;
        // A single volatile write, so readers see either the old or the new radius, never a
        // partial value.
        km = km2;
    }

    /** Current module-wide radius in km. Volatile read. */
    public static int getKm() {
        return km;
    }

    /** Convenience: returns the slashed suffix, e.g. "/800". */
    public static String getSlashKm() {
        return "/" + km;
    }
}
