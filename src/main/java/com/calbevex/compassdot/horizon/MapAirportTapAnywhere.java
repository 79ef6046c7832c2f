/*
 * Turns a short single-finger tap on the radar view into an airport selection when no other
 * handler claims it. observe records where and when the finger went down, and on release rejects
 * pinches, moves over 32 px and presses longer than 700 ms before calling handleTap. handleTap
 * skips taps on the centre button, taps near airports the overlay already draws and taps recently
 * consumed by airspace handling. It then turns the tap into a latitude and longitude using the
 * view's pan, scale, heading and own position, asks the overlay for airports within 30 km,
 * projects each back to the screen and passes the closest one within 160 px to the view's tap
 * listener.
 */
package com.calbevex.compassdot.horizon;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Global tap-anywhere airport selection on the radar map.
 */
public final class MapAirportTapAnywhere {
    private MapAirportTapAnywhere() {}

    // Maximum screen distance between tap and airport.
    private static final float HIT_RADIUS_PX = 160f;
    /**
     * Maximum finger travel in pixels between down and up for the gesture to count as a tap.
     */
    private static final float TAP_SLOP_PX   = 32f;
    private static final long  TAP_MAX_MS    = 700L;

    // Radius passed to AirportOverlayView.hitTestDrawn(...).
    private static final float DRAWN_DEDUPE_RADIUS_PX = 80f;

    /**
     * Search radius in metres around the tap's ground position; each candidate must still land
     * within the pixel hit radius on screen.
     */
    private static final double SEARCH_RADIUS_M = 30000.0;

    /**
     * Static, so they hold the last down event seen from any view.
     */
    private static float downX, downY;
    private static long downTime;

