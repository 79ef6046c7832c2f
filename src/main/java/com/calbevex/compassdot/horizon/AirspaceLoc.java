package com.calbevex.compassdot.horizon;

import android.location.Location;

import java.lang.reflect.Method;

/**
 * AirspaceLoc
 * -----------
 * Central point for obtaining a valid location for airspace overlay.
 *
 * - Tries to read current location from GPSApplication.getInstance().getCurrentLocationExtended().getLocation()
 * - Reflection-based
 * - Keeps strict validation (NaN, range, null island)
 */
public final class AirspaceLoc {

    private AirspaceLoc() { }

    private static boolean nullIsland(double lat, double lon){
        // Within 1.5° of 0,0 counts as an unset fix rather than a real position, the same rule
        // ensure() uses.
        return (Math.abs(lat) < 1.5 && Math.abs(lon) < 1.5);
    }

    public static boolean valid(double lat, double lon){
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        // Out-of-range coordinates are rejected before the null-island check.
        if (Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) return false;
        return !nullIsland(lat, lon);
    }

    /**
     * Best-effort current location. Order:
     * 1) If given args are valid → use them
     * 2) GPSApplication via reflection → getCurrentLocationExtended().getLocation()
     * 3) null
     */
    public static double[] best(double flat, double flon){
        // Valid arguments win over the application's stored location.
        if (valid(flat, flon)) return new double[]{flat, flon};

        Location fromGps = currentLocation();
        if (fromGps != null) {
            double lat = fromGps.getLatitude();
            double lon = fromGps.getLongitude();
            if (valid(lat, lon)) return new double[]{lat, lon};
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Internal: reflection bridge

    private static Location currentLocation(){
        try {
            Class<?> appCls = Class.forName("com.calbevex.compassdot.GPSApplication");
            Method getInstance = appCls.getMethod("getInstance");        // static getInstance()
            Object app = getInstance.invoke(null);
            if (app == null) return null;

            // pick the no-arg getCurrentLocationExtended()
            Method mExt = null;
            // Public methods are scanned by name, picking the no-argument overload.
            for (Method m : appCls.getMethods()){
                if (m.getName().equals("getCurrentLocationExtended") && m.getParameterTypes().length == 0){
                    mExt = m; break;
                }
            }
            if (mExt == null) return null;

            Object ext = mExt.invoke(app);
            if (ext == null) return null;

            Method mLoc = ext.getClass().getMethod("getLocation");
            Object loc = mLoc.invoke(ext);
            // Any reflection failure or non-Location result yields null instead of an exception.
            return (loc instanceof Location) ? (Location) loc : null;
        } catch (Throwable ignore) {
            return null;
        }
    }
}
