package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.calbevex.compassdot.R;

import java.util.ArrayList;

/**
 * Background scanner that turns OGN glider climbs into thermal markers.
 * Every 10 s it looks at gliders within 8 mi of own position, flying at
 * most 110 kn, with at least 4 history points. Each run of consecutive
 * points climbing faster than 1.5 kn that lasts at least 4 s and covers at
 * least 80 m yields a QTP at the run's midpoint. The QTP is shifted along
 * the wind axis (WindBridge, "from" direction + speed in kn) by
 * |ΔH| × 0.7 × wind / (1.3 × climb) to give the bingo position; with no
 * wind the bingo stays on the QTP.
 *
 * Markers within 1000 yd of each other collapse into one per scan.
 *
 * Labels: "%.1f kn / %d min" (climb rate / age) below the orange icon.
 *
 * Drawing: {@link #drawAll} paints lift segments, airspace, the map target
 * line and whatever is in `currentMarkers`.
 */
public final class ThermalMarkerService {

    private static final String TAG = "ThermalMarker";

    // ─── Tunables ──────────────────────────────────────────────────
    private static final double SPEED_MAX_KTS    = 110.0;
    /**
     * 8 statute miles × 1609.34 m.
     */
    private static final double RADIUS_MAX_M     = 12874.72;         // 8 mi
    private static final double LIFT_MIN_KN      = 1.5;
    /**
     * Feet per minute in one knot; 1.5 kn × 101.27 ≈ 151.9 ft/min lift floor.
     */
    private static final double FPM_PER_KN       = 101.2685914;
    private static final double LIFT_MIN_FPM     = LIFT_MIN_KN * FPM_PER_KN;
    private static final long   THERMAL_MIN_DURATION_MS = 4_000L;
    private static final double THERMAL_MIN_LEN_M = 80.0;
    /**
     * 1000 yd × 0.9144 m.
     */
    private static final double DEDUPE_M         = 914.4;            // 1000 yd
    private static final long   SCAN_PERIOD_MS   = 10_000L;
    private static final double EARTH_M          = 6_371_000.0;
    /** If two near-coincident bingos have timestamps more than this far
     *  apart, the newer one replaces the older even if its lift is
     *  smaller. Within this window the stronger climb wins. */
    private static final long   DEDUPE_NEWER_WINS_MS = 120_000L; // 2 min

    // ─── Public marker record ──────────────────────────────────────
    public static final class BingoMarker {
        public final double lat, lon;
        public final double qtpLat, qtpLon, qtpAltM;
        public final double liftFpm;
        public final long   ts;
        BingoMarker(double lat, double lon,
                    double qtpLat, double qtpLon, double qtpAltM,
                    double liftFpm, long ts) {
            this.lat = lat; this.lon = lon;
            this.qtpLat = qtpLat; this.qtpLon = qtpLon; this.qtpAltM = qtpAltM;
            this.liftFpm = liftFpm; this.ts = ts;
        }
    }

    private static volatile Context    appCtx            = null;
    /**
     * Guards start() so only one scanner thread is ever created.
     */
    private static volatile boolean    started           = false;

    /** Latest scan output — swapped atomically. Drawn from UI thread. */
    static volatile BingoMarker[] currentMarkers = new BingoMarker[0];

    /** Cached orange icon — decoded once, used by every bingo draw. */
    private static volatile Bitmap orangeIcon = null;

    /** Debug counters for the scan / draw pipeline (tk/gl/q/bg/drw/err). */
    public static volatile int dbgTickCount    = 0;
    public static volatile int dbgGliderCount  = 0;
    public static volatile int dbgQualifiedCount = 0;
    public static volatile int dbgBingoCount   = 0;
    public static volatile int dbgDrawCount    = 0;
    public static volatile int dbgErrCount     = 0;
    public static volatile String dbgLastErr   = "";

