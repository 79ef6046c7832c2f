package com.calbevex.compassdot.horizon;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * MapsCityHelper — lookup helpers for the CitiesBridge-backed cities
 * layer. Holds the reflection fields, per-frame canvas state and the
 * tap hit-test.
 *
 * Entry points:
 *   - beginFrame: caches the per-frame canvas centre, scale and track.
 *   - findNearest: nearest city to a tap, using the cached frame state.
 *   - latOf / lonOf / nameOf: null-safe id→geometry accessors.
 */
public final class MapsCityHelper {

    private MapsCityHelper() {}

    // Per-frame card centre + scale, captured via beginFrame so findNearest
    // can run with no Canvas lookups.
    private static volatile float  lastCx = Float.NaN;
    private static volatile float  lastCy = Float.NaN;
    private static volatile double lastPxPerM = Double.NaN;
    private static volatile double lastTrackRad = 0.0;
    /**
     * haveFrame is written last, after the other fields, so a reader that sees it true also sees
     * this frame's values.
     */
    private static volatile boolean haveFrame = false;

    // Reflective handles for GliderRadarView's `myLat` / `myLon`, resolved
    // once. reflTried ensures a reflection miss is only tried once.
    private static volatile Field viewMyLatF;
    private static volatile Field viewMyLonF;
    private static volatile boolean reflTried = false;

    /**
     * Cache the per-frame card centre, scale and track rotation so
     * findNearest can hit-test without a Canvas reference.
     */
    public static void beginFrame(GliderRadarView polarView, float cx, float cy,
                           double pxPerM, double trackRad) {
        lastCx = cx;
        lastCy = cy;
        lastPxPerM = pxPerM;
        lastTrackRad = trackRad;
        haveFrame = true;
    }

    private static void ensureRefl() {
        // Double-checked: the volatile flag allows a lock-free fast path, and the second check
        // inside the lock prevents a duplicate lookup.
        if (reflTried) return;
        synchronized (MapsCityHelper.class) {
            if (reflTried) return;
            try {
                Field lf = GliderRadarView.class.getDeclaredField("myLat");
                Field lnf = GliderRadarView.class.getDeclaredField("myLon");
                lf.setAccessible(true);
                lnf.setAccessible(true);
                // The fields are published only once both lookups have succeeded, so they are
                // either both set or both null.
                viewMyLatF = lf;
                viewMyLonF = lnf;
            } catch (Throwable ignore) {
                // Leave the cached fields null — callers guard with
                // null-check, and reflTried keeps us from retrying on
                // every tap.
            }
            reflTried = true;
        }
    }

    /**
     * Tap (tapX, tapY) → the index of the nearest city within 80 px, or -1
     * if none. Each city is projected to the canvas relative to
     * polarView's `myLat` / `myLon` using the cached per-frame centre,
     * scale and track rotation; returns -1 when no frame has been cached
     * yet or the cached state is NaN.
     *
     * Projection of a city's micro-degree offset to metres:
     *   east  = dLonUd * 0.111 * cosLat
     *   north = dLatUd * 0.111
     * then rotated by the track angle and scaled by pxPerM.
     */
    public static int findNearest(GliderRadarView polarView, float tapX, float tapY) {
        if (!haveFrame || polarView == null) return -1;
        Context ctx = polarView.getContext();
        if (ctx == null) return -1;
        try {
            // The city data may load here on the first tap. Any failure just means no hit.
            CitiesBridge.ensureLoaded(ctx);
        } catch (Throwable ignore) { return -1; }
        if (!CitiesBridge.isReady()) return -1;

        int[] latUd = CitiesBridge.getLatUd();
        int[] lonUd = CitiesBridge.getLonUd();
        int n = CitiesBridge.getNumCities();
        if (latUd == null || lonUd == null || n <= 0) return -1;

        ensureRefl();
        double centerLat, centerLon;
        try {
            // A failed reflection lookup leaves these null, so taps never match.
            if (viewMyLatF == null || viewMyLonF == null) return -1;
            centerLat = viewMyLatF.getDouble(polarView);
            centerLon = viewMyLonF.getDouble(polarView);
        } catch (Throwable ignore) {
            return -1;
        }
        if (Double.isNaN(centerLat) || Double.isNaN(centerLon)) return -1;

        // myLat/myLon are degrees; convert to micro-degrees to match the
        // city arrays.
        long centreLatUd = Math.round(centerLat * 1e6);
        long centreLonUd = Math.round(centerLon * 1e6);
        double cosLat = Math.cos(Math.toRadians(centerLat));
        // The value is clamped near the poles so east-west distances don't collapse to zero.
        if (cosLat < 0.01) cosLat = 0.01;
        // One micro-degree of latitude is about 0.111 m. Longitude is additionally scaled by
        // cosLat.
        final double M_PER_MICRODEG = 0.111;

        double cosT = Math.cos(lastTrackRad);
        double sinT = Math.sin(lastTrackRad);
        // The volatile fields are copied once into locals so a concurrent beginFrame cannot mix
        // two frames within one loop.
        float cx = lastCx, cy = lastCy;
        double pxPerM = lastPxPerM;
        if (Float.isNaN(cx) || Float.isNaN(cy) || Double.isNaN(pxPerM)) return -1;

        // Hit radius² — 80 px.
        float bestDistSq = 80f * 80f;
        int bestIdx = -1;
        for (int i = 0; i < n; i++) {
            // The long difference is narrowed to int before scaling into metres.
            double dxM = (int) (lonUd[i] - centreLonUd) * (cosLat * M_PER_MICRODEG);
            double dyM = (int) (latUd[i] - centreLatUd) * M_PER_MICRODEG;
            // Rotate ENU → canvas-up.
            float px = (float) (cx + ( dxM * cosT - dyM * sinT) * pxPerM);
            float py = (float) (cy - ( dxM * sinT + dyM * cosT) * pxPerM);
            float dx = px - tapX, dy = py - tapY;
            float d2 = dx * dx + dy * dy;
            if (d2 < bestDistSq) {
                bestDistSq = d2;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Return the city's latitude as degrees (double), or Double.NaN
     * if idx is out of range or the data is unavailable.
     */
    public static double latOf(int idx) {
        try {
            int[] latUd = CitiesBridge.getLatUd();
            if (latUd == null || idx < 0 || idx >= latUd.length) return Double.NaN;
            // The micro-degree values are converted back to degrees. Example: 45500000 becomes
            // 45.5.
            return latUd[idx] / 1e6;
        } catch (Throwable ignore) { return Double.NaN; }
    }

    /** Longitude counterpart to {@link #latOf(int)}. */
    public static double lonOf(int idx) {
        try {
            int[] lonUd = CitiesBridge.getLonUd();
            if (lonUd == null || idx < 0 || idx >= lonUd.length) return Double.NaN;
            return lonUd[idx] / 1e6;
        } catch (Throwable ignore) { return Double.NaN; }
    }

    /** Name accessor — returns "city" for an out-of-range index or a
     *  missing name. */
    public static String nameOf(int idx) {
        try {
            String[] names = CitiesBridge.getNames();
            if (names == null || idx < 0 || idx >= names.length) return "city";
            String name = names[idx];
            // A null name entry falls back to the same placeholder as a bad index.
            return name != null ? name : "city";
        } catch (Throwable ignore) { return "city"; }
    }
}
