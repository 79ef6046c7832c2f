package com.calbevex.compassdot.horizon;

import com.calbevex.compassdot.GPSApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the nearest-airport wind line for the horizon status text. The airports come from the overlay
 * singleton ({@link AirportOverlayView#getInstance(android.content.Context)}) and its already-built spatial
 * bins, read via reflection because {@code bins} is private. If those members are missing, the single
 * catch returns "". Never throws; returns "" when unavailable.
 */
public final class AirportWindLine {
    private AirportWindLine() {}

    /** Nearest airport within {@code RADIUS_MILES} of (lat,lon), or the last remembered one when out of
     *  range; wind at {@code hourIndex} in {@code w}; {@code metric} selects kph vs kn.
     *  Returns " for KXYZ: W kn gusting G @ D&deg;. Best Runway RR<br>" or "". No suffix. */
    public static String render(final double lat, final double lon, final JSONObject w, final int hourIndex,
                                final boolean metric) {
        return render(lat, lon, w, hourIndex, metric, "");
    }

    /** As above, with a trailing {@code suffix} appended after ". Best Runway RR" before the "&lt;br&gt;". */
    public static String render(final double lat, final double lon, final JSONObject w, final int hourIndex,
                                final boolean metric, final String suffix) {
        try {
            final android.content.Context ctx = GPSApplication.getInstance().getApplicationContext();
            if (ctx == null) return "";
            // Reflection means a rename in the overlay class surfaces as an exception, and the
            // outer catch turns that into "".
            final Object ov = Class.forName("com.calbevex.compassdot.horizon.AirportOverlayView")
                    .getMethod("getInstance", android.content.Context.class).invoke(null, ctx);
            if (ov == null) return "";

            // --- access the overlay's private spatial bins + Apt record ---
            final java.lang.reflect.Field binsF = ov.getClass().getDeclaredField("bins");
            binsF.setAccessible(true);
            final Object binsObj = binsF.get(ov);
            // Guards the unchecked cast below; a null or differently typed field gives "".
            if (!(binsObj instanceof java.util.HashMap)) return "";
            final java.util.HashMap bins = (java.util.HashMap) binsObj;

            final Class<?> aptCls = Class.forName("com.calbevex.compassdot.horizon.AirportOverlayView$Apt");
            // getField finds public members only, so these four must stay public on the record.
            final java.lang.reflect.Field latF = aptCls.getField("lat");
            final java.lang.reflect.Field lonF = aptCls.getField("lon");
            final java.lang.reflect.Field idF = aptCls.getField("id");
            final java.lang.reflect.Field runF = aptCls.getField("runways");

            // --- gather ALL airports from every bin ---
            final java.util.ArrayList<Object> all = new java.util.ArrayList<Object>();
            // Only ArrayList cells are collected; a cell of any other type is skipped silently.
            try {
                for (Object cell : bins.values()) {
                    if (cell instanceof java.util.ArrayList) all.addAll((java.util.ArrayList<?>) cell);
                }
            } catch (Throwable ignore) { }

            // --- find the nearest airport (full scan) ---
            Object best = null;
            double bestMi = Double.MAX_VALUE;
            for (Object a : all) {
                if (a == null) continue;
                try {
                    // getFloat requires float (or narrower) fields; a record that throws here is
                    // skipped instead of aborting the scan.
                    final double alat = latF.getFloat(a), alon = lonF.getFloat(a);
                    final double mi = haversineMiles(lat, lon, alat, alon);
                    if (mi < bestMi) { bestMi = mi; best = a; }
                } catch (Throwable skip) { }
            }

            // --- remember the last nearby airport ---
            final android.content.SharedPreferences sp = ctx.getSharedPreferences("airport_line", 0);
            final String id;
            final String runways;
            // bestMi stays Double.MAX_VALUE when no airport was read, so an empty list always
            // takes the fallback branch.
            if (best != null && bestMi <= RADIUS_MILES) {
                id = (String) idF.get(best);
                runways = (String) runF.get(best);
                if (id != null) {
                    // apply() writes asynchronously, so the stored airport may lag one call
                    // behind.
                    sp.edit().putString("id", id).putString("runways", runways == null ? "" : runways).apply();
                }
            } else {
                // Out of range -> fall back to the LAST nearest airport so we degrade, not vanish.
                id = sp.getString("id", null);
                runways = sp.getString("runways", null);
                if (id == null) return "";
            }

            final String ident = id != null ? id : "?";

            // --- wind at hourIndex, read defensively ---
            final int ws = readInt(w, "wind_speed_10m", hourIndex);
            // A missing or short direction array reads as 0, which prints as 0&deg; and ranks
            // runways as if the wind came from north.
            final int wd = readInt(w, "wind_direction_10m", hourIndex);
            final int wg = readInt(w, "wind_gusts_10m", hourIndex);
            // kn when not metric, kph when metric.
            final String unit = metric ? "kph" : "kn";

            // Runways are picked by wind direction alone; speed plays no part.
            final String rw = bestRunway(runways, wd);
            return " for " + ident + ": " + ws + " " + unit + " gusting " + wg + " @ " + wd + "&deg;. Best Runway "
                    + (rw != null ? rw : "?") + (suffix == null ? "" : suffix) + "<br>";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Defensive JSONArray read -> int; missing/short array or exception -> 0. */
    private static int readInt(final JSONObject w, final String key, final int h) {
        try {
            final JSONArray a = w.getJSONArray(key);
            // An hourIndex past the end of the array throws and yields 0, so a bad index shows as
            // calm wind.
            return (int) Math.round(a.getDouble(h));
        } catch (Exception e) { return 0; }
    }

    /** Proximity radius for using a fresh live nearest-airport; beyond it we use the cached last one. */
    private static final double RADIUS_MILES = 2.0;

    /** Haversine great-circle miles between (la1,lo1) and (la2,lo2). */
    private static double haversineMiles(final double la1, final double lo1, final double la2, final double lo2) {
        // Mean Earth radius in statute miles, so the result is in miles.
        final double R = 3958.7613;
        final double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2);
        final double dp = Math.toRadians(la2 - la1), dl = Math.toRadians(lo2 - lo1);
        final double x = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // The atan2 form stays numerically stable for near and antipodal points.
        return R * 2 * Math.atan2(Math.sqrt(x), Math.sqrt(1 - x));
    }

    /** Best runway label for a wind direction: among runways listed in "01/19;09/27", the end with least
     *  angular heading difference to windDir (heading = number*10). Returns the matching name token or null. */
    static String bestRunway(final String runways, final int windDir) {
        if (runways == null || runways.length() == 0) return null;
        String best = null;
        int bestDiff = Integer.MAX_VALUE;
        // Example: runways "09/27" with wind 260: 09 gives 90 and a difference of 170, 27 gives
        // 270 and a difference of 10, so "27" is returned. On a tie the token seen first is kept.
        for (String pair : runways.split(";")) {
            for (String tok : pair.split("/")) {
                tok = tok.trim();
                final int n = parseLeadingInt(tok);
                // Drops tokens without a leading number and numbers outside 1..36, such as "H1" or
                // "00".
                if (n < 1 || n > 36) continue;
                final int diff = angleDiff(n * 10, windDir);
                if (diff < bestDiff) { bestDiff = diff; best = tok; }
            }
        }
        return best;
    }

    /** Leading integer of a runway token ("26L" -> 26); -1 if none. */
    private static int parseLeadingInt(final String tok) {
        if (tok == null) return -1;
        int i = 0, v = 0;
        boolean gotDigit = false;
        while (i < tok.length()) {
            final char c = tok.charAt(i);
            // Reading stops at the first non-digit, so a suffix such as L, C or R is ignored.
            if (c >= '0' && c <= '9') { v = v * 10 + (c - '0'); gotDigit = true; i++; }
            else break;
        }
        return gotDigit ? v : -1;
    }

    /** Angular difference in [0,180] handling wrap-around. */
    private static int angleDiff(final int a, final int b) {
        // Example: a=10, b=350 gives 340, which folds to 20. A negative b works too, since abs
        // comes before the modulo.
        final int d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }
}
