package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * "Corkscrew" 3D view for the OGN glider tracker: a self-contained alternative to
 * {@link Glider3DRender}.
 *
 * <p>It draws nothing but dots on a tilted vertical plane, with <b>no</b> compass bearing and
 * <b>no</b> world map. The plane is anchored on the target glider. Left ↔ right is
 * west ↔ east at true metric scale; the vertical axis mixes height above the target with
 * the northward offset through a fixed tilt. The scale follows the cluster's extent.
 *
 * <p>Each glider's track history is drawn as a lightly smoothed trail, coloured by climb rate.
 */
public final class Glider3DCorkscrew {

    // Metres per degree of latitude (a degree of longitude scales by cos(lat)).
    private static final double M_PER_DEG_LAT = 111320.0;

    // Smallest half-extent of the view, so a cluster containing only the target still
    // has a stable scale rather than dividing by ~0.
    private static final double MIN_VIEW_RAD_M = 250.0;

    // A glider must lie within this horizontal / vertical distance of the target to be
    // drawn. The scale derives from the *included* points only, so excluding a far outlier
    // also stops it from compressing the cluster toward the middle.
    private static final double CLUSTER_HORIZ = 1500.0;   // metres horizontal
    private static final double CLUSTER_VERT  = 300.0;    // metres vertical

    // Tilt of the view plane: a point's screen depth is -Z·cos20° + Y·sin20°.
    private static final double SIN_TILT = 0.342;   // sin 20°
    private static final double COS_TILT = 0.940;   // cos 20°

    // OGN climbFpm is feet/min; convert to m/s for colouring and labels.
    private static final double FPM_TO_MPS = 0.00508;

    private Glider3DCorkscrew() {}

    /**
     * Colour gradient by climb rate (m/s): purple → blue → light blue → yellow →
     * orange → orange-red → red.
     */
    private static int climbColor(float climbFpm) {
        // Shown thresholds in m/s: e.g. 200 ft/min × 0.00508 = 1.016 m/s falls in the yellow band
        // (0.1 to 1.1). Each test is a strict upper bound, so a value exactly on a threshold takes
        // the next colour up. NaN fails every comparison and ends up red.
        float v = climbFpm * (float) FPM_TO_MPS;
        if (v < -2.0f) return 0xFF8A0066;   // strong sink  (purple)
        if (v < -1.0f) return 0xFF1A3CB0;   // sink         (blue)
        if (v < 0.1f)  return 0xFF66BBFF;   // neutral/flat (light blue)
        if (v < 1.1f)  return 0xFFFFFF20;   // light climb  (yellow)
        if (v < 2.1f)  return 0xFFFFC355;   // climb        (orange)
        if (v < 4.0f)  return 0xFFFF5500;   // strong climb (orange-red)
        return                0xFFFF0000;   // top          (red)
    }