    // Paints
    private static final Paint labelPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint labelShadow  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint liftPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint iconPaint    = new Paint();
    private static final Paint hudPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint hudShadow    = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        labelPaint.setColor(0xFFFFA000); // amber
        labelPaint.setTextSize(22f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelShadow.setColor(0xFF000000);
        labelShadow.setTextSize(22f);
        labelShadow.setTextAlign(Paint.Align.CENTER);
        labelShadow.setShadowLayer(3f, 0f, 0f, 0xFF000000);
        liftPaint.setColor(0xFF22DD22); // green
        liftPaint.setStrokeWidth(4f);
        liftPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setAntiAlias(true);
        hudPaint.setColor(0xFFFFAA33);
        hudPaint.setTextSize(20f);
        hudPaint.setTextAlign(Paint.Align.LEFT);
        hudShadow.setColor(0xFF000000);
        hudShadow.setTextSize(20f);
        hudShadow.setTextAlign(Paint.Align.LEFT);
        hudShadow.setStrokeWidth(3f);
        hudShadow.setStyle(Paint.Style.STROKE);
    }

    public static synchronized void start(Context ctx) {
        if (started || ctx == null) return;
        // Keeps the application context when there is one, so the long-lived static field does not
        // hold an Activity.
        appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        started = true;
        Thread t = new Thread(new ScannerLoop(), "ThermalMarkerScanner");
        // A daemon thread at minimum priority, so it never keeps the process alive or competes
        // with drawing.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        Log.i(TAG, "v80bc scanner started");
    }

    public static BingoMarker[] snapshot() { return currentMarkers; }

    // ─── Background scanner ─────────────────────────────────────────
    private static class ScannerLoop implements Runnable {
        @Override public void run() {
            while (true) {
                try {
                    scanOnce();
                    // Run the own-thermal scanner right after the snapshot
                    // is published.
                    OwnThermalScan.scanAndMerge();
                } catch (Throwable t) {
                    dbgErrCount++;
                    dbgLastErr = t.getClass().getSimpleName();
                    Log.e(TAG, "scan err", t);
                }
                // An interrupt ends the loop for good; start() cannot restart it because started
                // stays true.
                try { Thread.sleep(SCAN_PERIOD_MS); } catch (InterruptedException e) { return; }
            }
        }
    }

    private static void scanOnce() {
        dbgTickCount++;
        if (appCtx == null) return;
        OgnTracker ogn = OgnTracker.getInstance(appCtx);
        if (ogn == null) return;
        ArrayList<OgnGlider> gs = ogn.snapshot();
        // With no gliders the published markers are cleared, so stale bingos vanish on the next
        // draw.
        if (gs == null || gs.isEmpty()) { dbgGliderCount = 0; currentMarkers = new BingoMarker[0]; return; }
        dbgGliderCount = gs.size();
        double myLat = ogn.getMyLat();
        double myLon = ogn.getMyLon();
        ArrayList<BingoMarker> out = new ArrayList<BingoMarker>();
        int qualifiedCount = 0;
        for (int i = 0; i < gs.size(); i++) {
            OgnGlider g = gs.get(i);
            if (g == null) continue;
            if (g.speedKts > SPEED_MAX_KTS) continue;
            double d = haversineM(myLat, myLon, g.lat, g.lon);
            if (d > RADIUS_MAX_M) continue;
            OgnGlider.TrackPoint[] hist = g.historySnapshot();
            // Fewer than 4 points cannot form a usable climb run, so the glider is not counted as
            // qualified.
            if (hist == null || hist.length < 4) continue;
            qualifiedCount++;
            // Each maximal run of points climbing faster than 1.5 kn
            // (151.9 ft/m) is a candidate thermal.
            int segStart = -1, segEnd = -1;
            for (int k = 0; k < hist.length; k++) {
                // Strictly greater than the floor; a point at exactly 151.9 ft/min ends a run.
                if (hist[k].climbFpm > LIFT_MIN_FPM) {
                    if (segStart == -1) segStart = k;
                    segEnd = k;
                } else {
                    // A run needs at least two points (segEnd > segStart), so a single climbing
                    // point is dropped.
                    if (segStart != -1 && segEnd > segStart) {
                        BingoMarker m = finishSegment(g, hist, segStart, segEnd);
                        if (m != null) out.add(m);
                    }
                    segStart = -1; segEnd = -1;
                }
            }
            // Flushes a run still open at the end of the history, which is the glider's current
            // climb.
            if (segStart != -1 && segEnd > segStart) {
                BingoMarker m = finishSegment(g, hist, segStart, segEnd);
                if (m != null) out.add(m);
            }
        }
        dbgQualifiedCount = qualifiedCount;
        // Dedupe — within the same 1000 yd cluster the newer marker wins
        // when the two are more than DEDUPE_NEWER_WINS_MS apart, otherwise
        // the stronger climb wins.
        ArrayList<BingoMarker> deduped = new ArrayList<BingoMarker>();
        for (int i = 0; i < out.size(); i++) {
            BingoMarker a = out.get(i);
            boolean dropped = false;
            // Each marker is compared against the clusters already kept, in scan order, and joins
            // the first one within 914.4 m of its QTP; a cluster keeps the position of its current
            // winner.
            for (int j = 0; j < deduped.size(); j++) {
                BingoMarker b = deduped.get(j);
                double d = haversineM(a.qtpLat, a.qtpLon, b.qtpLat, b.qtpLon);
                if (d < DEDUPE_M) {
                    long dt = a.ts - b.ts;
                    // Markers more than 2 min apart: the newer wins even if weaker. Within 2 min:
                    // only a strictly stronger climb replaces, so ties keep the first marker.
                    if (Math.abs(dt) > DEDUPE_NEWER_WINS_MS) {
                        if (a.ts > b.ts) deduped.set(j, a);
                    } else if (a.liftFpm > b.liftFpm) {
                        deduped.set(j, a);
                    }
                    dropped = true;
                    break;
                }
            }
            if (!dropped) deduped.add(a);
        }
        currentMarkers = deduped.toArray(new BingoMarker[0]);
        dbgBingoCount = currentMarkers.length;
    }