    /** Observes a map MotionEvent; returns true if a tap selected an airport. */
    public static boolean observe(View view, MotionEvent ev) {
        if (view == null || ev == null) return false;
        try {
            final int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                downTime = System.currentTimeMillis();
                return false;
            }
            // Move events are ignored, so a tap is judged only by its down and up points.
            if (a != MotionEvent.ACTION_UP) return false;

            // wasPinch stays true until the next down, so the up that ends any two-finger sequence
            // is rejected.
            try { if (MapGestureGuard.wasPinch()) return false; } catch (Throwable ignored) {}

            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            // For example, a move of 20 px right and 25 px down is about 32.02 px, just over the
            // slop, so it is not a tap.
            if (Math.sqrt(dx * dx + dy * dy) > TAP_SLOP_PX) return false;
            long dt = System.currentTimeMillis() - downTime;
            if (dt > TAP_MAX_MS) return false;
            return handleTap(view, ev.getX(), ev.getY());
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean handleTap(View view, final float tapX, final float tapY) {
        // If another overlay just handled the tap, don't also select an airport.
        try { if (AirspaceTap.consumedRecently()) return false; } catch (Throwable ignored) {}

        try {
            if (!(view instanceof GliderRadarView)) return false;
            final GliderRadarView grv = (GliderRadarView) view;

            // Respect existing Center controls
            try {
                RectF centerRect = readRectF(grv, "centerBtnRect");
                // A zero-sized rectangle means the button has no area, so the check is skipped.
                if (centerRect != null && centerRect.width() > 0 && centerRect.height() > 0) {
                    if (centerRect.contains(tapX, tapY)) return false;
                }
            } catch (Throwable ignored) {}

            AirportOverlayView overlay = AirportOverlayView.getInstance(view.getContext());
            if (overlay == null) return false;

            // If tap is near a drawn airport, leave it to AirportOverlayView.
            try {
                Method mHit = overlay.getClass().getMethod(
                        "hitTestDrawn", float.class, float.class, float.class);
                Object hit = mHit.invoke(overlay, tapX, tapY, DRAWN_DEDUPE_RADIUS_PX);
                // If the reflective call fails, the code goes on to its own search.
                if (hit != null) return false;
            } catch (Throwable ignored) {}

            double myLat = readDouble(grv, "myLat");
            double myLon = readDouble(grv, "myLon");
            // readDouble returns NaN when the field is missing or unreadable.
            if (Double.isNaN(myLat) || Double.isNaN(myLon)) return false;

            double projPxPerM = readPxPerMeter(grv);
            if (projPxPerM <= 0.0 || Double.isNaN(projPxPerM)) return false;

            // readFloat returns 0 on failure, which gives the same result as north-up.
            float headingDeg = GliderRadarView.isEffectiveNorthUp() ? 0f : readFloat(grv, "myHeadingDeg");
            double upRad = Math.toRadians(headingDeg);
            double cosA = Math.cos(upRad);
            double sinA = Math.sin(upRad);

            float panX = staticFloat("panX");
            float panY = staticFloat("panY");

            float cx = grv.getWidth() * 0.5f;
            float cy = grv.getHeight() * 0.5f;

            // Offset from the map origin, which is the screen centre moved by the static pan.
            double dx = tapX - cx - panX;
            double dy = tapY - cy - panY;

            // Unrotate back into north-up frame
            double eastM = dx / projPxPerM;
            // Screen y grows downward, so it is negated to get metres north.
            double northM = -dy / projPxPerM;

            // Undoes the display rotation; with heading 90, a tap 100 m right of the origin (east
            // 100, north 0) gives rx 0, ry -100, that is 100 m south.
            double rx = (eastM * cosA) + (northM * sinA);
            double ry = (-eastM * sinA) + (northM * cosA);

            // One degree of latitude is taken as 111320 m, and a degree of longitude shrinks with
            // the cosine of latitude; the clamp to 1 keeps the division finite near the poles.
            double mPerDegLon = 111320.0 * Math.cos(Math.toRadians(myLat));
            if (mPerDegLon < 1.0) mPerDegLon = 1.0;

            double lat = myLat + (ry / 111320.0);
            double lon = myLon + (rx / mPerDegLon);

            Method m = overlay.getClass().getMethod(
                    "getNearbyForRadar", double.class, double.class, double.class, double.class);

            @SuppressWarnings("unchecked")
            ArrayList<Object> list = (ArrayList<Object>) m.invoke(overlay, lat, lon, 0.0, SEARCH_RADIUS_M);
            if (list == null || list.isEmpty()) return false;

            // Pick the closest airport by screen distance, within HIT_RADIUS_PX.
            Object best = null;
            // Starting at the hit radius means only an airport strictly closer than 160 px can
            // win.
            float bestDpx = HIT_RADIUS_PX;

            for (Object o : list) {
                if (o == null) continue;

                Object apt = readObj(o, "apt");
                // An entry may wrap its airport in a public apt field; otherwise the entry itself
                // is read.
                Object target = (apt != null) ? apt : o;

                float alat = floatField(target, "lat");
                float alon = floatField(target, "lon");
                if (Float.isNaN(alat) || Float.isNaN(alon)) continue;

                double ax = (alon - myLon) * mPerDegLon;
                double ay = (alat - myLat) * 111320.0;

                // Forward projection matching the inverse above: metres are rotated by the
                // heading, scaled and y-flipped, using the same longitude factor at the user's own
                // latitude.
                float spx = (float) (cx + panX + ((ax * cosA) - (ay * sinA)) * projPxPerM);
                float spy = (float) (cy + panY - ((ax * sinA) + (ay * cosA)) * projPxPerM);

                float ddx = spx - tapX;
                float ddy = spy - tapY;
                float dpx = (float) Math.sqrt(ddx * ddx + ddy * ddy);

                if (dpx < bestDpx) {
                    bestDpx = dpx;
                    best = target;
                }
            }
            if (best == null) return false;

            String idStr = null;
            try {
                Object iObj = best.getClass().getField("id").get(best);
                if (iObj != null) idStr = iObj.toString();
            } catch (Throwable ignored) {}
            // Selection needs a non-empty id, taken from the public id field through toString.
            if (idStr == null || idStr.length() == 0) return false;

            // Call GliderRadarView.airportTapListener (private field)
            Field f = GliderRadarView.class.getDeclaredField("airportTapListener");
            f.setAccessible(true);
            Object listener = f.get(grv);
            if (listener == null) return false;

            Method onTap = listener.getClass().getMethod("onAirportTap", String.class);
            // True is returned only after the listener ran without throwing.
            onTap.invoke(listener, idStr);
            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    // ---- Reflection helpers ----

    private static double readDouble(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getDouble(o);
        } catch (Throwable ignored) {}
        // NaN tells callers the field could not be read.
        return Double.NaN;
    }

    private static float readFloat(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getFloat(o);
        } catch (Throwable ignored) {}
        return 0f;
    }

    private static float floatField(Object o, String field) {
        try {
            // getField finds public fields, inherited ones included, while the getDeclaredField
            // helpers reach private fields declared on the object's own class.
            Field f = o.getClass().getField(field);
            return f.getFloat(o);
        } catch (Throwable ignored) {}
        return Float.NaN;
    }

    private static Object readObj(Object o, String field) {
        try {
            Field f = o.getClass().getField(field);
            return f.get(o);
        } catch (Throwable ignored) {}
        return null;
    }

    private static RectF readRectF(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Object v = f.get(o);
            if (v instanceof RectF) return (RectF) v;
        } catch (Throwable ignored) {}
        return null;
    }

    private static float staticFloat(String fieldName) {
        try {
            Field f = GliderRadarView.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            // A null receiver reads a static field.
            return f.getFloat(null);
        } catch (Throwable ignored) {}
        return 0f;
    }

    private static double readPxPerMeter(GliderRadarView grv) {
        try {
            Field f = GliderRadarView.class.getDeclaredField("projPxPerM");
            f.setAccessible(true);
            return f.getDouble(grv);
        } catch (Throwable ignored) {}
        return Double.NaN;
    }
}
