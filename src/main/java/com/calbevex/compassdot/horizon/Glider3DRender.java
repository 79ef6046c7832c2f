package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a top-down view of the tracked glider AND every other glider within
 * cluster range — so you can see formation context (who else is near the
 * target). Renders the target in bold yellow at center, nearby gliders in
 * identity color behind.
 *
 * View radius auto-adjusts based on how widely-spread the displayed
 * cluster is — more spread out clusters get wider view.
 */
public final class Glider3DRender {

    /**
     * Mean Earth radius in meters, used by the flat (equirectangular) projection in projectXY.
     */
    private static final double EARTH_M = 6_371_000.0;
    private static final double M_TO_FT = 3.2808;
    // Minimum view radius regardless of cluster size.
    private static final double MIN_VIEW_RADIUS_M = 500.0; // Ensures we don't have div-by-zero/flat lines
    private static final double MARGIN_FACTOR = 1.3;
    // Filter out gliders too far from target in BOTH horizontal and vertical
    private static final double CLUSTER_HORIZ_M = 1_500.0; // ~0.9 mi
    private static final double CLUSTER_VERT_M  = 300.0;   // ~1000 ft

    private Glider3DRender() {}

    /** User-tunable zoom multiplier. */
    public static volatile float zoom = 1.0f;

