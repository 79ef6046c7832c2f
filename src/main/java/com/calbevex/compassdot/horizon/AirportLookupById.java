package com.calbevex.compassdot.horizon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Selection-by-ID resolver: finds an airport by id via the airport
 * manager's {@code getNearbyForRadar}, widening the search if the
 * normal radar query misses it.
 */
public final class AirportLookupById {
    private AirportLookupById() { /* no instantiation */ }

    /**
     * Resolve airports matching {@code targetId} via a two-pass
     * widening search:
     * <ol>
     *   <li>Pass 1 — caller's normal radar config (lat, lon,
     *       radius, maxRadius).</li>
     *   <li>Pass 2 (only if pass 1 missed the target id) — same
     *       lat/lon, but with {@link #EARTH_SPAN_M} as the
     *       maxRadius.</li>
     * </ol>
     *
     * @param airportMgr the airport manager instance (reflectively
     *                   accessed).
     * @param myLat      observer latitude (deg).
     * @param myLon      observer longitude (deg).
     * @param radiusKm   pass-1 radius.
     * @param maxRadiusKm pass-1 max radius.
     * @param targetId   the airport id to find. Empty/null means
     *                   a single {@code getNearbyForRadar} call.
     * @return ArrayList of hits — empty list on any reflective failure.
     */
    @SuppressWarnings("unchecked")
    public static java.util.ArrayList
    resolveById(Object airportMgr, double myLat, double myLon,
                double radiusKm, double maxRadiusKm, String targetId) {
        // Every failure returns a new empty list rather than null, so callers can iterate without
        // checks.
        if (airportMgr == null) return new java.util.ArrayList();
        Method gnFR;
        try {
            gnFR = airportMgr.getClass().getMethod(
                "getNearbyForRadar", double.class, double.class,
                double.class, double.class);
        } catch (Throwable t) {
            return new java.util.ArrayList();
        }
        java.util.ArrayList out = invokeOrEmpty(gnFR, airportMgr,
            myLat, myLon, radiusKm, maxRadiusKm * 1000.0);
        // Without a target there is nothing to widen for, so pass 1 is returned as is.
        if (targetId == null || targetId.length() == 0) {
            return out;
        }
        if (containsId(out, targetId)) {
            return out;
        }
        // Pass 2 — widened search.
        java.util.ArrayList wide = invokeOrEmpty(gnFR, airportMgr,
            myLat, myLon, radiusKm, EARTH_SPAN_M);
        if (containsId(wide, targetId)) {
            return wide;
        }
        // If the wide pass also misses, the pass-1 result is returned so the caller keeps its
        // normal radar view.
        return out;
    }

    private static java.util.ArrayList invokeOrEmpty(Method m, Object air,
            double lat, double lon, double rKm, double maxR) {
        try {
            Object r = m.invoke(air, lat, lon, Double.NaN, maxR);
            // A result that is not an ArrayList, including null, is treated as empty.
            if (r instanceof java.util.ArrayList) return (java.util.ArrayList) r;
        } catch (Throwable t) { /* swallow */ }
        return new java.util.ArrayList();
    }

    /**
     * Each hit must expose a public apt field whose public id field matches target by toString;
     * hits that fail reflection are skipped.
     */
    private static boolean containsId(java.util.ArrayList hits, String target) {
        if (hits == null || hits.isEmpty()) return false;
        for (Object o : hits) {
            if (o == null) continue;
            try {
                Field apF = o.getClass().getField("apt");
                Object ap = apF.get(o);
                if (ap == null) continue;
                Field idF = ap.getClass().getField("id");
                Object id = idF.get(ap);
                if (id != null && target.equals(id.toString())) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * 4.0e7 is roughly the Earth's circumference in metres; it is passed in the radius slot, in
     * metres, that pass 1 fills with maxRadiusKm × 1000.
     */
    private static final double EARTH_SPAN_M = 4.0e7;
}
