/*
 * Builds the multi-line text spliced into a glider's menu message after its altitude value.
 * courseInsert picks the viewer's position, measures the great-circle distance with haversineM and
 * the initial bearing with bearingDeg, and turns that bearing into an 8-point label with compass8.
 * It then asks the shared AirportOverlayView for airports near the glider and names the closest
 * one, and readMilesPref decides the distance unit. Every failure path returns the same minimal
 * string, so the caller's message still reads as feet followed by a course.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helper that builds the extra detail lines (distance, direction and
 * the glider's nearest airport) for a glider's menu message.
 */
public final class GliderMenuMsgAugment {

    private GliderMenuMsgAugment() {}

    /**
     * Returns the text that follows the altitude value in the menu message,
     * starting with " ft\n".
     * Example output:
     *        " ft\nDistance: 20 mi NW\nTheir Nearest Airport: KXYZ - Example Field\nCourse:  "
     * On any error or missing data, falls back to the minimal " ft\nCourse:  ".
     */
    public static String courseInsert(OgnGlider g, GliderListActivity activity) {
        // The outer catch and each early return all yield " ft\nCourse:  ", so every result ends
        // with the "Course:  " prefix that the caller completes.
        try {
            if (g == null || activity == null) {
                return " ft\nCourse:  ";
            }

            // OwnRealPos is used when it reports a known fix; otherwise the position stored on the
            // activity is used.
            double myLat = OwnRealPos.isKnown() ? OwnRealPos.getLat() : activity.myLat;
            double myLon = OwnRealPos.isKnown() ? OwnRealPos.getLon() : activity.myLon;
            // A NaN coordinate or an exact 0,0 position is treated as having no position, so no
            // distance or airport line is produced.
            if (Double.isNaN(myLat) || Double.isNaN(myLon) || (myLat == 0.0 && myLon == 0.0)) {
                return " ft\nCourse:  ";
            }

            boolean useMiles = readMilesPref(activity);
            double distM = haversineM(myLat, myLon, g.lat, g.lon);
            int distVal;
            String unit;
            // Example: distM of 32187 times 0.000621... is about 20.0, which rounds to 20 mi; in
            // km the same distance rounds to 32.
            if (useMiles) {
                distVal = (int) Math.round(distM * 0.0006213711922373339);
                unit = "mi";
            } else {
                distVal = (int) Math.round(distM * 0.001);
                unit = "km";
            }

            // The bearing runs from the viewer to the glider, so the label says where the glider
            // lies as seen from here; for example, 315° becomes "NW".
            double bDeg = bearingDeg(myLat, myLon, g.lat, g.lon);
            String dirStr = compass8((float) bDeg);

            String distLine = "Distance: " + distVal + " " + unit + " " + dirStr;

            // Nearest airport from currently loaded airports (DrawnApt list)
            String airportLine = null;
            try {
                // The airport lookup has its own try block, so a failure here only drops the
                // airport line while the distance line still appears.
                AirportOverlayView aov = AirportOverlayView.getInstance(activity.getApplicationContext());
                if (aov != null) {
                    double g_alt = g.altM;
                    // A NaN or non-positive altitude is replaced by 3000 before the lookup, which
                    // is passed along with a 200 km range.
                    if (Float.isNaN((float) g_alt) || g_alt <= 0) g_alt = 3000;
                    double range_m = 200_000; // ~120 miles
                    ArrayList<AirportOverlayView.DrawnApt> nearby = aov.getNearbyForRadar(g.lat, g.lon, g_alt, range_m);
                    AirportOverlayView.Apt best = null;
                    double bestD = Double.MAX_VALUE;
                    if (nearby != null && !nearby.isEmpty()) {
                        // Keeps the entry with the smallest distance. A DrawnApt's own distM is
                        // reused unless it is NaN or not positive, in which case the distance is
                        // recomputed from the glider's position.
                        for (Object da : nearby) {
                            if (da == null) continue;
                            AirportOverlayView.Apt a = null;
                            double d = 0;
                            if (da instanceof AirportOverlayView.DrawnApt) {
                                AirportOverlayView.DrawnApt dd = (AirportOverlayView.DrawnApt) da;
                                a = dd.apt;
                                d = dd.distM;
                                if (a == null) continue;
                                if (Double.isNaN(d) || d <= 0) d = haversineM(g.lat, g.lon, a.lat, a.lon);
                            } else if (da instanceof AirportOverlayView.Apt) {
                                a = (AirportOverlayView.Apt) da;
                                d = haversineM(g.lat, g.lon, a.lat, a.lon);
                            } else {
                                continue;
                            }
                            if (d < bestD) { bestD = d; best = a; }
                        }
                        // With no airport name, only the id is shown, for example "Their Nearest
                        // Airport: KXYZ".
                        if (best != null) {
                            String nm = (best.name != null && !best.name.isEmpty()) ? best.name : "";
                            airportLine = "Their Nearest Airport: " + best.id + (nm.isEmpty() ? "" : " - " + nm);
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // The order is fixed: unit suffix, distance, airport (or "-"), and finally the course
            // prefix.
            StringBuilder sb = new StringBuilder();
            sb.append(" ft\n");
            sb.append(distLine).append("\n");
            if (airportLine != null) sb.append(airportLine).append("\n");
            else sb.append("Their Nearest Airport: -\n");
            sb.append("Course:  ");
            return sb.toString();
        } catch (Throwable t) {
            return " ft\nCourse:  ";
        }
    }

    /**
     * A string "distanceUnit" takes priority: a value starting with "mi" (any case) or equal to
     * "imperial" means miles, and anything else means km. Without it, the boolean "useMiles"
     * decides and defaults to miles, and any exception also yields miles.
     */
    private static boolean readMilesPref(Context ctx) {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            String k = p.getString("distanceUnit", null);
            if (k != null) {
                k = k.toLowerCase(Locale.US);
                return k.startsWith("mi") || k.equals("imperial");
            }
            return p.getBoolean("useMiles", true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Haversine distance in metres on a sphere of radius 6,371 km, using the atan2 form of the
     * central angle.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000.0;
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dphi = Math.toRadians(lat2 - lat1);
        double dlambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dphi/2) * Math.sin(dphi/2) +
                   Math.cos(phi1) * Math.cos(phi2) * Math.sin(dlambda/2) * Math.sin(dlambda/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, normalized to [0, 360) by adding 360
     * before the modulo; for example, an atan2 result of -45° becomes 315°.
     */
    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dlambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dlambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dlambda);
        double theta = Math.atan2(y, x);
        double bearing = (Math.toDegrees(theta) + 360) % 360;
        return bearing;
    }

    /**
     * Splits the circle into eight 45° sectors centred on each direction. The double modulo also
     * folds negative input, so -10 becomes 350, which gives "N".
     */
    private static String compass8(float deg) {
        float d = ((deg % 360) + 360) % 360;
        if (d < 22.5 || d >= 337.5) return "N";
        if (d < 67.5) return "NE";
        if (d < 112.5) return "E";
        if (d < 157.5) return "SE";
        if (d < 202.5) return "S";
        if (d < 247.5) return "SW";
        if (d < 292.5) return "W";
        return "NW";
    }
}
