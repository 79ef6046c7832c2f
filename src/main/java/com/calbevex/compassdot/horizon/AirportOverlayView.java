package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Offline pan-compass airport overlay.
 *
 * Each airport is plotted as a filled dot coloured by glide reachability, sized by
 * airport class (L / M / other), with a label whose colour is keyed to the class.
 * Airports closer than {@link #NAME_DIST_M} get their name next to the id.
 *
 * Data comes from assets/airports_us.csv and assets/airports_world.csv and is kept in
 * 1-degree bins. Loading is on a background thread; the overlay skips paints until
 * data is ready.
 */
public class AirportOverlayView {

    private static final double EARTH_R = 6_371_000.0;          // metres
    private static final double FT_TO_M = 0.3048;
    private static final double NAME_DIST_M = 11265.0;          // dist < this -> show id + name
    private static final double MAX_DIST_M  = 40234.0;          // hard cutoff for the overlay
    private static final double HORIZON_DIST_M = 8047.0;        // beyond this, plot on the horizon line
    private static final float  FOV_DEG     = 60f;              // horizontal field of view

    /** Height above field elevation that the glide estimate must still leave. */
    private static final double SAFETY_AGL_FT = 1000.0;

    // Reachability dot colours.
    private static final int REACH_OK  = 0xFF22EE44;  // glide arrives with spare height
    private static final int REACH_UNK = 0xFFCCCCCC;  // no glide estimate
    private static final int REACH_NOPE = 0xFFEE3333; // can't make it

    public static class Apt {
        public String id;          // identifier
        public String name;        // long name
        public char type;          // 'L' large, 'M' medium, anything else small
        public float lat, lon;
        public float elev;         // ft
        public String runways;     // ';'-separated
        public String freqs;       // ';'-separated

        public String formatPopup() {
            StringBuilder sb = new StringBuilder();
            sb.append(id);
            if (name != null && name.length() > 0) sb.append(" \u2014 ").append(name);
            sb.append(" (").append((int) elev).append(" ft)");
            if (runways != null && runways.length() > 0) sb.append('\n').append(runways.replace(";", "  "));
            if (freqs != null && freqs.length() > 0) sb.append('\n').append(freqs.replace(";", "   "));
            return sb.toString();
        }
    }

    /** Cached airports bucketed by floor(lat) * 1000 + floor(lon). */
    private final HashMap<Long, ArrayList<Apt>> bins = new HashMap<Long, ArrayList<Apt>>();

    private final Context appCtx;
    private volatile boolean loaded = false;

    private static AirportOverlayView instance;
    public static synchronized AirportOverlayView getInstance(Context ctx) {
        if (instance == null) instance = new AirportOverlayView(ctx.getApplicationContext());
        return instance;
    }

    private final Paint dotPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smallLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smallShadowPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardShadow = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float mmToPx;

    private final float horizonOffsetPx;

    private AirportOverlayView(Context ctx) {
        this.appCtx = ctx;
        this.mmToPx = ctx.getResources().getDisplayMetrics().density * (160f / 25.4f);
        this.horizonOffsetPx = this.mmToPx * 4f;

        labelPaint.setTextSize(27f);
        labelPaint.setFakeBoldText(true);
        shadowPaint.setColor(0xCC000000);
        shadowPaint.setTextSize(27f);
        shadowPaint.setFakeBoldText(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(4f);

        smallLabelPaint.setTextSize(22f);
        smallLabelPaint.setFakeBoldText(true);
        smallShadowPaint.setColor(0xCC000000);
        smallShadowPaint.setTextSize(22f);
        smallShadowPaint.setFakeBoldText(true);
        smallShadowPaint.setStyle(Paint.Style.STROKE);
        smallShadowPaint.setStrokeWidth(3.5f);

        cardPaint.setTextSize(38f);
        cardPaint.setFakeBoldText(true);
        cardPaint.setTextAlign(Paint.Align.CENTER);
        cardShadow.setColor(0xEE000000);
        cardShadow.setTextSize(38f);
        cardShadow.setFakeBoldText(true);
        cardShadow.setTextAlign(Paint.Align.CENTER);
        cardShadow.setStyle(Paint.Style.STROKE);
        cardShadow.setStrokeWidth(5f);

        loadAsync(ctx);
    }

    private void loadAsync(final Context ctx) {
        new Thread(new Runnable() { public void run() {
            loadCsv(ctx, "airports_us.csv");
            loadCsv(ctx, "airports_world.csv");
            loaded = true;
            AirportLoadCallback.onAirportsLoaded();
        }}, "AirportLoader").start();
    }

    private void loadCsv(Context ctx, String assetName) {
        try {
            InputStream in = ctx.getAssets().open(assetName);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            br.readLine();   // skip header
            String line;
            while ((line = br.readLine()) != null) {
                String[] f = line.split(",", 8);
                if (f.length < 5) continue;
                Apt a = new Apt();
                a.id = f[0];
                a.type = f[1].length() > 0 ? f[1].charAt(0) : 'S';
                try {
                    a.lat = Float.parseFloat(f[2]);
                    a.lon = Float.parseFloat(f[3]);
                    a.elev = Float.parseFloat(f[4]);
                } catch (NumberFormatException e) { continue; }
                a.runways = f.length > 5 ? f[5] : "";
                a.freqs   = f.length > 6 ? f[6] : "";
                a.name    = f.length > 7 ? f[7] : a.id;

                long key = binKey((int)Math.floor(a.lat), (int)Math.floor(a.lon));
                synchronized (bins) {
                    ArrayList<Apt> l = bins.get(key);
                    if (l == null) { l = new ArrayList<Apt>(); bins.put(key, l); }
                    l.add(a);
                }
            }
            br.close();
        } catch (Throwable t) { /* asset missing or unreadable — keep what was loaded */ }
    }

    private static long binKey(int lat, int lon) {
        return ((long) lat) * 1000L + (long) lon;
    }

    /** One projected on-screen airport candidate, kept around for tap-to-popup hit testing. */
    public static class DrawnApt {
        public Apt apt;
        public float x, y;
        public double distM;
        /** Height in ft left over after gliding to the airport (NaN = no glide estimate,
         *  -99999 = zero glide ratio). */
        public double spareFt = Double.NaN;
    }

    private final ArrayList<DrawnApt> drawnList = new ArrayList<DrawnApt>(64);

    /**
     * Paint the airport overlay on top of the camera view (canvas is the view's own pixel coords).
     */
    public void draw(Canvas canvas, int W, int H, double myLat, double myLon, double myAltM,
                     float headingDeg, float pitchDeg, float rollDeg) {
        // Always reset the hit-test list at frame start, even when we early-return below
        // (keeps tap detection from reading stale data from a previous good frame).
        synchronized (drawnList) { drawnList.clear(); }
        if (!loaded) return;
        // Returns before any bin lookup when the fix is NaN or the view has no size; the hit-test
        // list stays empty for that frame.
        if (Double.isNaN(myLat) || Double.isNaN(myLon) || W <= 0 || H <= 0) return;
        float camHFovDeg = FOV_DEG;
        // With a 60-degree view across W pixels, a 1080 px wide view gives 18 px per degree of
        // bearing or elevation.
        final float pxPerDeg = (float) W / camHFovDeg;
        final float cx = W * 0.5f;
        final float cy = H * 0.5f;

        // Roll rotation (around screen centre)
        final double rollR = Math.toRadians(-rollDeg);
        final float cosR = (float) Math.cos(rollR);
        final float sinR = (float) Math.sin(rollR);

        double cosLat = Math.cos(Math.toRadians(myLat));
        // Clamped so the east-west scale never collapses to zero near the poles; below about 89.4
        // degrees latitude the real cosine is used.
        if (cosLat < 0.01) cosLat = 0.01;

        // Search the 3x3 block of 1-degree bins around the current position.
        final int dLatBins = 1;
        final int dLonBins = 1;

        final int myLatBin = (int) Math.floor(myLat);
        final int myLonBin = (int) Math.floor(myLon);

        final ArrayList<DrawnApt> local = new ArrayList<DrawnApt>(64);

        // Wind for the glide-ratio estimate; only used when both values are valid.
        final int wSpdR = WindBridge.getWindSpeedKn(appCtx);
        final int wDirR = WindBridge.getWindFromDeg(appCtx);
        final boolean havePlanR = wSpdR > 0 && wDirR >= 0;

        for (int bl = -dLatBins; bl <= dLatBins; bl++) {
            for (int bo = -dLonBins; bo <= dLonBins; bo++) {
                final ArrayList<Apt> list;
                synchronized (bins) {
                    list = bins.get(binKey(myLatBin + bl, myLonBin + bo));
                }
                if (list == null) continue;
                int n = list.size();
                for (int i = 0; i < n; i++) {
                    Apt a = list.get(i);
                    double dLat = (a.lat - myLat);
                    double dLon = (a.lon - myLon);
                    double dy = Math.toRadians(dLat) * EARTH_R;
                    double dx = Math.toRadians(dLon) * cosLat * EARTH_R;
                    double dist = Math.sqrt(dx*dx + dy*dy);
                    if (dist > MAX_DIST_M) continue;
                    // Airports under 3220 m are dropped, so the airport being flown over or sat on
                    // never gets a dot.
                    if (dist < 3220) continue;   // too close to plot

                    double bearing = Math.toDegrees(Math.atan2(dx, dy));
                    double dBear = bearing - headingDeg;
                    while (dBear > 180) dBear -= 360;
                    while (dBear < -180) dBear += 360;

                    // 30 degrees is half of FOV_DEG; bearings past it would fall outside the
                    // screen width.
                    if (Math.abs(dBear) > 30) continue;   // outside the field of view

                    // Near airports are placed by bearing and elevation angle.
                    double altDiffM = (a.elev * FT_TO_M) - myAltM;
                    double elevAngleDeg = Math.toDegrees(Math.atan2(altDiffM, dist)) + pitchDeg;

                    float sx = cx + (float)(dBear * pxPerDeg);
                    float sy;

                    // Beyond HORIZON_DIST_M airports sit on the roll-rotated horizon line.
                    boolean far = dist > HORIZON_DIST_M;
                    if (far) {
                        // Signed offset along the rolled horizon: positive is to the right of the
                        // heading, so far airports slide along the tilted line instead of a level
                        // one.
                        float r = (float) (dBear * pxPerDeg);   // signed
                        sx = cx + r * cosR;
                        sy = cy + r * sinR;
                    } else {
                        // Only near airports get this check; far ones are pinned to the horizon
                        // regardless of pitch.
                        if (Math.abs(elevAngleDeg) > 30) continue;
                        sy = cy - (float)(elevAngleDeg * pxPerDeg);
                    }

                    float radius = (a.type=='L') ? 12.7f : (a.type=='M') ? 10.1f : 7.5f;
                    int col = (a.type=='L') ? 0xFF66DDFF : (a.type=='M') ? 0xFFFFCC44 : 0xFFCCCCCC;

                    // Glide reachability: height left over after gliding to the field,
                    // keeping SAFETY_AGL_FT above its elevation.
                    double base = (a.elev * FT_TO_M + SAFETY_AGL_FT * FT_TO_M);
                    double clearanceM = myAltM - base;
                    // Without a valid wind pair the estimate uses zero wind, so a missing wind
                    // value never blocks the dot colour.
                    double glideLd = PolarBridge.effectiveLDOnBearing(bearing,
                            havePlanR ? wDirR : 0.0, havePlanR ? wSpdR : 0.0);
                    double spareFt;
                    int dotCol;
                    // A negative ratio means no estimate is available, and the dot falls back to
                    // grey rather than red.
                    if (glideLd < 0) {
                        spareFt = Double.NaN;
                        dotCol = REACH_UNK;
                    } else if (glideLd == 0) {
                        spareFt = -99999.0;
                        dotCol = REACH_NOPE;
                    } else {
                        // Example: 2000 m clearance, 10 km away, L/D 20 -> 10000/20 = 500 m lost,
                        // 1500 m spare, about 4921 ft.
                        spareFt = (clearanceM - dist / glideLd) / FT_TO_M;
                        dotCol = (spareFt >= 0) ? REACH_OK : REACH_NOPE;
                    }

                    // Dark outline, then the reachability-coloured dot.
                    dotPaint.setColor(0x77000000);
                    canvas.drawCircle(sx, sy, radius + 2f, dotPaint);
                    dotPaint.setColor(dotCol);
                    canvas.drawCircle(sx, sy, radius, dotPaint);

                    // Pick paint + label based on dist
                    boolean wide = dist < NAME_DIST_M;
                    String label = wide ? (a.id + "  " + a.name) : a.id;
                    Paint lp = wide ? labelPaint : smallLabelPaint;
                    Paint sp = wide ? shadowPaint : smallShadowPaint;
                    float tx = sx + radius + 5f;
                    // Far labels sit above the horizon line; near labels sit slightly below the
                    // dot centre.
                    float ty = far ? sy - 4f : sy + 7f;

                    // Shadow first, then fill
                    canvas.drawText(label, tx, ty, sp);
                    // The label colour comes from the class colour; the dot itself carries the
                    // reachability colour.
                    lp.setColor(AirportLabelTheme.colorFor(col));
                    canvas.drawText(label, tx, ty, lp);

                    DrawnApt de = new DrawnApt();
                    de.apt = a; de.x = sx; de.y = sy; de.distM = dist;
                    de.spareFt = spareFt;
                    local.add(de);
                }
            }
        }

        // Publish the on-screen set (already within FOV) for hitTest.
        synchronized (drawnList) {
            // Cleared again because a tap may have read or changed the list since the clear at the
            // top of the frame.
            drawnList.clear();
            drawnList.addAll(local);
        }

        // Draw cardinal labels N / E / S / W at their bearings.
        drawCardinals(canvas, cx, cy, pxPerDeg, cosR, sinR, headingDeg);
    }

    private void drawCardinals(Canvas c, float cx, float cy, float pxPerDeg,
                               float cosR, float sinR, float headingDeg) {
        float[] bearings = {0f, 90f, 180f, 270f};
        String[] labels  = {"N",  "E",  "S",  "W"};
        int[]    colors  = {0xFFFF3030, 0xFFAAAAAA, 0xFFFFFFFF, 0xFFAAAAAA};
        float textH = cardPaint.getTextSize() * 0.35f;
        for (int i = 0; i < 4; i++) {
            double dBear = bearings[i] - headingDeg;
            while (dBear > 180) dBear -= 360;
            while (dBear < -180) dBear += 360;
            if (Math.abs(dBear) > 30) continue;
            float r = (float) (dBear * pxPerDeg);
            float sx = cx + r * cosR;
            float sy = cy + r * sinR + textH;
            c.drawText(labels[i], sx, sy, cardShadow);
            cardPaint.setColor(colors[i]);
            c.drawText(labels[i], sx, sy, cardPaint);
        }
    }

    /**
     * Find the airport whose dot is closest to the tap point (within {@code hitR} px),
     * or null if nothing is within range. Uses the on-screen list captured during the
     * last {@link #draw} call so taps map exactly to what is shown.
     */
    public Apt hitTest(float tx, float ty, float hitR) {
        DrawnApt d = hitTestDrawn(tx, ty, hitR);
        return d != null ? d.apt : null;
    }

    /**
     * Nearby airports for the reachability radar: every loaded airport within
     * {@code radiusM}, with its glide spare when an altitude is given. The bin ring
     * is sized from the radius. Result is in no particular order.
     */
    public java.util.ArrayList<DrawnApt> getNearbyForRadar(double myLat, double myLon,
                                                           double myAltM, double radiusM) {
        java.util.ArrayList<DrawnApt> out = new java.util.ArrayList<DrawnApt>();
        if (!loaded || Double.isNaN(myLat) || Double.isNaN(myLon)) return out;
        double cosLat = Math.cos(Math.toRadians(myLat));
        if (cosLat < 0.01) cosLat = 0.01;
        final double mPerDegLat = 111_000.0;
        final double mPerDegLon = 111_000.0 * cosLat;
        // The +1 covers the position's offset inside its own bin. Example: radius 50 km at 45
        // degrees latitude gives 2 lat bins and ceil(50000/78488)+1 = 2 lon bins.
        final int dLatBins = (int) Math.ceil(radiusM / mPerDegLat) + 1;
        final int dLonBins = (int) Math.ceil(radiusM / mPerDegLon) + 1;
        final int myLatBin = (int) Math.floor(myLat);
        final int myLonBin = (int) Math.floor(myLon);
        // With no altitude, entries keep spareFt as NaN and no wind or glide lookup runs for them.
        final boolean haveAlt = !Double.isNaN(myAltM);
        final int wSpd = WindBridge.getWindSpeedKn(appCtx);
        final int wDir = WindBridge.getWindFromDeg(appCtx);
        final boolean havePlan = wSpd > 0 && wDir >= 0;
        for (int bl = -dLatBins; bl <= dLatBins; bl++) {
            for (int bo = -dLonBins; bo <= dLonBins; bo++) {
                final java.util.ArrayList<Apt> list;
                synchronized (bins) { list = bins.get(binKey(myLatBin + bl, myLonBin + bo)); }
                if (list == null) continue;
                int n = list.size();
                for (int i = 0; i < n; i++) {
                    Apt a = list.get(i);
                    double dx = Math.toRadians(a.lon - myLon) * cosLat * EARTH_R;
                    double dy = Math.toRadians(a.lat - myLat) * EARTH_R;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    // Bins are square in degrees, so airports in the corners beyond the radius are
                    // removed here.
                    if (dist > radiusM) continue;
                    DrawnApt de = new DrawnApt();
                    de.apt = a; de.distM = dist;
                    if (haveAlt) {
                        double bearing = Math.toDegrees(Math.atan2(dx, dy));
                        double clearanceM = myAltM - (a.elev * FT_TO_M + SAFETY_AGL_FT * FT_TO_M);
                        double glideLd = PolarBridge.effectiveLDOnBearing(bearing,
                                havePlan ? wDir : 0.0, havePlan ? wSpd : 0.0);
                        if (glideLd < 0) {
                            de.spareFt = Double.NaN;
                        } else if (glideLd == 0) {
                            de.spareFt = -99999.0;
                        } else {
                            de.spareFt = (clearanceM - dist / glideLd) / FT_TO_M;
                        }
                    }
                    out.add(de);
                }
            }
        }
        return out;
    }

    /**
     * Free-text autocomplete for the Map search box. First collects airports whose
     * lowercased id starts with {@code q}, then those whose lowercased name contains
     * {@code q}. Walks every loaded bin so the result is global. Caps at {@code limit} hits.
     */
    public java.util.ArrayList<Apt> searchByPrefix(String q, int limit) {
        java.util.ArrayList<Apt> out = new java.util.ArrayList<Apt>();
        if (!loaded || q == null || q.length() == 0) return out;
        // Prefix-match on id wins over name-contains: id-prefix hits are
        // collected first, name hits second.
        synchronized (bins) {
            for (java.util.ArrayList<Apt> list : bins.values()) {
                int n = list.size();
                for (int i = 0; i < n; i++) {
                    Apt a = list.get(i);
                    // q is not lowercased here, so it only matches ids when the caller passes
                    // lowercase text.
                    if (a.id != null && a.id.toLowerCase(java.util.Locale.US).startsWith(q)) {
                        out.add(a);
                        // Each return happens while the bins lock is held, so no loader thread can
                        // add to a list mid-walk.
                        if (out.size() >= limit) return out;
                    }
                }
            }
            for (java.util.ArrayList<Apt> list : bins.values()) {
                int n = list.size();
                for (int i = 0; i < n; i++) {
                    Apt a = list.get(i);
                    if (a.name == null) continue;
                    String idLower = a.id == null ? "" : a.id.toLowerCase(java.util.Locale.US);
                    // Skipping id-prefix hits keeps an airport from being listed twice when both
                    // its id and its name match.
                    if (idLower.startsWith(q)) continue;   // already pulled in pass 1
                    if (a.name.toLowerCase(java.util.Locale.US).contains(q)) {
                        out.add(a);
                        if (out.size() >= limit) return out;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Same as {@link #hitTest} but returns the full DrawnApt entry (apt + screen x/y + distM)
     * so the popup card can position itself near the dot it belongs to.
     */
    public DrawnApt hitTestDrawn(float tx, float ty, float hitR) {
        // Starts at hitR squared, so only dots strictly closer than hitR can win; the closest dot
        // is picked when they overlap.
        float bestD2 = hitR * hitR;
        DrawnApt best = null;
        synchronized (drawnList) {
            int n = drawnList.size();
            for (int i = 0; i < n; i++) {
                DrawnApt d = drawnList.get(i);
                float ddx = d.x - tx, ddy = d.y - ty;
                float d2 = ddx*ddx + ddy*ddy;
                if (d2 < bestD2) { bestD2 = d2; best = d; }
            }
        }
        return best;
    }
}
