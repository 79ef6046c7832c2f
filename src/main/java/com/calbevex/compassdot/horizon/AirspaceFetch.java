/*
 * Keeps a regional airspace overlay in memory and in a disk cache, and refetches it on a
 * background thread when the position leaves the loaded box, drifts more than a degree from its
 * center, or the data is older than thirty days. ensure is the entry point: it loads the cache
 * once, then applies a dwell gate and a retry gate before starting fetchNow. fetchNow pages the
 * remote list through fetchCompact and toCompact into a compact JSON string, turns it into zones
 * with parse, commits them to AirspaceData's static fields, caches the string and asks the view to
 * redraw. The static volatile fields are shared between the caller's thread and the worker thread.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AirspaceFetch
 * -------------
 * Unified airspace loader:
 * - ensure(): background fetch + disk cache (≤30 days), softly recenters when moved >1°
 * - Accepts ONLY 2xx responses
 * - Converts OpenAIP JSON to a COMPACT, overlay-ready schema
 * - Simplifies rings (Douglas–Peucker) and limits vertices per ring
 */
public final class AirspaceFetch {

    // ======== OpenAIP (Unified) ========
    private static final String OPENAIP_BASE = "https://api.core.openaip.net/api/airspaces";

    // ======== General ========
    private static final String CACHE_FILE = "airspace_cache4.json";

    // ======== HTTP / pacing ========
    private static final long RETRY_MS = 60_000L;
    /**
     * 30 days is 2,592,000,000 ms, which exceeds the int range of about 2,147,000,000, so the
     * factors are long literals.
     */
    private static final long TTL_MS   = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Once data exists, a new fix must stay within STABLE_EPS degrees on both axes for STABLE_MS
     * before a refetch is allowed.
     */
    private static final long STABLE_MS = 5000L;
    private static final double STABLE_EPS = 0.02;

    // ======== Fetch window ========
    private static final double HALF_DEG     = 2.0;   // fetch ±2°
    /**
     * The box reaches 2° from its center and a recenter happens past 1°, so the current fix always
     * keeps at least 1° of loaded margin.
     */
    private static final double RECENTER_DEG = 1.0;   // recenter if moved >±1°
    /**
     * Starting Douglas–Peucker tolerance in degrees; simplify multiplies it by 1.8 on each retry.
     */
    private static final double SIMPLIFY_TOL_DEG = 0.0015;

    // ======== Overlay size caps ========
    private static final int PAGE_LIMIT   = 1000;
    /**
     * Up to 30 pages of 1000 items, so one fetch gathers at most 30,000 source items.
     */
    private static final int MAX_PAGES    = 30;
    /**
     * After 8 widenings the tolerance is 0.0015 × 1.8^8 ≈ 0.165°, and a ring that still exceeds
     * this cap is kept as it is.
     */
    private static final int MAX_POLY_PTS = 160;

    // ======== State ========
    private static volatile boolean fetching = false;
    /**
     * Time and position of the last started fetch; a new fetch waits RETRY_MS unless the fix has
     * moved more than RECENTER_DEG from here.
     */
    private static volatile long lastTryAt = 0;
    private static volatile double lastTryLat = Double.NaN, lastTryLon = Double.NaN;
    /**
     * Makes the cache read happen only on the first call that gets past the early returns.
     */
    private static volatile boolean diskTried = false;

    /**
     * Candidate position for the dwell gate, and the time it was first seen.
     */
    private static volatile double pendLat = Double.NaN, pendLon = Double.NaN;
    private static volatile long   pendSince = 0L;

    private AirspaceFetch() {}

