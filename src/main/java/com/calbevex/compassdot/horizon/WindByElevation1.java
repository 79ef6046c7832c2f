package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Wind by elevation: the wind kept per 1000 ft altitude band, persisted in the SharedPreferences
 * "wind_by_elevation". A write covers the band of the current altitude and the bands above and
 * below it; a read at the current altitude takes its own band, else the nearest band that holds a
 * wind (the lower one on a tie).
 */
public final class WindByElevation1 {

    private static final String PREFS = "wind_by_elevation";
    private static final double BAND_FT = 1000.0;
    /** Bands searched each way from the current one. */
    private static final int MAX_BANDS = 60;

    private static volatile double curLat = Double.NaN;
    private static volatile double curLon = Double.NaN;
    /** Unknown until published; an unknown altitude reads and writes the sea-level band. */
    private static volatile double curAltFt = Double.NaN;
    /**
     * MIN_VALUE is never a real band, so the first maybeRefresh always posts.
     */
    private static volatile int refreshedBand = Integer.MIN_VALUE;

    private WindByElevation1() {}

    public static void publishLatLon(double lat, double lon) {
        curLat = lat;
        curLon = lon;
    }

    public static void publishAltFt(double altFt) {
        curAltFt = altFt;
    }

    public static void publishAltM(double altM) {
        // 3.28084 feet per metre.
        publishAltFt(altM * 3.28084);
    }

    /** Posts the wind display's refresh (WindBridge.refreshUi) when the current band has changed. */
    public static void maybeRefresh(Activity a) {
        int band = currentBand();
        // Refreshes only when the band changes, not on every altitude update.
        if (band == refreshedBand) return;
        refreshedBand = band;
        Runnable r = WindBridge.refreshUi;
        if (r != null) new Handler(Looper.getMainLooper()).post(r);
    }

    /** Stores the wind in the current altitude band and the bands next to it. */
    public static void writeAroundCurrentAlt(Context ctx, int kn, int fromDeg) {
        SharedPreferences p = prefs(ctx);
        if (p == null) return;
        int band = currentBand();
        SharedPreferences.Editor e = p.edit();
        // Three bands: at 5400 ft (band 5) bands 4, 5 and 6 are written, replacing what they held.
        // Speed and direction are always written together.
        for (int b = band - 1; b <= band + 1; b++) {
            e.putInt("kn" + b, kn).putInt("deg" + b, fromDeg);
        }
        e.apply();
    }

    /** Wind speed (kn) at the current altitude, -1 when no band holds a wind. */
    public static int getWindSpeedKnAtCurrentAlt(Context ctx) {
        return read(ctx, "kn");
    }

    /** Wind direction (from, deg) at the current altitude, -1 when no band holds a wind. */
    public static int getWindFromDegAtCurrentAlt(Context ctx) {
        return read(ctx, "deg");
    }

    private static int read(Context ctx, String key) {
        SharedPreferences p = prefs(ctx);
        if (p == null) return -1;
        int band = currentBand();
        for (int d = 0; d <= MAX_BANDS; d++) {
            // At each distance the lower band is checked first, so ties go down; at d = 0 both
            // lines check the same key.
            if (p.contains(key + (band - d))) return p.getInt(key + (band - d), -1);
            if (p.contains(key + (band + d))) return p.getInt(key + (band + d), -1);
        }
        // Nothing within 60 bands (about 60,000 ft) either way.
        return -1;
    }

    private static int currentBand() {
        double alt = curAltFt;
        // Rounds to the nearest band: 5499 ft is band 5 and 5500 ft band 6. Negative altitudes
        // give negative bands.
        return Double.isNaN(alt) ? 0 : (int) Math.round(alt / BAND_FT);
    }

    /** The caller's context, or the application's when the caller has none. */
    private static SharedPreferences prefs(Context ctx) {
        Context c = ctx != null ? ctx : com.calbevex.compassdot.GPSApplication.getInstance();
        return c == null ? null : c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