    static BingoMarker finishSegment(OgnGlider g,
                                             OgnGlider.TrackPoint[] hist,
                                             int from, int to) {
        // Assumes history points are in time order; a reversed run gives a negative duration and
        // is rejected.
        long dur = hist[to].ts - hist[from].ts;
        double len = 0.0;
        for (int k = from; k < to; k++) {
            len += haversineM(hist[k].lat, hist[k].lon,
                              hist[k + 1].lat, hist[k + 1].lon);
        }
        double avgClimb = 0.0;
        for (int k = from; k <= to; k++) avgClimb += hist[k].climbFpm;
        // Plain mean of point climb rates in ft/min; the count is never zero because to > from.
        avgClimb /= (to - from + 1);

        // Written as !(len >= …) so a NaN length from bad coordinates also rejects the segment.
        if (dur < THERMAL_MIN_DURATION_MS || !(len >= THERMAL_MIN_LEN_M)) return null;

        // QTP — midpoint of the climb segment. Its altitude falls back to
        // the glider's current altitude when missing.
        int midIdx = (from + to) / 2;
        OgnGlider.TrackPoint mp = hist[midIdx];
        double gliderAlt = mp.altM;
        // A NaN altitude on the midpoint falls back to the glider's present altitude.
        if (Float.isNaN((float) gliderAlt)) gliderAlt = g.altM;

        // Bingo: QTP shifted along the wind axis.
        double bingoLat = mp.lat;
        double bingoLon = mp.lon;
        double[] bingoXY = computeBingoLatLon(mp.lat, mp.lon, gliderAlt, avgClimb, g.altM);
        bingoLat = bingoXY[0];
        bingoLon = bingoXY[1];

        return new BingoMarker(bingoLat, bingoLon, mp.lat, mp.lon, gliderAlt, avgClimb, mp.ts);
    }

