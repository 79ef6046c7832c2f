/*
 * Keeps one simulated position in static volatile fields shared across threads. set stores the
 * point and marks it active, while clear only drops the flag, so getLat and getLon keep returning
 * the last point.
 */
package com.calbevex.compassdot.horizon;

/**
 * Process-wide simulated ownship position for the radar.
 */
public final class SimRadarOverride {

    private static volatile double simLat = 0.0;
    private static volatile double simLon = 0.0;
    private static volatile boolean active = false;

    private SimRadarOverride() {}

    public static void set(double lat, double lon) {
        simLat = lat;
        simLon = lon;
        active = true;
    }

    public static void clear() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static double getLat() {
        return simLat;
    }

    public static double getLon() {
        return simLon;
    }
}
