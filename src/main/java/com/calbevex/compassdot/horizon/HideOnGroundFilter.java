package com.calbevex.compassdot.horizon;

import android.content.Context;

import java.util.ArrayList;

/**
 * Ground-elevation lookup used by the "hide on ground" gate of the
 * glider radar.
 */
public final class HideOnGroundFilter {

    private HideOnGroundFilter() { /* utility */ }

    /**
     * Returns {@code knownElev} when it is not NaN. Otherwise returns the
     * elevation in metres of the airport nearest to the glider among those within
     * 50 km, or NaN when none is found or its elevation is unknown.
     */
    @SuppressWarnings("unchecked")
    public static float resolveElev(GliderRadarView view, OgnGlider glider, float knownElev) {
        // Any non-NaN known value, including zero or negative, is returned untouched.
        if (!Float.isNaN(knownElev)) return knownElev;
        if (view == null || glider == null) return Float.NaN;
        try {
            Context ctx = view.getContext();
            if (ctx == null) return Float.NaN;
            AirportOverlayView aov = AirportOverlayView.getInstance(ctx);
            if (aov == null) return Float.NaN;
            // Altitude hint for the radar lookup; 3000 when unknown or non-positive.
            double altHint = Double.isNaN(glider.altM) || glider.altM <= 0 ? 3000 : glider.altM;
            ArrayList<AirportOverlayView.DrawnApt> nearby =
                    aov.getNearbyForRadar(glider.lat, glider.lon, altHint, 50000.0);
            if (nearby == null || nearby.isEmpty()) return Float.NaN;
            double best = Double.MAX_VALUE;
            AirportOverlayView.Apt nearest = null;
            for (AirportOverlayView.DrawnApt drawn : nearby) {
                AirportOverlayView.Apt a = drawn == null ? null : drawn.apt;
                if (a == null) continue;
                double d = haversineM(glider.lat, glider.lon, a.lat, a.lon);
                // Ties keep the first airport found, since only a strictly smaller distance
                // replaces it.
                if (d < best) { best = d; nearest = a; }
            }
            if (nearest == null) return Float.NaN;
            // The nearest airport's unknown elevation gives NaN; other airports are not tried as
            // fallbacks.
            if (Float.isNaN(nearest.elev)) return Float.NaN;
            return nearest.elev * 0.3048f;
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    /**
     * Great-circle distance in meters on a 6,371 km sphere.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp  = Math.toRadians(lat2 - lat1);
        double dl  = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                 + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