    /**
     * Compute synthetic bingo position:
     *   distance = |ΔH| × 0.7 × wind / (1.3 × climb)
     * with climb in kn. When the glider is above the QTP the bingo lies
     * toward the direction the wind comes FROM, otherwise the opposite way.
     *
     * Returns {lat, lon}. Collapses to QTP when wind or climb is unavailable.
     */
    private static double[] computeBingoLatLon(double qtpLat, double qtpLon,
                                               double qtpAltM, double climbFpm,
                                               double glAltM) {
        Context ctx = appCtx;
        int windKn = WindBridge.getWindSpeedKn(ctx);
        int windFromDeg = WindBridge.getWindFromDeg(ctx);
        // No wind or no positive climb leaves the bingo on the QTP.
        if (windKn <= 0 || climbFpm <= 0) return new double[]{qtpLat, qtpLon};
        double climbKn = climbFpm / FPM_PER_KN;
        double dH = Math.abs(glAltM - qtpAltM);
        // Example: 300 m above the QTP, 10 kn wind, 3 kn climb → 300 × 7 / 3.9 ≈ 538 m.
        double dist = dH * (windKn * 0.7 / (climbKn * 1.3));
        boolean gliderAbove = glAltM > qtpAltM;
        int dirDeg;
        if (gliderAbove) {
            dirDeg = windFromDeg;
        } else {
            // Below the QTP the shift points downwind, the opposite of the wind's "from" bearing.
            dirDeg = (windFromDeg + 180) % 360;
        }
        // Project at QTP lat using cosine-lat for E/W.
        double dN = dist * Math.cos(Math.toRadians(dirDeg));
        double dE = dist * Math.sin(Math.toRadians(dirDeg));
        double outLat = qtpLat + Math.toDegrees(dN / EARTH_M);
        // East metres are divided by the parallel's radius; this becomes unbounded near the poles.
        double outLon = qtpLon + Math.toDegrees(dE /
                        (EARTH_M * Math.cos(Math.toRadians(qtpLat))));
        return new double[]{outLat, outLon};
    }