    /**
     * Paints black, then the target centered, then every glider within 1500 m horizontally and 300
     * m vertically of it. Returns early with a message on empty input or a missing target; any
     * throw ends in a "render error" label.
     */
    public static void draw(Canvas cv, int w, int h,
                            ArrayList<OgnGlider> gliders,
                            double myLat, double myLon, double myAltM,
                            String targetId,
                            Paint fillPaint, Paint textPaint) {
        try {
            // Always paint black first.
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xFF000000);
            cv.drawRect(0, 0, w, h, fillPaint);
            if (gliders == null || gliders.isEmpty()) {
                safeMsg(cv, w, h, "No data", textPaint);
                return;
            }

            OgnGlider target = null;
            if (targetId != null) {
                for (int i = 0; i < gliders.size(); i++) {
                    OgnGlider g = gliders.get(i);
                    if (g == null || g.id == null) continue;
                    // Target ids match case-insensitively; the first match wins.
                    if (targetId.equalsIgnoreCase(g.id)) { target = g; break; }
                }
            }
            if (target == null) {
                safeMsg(cv, w, h, "Target not in view", textPaint);
                return;
            }

            // Cosine of the target's latitude shrinks longitude degrees to east meters. It is
            // computed once and reused for every glider and trail point.
            double cosLat = Math.cos(Math.toRadians(target.lat));

            // First pass: compute each glider's offset from target and find
            // the max offset (used to auto-size the view so every cluster
            // member fits on screen).
            List<OgnGlider> cluster = new ArrayList<>();
            cluster.add(target);
            double maxOffset = 0.0;
            for (int i = 0; i < gliders.size(); i++) {
                OgnGlider g = gliders.get(i);
                if (g == null || g.id == null || g == target) continue;
                // Skips duplicate entries that carry the target's id, so the target is never drawn
                // twice.
                if (target.id != null && target.id.equalsIgnoreCase(g.id)) continue;
                double[] xy = projectXY(target.lat, target.lon, g.lat, g.lon, cosLat);
                double d = Math.hypot(xy[0], xy[1]);
                if (d > CLUSTER_HORIZ_M) continue;
                // Both limits must hold. A glider 200 m away but 400 m above the target stays out.
                if (Math.abs(g.altM - target.altM) > CLUSTER_VERT_M) continue;
                cluster.add(g);
                if (d > maxOffset) maxOffset = d;
            }

            // Example: farthest member at 1000 m gives 1300 m; a lone target (maxOffset 0) gives
            // the 500 m floor.
            double targetViewRadiusM = Math.max(maxOffset * MARGIN_FACTOR, MIN_VIEW_RADIUS_M);

            // Compute drawing geometry.
            int margin = 20;
            int innerW = w - 2 * margin;
            int plotTop = 60;
            int plotBot = h - 30;
            int innerH = plotBot - plotTop;
            int squareSize = Math.min(innerW, innerH);
            // Keeps the plot at least 80 px across on tiny canvases, even if it then overruns the
            // area.
            if (squareSize < 80) squareSize = 80;
            int cx = w / 2;
            int cy = plotTop + squareSize / 2;
            double halfSquare = squareSize / 2.0;
            double zoomFactor = zoom;
            // Pixels per meter. Example: a 400 px square with a 500 m radius at zoom 1 gives
            // 200/500 = 0.4 px/m. The zoom field is read once per frame, so a change mid-draw
            // cannot mix scales.
            double scale = halfSquare / targetViewRadiusM * zoomFactor;

            // Compass ring
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(1.0f);
            fillPaint.setColor(0xFF333333);
            cv.drawCircle(cx, cy, (float) halfSquare, fillPaint);
            cv.drawCircle(cx, cy, (float) (zoomFactor / 4.0), fillPaint);
            cv.drawLine(cx, (float) (cy - halfSquare), cx, (float) (cy + halfSquare), fillPaint);
            cv.drawLine((float) (cx - halfSquare), cy, (float) (cx + halfSquare), cy, fillPaint);
            textPaint.setColor(0xFFAAAAAA);
            textPaint.setTextSize(18);
            cv.drawText("N", cx - 6, (float) (cy - halfSquare - 4), textPaint);

            // Title: "Toward <callsign>"
            String callsign = (target.cn != null && target.cn.length() > 0) ? target.cn : target.id;
            int targetAltFt = (int) Math.round(target.altM * M_TO_FT);
            int relDeltaFt = (int) Math.round((target.altM - myAltM) * M_TO_FT);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(22);
            String sign = relDeltaFt >= 0 ? "+" : "";
            String relStr = sign + relDeltaFt + " ft";
            cv.drawText("Toward " + callsign
                    + "   " + targetAltFt + " ft  (" + relStr + " rel)",
                    20, 28, textPaint);

            // Cluster info + scale
            textPaint.setTextSize(16);
            textPaint.setColor(0xFFCCCCCC);
            cv.drawText("Cluster: " + cluster.size()
                    + " gliders   View \u00b1" + (int) Math.round(targetViewRadiusM) + " m",
                    20, 50, textPaint);
            // Picks a round scale-bar length below the view radius, so the bar fits inside the
            // plot at zoom 1.
            int scaleM = (targetViewRadiusM > 800) ? 500
                   : (targetViewRadiusM > 400) ? 200
                   : (targetViewRadiusM > 200) ? 100
                   : 50;
            // Converts the bar length to pixels with the same scale as the glider positions.
            float scalePx = (float) (scaleM * scale);
            float sx = 20, sy = h - 12;
            fillPaint.setColor(0xFFAAAAAA);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(2.0f);
            cv.drawLine(sx, sy, sx + scalePx, sy, fillPaint);
            cv.drawLine(sx, sy - 4, sx, sy + 4, fillPaint);
            cv.drawLine(sx + scalePx, sy - 4, sx + scalePx, sy + 4, fillPaint);
            textPaint.setTextSize(14);
            textPaint.setColor(0xFFAAAAAA);
            cv.drawText(scaleM + " m", sx + scalePx + 6, sy + 5, textPaint);

            // Draw non-target cluster members first (behind).
            for (int i = 0; i < cluster.size(); i++) {
                OgnGlider g = cluster.get(i);
                if (g == target) continue;
                drawGlider(cv, g, target, cosLat, cx, cy, scale, fillPaint, textPaint, false);
                drawTrail(cv, g, target, cosLat, cx, cy, scale, fillPaint);
            }
            // Draw the target on top in bold yellow.
            drawGlider(cv, target, target, cosLat, cx, cy, scale, fillPaint, textPaint, true);
            drawTrail(cv, target, target, cosLat, cx, cy, scale, fillPaint);
        } catch (Throwable t) {
            // Last-ditch safety — if anything throws, paint a minimal
            // error label so the user at least knows something.
            try { safeMsg(cv, w, h, "render error", textPaint); } catch (Throwable ignored) {}
        }
    }

    private static void safeMsg(Canvas cv, int w, int h, String msg, Paint p) {
        p.setColor(0xFFFFFFFF);
        p.setTextSize(20);
        cv.drawText(msg, 20, h / 2f, p);
    }

    /**
     * Positions g relative to the target, so the target itself always lands at (cx, cy).
     */
    private static void drawGlider(Canvas cv, OgnGlider g, OgnGlider target,
                                   double cosLat, int cx, int cy, double scale,
                                   Paint fillPaint, Paint textPaint, boolean isTarget) {
        double[] xy = projectXY(target.lat, target.lon, g.lat, g.lon, cosLat);
        float sx = (float) (cx + xy[0] * scale);
        float sy = (float) (cy - xy[1] * scale);
        int color = isTarget ? 0xFFFFFF00 : colorFor(g.id);
        float radius = isTarget ? 18 : 12;

        // Heading tick
        if (!Float.isNaN(g.courseDeg)) {
            double hdg = Math.toRadians(g.courseDeg);
            // Course is clockwise from north: sin gives east and cos gives north, negated for
            // screen y. The tick is 2.5 radii long.
            float tx = (float) (sx + Math.sin(hdg) * radius * 2.5);
            float ty = (float) (sy - Math.cos(hdg) * radius * 2.5);
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(2.0f);
            cv.drawLine(sx, sy, tx, ty, fillPaint);
        }

        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        cv.drawCircle(sx, sy, radius, fillPaint);

        // Callsign label (big) + alt delta (small) below the glider
        String cn = (g.cn != null && g.cn.length() > 0) ? g.cn : g.id;
        if (cn == null) cn = "?";
        textPaint.setColor(color);
        textPaint.setTextSize(isTarget ? 36 : 28);
        cv.drawText(cn, sx + radius + 3, sy + 4, textPaint);
        // Altitude is relative to the target, not to own position as in the title.
        int dFt = (int) Math.round((g.altM - target.altM) * M_TO_FT);
        textPaint.setTextSize(11);
        textPaint.setColor(0xFFCCCCCC);
        cv.drawText((dFt >= 0 ? "+" : "") + dFt + " ft", sx + radius + 3, sy + 16, textPaint);
    }

    /**
     * Flat-earth approximation, good for the short cluster distances. Returns [east, north] meters
     * from the reference point.
     */
    private static double[] projectXY(double refLat, double refLon,
                                      double lat, double lon, double cosLat) {
        double dLat = Math.toRadians(lat - refLat);
        double dLon = Math.toRadians(lon - refLon);
        double x = dLon * EARTH_M * cosLat;
        double y = dLat * EARTH_M;
        return new double[]{x, y};
    }

    private static int colorFor(String id) {
        if (id == null) return 0xFF66CCFF;
        int h = id.hashCode();
        // Each channel is 96 + 0..127, i.e. 96..223, so identity colors are never too dark on
        // black. The same id always yields the same color.
        int r = 96 + ((h >> 16) & 0x7F);
        int g = 96 + ((h >> 8)  & 0x7F);
        int b = 96 + ((h >> 0)  & 0x7F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Draws the recent history of a glider as a thin polyline in the same
     * relative coordinate frame, using the glider's history snapshot.
     */
    private static void drawTrail(Canvas cv, OgnGlider g, OgnGlider target,
                                  double cosLat, int cx, int cy, double scale,
                                  Paint fillPaint) {
        try {
            if (g == null || target == null) return;
            OgnGlider.TrackPoint[] snap = g.historySnapshot();
            // A line needs at least two points.
            if (snap == null || snap.length < 2) return;

            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(0xFF80E0FF); // light blue line
            fillPaint.setStrokeWidth(1.5f);

            // NaN marks "no previous point", so the first valid point starts the polyline. Null
            // points are skipped, which joins their neighbours directly.
            float px = Float.NaN, py = Float.NaN;
            for (int i = 0; i < snap.length; i++) {
                OgnGlider.TrackPoint p = snap[i];
                if (p == null) continue;
                double[] xy = projectXY(target.lat, target.lon, p.lat, p.lon, cosLat);
                // projectXY returns [east, north] in meters; screen y grows downward,
                // so gx = cx + east*scale, gy = cy - north*scale (same as drawGlider)
                float gx = (float) (cx + xy[0] * scale);
                float gy = (float) (cy - xy[1] * scale);
                if (!Float.isNaN(px)) cv.drawLine(px, py, gx, gy, fillPaint);
                px = gx; py = gy;
            }
        } catch (Throwable ignored) { /* never let one trail kill the frame */ }
    }
}