    /**
     * Draw the corkscrew view into the full canvas for the identified target.
     *
     * @param targetId      target identifier, matched case-insensitively against each glider's id
     * @param myLat / myLon the querying device's own position; not used by this view
     * @param myAltM        the querying device's own altitude (m); not used by this view
     */
    public static void draw(Canvas canvas, int w, int h, ArrayList<OgnGlider> snapshot,
                            double myLat, double myLon, double myAltM,
                            String targetId,
                            Paint linePaint, Paint textPaint) {
        // Everything below runs inside one catch-all, so an exception partway through leaves a
        // partly drawn frame rather than propagating to the view.
        try {
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(0xFF000000);
            // The background is cleared first, so an empty or null snapshot still yields a black
            // frame instead of the previous one.
            canvas.drawRect(0, 0, w, h, linePaint);
            if (snapshot == null || snapshot.isEmpty()) return;
            linePaint.setAntiAlias(true);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.LEFT);

            // Resolve the target id to a glider in the snapshot (matched on the registered id).
            OgnGlider target = null;
            if (targetId != null) {
                int n = snapshot.size();
                for (int i = 0; i < n; i++) {
                    OgnGlider s = null;
                    // A failing element read is treated as a missing glider rather than aborting
                    // the scan.
                    try { s = snapshot.get(i); } catch (Throwable ignore) { s = null; }
                    if (s != null && s.id != null && targetId.equalsIgnoreCase(s.id)) {
                        target = s;
                        break;
                    }
                }
            }
            // Covers both a null targetId and an id absent from this snapshot.
            if (target == null) {
                drawCenteredMessage(canvas, w, h, "Target not in view", textPaint);
                return;
            }

            // Local flat metric plane anchored on the target: x = east, y = north.
            double cosLat = Math.cos(Math.toRadians(target.lat));
            // Clamping keeps mPerDegLon above zero near the poles, so east offsets stay finite
            // instead of collapsing to 0.
            if (cosLat < 0.001) cosLat = 0.001;
            double mPerDegLon = M_PER_DEG_LAT * cosLat;

            // Select the cluster: the target plus every glider with an id within the distance band.
            ArrayList<OgnGlider> cluster = new ArrayList<OgnGlider>();
            cluster.add(target);
            int n = snapshot.size();
            for (int i = 0; i < n; i++) {
                OgnGlider s = null;
                try { s = snapshot.get(i); } catch (Throwable ignore) { s = null; }
                // The target was already added first at index 0; skipping it by identity and again
                // by id keeps a duplicate record of the same id out of the cluster.
                if (s == null || s == target) continue;
                if (s.id == null) continue;
                if (target.id != null && target.id.equalsIgnoreCase(s.id)) continue;
                double dx = (s.lon - target.lon) * mPerDegLon;
                double dy = (s.lat - target.lat) * M_PER_DEG_LAT;
                if (Math.hypot(dx, dy) > CLUSTER_HORIZ) continue;
                // Both limits must hold: a glider 1 km away but 400 m higher is excluded.
                if (Math.abs((double) s.altM - target.altM) > CLUSTER_VERT) continue;
                cluster.add(s);
            }

            // Current positions and track histories in the target-anchored plane; every point
            // widens the view. A point's screen depth is -Z·cos20° + Y·sin20°, and X carries
            // west/east. Missing history points become NaN gaps.
            int ng = cluster.size();
            double[] gx = new double[ng];      // east offset (m)
            double[] gy = new double[ng];      // north offset (m)
            double[] gz = new double[ng];      // height above the target (m)
            float[] climb = new float[ng];     // climb rate (ft/min)
            double u[][] = new double[ng][];   // history east offsets (m)
            double v[][] = new double[ng][];   // history north offsets (m)
            double z[][] = new double[ng][];   // history heights above the target (m)
            float[][] cl = new float[ng][];    // history climb rates (ft/min)
            String[] lb = new String[ng];
            boolean[] isTgt = new boolean[ng];
            // Sentinels are overwritten by the target itself (offsets 0, depth 0), so min/max are
            // always finite and the horizon (depth 0) lies within the extent.
            double minU = 1e18, maxU = -1e18, minPr = 1e18, maxPr = -1e18;
            for (int i = 0; i < ng; i++) {
                OgnGlider s = cluster.get(i);
                gx[i] = (s.lon - target.lon) * mPerDegLon;
                gy[i] = (s.lat - target.lat) * M_PER_DEG_LAT;
                gz[i] = (double) s.altM - target.altM;
                climb[i] = s.climbFpm;
                lb[i] = (s.cn != null && s.cn.length() > 0) ? s.cn
                        : (s.id != null ? s.id : "?");
                isTgt[i] = (s == target);
                // Screen y grows downward, so height enters negatively: 100 m above the target
                // gives -94 px-metres of depth, placing it higher on screen; 100 m north adds
                // +34.2, pulling it lower.
                double pr = -gz[i] * COS_TILT + gy[i] * SIN_TILT;
                if (gx[i] < minU) minU = gx[i];
                if (gx[i] > maxU) maxU = gx[i];
                if (pr < minPr) minPr = pr;
                if (pr > maxPr) maxPr = pr;
                OgnGlider.TrackPoint[] orHist;
                OgnGlider.TrackPoint[] hist;
                try { orHist = s.historySnapshot(); } catch (Throwable th) { orHist = null; }
                // Falls back to the raw history if smoothing throws; history shorter than two
                // points yields no trail.
                try { hist = GenerateGPS2.generate(orHist); }
                catch (Throwable th) { hist = orHist; }
                if (hist == null || hist.length < 2) continue;
                int ph = hist.length;
                double[] uh = new double[ph], vh = new double[ph], zh = new double[ph];
                float[] ch = new float[ph];
                for (int p = 0; p < ph; p++) {
                    OgnGlider.TrackPoint nk = hist[p];
                    // Only uh carries the NaN; the draw loop tests x alone, so vh/zh/ch for that
                    // slot stay zero and are never read as a line end.
                    if (nk == null) { uh[p] = Double.NaN; continue; }
                    double hu = (nk.lon - target.lon) * mPerDegLon;
                    double hv = (nk.lat - target.lat) * M_PER_DEG_LAT;
                    float nAlt = nk.altM;
                    // A point without altitude is drawn at the glider's current height.
                    if (Float.isNaN(nAlt)) nAlt = s.altM;
                    double hz = (double) nAlt - target.altM;
                    double pp = -hz * COS_TILT + hv * SIN_TILT;   // screen depth
                    uh[p] = hu; vh[p] = hv; zh[p] = hz; ch[p] = nk.climbFpm;
                    if (hu < minU) minU = hu;
                    if (hu > maxU) maxU = hu;
                    if (pp < minPr) minPr = pp;
                    if (pp > maxPr) maxPr = pp;
                }
                u[i] = uh; v[i] = vh; z[i] = zh; cl[i] = ch;
            }

            // Scale + centre from the cluster extent, with a minimum half-extent.
            double cx = (minU + maxU) * 0.5;
            double cpr = (minPr + maxPr) * 0.5;
            double halfU = Math.max(MIN_VIEW_RAD_M, (maxU - minU) * 0.5);
            double halfPr = Math.max(MIN_VIEW_RAD_M, (maxPr - minPr) * 0.5);
            // 85% of the smaller fitting dimension keeps a margin. Example: w=1000, halfU=500 m →
            // 850/1000 = 0.85 px/m.
            double scale = Math.min((w * 0.85) / (2.0 * halfU), (h * 0.85) / (2.0 * halfPr));
            // Clamp bounds pixels per metre: at most 4 (so the 250 m minimum still fits within
            // 2000 px) and at least 0.02.
            if (scale > 4.0) scale = 4.0;
            if (scale < 0.02) scale = 0.02;
            double ox = w * 0.5 - cx * scale;
            // Origin places the cluster's midpoint at the canvas centre; depth 0 (target level)
            // maps to y = oy.
            double oy = h * 0.5 - cpr * scale;

            // Horizon reference line (depth 0).
            float horizonY = (float) oy;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1.0f);
            linePaint.setColor(0xFF222244);
            canvas.drawLine(0, horizonY, w, horizonY, linePaint);

