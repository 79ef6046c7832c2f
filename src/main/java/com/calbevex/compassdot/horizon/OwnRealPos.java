package com.calbevex.compassdot.horizon;

/**
 * The real (GPS, not simulated) own position, saved when the simulator moves the map's position
 * elsewhere, so distances to other gliders can still be given from where the pilot really is.
 */
public final class OwnRealPos {

    /** {lat, lon}, set together; null until the first set. */
    private static volatile double[] pos;

    private OwnRealPos() {}

    public static void set(double lat, double lon) {
        // A new array on every set, so a reader that takes the reference once sees lat and lon
        // from the same set.
        pos = new double[] {lat, lon};
    }

    public static boolean isKnown() {
        // The reference is read once into a local, so both checks look at the same pair.
        double[] p = pos;
        return p != null && !Double.isNaN(p[0]) && !Double.isNaN(p[1]);
    }

    public static double getLat() {
        double[] p = pos;
        return p != null ? p[0] : Double.NaN;
    }

    public static double getLon() {
        double[] p = pos;
        return p != null ? p[1] : Double.NaN;
    }
}
