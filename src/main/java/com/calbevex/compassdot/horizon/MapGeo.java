package com.calbevex.compassdot.horizon;

/**
 * Shared geo helpers for map code.
 */
public final class MapGeo {
    private MapGeo() {}

    /** Great-circle distance in statute miles (haversine). */
    public static double miBetween(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1), φ2 = Math.toRadians(lat2);
        double dφ = Math.toRadians(lat2 - lat1);
        double dλ = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dφ/2) * Math.sin(dφ/2)
                 + Math.cos(φ1) * Math.cos(φ2) * Math.sin(dλ/2) * Math.sin(dλ/2);
        // min(1.0, …) stops rounding from pushing the asin argument past 1, which would give NaN
        // for points nearly antipodal.
        double c = 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
        // Mean Earth radius in statute miles.
        return 3958.7613 * c;
    }

    /** Compass bearing from (lat1, lon1) to (lat2, lon2) in degrees, [0, 360). */
    public static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1), φ2 = Math.toRadians(lat2);
        double dλ = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dλ) * Math.cos(φ2);
        double x = Math.cos(φ1) * Math.sin(φ2) - Math.sin(φ1) * Math.cos(φ2) * Math.cos(dλ);
        double brg = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields (-180, 180]; adding 360 and taking the remainder maps e.g. -90 to 270.
        return (brg + 360) % 360;
    }

    /** Shortest signed difference between two compass angles, result in [-180, 180). */
    public static double angDelta(double from, double to) {
        // The +540 keeps the operand positive before the final %; e.g. from 350 to 10 gives 20,
        // from 10 to 350 gives -20.
        return ((to - from) % 360 + 540) % 360 - 180;
    }
}