            // History trails, smoothed with a 3-point moving average. Each segment is coloured
            // from the average climb of its two end points. Gaps (NaN px) break the line.
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < ng; i++) {
                double[] Ui = u[i];
                double[] Vi = v[i];
                double[] Zi = z[i];
                float[] Cli = cl[i];
                if (Ui == null || Ui.length < 2) continue;
                int ph = Ui.length;
                float[] pxs = new float[ph];
                float[] pys = new float[ph];
                for (int p = 0; p < ph; p++) {
                    pxs[p] = (float)(ox + Ui[p] * scale);
                    pys[p] = (float)(oy + (-Zi[p] * COS_TILT + Vi[p] * SIN_TILT) * scale);
                }
                // Light 3-point moving average on x/y; neighbours are clamped at the ends.
                float[] pxs2 = new float[ph];
                float[] pys2 = new float[ph];
                for (int p = 0; p < ph; p++) {
                    // Clamping at the ends weights the end point twice: first smoothed x = (2·x0 +
                    // x1)/3.
                    int p0 = p - 1; if (p0 < 0) p0 = 0;
                    int p1 = p + 1; if (p1 >= ph) p1 = ph - 1;
                    // A NaN neighbour makes this average NaN, so a single gap removes up to three
                    // smoothed points and the segments touching them.
                    pxs2[p] = (pxs[p0] + pxs[p] + pxs[p1]) / 3.0f;
                    pys2[p] = (pys[p0] + pys[p] + pys[p1]) / 3.0f;
                }
                linePaint.setStrokeWidth(isTgt[i] ? 4.5f : 3.0f);
                for (int p = 1; p < ph; p++) {
                    if (Float.isNaN(pxs2[p]) || Float.isNaN(pxs2[p - 1])) continue;
                    // Segment colour averages the climbs of both end points, so colour changes
                    // smoothly along the trail.
                    linePaint.setColor(climbColor((Cli[p] + Cli[p - 1]) * 0.5f));
                    canvas.drawLine(pxs2[p - 1], pys2[p - 1],
                            pxs2[p], pys2[p], linePaint);
                }
            }

            // Current positions on the same plane as the trails. The target gets a larger
            // dot with a white ring.
            for (int i = 0; i < ng; i++) {
                float px = (float)(ox + gx[i] * scale);
                float py = (float)(oy + (-gz[i] * COS_TILT + gy[i] * SIN_TILT) * scale);
                int col = climbColor(climb[i]);
                float r = isTgt[i] ? 18f : 12f;
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(col);
                canvas.drawCircle(px, py, r, linePaint);
                if (isTgt[i]) {
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setStrokeWidth(3f);
                    linePaint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(px, py, r + 4f, linePaint);
                }
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setTextSize(isTgt[i] ? 38f : 30f);
                canvas.drawText(lb[i], px + r + 6f, py - 6f, textPaint);
                double climbMs = climb[i] * FPM_TO_MPS;
                // Rounds to tenths with an explicit sign: -1.26 m/s → tenths -13 → "-1.3 m/s";
                // values rounding to 0 show "0.0 m/s" without a sign.
                int tenths = (int) Math.round(climbMs * 10);
                String cText = Double.isNaN(climbMs) ? ""
                        : ((tenths > 0 ? "+" : tenths < 0 ? "-" : "") + (Math.abs(tenths) / 10)
                                + "." + (Math.abs(tenths) % 10) + " m/s");
                textPaint.setColor(col);
                textPaint.setTextSize(isTgt[i] ? 30f : 24f);
                canvas.drawText(cText, px + r + 6f, py + 28f, textPaint);
            }

            textPaint.setColor(0xFFAAAAAA);
            textPaint.setTextSize(22f);
            // The larger half-extent is reported so the label covers the wider axis.
            int halfViewM = (int) Math.round(Math.max(halfU, halfPr));
            canvas.drawText("view ±" + halfViewM + " m", 12, 28, textPaint);
            String title = "target " + ((target.cn != null && target.cn.length() > 0)
                    ? target.cn : (target.id != null ? target.id : "?"));
            canvas.drawText(title, 12, 56, textPaint);

        } catch (Throwable ignore) {
            // Never crash the app.
        }
    }

    /**
     * Leaves alignment back at LEFT because the shared paint is reused by draw for labels.
     */
    private static void drawCenteredMessage(Canvas canvas, int w, int h, String msg, Paint p) {
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(36f);
        canvas.drawText(msg, w * 0.5f, h * 0.5f, p);
        p.setTextAlign(Paint.Align.LEFT);
    }
}