    static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                   Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Central angle in radians; multiplied by the Earth radius below to give metres along the
        // surface.
        double c = 2 * Math.asin(Math.sqrt(a));
        return EARTH_M * c;
    }

    private static Bitmap ensureIcon() {
        // Lazy decode; two threads racing here may both decode, and the last one stored is kept.
        if (orangeIcon != null) return orangeIcon;
        if (appCtx == null) return null;
        try {
            orangeIcon = BitmapFactory.decodeResource(
                    appCtx.getResources(), R.drawable.orange);
            return orangeIcon;
        } catch (Throwable t) { return null; }
    }

    // ─── Drawing ───────────────────────────────────────────────────
    /**
     * Paint everything this plugin owns:
     *   • green climb segments per glider (points above the lift floor),
     *   • AirspaceOverlay polygons,
     *   • MapLineTarget marker + line (if a target is set),
     *   • bingo dots (orange icon) + per-marker labels.
     */
    public static void drawAll(GliderRadarView view, Canvas c, long nowMs,
                               double cosLat, double cosR, double sinR,
                               float cx, float cy, double pxPerM) {
        // Any draw error is counted and recorded rather than breaking the host view's onDraw.
        if (view == null || c == null) return;
        try {
            // Lift segments, airspace and target line first so the bingo
            // dots paint on top.
            int liftSeg = drawLiftSegments(view, c, nowMs, cosLat, cosR, sinR, cx, cy, pxPerM);
            AirspaceOverlay.draw(view, c, nowMs, cosLat, cosR, sinR, cx, cy, pxPerM);
            double[] ctr = readViewOrigin(view, OgnTracker.getInstance(appCtx));
            MapLineTarget.drawIfSet(view, c, nowMs, ctr[0], ctr[1],
                    Math.toDegrees(Math.atan2(sinR, cosR)), cx, cy, pxPerM);
            int marks = drawBingoMarkers(view, c, nowMs, cosLat, cosR, sinR, cx, cy, pxPerM);
            dbgDrawCount = liftSeg + marks;
        } catch (Throwable t) {
            dbgErrCount++;
            dbgLastErr = t.getClass().getSimpleName();
        }
    }

    /** Debug counter line along the bottom edge of the canvas. */
    private static void drawDebugHUD(Canvas c) {
        if (c == null) return;
        String s = "TM tk=" + dbgTickCount + " gl=" + dbgGliderCount + " q=" + dbgQualifiedCount
                + " bg=" + dbgBingoCount + " drw=" + dbgDrawCount + " err=" + dbgErrCount;
        if (dbgErrCount > 0 && dbgLastErr != null && dbgLastErr.length() > 0) {
            s = s + " " + dbgLastErr;
        }
        // Drawn 12 px above the bottom; the stroked shadow pass goes first so the fill sits on
        // top.
        float y = c.getHeight() - 12f;
        c.drawText(s, 8f, y, hudShadow);
        c.drawText(s, 8f, y, hudPaint);
    }

    /**
     * Per-glider chain: iterate history, draw green strokes only between
     * consecutive points where both sides have climb > LIFT_MIN_FPM.
     * Non-qualifying points act as gaps. Points older than the trail
     * window (TrackedGliders.cachedTrailMinutes) and tracked gliders are
     * skipped.
     */
    private static int drawLiftSegments(GliderRadarView view, Canvas c, long nowMs,
                                        double cosLat, double cosR, double sinR,
                                        float cx, float cy, double pxPerM) {
        if (appCtx == null) return 0;
        OgnTracker ogn = OgnTracker.getInstance(appCtx);
        if (ogn == null) return 0;
        ArrayList<OgnGlider> gs = ogn.snapshot();
        if (gs == null) return 0;
        com.calbevex.compassdot.horizon.TrackedGliders tg = com.calbevex.compassdot.horizon.TrackedGliders.getInstance(appCtx);
        java.util.HashSet<String> trackedIds = new java.util.HashSet<String>();
        if (tg != null) {
            ArrayList<String> ord = tg.getOrdered();
            if (ord != null) trackedIds.addAll(ord);
        }
        double refLat = Double.NaN, refLon = Double.NaN;
        double[] rl = readViewOrigin(view, ogn);
        refLat = rl[0]; refLon = rl[1];
        // Points older than the trail window are skipped; cachedTrailMinutes is read at each draw.
        long windowMs = TrackedGliders.cachedTrailMinutes * 60_000L;
        long minTs = nowMs - windowMs;
        int n = 0;
        for (int i = 0; i < gs.size(); i++) {
            OgnGlider g = gs.get(i);
            if (g == null || g.id == null) continue;
            // Tracked gliders are left out here.
            if (trackedIds.contains(g.id)) continue;
            if (g.speedKts > SPEED_MAX_KTS) continue;
            OgnGlider.TrackPoint[] h = g.historySnapshot();
            if (h == null || h.length < 2) continue;
            float px = 0f, py = 0f;
            boolean haveLast = false;
            for (int k = 0; k < h.length; k++) {
                OgnGlider.TrackPoint hk = h[k];
                // An old or weak point breaks the chain so no line bridges the gap.
                if (hk.ts < minTs) { haveLast = false; continue; }
                if (hk.climbFpm <= LIFT_MIN_FPM) { haveLast = false; continue; }
                float[] v = project(hk.lat, hk.lon, refLat, refLon,
                                    cosLat, cosR, sinR, cx, cy, pxPerM);
                if (haveLast) {
                    c.drawLine(px, py, v[0], v[1], liftPaint);
                    n++;
                }
                px = v[0]; py = v[1];
                haveLast = true;
            }
        }
        return n;
    }

    private static int drawBingoMarkers(GliderRadarView view, Canvas c, long nowMs,
                                        double cosLat, double cosR, double sinR,
                                        float cx, float cy, double pxPerM) {
        BingoMarker[] ms = currentMarkers;
        if (ms == null || ms.length == 0) return 0;
        if (appCtx == null) return 0;
        Bitmap icon = ensureIcon();
        OgnTracker ogn = OgnTracker.getInstance(appCtx);
        if (ogn == null) return 0;
        double rLat = Double.NaN, rLon = Double.NaN;
        double[] latlon = readViewOrigin(view, ogn);
        rLat = latlon[0]; rLon = latlon[1];

        // Markers stay visible for the trail window plus 2 minutes.
        long windowMs = (TrackedGliders.cachedTrailMinutes + 2) * 60_000L;

        int n = 0;
        for (int i = 0; i < ms.length; i++) {
            BingoMarker m = ms[i];
            long age = nowMs - m.ts;
            if (age > windowMs) continue;
            if (age < 0) age = 0;
            float[] xy = project(m.lat, m.lon, rLat, rLon, cosLat, cosR, sinR, cx, cy, pxPerM);
            // Icon centred on the marker.
            if (icon != null) {
                c.drawBitmap(icon, null,
                        new RectF(xy[0] - 32f, xy[1] - 32f, xy[0] + 32f, xy[1] + 32f),
                        iconPaint);
            } else {
                // Without the icon an amber circle of the same 32 px radius stands in.
                c.drawCircle(xy[0], xy[1], 32f, labelPaint);
            }
            // Labels below icon.
            String primary = String.format("%.1f kn / %d min",
                    m.liftFpm / FPM_PER_KN, (int) (age / 60_000L));
            // Shadow pass first, then amber text, 18 px below the icon's bottom edge.
            c.drawText(primary, xy[0], xy[1] + 32f + 18f, labelShadow);
            c.drawText(primary, xy[0], xy[1] + 32f + 18f, labelPaint);
            n++;
        }
        return n;
    }

    // Cached reflective field accessors — looked up once on first use.
    private static volatile java.lang.reflect.Field viewMyLatField = null;
    private static volatile java.lang.reflect.Field viewMyLonField = null;
    private static volatile boolean viewFieldLookupTried = false;

    private static double[] readViewOrigin(GliderRadarView view, OgnTracker ogn) {
        // Prefer the view's own myLat/myLon (read via cached reflection);
        // fall back to the tracker position if either is unavailable.
        double l = Double.NaN, lo = Double.NaN;
        try {
            // Double-checked lookup: the reflection search runs once even when it fails, after
            // which only the tracker position is used.
            if (!viewFieldLookupTried) {
                synchronized (ThermalMarkerService.class) {
                    if (!viewFieldLookupTried) {
                        try {
                            java.lang.reflect.Field fLat =
                                    GliderRadarView.class.getDeclaredField("myLat");
                            java.lang.reflect.Field fLon =
                                    GliderRadarView.class.getDeclaredField("myLon");
                            fLat.setAccessible(true);
                            fLon.setAccessible(true);
                            viewMyLatField = fLat;
                            viewMyLonField = fLon;
                        } catch (Throwable ignored) {}
                        viewFieldLookupTried = true;
                    }
                }
            }
            if (viewMyLatField != null && viewMyLonField != null && view != null) {
                l = viewMyLatField.getDouble(view);
                lo = viewMyLonField.getDouble(view);
            }
        } catch (Throwable ignored) {}
        // The tracker position is used when the view fields are missing, unreadable or NaN.
        if ((Double.isNaN(l) || Double.isNaN(lo)) && ogn != null) {
            l = ogn.getMyLat();
            lo = ogn.getMyLon();
        }
        return new double[]{l, lo};
    }

    /**
     * Local flat-earth lat/lon → screen pixel at current zoom + rotation.
     */
    private static float[] project(double tLat, double tLon,
                                   double rLat, double rLon,
                                   double cosLat, double cosR, double sinR,
                                   float cx, float cy, double pxPerM) {
        // Equirectangular offset in metres from the reference point, using the caller's cos(lat);
        // only accurate over short distances.
        double eastM = Math.toRadians(tLon - rLon) * cosLat * EARTH_M;
        double northM = Math.toRadians(tLat - rLat) * EARTH_M;
        double rotUp    = eastM * cosR - northM * sinR;
        double rotRight = eastM * sinR + northM * cosR;
        // Screen y grows downward, so the second rotated axis is subtracted.
        float px = (float) (cx + rotUp * pxPerM);
        float py = (float) (cy - rotRight * pxPerM);
        return new float[]{px, py};
    }
}
