package com.calbevex.compassdot.horizon;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts synthetic, interpolated intermediate points inside bend segments of a
 * decoded OGN track to make sharp turns smoother when rendered.
 *
 * Works directly with {@link OgnGlider.TrackPoint}
 * ({lat, lon, climbFpm, altM, ts}) so the output drops straight into the existing
 * per-track rendering pipeline.
 *
 * Controlled by a simple on/off switch ({@link #smoothingEnabled}).
 */
public final class GenerateGPS2 {

    private static final double EARTH_M = 6.371E06;

    /**
     * Global on/off switch for bend smoothing. When false, {@link #generate} is a
     * no-op pass-through (returns the input array unchanged). Defaults to on.
     * <p>Volatile so a change is seen by the next call from any thread.</p>
     */
    public static volatile boolean smoothingEnabled = true;

    private GenerateGPS2() {
    }

    /**
     * Returns a smoothed copy of {@code points}. Each sharp-bend segment gets
     * synthetic interpolated points inserted.
     *
     * Never throws: if anything goes wrong (or there are too few points / smoothing
     * is disabled) the original array is returned unchanged.
     */
    public static OgnGlider.TrackPoint[] generate(OgnGlider.TrackPoint[] points) {
        try {
            if (!smoothingEnabled) {
                return points;
            }
            if (points == null || points.length < 3) {
                return points;
            }
            List<OgnGlider.TrackPoint> out = new ArrayList<>(points.length * 2);
            out.add(points[0]);

            for (int i = 1; i < points.length - 1; i++) {
                OgnGlider.TrackPoint a = points[i - 1];
                OgnGlider.TrackPoint b = points[i];
                OgnGlider.TrackPoint c = points[i + 1];
                // A null neighbour means no bend angle can be computed; b is still kept when
                // present so no real point is lost.
                if (a == null || b == null || c == null) {
                    if (b != null) out.add(b);
                    continue;
                }

                double h1 = bearingDeg(a.lat, a.lon, b.lat, b.lon);
                double h2 = bearingDeg(b.lat, b.lon, c.lat, c.lon);
                // The raw difference can be near plus or minus 360 across north; folding it into
                // -180..180 gives the true turn, e.g. 350 to 10 becomes +20, not -340.
                double hd = normalize180(h2 - h1);
                double angle = Math.abs(hd);
                // A positive difference is a clockwise (right) turn; dir mirrors the offsets for
                // left turns.
                int dir = hd >= 0 ? 1 : -1;

                double[] intercepts = pickIntercepts(angle);
                // The real vertex always precedes its synthetic points, so each bend's inserts
                // follow b and come before c.
                out.add(b);
                if (intercepts.length == 0) continue;

                int n = intercepts.length + 1;
                double distM = haversineM(b.lat, b.lon, c.lat, c.lon);
                // Coincident points give zero distance and no usable geometry, and a NaN distance
                // fails the first test anyway, so no synthetic points are added.
                if (!(distM > 0) || Double.isNaN(distM)) continue;

                long t0 = b.ts;
                long t1 = c.ts;
                long tRange = t1 - t0;
                float dCV = c.climbFpm - b.climbFpm;
                if (Float.isNaN(dCV)) dCV = 0f;

                // Altitude interpolates linearly between the bend vertex b and
                // the next real vertex c only when both ends are known. Otherwise
                // synthetic points get NaN altitude, so altitude-unknown tracks
                // don't get a fabricated altitude trace.
                boolean hasAlt = !Float.isNaN(b.altM) && !Float.isNaN(c.altM);
                float altM0 = b.altM;
                float dAlt = hasAlt ? (c.altM - b.altM) : 0f;

                for (int j = 0; j < intercepts.length; j++) {
                    // Points are spaced evenly along b to c: with 5 intercepts n is 6, so offsets
                    // sit at 1/6 to 5/6 of distM and of the time and climb ranges.
                    double propHL = (j + 1) / (double) n;
                    double dmJ = propHL * distM;
                    // Each offset turns the bearing further from h2 toward the turn side, so the
                    // synthetic points bow out on the same side the track bends instead of lying
                    // on the straight b-to-c chord.
                    double bearing = h2 + dir * intercepts[j];
                    double[] ll = projectDeg(b.lat, b.lon, dmJ, bearing);
                    // Timestamps stay between b.ts and c.ts, so output order by time is kept when
                    // c.ts is not before b.ts.
                    long ts = t0 + (long) (tRange * propHL);
                    float cv = b.climbFpm + (float) (dCV * propHL);
                    float alt = hasAlt ? (altM0 + (float) (dAlt * propHL))
                            : Float.NaN;
                    out.add(new OgnGlider.TrackPoint(ts, ll[0], ll[1], cv, alt));
                }
            }
            // The first and last points are added outside the loop because they have no neighbour
            // on one side to form a bend.
            out.add(points[points.length - 1]);
            return out.toArray(new OgnGlider.TrackPoint[0]);
        } catch (Throwable ignored) {
            // Any unexpected failure degrades gracefully to the raw track.
            return points;
        }
    }

    /**
     * Maps the absolute heading change in degrees to bearing offsets for the points inserted after
     * b; sharper turns get more and larger offsets. Turns of 20 degrees or less return an empty
     * array, so nothing is inserted.
     */
    private static double[] pickIntercepts(double angle) {
        if (angle > 160) return new double[] {40, 62, 90, 120, 144};
        if (angle > 140) return new double[] {37, 60, 80, 104, 124};
        if (angle > 120) return new double[] {38, 58, 75, 93, 110};
        if (angle > 100) return new double[] {30, 46, 62, 79, 92};
        if (angle > 80)  return new double[] {22, 35, 53, 70};
        if (angle > 70)  return new double[] {11, 25, 46, 60};
        if (angle > 60)  return new double[] {15, 25, 41, 53};
        if (angle > 50)  return new double[] {3, 16, 33, 44};
        if (angle > 40)  return new double[] {4, 15, 30};
        if (angle > 30)  return new double[] {13, 22};
        if (angle > 20)  return new double[] {15};
        return new double[] {};
    }

    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double la1 = Math.toRadians(lat1);
        double la2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) -
                Math.sin(la1) * Math.cos(la2) * Math.cos(dLon);
        double brng = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives -180..180; shifting negatives makes the result a compass bearing in 0..360.
        if (brng < 0) brng += 360;
        return brng;
    }

    private static double normalize180(double x) {
        // Java's % keeps the sign of x, so r lies in -360..360 before the two corrections bring it
        // into -180..180.
        double r = x % 360;
        if (r > 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2 - lat1);
        double Δλ = Math.toRadians(lon2 - lon1);
        double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2) +
                Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        // The atan2 form stays accurate for very small separations, which bend segments usually
        // are.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_M * c;
    }

    private static double[] projectDeg(double lat, double lon, double distM, double bearingDeg) {
        double φ1 = Math.toRadians(lat);
        double λ1 = Math.toRadians(lon);
        double θ = Math.toRadians(bearingDeg);
        double δ = distM / EARTH_M;
        double φ2 = Math.asin(Math.sin(φ1) * Math.cos(δ) +
                Math.cos(φ1) * Math.sin(δ) * Math.cos(θ));
        double λ2 = λ1 + Math.atan2(Math.sin(θ) * Math.sin(δ) * Math.cos(φ1),
                Math.cos(δ) - Math.sin(φ1) * Math.sin(φ2));
        return new double[] {Math.toDegrees(φ2), Math.toDegrees(λ2)};
    }
}