    /**
     * Ensure airspace availability for (flat, flon). Safe to call often.
     */
    public static void ensure(Context ctx, double flat, double flon, View view) {
        // Every failure is swallowed, so callers can invoke this on each update without handling
        // errors.
        try {
            if (ctx == null) return;
            if (!MapToggles.isAirspaceOn()) return;
            if (Double.isNaN(flat) || Double.isNaN(flon)) return;

            // Ignore bogus warm-up near null island
            if (Math.abs(flat) < 1.5 && Math.abs(flon) < 1.5) return;

            // Try disk once per run
            if (!diskTried) { diskTried = true; loadFromDisk(ctx); }

            final long now = System.currentTimeMillis();
            // With no data the center is NaN, which makes movedFarFrom report true.
            final double centerLat = (AirspaceData.haveData ? (AirspaceData.bS + AirspaceData.bN) * 0.5 : Double.NaN);
            final double centerLon = (AirspaceData.haveData ? (AirspaceData.bW + AirspaceData.bE) * 0.5 : Double.NaN);
            final boolean moved = movedFarFrom(centerLat, centerLon, flat, flon);
            // All four conditions must hold; for a box centered on 47,8 a fix at 48.2,8 is still
            // covered but is 1.2° off center, so a refetch follows.
            final boolean inside = AirspaceData.haveData
                    && (now - AirspaceData.loadedAt < TTL_MS)
                    && AirspaceData.covers(flat, flon)
                    && !moved;

            if (inside) return;
            if (fetching) return;

            // dwell gate (first fetch without dwell)
            boolean needDwell = AirspaceData.haveData;
            // The first fetch skips the dwell so an empty map fills at once.
            if (needDwell) {
                // A new or jumped fix restarts the timer; for example, moving from 47.00 to 47.03
                // exceeds 0.02 and resets pendSince.
                if (Double.isNaN(pendLat) || Math.abs(flat - pendLat) > STABLE_EPS || Math.abs(flon - pendLon) > STABLE_EPS) {
                    pendLat = flat; pendLon = flon; pendSince = now; return;
                } else if (now - pendSince < STABLE_MS) {
                    return;
                }
            }

            // retry/recenter gate
            final boolean farFromLastAttempt = movedFarFrom(lastTryLat, lastTryLon, flat, flon);
            // The attempt is recorded before the fetch runs, so failed fetches are throttled to
            // one per minute as well.
            if ((now - lastTryAt < RETRY_MS) && !farFromLastAttempt) return;
            lastTryAt = now; lastTryLat = flat; lastTryLon = flon;

            // Cleared in the worker's finally, so an exception in fetchNow still allows later
            // fetches.
            fetching = true;
            // The application context and a weak view reference keep the worker from holding the
            // activity or view alive.
            final Context appCtx = ctx.getApplicationContext();
            final WeakReference<View> vref = new WeakReference<>(view);

            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { fetchNow(appCtx, flat, flon, vref); }
                    catch (Throwable ignore) {}
                    finally { fetching = false; }
                }
            }, "airspace-fetch");
            // A daemon thread does not keep the process from exiting.
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignore) {}
    }

    // --------------------------------------------------------------------------------------------------------------

    private static void fetchNow(Context ctx, double flat, double flon, WeakReference<View> vref) {
        final double half = HALF_DEG;
        // Latitude is clamped to ±85 before the box is built, while longitude is used as given;
        // for example, 47.3, 8.5 gives the box 6.5..10.5 by 45.3..49.3.
        final double rs = Math.max(-85.0, Math.min(85.0, flat));
        final double west = flon - half, east = flon + half;
        final double south = rs - half,  north = rs + half;

        // Any network or parse failure returns here and leaves the previous zones in place.
        String json = fetchCompact(west, south, east, north);
        if (json == null) return;

        AirspaceData.Zone[] zones = parse(json);
        if (zones == null) return;

        // Commit
        AirspaceData.zones = zones;
        // haveData is set only after zones, bounds and loadedAt are written.
        AirspaceData.bW = west; AirspaceData.bS = south;
        AirspaceData.bE = east; AirspaceData.bN = north;
        AirspaceData.loadedAt = System.currentTimeMillis();
        AirspaceData.haveData = true;

        // The cache holds the same compact JSON that parse reads, so loadFromDisk can reuse parse.
        writeToDisk(ctx, json, west, south, east, north);

        // Nudge UI
        View v = (vref != null ? vref.get() : null);
        // postInvalidate may be called off the UI thread, unlike invalidate.
        if (v != null) {
            try { v.postInvalidate(); } catch (Throwable ignore) {}
        }
    }

    // --------------------------------------------------------------------------------------------------------------
    // Fetch OpenAIP (Unified) → Compact JSON {bbox:[w,s,e,n], items:[{cat,mil,name,up,lo,freq,poly:[[lat,lon]...]}, ...]}

    private static String fetchCompact(double west, double south, double east, double north) {
        try {
            // Four decimals in the US locale, so the decimal separator is always a dot in the
            // query.
            String bbox = fmt(west) + "," + fmt(south) + "," + fmt(east) + "," + fmt(north);

            JSONArray all = new JSONArray();
            // totalPages comes from each response; the loop stops after min(totalPages, MAX_PAGES)
            // pages, and a single failed page discards the whole fetch.
            int page = 1, totalPages = 1;
            do {
                String url = OPENAIP_BASE + "?bbox=" + bbox + "&limit=" + PAGE_LIMIT + "&page=" + page;
                String body = httpGet(url);
                // A body under two characters cannot hold a JSON object.
                if (body == null || body.length() < 2) return null;

                JSONObject root = new JSONObject(body);
                totalPages = root.optInt("totalPages", 1);
                JSONArray items = root.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject a = items.optJSONObject(i);
                        if (a == null) continue;
                        JSONObject oz = toCompact(a);
                        if (oz != null) all.put(oz);
                    }
                }
                page++;
            } while (page <= totalPages && page <= MAX_PAGES);

            if (all.length() == 0 && page <= 1) return null;

            JSONObject out = new JSONObject();
            JSONArray b = new JSONArray();
            // The requested box is stored in the output so loadFromDisk can restore the bounds.
            b.put(west); b.put(south); b.put(east); b.put(north);
            out.put("bbox", b);
            out.put("items", all);
            return out.toString();
        } catch (Throwable ignore) {
            return null;
        }
    }

    // Convert an OpenAIP Airspace JSON → compact {cat,mil,name,up,lo,freq,poly}
    private static JSONObject toCompact(JSONObject a) {
        try {
            // The defaults -1, -1 and 0 match none of the mapped values in catFor, so absent
            // fields fall through its checks.
            int openaipType  = a.optInt("type", -1);
            int icaoCls      = a.optInt("icaoClass", -1);
            int activity     = a.optInt("activity", 0);

            String cat = catFor(openaipType, icaoCls, activity);
            if (cat == null) return null; // drop unsupported types

            JSONObject geom = a.optJSONObject("geometry");
            // simplify already returns [lat,lon] rings with at least three points, or null.
            double[][] ring = simplify(geom);
            if (ring == null || ring.length < 3) return null;

            JSONObject oz = new JSONObject();
            oz.put("cat", cat);
            oz.put("mil", isMil(cat));
            oz.put("name", a.optString("name", ""));

            oz.put("up",  fmtLimit(a.optJSONObject("upperLimit")));
            oz.put("lo",  fmtLimit(a.optJSONObject("lowerLimit")));

            // freq is written as JSON null when no frequency is found; parse turns that back into
            // a Java null.
            Object freq = pickFreq(a.optJSONArray("frequencies"));
            oz.put("freq", (freq==null ? JSONObject.NULL : freq));

            JSONArray arr = new JSONArray();
            for (int i = 0; i < ring.length; i++) {
                JSONArray p = new JSONArray();
                p.put(ring[i][0]); p.put(ring[i][1]); // [lat,lon]
                arr.put(p);
            }
            oz.put("poly", arr);
            return oz;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static boolean isMil(String cat){
        return "R".equals(cat) || "P".equals(cat) || "MIL".equals(cat);
    }

    /**
     * Examples: value 1000 in unit 0 gives round(3280.84) = "3281"; 95 in unit 6 gives "FL95";
     * 9500 with datum 2 gives round(95.0) = "FL95".
     */
    private static String fmtLimit(JSONObject lim){
        if (lim==null || !lim.has("value")) return "?";
        double v = lim.optDouble("value", Double.NaN);
        if (Double.isNaN(v)) return "?";

        int unit = lim.optInt("unit", 1);           // 0=m, 6=FL, otherwise ft
        int datum= lim.optInt("referenceDatum", 1); // 2=STD (flight level)

        // These checks run before the unit is considered, so zero or negative values read SFC in
        // any unit.
        if (v<=0)       return "SFC";
        if (v>=99999)   return "UNL";

        // Flight levels of 999 or more are shown as UNL.
        if (unit==6) { long fl=Math.round(v); return (fl<999 ? "FL"+fl : "UNL"); }

        if (datum==2) { long fl=Math.round(v/100.0); return "FL"+fl; }

        long ft = Math.round(unit==0 ? v*3.28084 : v);
        return String.valueOf(ft);
    }

    /**
     * The first pass returns a primary entry with a non-empty value; otherwise the second pass
     * returns the first non-empty value in any entry.
     */
    private static String pickFreq(JSONArray arr){
        if (arr==null || arr.length()==0) return null;
        // prefer primary=true
        for (int i=0;i<arr.length();i++){
            JSONObject f = arr.optJSONObject(i);
            if (f==null) continue;
            if (f.optBoolean("primary", false) && f.has("value")) {
                String s = f.optString("value", "");
                if (s.length()>0) return s;
            }
        }
        for (int i=0;i<arr.length();i++){
            JSONObject f = arr.optJSONObject(i);
            if (f==null) continue;
            if (f.has("value")) {
                String s = f.optString("value", "");
                if (s.length()>0) return s;
            }
        }
        return null;
    }

    // OpenAIP type, icaoClass and activity → our compact cat; null drops the zone
    private static String catFor(int type, int icaoClass, int activity){
        // Drop switches
        if (type==10 || type==11 || type==15) return null;
        // The drop checks run first, so these types are dropped even when their activity would
        // mark them as gliding.
        if (type==2) return null;

        // Gliding signalled by activity
        if (activity>=1 && activity<=5) return "GLD";
        // The activity check comes before the type and class checks, so a class-based zone with
        // activity 3 becomes GLD.
        if (type==21 || type==28 || type==19) return "GLD";

        // Military/restricted first
        if (type==3) return "P";
        // The type checks run before the class checks, so these types keep their category whatever
        // icaoClass says.
        if (type==1) return "R";
        if (type==17 || type==18 || type==12 || type==25 || type==16 || type==14 || type==30 || type==36
                || type==8 || type==9 || type==29) return "MIL";

        // Class-based (if present)
        if (icaoClass==0) return "A";
        if (icaoClass==1) return "B";
        if (icaoClass==2) return "C";
        if (icaoClass==3) return "D";
        if (icaoClass==4) return "E";

        // Type-based fallbacks when class absent
        if (type==4 || type==7 || type==26 || type==24 || type==34 || type==35 || type==13 || type==20 || type==23) return "D";
        if (type==5 || type==6) return "RMZ";

        // Unmatched combinations return null, and toCompact drops the zone.
        return null;
    }

    // --------------------------------------------------------------------------------------------------------------
    // Polygon simplify (Douglas–Peucker) → ring [lat,lon][]

    private static double[][] simplify(JSONObject geom){
        // Only the first ring is used, taken from the first polygon for MultiPolygon; points are
        // read as GeoJSON [lon,lat] and returned swapped to [lat,lon].
        if (geom==null) return null;
        try {
            JSONArray coords = geom.optJSONArray("coordinates");
            if (coords==null) return null;

            String type = geom.optString("type", "");
            JSONArray ring = null;
            if ("MultiPolygon".equals(type)){
                JSONArray firstPolyRings = coords.optJSONArray(0);
                if (firstPolyRings!=null) ring = firstPolyRings.optJSONArray(0);
            } else {
                ring = coords.optJSONArray(0);
            }
            if (ring==null || ring.length()<3) return null;

            // Parse raw list
            java.util.List<double[]> pts = new java.util.ArrayList<>(ring.length());
            for (int i=0;i<ring.length();i++){
                JSONArray p = ring.optJSONArray(i);
                // Malformed or non-numeric points are skipped rather than failing the ring.
                if (p==null || p.length()<2) continue;
                double lon = p.optDouble(0, Double.NaN), lat = p.optDouble(1, Double.NaN);
                if (!Double.isNaN(lon) && !Double.isNaN(lat)) pts.add(new double[]{lon, lat});
            }
            if (pts.size() < 3) return null;

            double tol = SIMPLIFY_TOL_DEG;
            java.util.List<double[]> out = douglasPeucker(pts, tol);
            int iter = 0;
            // Each pass reruns on the raw points with a wider tolerance, for up to 8 widenings.
            while (out.size() > MAX_POLY_PTS && iter < 8){
                tol *= 1.8;
                out = douglasPeucker(pts, tol);
                iter++;
            }

            if (out.size()<3) return null;
            double[][] outRing = new double[out.size()][2];
            for (int i=0;i<out.size();i++){
                double lon = out.get(i)[0], lat = out.get(i)[1];
                // round to 5 decimals (~1.1m at equator)
                outRing[i][0] = Math.round(lat*1e5)/1e5;
                outRing[i][1] = Math.round(lon*1e5)/1e5;
            }
            return outRing;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Endpoints are always kept. The interior point farthest from the chord splits the list when
     * its distance exceeds tol, and both halves are simplified recursively.
     */
    private static java.util.List<double[]> douglasPeucker(java.util.List<double[]> pts, double tol){
        final int n = pts.size();
        if (n<=2) return new java.util.ArrayList<>(pts);
        double[] a = pts.get(0), b = pts.get(n-1);
        int idx = 0; double dmax = 0.0;
        for (int i=1;i<n-1;i++){
            double d = perpDist(pts.get(i), a, b);
            if (d>dmax){ dmax=d; idx=i; }
        }
        java.util.List<double[]> out = new java.util.ArrayList<>();
        if (dmax>tol){
            java.util.List<double[]> left  = douglasPeucker(pts.subList(0, idx+1), tol);
            java.util.List<double[]> right = douglasPeucker(pts.subList(idx, n),  tol);
            // The split point ends left and starts right, so it is dropped from left to avoid a
            // duplicate.
            out.addAll(left.subList(0, left.size()-1));
            out.addAll(right);
        } else {
            out.add(a); out.add(b);
        }
        return out;
    }
    /**
     * Planar distance in degrees from p to segment a–b, with longitude and latitude weighted
     * equally.
     */
    private static double perpDist(double[] p, double[] a, double[] b){
        double x=p[0], y=p[1], x1=a[0], y1=a[1], x2=b[0], y2=b[1];
        double dx=x2-x1, dy=y2-y1;
        // A zero-length segment occurs when a closed ring's first and last points coincide; the
        // distance then falls back to the distance to that point.
        if (dx*dx+dy*dy==0){
            double ex=x-x1, ey=y-y1; return Math.sqrt(ex*ex+ey*ey);
        }
        // t projects p onto the segment and is clamped to it; for p(1,1), a(0,0), b(2,0), t = 2/4
        // = 0.5, the foot is (1,0) and the distance is 1.
        double t=((x-x1)*dx + (y-y1)*dy)/(dx*dx+dy*dy);
        if (t<0) t=0; else if (t>1) t=1;
        double xx=x1+t*dx, yy=y1+t*dy, ex=x-xx, ey=y-yy;
        return Math.sqrt(ex*ex+ey*ey);
    }

    // --------------------------------------------------------------------------------------------------------------
    // Parse compact overlay JSON → AirspaceData.Zone[] (with freq)

    private static AirspaceData.Zone[] parse(String json){
        try {
            JSONObject root = new JSONObject(json);
            JSONArray items = root.optJSONArray("items");
            // A missing items array yields an empty array rather than null, so the caller commits
            // zero zones; null comes only from an exception.
            if (items==null) return new AirspaceData.Zone[0];

            ArrayList<AirspaceData.Zone> out = new ArrayList<>(items.length());
            for (int i=0;i<items.length();i++){
                JSONObject z = items.optJSONObject(i);
                if (z==null) continue;

                JSONArray poly = z.optJSONArray("poly");
                if (poly==null || poly.length()<3) continue;

                // The array is sized for every point and trimmed when malformed points were
                // skipped.
                double[][] ring = new double[poly.length()][2];
                double sumLa=0, sumLo=0; int m=0;
                for (int j=0;j<poly.length();j++){
                    JSONArray a = poly.optJSONArray(j);
                    if (a==null || a.length()<2) continue;
                    double lat = a.optDouble(0, Double.NaN);
                    double lon = a.optDouble(1, Double.NaN);
                    if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
                    ring[m][0]=lat; ring[m][1]=lon; sumLa+=lat; sumLo+=lon; m++;
                }
                if (m<3) continue;
                if (m!=ring.length) ring = java.util.Arrays.copyOf(ring, m);

                AirspaceData.Zone zz = new AirspaceData.Zone();
                zz.poly = ring;
                zz.cat  = z.optString("cat","");
                zz.mil  = z.optBoolean("mil", false);
                zz.name = z.optString("name","");
                zz.up   = z.optString("up","");
                zz.lo   = z.optString("lo","");
                zz.freq = z.isNull("freq") ? null : z.optString("freq", null);

                // The center is the mean of the vertices, not the area centroid.
                zz.cLat = sumLa / m; zz.cLon = sumLo / m;

                out.add(zz);
            }
            return out.toArray(new AirspaceData.Zone[0]);
        } catch (Throwable ignore) {
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------------------------
    // Disk cache

    private static void loadFromDisk(Context ctx) {
        try {
            // Staleness is judged by the file's modification time.
            File f = new File(ctx.getCacheDir(), CACHE_FILE);
            if (!f.exists()) return;
            long now = System.currentTimeMillis();
            if (now - f.lastModified() > TTL_MS) return;

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            char[] buf = new char[8192]; int r;
            while ((r = br.read(buf)) > 0) sb.append(buf, 0, r);
            br.close();
            // root is read only for its bbox, and parse reads the same string again.
            JSONObject root = new JSONObject(sb.toString());
            JSONArray b = root.optJSONArray("bbox");
            AirspaceData.Zone[] zones = parse(sb.toString());
            if (zones == null) return;

            AirspaceData.zones = zones;
            // Without a bbox the bounds keep their previous values.
            if (b != null && b.length() >= 4) {
                AirspaceData.bW = b.optDouble(0);
                AirspaceData.bS = b.optDouble(1);
                AirspaceData.bE = b.optDouble(2);
                AirspaceData.bN = b.optDouble(3);
            }
            // loadedAt takes the file time, so the TTL check in ensure counts from when the cache
            // was written.
            AirspaceData.loadedAt = f.lastModified();
            AirspaceData.haveData  = true;
        } catch (Throwable ignore) {}
    }

    /**
     * The single cache file is overwritten whole, and its modification time becomes the age that
     * loadFromDisk checks.
     */
    private static void writeToDisk(Context ctx, String json, double w, double s, double e, double n) {
        try {
            File f = new File(ctx.getCacheDir(), CACHE_FILE);
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(json.getBytes("UTF-8")); fos.flush(); fos.close();
        } catch (Throwable ignore) {}
    }

    // --------------------------------------------------------------------------------------------------------------
    // HTTP helper (with OpenAIP API key)

    private static String httpGet(String url) {
        // Returns the UTF-8 body for 2xx responses and null otherwise; the connection is closed in
        // finally on every path.
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Thermarker-Airspace");
            c.setRequestProperty("x-openaip-api-key", "YOUR_OPENAIP_API_KEY");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;

            InputStream in = c.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] buf = new char[8192]; int r;
            while ((r = br.read(buf)) > 0) sb.append(buf, 0, r);
            br.close();
            return sb.toString();
        } catch (Throwable ignore) {
            return null;
        } finally {
            try { if (c != null) c.disconnect(); } catch (Throwable ignore2) {}
        }
    }

    // --------------------------------------------------------------------------------------------------------------
    // Utils

    private static String fmt(double v){
        // The US locale keeps the dot decimal separator in query strings.
        return String.format(java.util.Locale.US, "%.4f", v);
    }
    private static boolean movedFarFrom(double lat0, double lon0, double lat, double lon){
        // A NaN origin counts as moved, so the first call and an empty box both trigger a fetch;
        // otherwise, for example, 47.0 to 48.1 exceeds 1° and returns true.
        if (Double.isNaN(lat0) || Double.isNaN(lon0)) return true;
        return Math.abs(lat - lat0) > RECENTER_DEG || Math.abs(lon - lon0) > RECENTER_DEG;
    }
}
