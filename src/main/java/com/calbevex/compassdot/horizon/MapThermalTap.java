/*
 * Turns a short tap on the radar view into a thermal-marker dialog. observe() receives every touch
 * event: it stores the DOWN position and time in static fields, and on UP it checks them before
 * passing the point to handleTap(). handleTap() projects the markers it reads by reflection to
 * screen pixels and picks the closest hit, and showDialog() builds a text summary for that marker.
 * The reflection helpers return NaN, 0 or null instead of throwing, and callers treat those values
 * as "no data". The dialog's buttons set or clear MapLineTarget and then redraw the view.
 */
package com.calbevex.compassdot.horizon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Tap-on-thermal-marker dialog for the 3D radar view.
 *
 * {@code observe(view, event)} is fully exception-safe so any hiccup just
 * reports the touch as not consumed.
 *
 * Algorithm on UP:
 *   1. Gate — call MapGestureGuard.observe first so pinch is processed.
 *   2. Reject if a pinch is in progress (MapGestureGuard.wasPinch()).
 *   3. Reject taps that travelled too far or lasted too long.
 *   4. Read marker list via reflection (currentMarkers + lat/lon/etc).
 *   5. Read GliderRadarView's heading + projection state via reflection
 *      and project each marker's lat/lon to a screen pixel using a minimal
 *      rotate+scale: dx = dEast*cos(h) - dNorth*sin(h), dy = -(dEast*sin(h)
 *      + dNorth*cos(h)), with (cx+panX, cy+panY) screen centre. If no
 *      usable pixels-per-metre field is found, the tap is ignored.
 *   6. Hit-test (Euclidean distance < HIT_RADIUS_PX). Closest wins.
 *   7. If hit: build the dialog and show. Otherwise let the tap flow.
 */
public final class MapThermalTap {

    /**
     * Sets the starting bestDist, so a marker counts only if it projects strictly closer than 110
     * px.
     */
    private static final float HIT_RADIUS_PX  = 110f;
    private static final float TAP_SLOP_PX    = 32f;
    private static final long  TAP_MAX_MS     = 700L;

    /**
     * These are shared by all views and overwritten by each DOWN, so every UP is compared against
     * the most recent DOWN.
     */
    private static float downX, downY;
    private static long  downTime;

    private MapThermalTap() {}

