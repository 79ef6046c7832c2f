package com.calbevex.compassdot.horizon;

/**
 * Static holder for airspace zone data, published through volatile fields. {@code haveData} tells
 * readers whether the data and its bounding box are usable.
 */
public final class AirspaceData {
    private AirspaceData() { }

    /** One airspace zone: footprint polygon plus its readout details. */
    public static final class Zone {
        public double[][] poly;   // footprint polygon
        public double cLat, cLon; // centre coordinates
        public String cat, name, lo, up, freq;
        public boolean mil;       // military zone
    }

    /** Null until data has been loaded. */
    public static volatile Zone[] zones;
    /**
     * Set by whoever loads zones; covers() reads these values together with haveData.
     */
    public static volatile double bN, bS, bW, bE; // bounding box of the loaded data
    public static volatile long   loadedAt;
    /**
     * Readers should check this before trusting zones or the bounds; each field is volatile on its
     * own, so they are not published as one unit.
     */
    public static volatile boolean haveData;

    /** True when (lat,lon) lies inside the loaded bounding box, inset by 0.4 deg on every side. */
    public static boolean covers(final double lat, final double lon) {
        try {
            // The 0.4 deg inset treats points near the edge of the box as not covered, since zones
            // just outside the loaded area may be missing.
            return haveData && zones != null
                && lon > bW + 0.4d && lon < bE - 0.4d
                && lat > bS + 0.4d && lat < bN - 0.4d;
        } catch (Throwable t) {
            return false;
        }
    }
}
