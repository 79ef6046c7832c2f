package com.calbevex.compassdot;

import android.location.Location;

/**
 * A GPS fix as the app reads it.
 */
public class LocationExtended {

    private final Location location;

    public LocationExtended(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : Double.NaN;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : Double.NaN;
    }

    /** GPS altitude in metres, NaN when the fix has none. */
    public double getAltitude() {
        return location != null && location.hasAltitude() ? location.getAltitude() : Double.NaN;
    }

    /**
     * Altitude in metres MSL plus a manual correction; with egm, the receiver's mean-sea-level
     * altitude is taken when the fix carries one.
     */
    public double getAltitudeCorrected(double manualCorrM, boolean egm) {
        if (location == null) return Double.NaN;
        if (egm && location.hasMslAltitude()) return location.getMslAltitudeMeters() + manualCorrM;
        return getAltitude() + manualCorrM;
    }
}