    /** Returns true if the tap was consumed (Dialog shown). */
    public static boolean observe(View view, MotionEvent e) {
        try {
            // Feed the gesture guard first so pinch state stays current.
            MapGestureGuard.observe(view, e);
            // The null check comes after the guard feed, so the guard still sees every call.
            if (view == null || e == null) return false;

            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                downTime = System.currentTimeMillis();
                return false;
            }
            // MOVE, CANCEL and pointer events return false so other handlers still receive them.
            if (action != MotionEvent.ACTION_UP) return false;

            if (MapGestureGuard.wasPinch()) return false;

            float dx = e.getX() - downX;
            float dy = e.getY() - downY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            long dur = System.currentTimeMillis() - downTime;
            // Example: an UP 20 px right and 30 px down from DOWN gives a distance of about 36.1
            // px, above 32, so it is rejected. An 800 ms press fails the 700 ms limit.
            if (dist > TAP_SLOP_PX || dur > TAP_MAX_MS) return false;

            // The touch is consumed only when handleTap finds a marker and opens the dialog.
            return handleTap(view, e.getX(), e.getY());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean handleTap(View view, float tapX, float tapY) {
        try {
            if (!(view instanceof GliderRadarView)) return false;
            GliderRadarView grv = (GliderRadarView) view;

            // Pull the current marker set.
            Object[] markers = readMarkers();
            // null means the reflection failed and an empty array means there are no markers. In
            // both cases the tap is not consumed.
            if (markers == null || markers.length == 0) return false;

            double myLat = readDouble(grv, "myLat");
            double myLon = readDouble(grv, "myLon");
            if (Double.isNaN(myLat) || Double.isNaN(myLon)) return false;

            // In north-up mode the rotation is the identity (cos 1, sin 0), and the heading field
            // is never read.
            float cosH = GliderRadarView.isEffectiveNorthUp() ? 1f : readFloatCos(grv);   // returns cos(headingDeg)
            float sinH = GliderRadarView.isEffectiveNorthUp() ? 0f : readFloatSin(grv);   // returns sin(headingDeg)
            double pxPerM = readPxPerMeter(grv);
            // Pan offsets are static fields on GliderRadarView. A missing field reads as 0, which
            // places the screen centre at the view's middle.
            float panX = readStaticFloat("panX");
            float panY = readStaticFloat("panY");

            // Without a pixel scale the markers can't be projected.
            if (pxPerM <= 0.0 || Double.isNaN(pxPerM)) return false;

            // Screen centre in pixels.
            float cx = grv.getWidth()  * 0.5f;
            float cy = grv.getHeight() * 0.5f;

            // Hit-test in screen-pixel space.
            float bestDist = HIT_RADIUS_PX;
            Object bestMarker = null;
            // Uses a flat-earth approximation: 111,320 m per degree of latitude, with longitude
            // shrunk by cos(latitude). At 60° that gives 55,660 m per degree of longitude.
            double metersPerLatDeg = 111_320.0;
            double metersPerLonDeg = 111_320.0 * Math.cos(Math.toRadians(myLat));
            for (Object m : markers) {
                if (m == null) continue;
                double mLat = readFieldDouble(m, "lat");
                double mLon = readFieldDouble(m, "lon");
                if (Double.isNaN(mLat) || Double.isNaN(mLon)) continue;
                double dEast  = (mLon - myLon) * metersPerLonDeg;
                double dNorth = (mLat - myLat) * metersPerLatDeg;
                // Worked case at heading 90° (cos 0, sin 1): a marker 100 m north gives ux = -100
                // and uy = 0, so it is drawn to the left of centre. uy is negated because screen y
                // grows downward.
                double ux = dEast * cosH - dNorth * sinH;
                double uy = -(dEast * sinH + dNorth * cosH);
                float sx = (float) (cx + panX + ux * pxPerM);
                float sy = (float) (cy + panY + uy * pxPerM);
                float dxp = sx - tapX, dyp = sy - tapY;
                float d = (float) Math.sqrt(dxp * dxp + dyp * dyp);
                // The strict less-than keeps the earlier marker on a tie, and the shrinking
                // bestDist means later markers must be closer still.
                if (d < bestDist) { bestDist = d; bestMarker = m; }
            }
            if (bestMarker == null) return false;
            showDialog(grv, bestMarker, myLat, myLon);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void showDialog(GliderRadarView grv, Object marker,
                                   double myLat, double myLon) {
        try {
            Context ctx = grv.getContext();
            if (ctx == null) return;

            double mLat   = readFieldDouble(marker, "lat");
            double mLon   = readFieldDouble(marker, "lon");
            double liftFpm = readFieldDouble(marker, "liftFpm");
            long   ts     = readFieldLong(marker, "ts");
            // A timestamp in the future is clamped to zero age. A missing ts reads as 0 through
            // readFieldLong.
            long   ageMs  = Math.max(0L, System.currentTimeMillis() - ts);
            double ageMin = ageMs / 60000.0;

            // Distance + bearing from my position.
            double metersPerLonDeg = 111_320.0 * Math.cos(Math.toRadians(myLat));
            double dEast  = (mLon - myLon) * metersPerLonDeg;
            // Straight-line metres on the same flat-earth grid, without screen rotation or pan.
            double dNorth = (mLat - myLat) * 111_320.0;
            double distMeters = Math.sqrt(dEast * dEast + dNorth * dNorth);
            // atan2(east, north) measures clockwise from north. For example, dEast = -100 and
            // dNorth = 0 gives -90, which the next line turns into 270.
            double bearingDeg = Math.toDegrees(Math.atan2(dEast, dNorth));
            if (bearingDeg < 0) bearingDeg += 360;
            // A final copy is needed so the anonymous click listener can capture the bearing.
            final double labelBearing = bearingDeg;

            // Imperial (mi) by default — flip to km if the distance
            // preference says km.
            double distDisplay;
            String distUnit;
            boolean imperial;
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                String u = sp.getString("distanceUnit", "miles");
                // Any value other than "km" (case ignored), including a missing key, selects
                // miles.
                imperial = !("km".equalsIgnoreCase(u));
            } catch (Throwable t) {
                imperial = true;
            }
            distDisplay = distMeters / (imperial ? GliderRadarView.M_PER_MI : 1000.0);
            distUnit = imperial ? " mi" : " km";

            // Altitude cost = distance / best glide ratio from PolarBridge,
            // looked up via reflection; unknown if no usable ratio.
            double glide;
            try {
                Object polarV = Class.forName("com.calbevex.compassdot.horizon.PolarBridge")
                              .getMethod("bestGlideRatio").invoke(null);
                // Only a boxed Double is accepted. Any other return type counts as no polar.
                glide = (polarV instanceof Double) ? (Double) polarV : -1.0;
            } catch (Throwable t) { glide = -1.0; }
            String altCostStr;
            // The negated test also sends NaN to "unknown". Example: 3,000 m at a glide ratio of
            // 40 gives 3000 × 3.28084 / 40 ≈ 246 ft.
            if (!(glide > 0.1)) {
                altCostStr = "Altitude cost: unknown (no polar)";
            } else {
                double altCostFt = distMeters * 3.28084 / glide;
                altCostStr = "Altitude cost: " + Math.round(altCostFt) + " ft.";
            }

            String msg =
                "Thermal Identified  "
                    + String.format("%.1f", ageMin) + " minutes ago" + "\n"
                    + "Course: " + Math.round(bearingDeg) + " degrees" + "\n"
                    + "Distance: " + String.format("%.1f", distDisplay)
                    + (imperial ? " miles" : " km") + "\n"
                    + altCostStr;

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle("Thermal Marker")
                .setMessage(msg)
                .setNegativeButton("OK", null)
                .setPositiveButton("\u25b6 Draw Line To", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        try {
                            // Builds a short label such as "270° / 3.0 km" for a 3,000 m line in
                            // km mode. It uses distUnit (" mi"/" km"), not the longer word shown
                            // in the message.
                            String lineLabel = Math.round(labelBearing) + "\u00b0 / "
                                + String.format("%.1f", distDisplay) + distUnit;
                            MapLineTarget.set(mLat, mLon, lineLabel);
                            Toast.makeText(ctx, "Line drawn to thermal",
                                Toast.LENGTH_SHORT).show();
                            grv.postInvalidate();
                        } catch (Throwable ignored) {}
                    }
                });
            // The Clear line button is added only if a line is already active when the dialog is
            // built.
            if (MapLineTarget.active) {
                builder.setNeutralButton("Clear line", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        MapLineTarget.clear();
                        grv.postInvalidate();
                    }
                });
            }
            builder.show();
        } catch (Throwable ignored) {}
    }

    // ── reflection helpers (defensive) ──────────────────────────────

    private static Object[] readMarkers() {
        try {
            // Copies the field element by element through java.lang.reflect.Array, so any array
            // type works. A non-array value makes getLength throw, and the method returns null.
            Class<?> cls = Class.forName(
                "com.calbevex.compassdot.horizon.ThermalMarkerService");
            Field f = cls.getDeclaredField("currentMarkers");
            f.setAccessible(true);
            Object arr = f.get(null);
            // A null field becomes an empty array, which handleTap rejects the same way as no
            // markers.
            if (arr == null) return new Object[0];
            int n = Array.getLength(arr);
            Object[] out = new Object[n];
            for (int i = 0; i < n; i++) out[i] = Array.get(arr, i);
            return out;
        } catch (Throwable t) { return null; }
    }

    private static double readDouble(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, so a private field declared
            // on a superclass is not found and NaN is returned.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(target);
        } catch (Throwable t) { return Double.NaN; }
    }

    private static double readFieldDouble(Object target, String name) {
        // getField finds only public fields, including inherited ones, which is why no
        // setAccessible call is needed here.
        try { return target.getClass().getField(name).getDouble(target); }
        catch (Throwable t) { return Double.NaN; }
    }

    private static long readFieldLong(Object target, String name) {
        // A missing or unreadable field returns 0.
        try { return target.getClass().getField(name).getLong(target); }
        catch (Throwable t) { return 0L; }
    }

    /** cos(myHeadingDeg); 1 if unavailable. */
    private static float readFloatCos(GliderRadarView grv) {
        try {
            // cos and sin each read the heading field on their own.
            Field f = GliderRadarView.class.getDeclaredField("myHeadingDeg");
            f.setAccessible(true);
            float deg = f.getFloat(grv);
            return (float) Math.cos(Math.toRadians(deg));
        } catch (Throwable t) { return 1f; }
    }

    /** sin(myHeadingDeg); 0 if unavailable. */
    private static float readFloatSin(GliderRadarView grv) {
        try {
            Field f = GliderRadarView.class.getDeclaredField("myHeadingDeg");
            f.setAccessible(true);
            float deg = f.getFloat(grv);
            return (float) Math.sin(Math.toRadians(deg));
        } catch (Throwable t) { return 0f; }
    }

    private static float readStaticFloat(String name) {
        try {
            Field f = GliderRadarView.class.getDeclaredField(name);
            f.setAccessible(true);
            // get(null) works only for static fields. An instance field makes it throw, and the
            // method returns 0.
            return f.getFloat(null);
        } catch (Throwable t) { return 0f; }
    }

    private static double readPxPerMeter(GliderRadarView grv) {
        // Try a short list of likely pixels-per-metre field names (double or
        // float); NaN if none is found.
        String[] names = { "projPxPerM", "pxPerMeter", "pxPerM",
                           "metersToPx", "scalePxPerM", "pxPerMetre" };
        // The first name that exists with a double or float type wins. A name with another type is
        // skipped and the next name is tried. A found value of 0 is still returned, and handleTap
        // rejects it with its <= 0 check.
        for (String n : names) {
            try {
                Field f = GliderRadarView.class.getDeclaredField(n);
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (t == double.class) return f.getDouble(grv);
                if (t == float.class)  return (double) f.getFloat(grv);
            } catch (Throwable ignored) {}
        }
        return Double.NaN;
    }
}
