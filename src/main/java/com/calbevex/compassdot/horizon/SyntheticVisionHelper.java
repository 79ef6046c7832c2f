/*
 * Reads a prefetch radius from the default preferences and the current position from the
 * application object by reflection, then starts TerrainTileCache prefetches, either with a toast
 * giving the tile count or silently at startup. It also fills an "aglLabel" TextView with GPS
 * altitude minus terrain elevation, falling back to "(MSL)" when position, altitude or elevation
 * is unavailable. The position lookups call getCurrentLocationExtended, found on the application
 * context's class at run time; if a reflective call throws, the exception is swallowed, so the
 * helpers return null or leave the label unchanged.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

/** Static helpers around TerrainTileCache prefetching and the AGL label. */
public class SyntheticVisionHelper {

    /** User-configurable radius in miles from prefs. Default 50, clamped to 1..400. */
    public static int readMilesPref(Context ctx) {
        int miles = 50;
        try {
            android.content.SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(ctx);
            // The radius is stored as a string, so a missing key gives "50", and a non-numeric
            // value throws NumberFormatException, which is swallowed and leaves the default 50.
            String s = p.getString("prefetch_distance_mi", "50");
            if (s != null) miles = Integer.parseInt(s.trim());
        } catch (Throwable ignored) {}
        // Clamping runs after the catch, so stored values such as "0" or "1000" become 1 or 400.
        if (miles < 1) miles = 1;
        if (miles > 400) miles = 400;
        return miles;
    }

    /** Current lat/lon via reflection, or null. */
    public static double[] getCurrentLatLon(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            java.lang.reflect.Method m = app.getClass().getMethod("getCurrentLocationExtended");
            Object loc = m.invoke(app);
            if (loc == null) return null;
            java.lang.reflect.Method ml = loc.getClass().getMethod("getLatitude");
            java.lang.reflect.Method mo = loc.getClass().getMethod("getLongitude");
            double lat = ((Number) ml.invoke(loc)).doubleValue();
            double lon = ((Number) mo.invoke(loc)).doubleValue();
            // A position of exactly 0,0 counts as no fix, which callers see as null.
            if (lat == 0.0 && lon == 0.0) return null;
            return new double[]{ lat, lon };
        } catch (Throwable ignored) {}
        return null;
    }

    /** Starts a terrain prefetch around the current position and reports it in a toast. */
    public static void triggerPrefetchNow(Context ctx) {
        if (ctx == null) return;
        int miles = readMilesPref(ctx);
        double[] ll = getCurrentLatLon(ctx);
        if (ll == null) {
            Toast.makeText(ctx, "No GPS fix yet — try again in a moment",
                           Toast.LENGTH_SHORT).show();
            return;
        }
        // The tile count assumes a square grid around the centre: a radius of 3 tiles gives
        // (3*2+1)^2 = 49. This figure is only shown in the toast, because prefetch itself takes
        // the radius in miles.
        int radiusTiles = TerrainTileCache.milesToTileRadius(ll[0], miles);
        int total = (radiusTiles * 2 + 1) * (radiusTiles * 2 + 1);
        TerrainTileCache.getInstance(ctx).prefetch(ll[0], ll[1], miles);
        Toast.makeText(ctx, "Prefetching " + total + " terrain tiles ("
                       + miles + " mi radius)", Toast.LENGTH_SHORT).show();
    }

    /** Updates the "aglLabel" view with height above terrain, or "(MSL)" when unknown. */
    public static void updateAglLabel(Activity act) {
        if (act == null) return;
        try {
            int id = act.getResources().getIdentifier("aglLabel", "id", act.getPackageName());
            if (id == 0) return;
            View v = act.findViewById(id);
            if (!(v instanceof TextView)) return;
            final TextView tv = (TextView) v;
            Context app = act.getApplicationContext();
            java.lang.reflect.Method m = app.getClass().getMethod("getCurrentLocationExtended");
            Object locExt = m.invoke(app);
            // Each missing input writes "(MSL)" so that an old AGL value is not left on screen.
            if (locExt == null) { tv.setText("(MSL)"); return; }
            java.lang.reflect.Method gl = locExt.getClass().getMethod("getLocation");
            Object loc = gl.invoke(locExt);
            if (loc == null) { tv.setText("(MSL)"); return; }
            java.lang.reflect.Method ha = loc.getClass().getMethod("hasAltitude");
            Boolean hasAlt = (Boolean) ha.invoke(loc);
            if (hasAlt == null || !hasAlt) { tv.setText("(MSL)"); return; }

            // Altitude via getAltitudeCorrected(0.0, true).
            java.lang.reflect.Method gLat = locExt.getClass().getMethod("getLatitude");
            java.lang.reflect.Method gLon = locExt.getClass().getMethod("getLongitude");
            // Latitude and longitude come from the extended location object, not from the inner
            // Location checked for altitude above.
            double lat = ((Number) gLat.invoke(locExt)).doubleValue();
            double lon = ((Number) gLon.invoke(locExt)).doubleValue();
            java.lang.reflect.Method gac = locExt.getClass().getMethod(
                "getAltitudeCorrected", double.class, boolean.class);
            double altM = ((Number) gac.invoke(locExt, 0.0, Boolean.TRUE)).doubleValue();

            float elev = TerrainTileCache.getInstance(act).getElevationMeters(lat, lon);
            // A NaN elevation means the cache has no height for this point, so no AGL can be
            // computed.
            if (Float.isNaN(elev)) { tv.setText("(MSL)"); return; }

            double aglM = altM - elev;
            android.content.SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(act);
            String unit = sp.getString("altimeterUnit", "feet");
            String label;
            // Any unit value other than exactly "feet" falls through to metres. For example, 500 m
            // altitude over 200 m of terrain gives aglM 300, shown as "( 984 ft AGL )" (300 *
            // 3.28084 = 984.25, rounded) or "( 300 m AGL )".
            if ("feet".equals(unit)) {
                long ft = Math.round(aglM * 3.28084);
                label = "( " + ft + " ft AGL )";
            } else {
                long m2 = Math.round(aglM);
                label = "( " + m2 + " m AGL )";
            }
            tv.setText(label);
        } catch (Throwable ignored) {}
    }

    /** Silent terrain prefetch around the current position, if known. */
    public static void triggerStartupPrefetch(final Context ctx) {
        if (ctx == null) return;
        try {
            int miles = readMilesPref(ctx);
            if (miles < 1) return;
            double[] ll = getCurrentLatLon(ctx);
            if (ll == null) return;
            // Unlike triggerPrefetchNow, a missing fix or a failure here produces no toast.
            TerrainTileCache.getInstance(ctx).prefetch(ll[0], ll[1], miles);
        } catch (Throwable ignored) {}
    }
}
