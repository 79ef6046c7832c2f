package com.calbevex.compassdot.horizon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Removes thermal markers that belong to unqualified OGN gliders.
 *
 * A marker's candidate owners are the OGN gliders that had a track point within
 * ASSOC_MI of it during the last ASSOC_WINDOW_MS. Markers with no candidate
 * owner are left alone; markers whose candidate owners all fail qualification
 * are removed.
 *
 * A glider qualifies if its id cannot be resolved, if the device DB has a
 * non-empty CN for it, or if its recent history shows a full circle of turning
 * at a credible average speed.
 */
public final class StrangerCull {

    /** Max distance between a marker and a glider track point to associate them. */
    private static final double ASSOC_MI      = 0.10;
    /** Only track points from the last 300 s count for association. */
    private static final long   ASSOC_WINDOW_MS = 300_000L;

    /** Minimum accumulated turn within the motion window. */
    private static final double CIRCLE_DEG    = 350.0;
    private static final long   CIRCLE_WINDOW_MS = 60_000L;
    /** Average speed over the motion window must stay below this. */
    private static final double MAX_SPEED_KN  = 85.0;

    private static Field  fGliders;
    private static Method mTmsCurrent;

    private StrangerCull() {}

    /** @return number of BingoMarkers culled. */
    public static int cull() {
        try {
            ThermalMarkerService.BingoMarker[] cur = currentMarkers();
            if (cur == null || cur.length == 0) return 0;
            Collection<OgnGlider> fleet = snapshotGliders();
            if (fleet == null || fleet.isEmpty()) return 0;

            // Per-glider qualification (memoized).
            HashMap<String, Boolean> qual = new HashMap<String, Boolean>();
            // Keyed by normalized id, so gliders sharing an id share one result, and the last one
            // computed wins.
            for (OgnGlider g : fleet) qual.put(idKey(g), isQualified(g));

            ArrayList<ThermalMarkerService.BingoMarker> kept =
                    new ArrayList<ThermalMarkerService.BingoMarker>(cur.length);
            for (ThermalMarkerService.BingoMarker m : cur) {
                ArrayList<OgnGlider> owners = candidateOwners(m, fleet);
                // Markers with no nearby OGN track in the window are kept unconditionally.
                if (owners.isEmpty()) { kept.add(m); continue; }   // not an OGN marker → untouched

                // Marker keeps only if a nearby OGN glider qualifies.
                boolean anyQualified = false;
                for (OgnGlider g : owners) {
                    Boolean q = qual.get(idKey(g));
                    // Missing or false qualification counts as not qualified; one qualified owner
                    // is enough to keep the marker.
                    if (q != null && q) { anyQualified = true; break; }
                }
                if (anyQualified) kept.add(m);
            }
            int removed = cur.length - kept.size();
            if (removed > 0) {
                // Writes back only when something was removed; markers added to the field in
                // between would be overwritten.
                writeCurrent(kept.toArray(new ThermalMarkerService.BingoMarker[0]));
            }
            return removed;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * A glider qualifies if its id is unresolvable, if the device DB has a
     * non-empty CN for it, or if within the last CIRCLE_WINDOW_MS it turned by
     * more than CIRCLE_DEG at an average speed below MAX_SPEED_KN.
     */
    private static boolean isQualified(OgnGlider g) {
        String id = idKey(g);
        // Gliders that cannot be identified are never culled.
        if (id.isEmpty()) return true;                    // unresolvable → leave intact
        DeviceDbOverlay.Info inf = DeviceDbOverlay.lookup(id);
        if (inf != null && !inf.cn.isEmpty()) return true;

        OgnGlider.TrackPoint[] hist = null;
        try { hist = g.longHistorySnapshot(); } catch (Throwable ignored) {}
        // Fewer than four points cannot show a turn signature, so the glider is treated as
        // unqualified.
        if (hist == null || hist.length < 4) return false;  // no motion signature

        long now = System.currentTimeMillis();
        // Accumulate heading change and distance over recent, non-stationary steps.
        double prevBear = Double.NaN;
        double distMi = 0;
        double turnSum = 0;
        long lastTs = 0;
        long firstTs = 0;
        for (int i = 1; i < hist.length; i++) {
            OgnGlider.TrackPoint a = hist[i - 1], b = hist[i];
            // Only steps ending within the last 60 s count; steps with no timestamp are skipped.
            if (b.ts <= 0 || now - b.ts > CIRCLE_WINDOW_MS) continue;
            double mi = MapGeo.miBetween(a.lat, a.lon, b.lat, b.lon);
            // Near-zero moves are skipped because their bearing is meaningless.
            if (mi <= 1e-6) continue;
            double bear = MapGeo.bearingDeg(a.lat, a.lon, b.lat, b.lon);
            if (!Double.isNaN(prevBear)) turnSum += MapGeo.angDelta(prevBear, bear);
            distMi += mi;
            if (firstTs == 0) firstTs = a.ts;
            lastTs = b.ts;
            prevBear = bear;
        }
        double hours = (lastTs - firstTs) / 3_600_000.0;
        // Spans under 0.0001 h (0.36 s) give no usable speed and fail qualification.
        if (hours <= 0.0001) return false;
        // 1.150779 statute miles per nautical mile: 2.3 mi over 0.02 h is about 100 kn, above
        // MAX_SPEED_KN.
        double avgKn = distMi / 1.150779 / hours;
        return Math.abs(turnSum) > CIRCLE_DEG && avgKn < MAX_SPEED_KN;
    }

    /** Gliders with a recent track point near the marker (its QTP position if set). */
    private static ArrayList<OgnGlider> candidateOwners(ThermalMarkerService.BingoMarker m,
            Collection<OgnGlider> fleet) {
        ArrayList<OgnGlider> owners = new ArrayList<OgnGlider>(2);
        long now = System.currentTimeMillis();
        // A zero QTP coordinate falls back to the marker's own position, one axis at a time.
        double mLat = m.qtpLat != 0.0 ? m.qtpLat : m.lat;
        double mLon = m.qtpLon != 0.0 ? m.qtpLon : m.lon;
        for (OgnGlider g : fleet) {
            OgnGlider.TrackPoint[] hist = null;
            try { hist = g.longHistorySnapshot(); } catch (Throwable ignored) {}
            if (hist == null) continue;
            for (OgnGlider.TrackPoint p : hist) {
                // The first point within range claims the glider, so each glider appears at most
                // once.
                if (p != null && now - p.ts <= ASSOC_WINDOW_MS
                        && MapGeo.miBetween(p.lat, p.lon, mLat, mLon) < ASSOC_MI) {
                    owners.add(g);
                    break;
                }
            }
        }
        return owners;
    }

    private static String idKey(OgnGlider g) {
        try {
            String i = g.id;
            if (i == null) return "";
            String norm = DeviceDbOverlay.normalize(i);
            return norm != null ? norm : "";
        }
        catch (Throwable e) { return ""; }
    }

    @SuppressWarnings("unchecked")
    private static Collection<OgnGlider> snapshotGliders() throws Exception {
        Class<?> ogn = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
        // The field handle is cached after the first lookup; the map is copied so iteration does
        // not run over the live values.
        if (fGliders == null) { fGliders = ogn.getDeclaredField("gliders"); fGliders.setAccessible(true); }
        Field fInstance = ogn.getDeclaredField("instance");
        fInstance.setAccessible(true);
        Object o = fGliders.get(fInstance.get(null));
        if (!(o instanceof Map)) return null;
        try { return new ArrayList<OgnGlider>(((Map<String, OgnGlider>) o).values()); }
        catch (Throwable e) { return Collections.emptyList(); }
    }

    private static ThermalMarkerService.BingoMarker[] currentMarkers() throws Exception {
        Field f = ThermalMarkerService.class.getDeclaredField("currentMarkers");
        f.setAccessible(true);
        return (ThermalMarkerService.BingoMarker[]) f.get(null);
    }

    private static void writeCurrent(ThermalMarkerService.BingoMarker[] v) throws Exception {
        Field f = ThermalMarkerService.class.getDeclaredField("currentMarkers");
        f.setAccessible(true);
        f.set(null, v);
    }
}
