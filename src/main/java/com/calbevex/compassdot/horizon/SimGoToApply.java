/*
 * Puts a running map activity into simulation mode at a chosen latitude and longitude by writing
 * its private fields through reflection, then passes the new point to the radar, tracker and other
 * helper classes. launch opens a site picker, and its choice flows into applyLatLon, which saves
 * the real position, overwrites position and altitude, and rebuilds the view. Altitude is ground
 * elevation plus a fixed height; when the pick carries no elevation, a daemon thread queries two
 * web elevation services and posts the altitude later on the UI thread. Each delayed write first
 * checks that simulation is still on at the same point, so a later pick or a clear is not
 * overwritten. Nearly every step swallows its own exceptions, so a missing field or class skips
 * that step instead of aborting the move.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves the map activity to a picked site in simulation mode, about 5000 ft above ground.
 */
public final class SimGoToApply {

    /**
     * Multiplies feet to get metres; for example 1000 ft becomes 304.8 m.
     */
    private static final double FT_TO_M = 0.3048;
    /**
     * Added above ground elevation for every simulated fix; 5000 ft times FT_TO_M gives exactly
     * 1524 m.
     */
    private static final double SIM_AGL_M = 1524.0; // ~5000 ft
    /**
     * Prefix for loading sibling classes by name with Class.forName.
     */
    private static final String PKG = "com.calbevex.compassdot.horizon.";

    private SimGoToApply() {}

    /**
     * Does nothing for a null activity; an exception while opening the picker becomes a short
     * toast naming the exception class. The usAirport flag from the pick is ignored.
     */
    public static void launch(final Activity act) {
        if (act == null) return;
        try {
            GoToPicker.show(act, "Choose custom site", new GoToPicker.OnPick() {
                @Override public void onPick(double lat, double lon, double elevFt,
                                             String city, boolean usAirport) {
                    applyLatLon(act, lat, lon, elevFt, city);
                }
            });
        } catch (Throwable th) {
            toast(act, "SimGoTo: " + th.getClass().getSimpleName());
        }
    }

    /**
     * elevFt is ground elevation in feet, where NaN, zero or a negative value means unknown. The
     * synchronous updates finish before this returns, but the altitude may be corrected later by a
     * background thread.
     */
    public static void applyLatLon(Activity act, double lat, double lon,
                                   double elevFt, String city) {
        if (act == null) return;
        try {
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                toast(act, "No location picked");
                return;
            }
            // Zero counts as missing, so a sea-level site still triggers an online lookup.
            // Example: elevFt 2000 gives 609.6 m, then 2133.6 m once SIM_AGL_M is added below.
            boolean noElev = Double.isNaN(elevFt) || elevFt <= 0.0;
            double altM = noElev ? 0.0 : elevFt * FT_TO_M;
            altM += SIM_AGL_M;
            Class<?> gla = act.getClass();
            // Walks up the class chain so a subclass of the map activity still matches; fields are
            // then looked up on that declaring class, because getDeclaredField does not search
            // superclasses.
            while (gla != null && !gla.getName().endsWith(".GliderListActivity")) {
                gla = gla.getSuperclass();
            }
            if (gla == null) { toast(act, "Sim: not on map activity"); return; }
            final Class<?> GLA = gla;
            final Object A = act;
            // Reads the real position before myLat/myLon are overwritten below. Reordering these
            // steps would store the simulated point as the real one.
            // A sim already on keeps the real position saved before it.
            boolean wasSim = getBool(GLA, A, "simActive");
            double realLat = getDbl(GLA, A, wasSim ? "realLat" : "myLat");
            double realLon = getDbl(GLA, A, wasSim ? "realLon" : "myLon");
            // Each outside hook has its own try so that one failure does not stop the remaining
            // updates.
            try { OwnRealPos.set(realLat, realLon); } catch (Throwable t) {}
            setBool(GLA, A, "simActive", true);
            // clip shortens the label, and a null city becomes the fallback label SIM.
            setStr(GLA, A, "simCityShort", clip(city));
            setDbl(GLA, A, "realLat", realLat);
            setDbl(GLA, A, "realLon", realLon);
            setDbl(GLA, A, "myLat", lat);
            setDbl(GLA, A, "myLon", lon);
            setDbl(GLA, A, "myAltM", altM);
            try { OwnAltStash.set(altM); } catch (Throwable t) {}
            try {
                // Loaded and called by name; if the class or its method is absent, the radar
                // override is simply skipped.
                Class<?> srm = Class.forName(PKG + "SimRadarOverride");
                srm.getMethod("set", double.class, double.class).invoke(null, lat, lon);
            } catch (Throwable t) {}
            // Starts its own thread, so this returns before the tracker has the new point.
            engageOgnSim(act, lat, lon);
            try {
                Field rf = GLA.getDeclaredField("radar");
                rf.setAccessible(true);
                Object radar = rf.get(A);
                if (radar != null) {
                    // Heading is kept as it is, and only position and altitude change; a missing
                    // heading field reads as 0.
                    float hdg = getFlt(GLA, A, "myHeadingDeg");
                    try {
                        // Passes the radar's current range in miles to OgnFilterRadius.setMiles.
                        Field rm = radar.getClass().getDeclaredField("rangeMi");
                        rm.setAccessible(true);
                        int mi = rm.getInt(radar);
                        Class<?> ofr = Class.forName(PKG + "OgnFilterRadius");
                        ofr.getMethod("setMiles", int.class).invoke(null, mi);
                    } catch (Throwable t) {}
                    try {
                        radar.getClass().getMethod("setMyPose", double.class, double.class,
                                float.class, double.class)
                                .invoke(radar, lat, lon, hdg, altM);
                    } catch (Throwable t) {}
                    // Sets both pan offsets to zero with a null target object, which treats them
                    // as static fields.
                    Field pxf = radar.getClass().getDeclaredField("panX");
                    Field pyf = radar.getClass().getDeclaredField("panY");
                    pxf.setAccessible(true); pyf.setAccessible(true);
                    pxf.setFloat(null, 0f); pyf.setFloat(null, 0f);
                }
            } catch (Throwable t) {}
            try {
                Class<?> arm = Class.forName(PKG + "SimCityArm");
                arm.getMethod("disarm").invoke(null);
            } catch (Throwable t) {}
            try {
                // Found on the declaring class only, and called after all the field writes so it
                // sees the new state.
                Method mr = GLA.getDeclaredMethod("rebuild");
                mr.setAccessible(true);
                mr.invoke(A);
            } catch (Throwable t) {}
            // A null or empty city shows as location in the toast; otherwise the clipped name is
            // shown.
            String short5k = (city == null || city.length() == 0) ? "location" : clip(city);
            toast(act, "SIM: " + short5k + " @ ~5000 ft AGL");
            // Without an elevation, the altitude set above is only SIM_AGL_M above sea level until
            // the lookup succeeds; with one, the same altitude is applied once more after a delay.
            if (noElev) {
                fetchElevAndApply(act, GLA, A, lat, lon);
            } else {
                reassertLater(act, GLA, A, lat, lon, altM);
            }
        } catch (Throwable t) {
            toast(act, "SimGoTo: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Hands the point to the tracker singleton on a daemon thread, keeping getInstance and the
     * call off the caller's thread; every failure is ignored.
     */
    private static void engageOgnSim(final Activity act, final double lat, final double lon) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        Class<?> ot = Class.forName(PKG + "OgnTracker");
                        Method gi = ot.getMethod("getInstance", Context.class);
                        // The application context is passed, not the activity.
                        Object tr = gi.invoke(null, act.getApplicationContext());
                        if (tr != null) {
                            tr.getClass().getMethod("setSimulatedLocation",
                                    double.class, double.class).invoke(tr, lat, lon);
                        }
                    } catch (Throwable ig) {}
                }
            }, "simgoto-engage");
            t.setDaemon(true);
            t.start();
        } catch (Throwable th) {}
    }

    /**
     * Looks up ground elevation in the background, then applies it twice: right away and again 3.5
     * s later.
     */
    private static void fetchElevAndApply(final Activity act, final Class<?> GLA,
                                          final Object A, final double lat, final double lon) {
        try {
            Thread et = new Thread(new Runnable() {
                @Override public void run() {
                    double meters = Double.NaN;
                    // Up to three rounds, each trying the first service and then the second; it
                    // waits 1500 ms before round two and 3000 ms before round three, and stops as
                    // soon as a value passes validElev.
                    for (int i = 0; i < 3 && !validElev(meters); i++) {
                        if (i > 0) sleep(1500L * i);
                        meters = openMeteoElevM(lat, lon);
                        if (!validElev(meters)) meters = openElevationM(lat, lon);
                    }
                    // If all six requests fail, the altitude stays at SIM_AGL_M above sea level.
                    if (!validElev(meters)) return;
                    double alt = meters + SIM_AGL_M;
                    // Skips the write if the user cleared simulation or picked another point in
                    // the meantime.
                    if (stillSimAt(GLA, A, lat, lon)) {
                        applyAlt(act, GLA, A, lat, lon, alt);
                    }
                    // Repeats the same write after 3.5 s, again only if the sim point has not
                    // changed.
                    sleep(3500L);
                    if (stillSimAt(GLA, A, lat, lon)) {
                        applyAlt(act, GLA, A, lat, lon, alt);
                    }
                }
            }, "simgoto-elev");
            et.setDaemon(true);
            et.start();
        } catch (Throwable th) {}
    }

    /**
     * Applies a known altitude once more after 3.5 s on a daemon thread, with the same still-there
     * check.
     */
    private static void reassertLater(final Activity act, final Class<?> GLA,
                                      final Object A, final double lat, final double lon,
                                      final double altM) {
        try {
            Thread rt = new Thread(new Runnable() {
                @Override public void run() {
                    sleep(3500L);
                    if (stillSimAt(GLA, A, lat, lon)) {
                        applyAlt(act, GLA, A, lat, lon, altM);
                    }
                }
            }, "simgoto-reassert");
            rt.setDaemon(true);
            rt.start();
        } catch (Throwable th) {}
    }

    /**
     * True only when simActive is set and myLat and myLon are each within 0.01 degrees of the
     * point; any reflection error counts as false, so the delayed write is skipped. Example: myLat
     * 47.605 against lat 47.600 differs by 0.005 and matches.
     */
    private static boolean stillSimAt(Class<?> GLA, Object A, double lat, double lon) {
        try {
            Field f = GLA.getDeclaredField("simActive");
            f.setAccessible(true);
            if (!f.getBoolean(A)) return false;
            double mLat = getDbl(GLA, A, "myLat");
            double mLon = getDbl(GLA, A, "myLon");
            return Math.abs(mLat - lat) < 0.01 && Math.abs(mLon - lon) < 0.01;
        } catch (Throwable t) { return false; }
    }

    /**
     * Accepts only values strictly between -500 and 9000 metres; NaN and both infinities fail.
     */
    private static boolean validElev(double m) {
        return !Double.isNaN(m) && m > -500.0 && m < 9000.0;
    }

    /**
     * An interrupt is swallowed, so the thread just carries on early.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (Throwable t) {} }

    /**
     * Sets the altitude and radar pose on the UI thread; if posting throws, the work runs on the
     * calling thread instead.
     */
    private static void applyAlt(final Activity act, final Class<?> GLA, final Object A,
                                 final double lat, final double lon, final double alt) {
        Runnable rr = new Runnable() {
            @Override public void run() {
                try {
                    setDbl(GLA, A, "myAltM", alt);
                    try { OwnAltStash.set(alt); } catch (Throwable t) {}
                    Field rf = GLA.getDeclaredField("radar");
                    rf.setAccessible(true);
                    Object radar = rf.get(A);
                    if (radar != null) {
                        float hdg = getFlt(GLA, A, "myHeadingDeg");
                        try {
                            radar.getClass().getMethod("setMyPose", double.class, double.class,
                                    float.class, double.class)
                                    .invoke(radar, lat, lon, hdg, alt);
                        } catch (Throwable t) {}
                        // Called by name; if it is missing, the outer catch drops the error after
                        // myAltM has already been written.
                        radar.getClass().getMethod("invalidate").invoke(radar);
                    }
                } catch (Throwable th) {}
            }
        };
        try { act.runOnUiThread(rr); } catch (Throwable t) { rr.run(); }
    }

    /**
     * Returns the first entry of the elevation array in metres, or NaN for any HTTP, parse or
     * shape failure.
     */
    private static double openMeteoElevM(double lat, double lon) {
        try {
            // Coordinates are appended with Double's default string form, so they are sent
            // unrounded.
            String url = "https://api.open-meteo.com/v1/elevation?latitude="
                    + lat + "&longitude=" + lon;
            String body = httpGet(url);
            if (body == null) return Double.NaN;
            JSONObject js = new JSONObject(body);
            JSONArray arr = js.optJSONArray("elevation");
            if (arr != null && arr.length() >= 1) return arr.optDouble(0, Double.NaN);
            return Double.NaN;
        } catch (Throwable t) { return Double.NaN; }
    }

    /**
     * Reads results[0].elevation, giving NaN when the list is empty or its first entry is not an
     * object.
     */
    private static double openElevationM(double lat, double lon) {
        try {
            String url = "https://api.open-elevation.com/api/v1/lookup?locations="
                    + lat + "," + lon;
            String body = httpGet(url);
            if (body == null) return Double.NaN;
            JSONObject js = new JSONObject(body);
            JSONArray arr = js.optJSONArray("results");
            if (arr == null || arr.length() < 1) return Double.NaN;
            JSONObject r0 = arr.optJSONObject(0);
            if (r0 == null) return Double.NaN;
            return r0.optDouble("elevation", Double.NaN);
        } catch (Throwable t) { return Double.NaN; }
    }

    /**
     * Returns the body of a 2xx response decoded as UTF-8, or null for any other status or
     * exception; waits up to 12 s to connect and 15 s per read, and the finally block always
     * disconnects.
     */
    private static String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(urlStr);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[2048];
            int n;
            while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
            br.close();
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable t) {}
        }
    }

    /**
     * Keeps the part before an em dash when the dash is not the first character, then caps the
     * result at 16 characters; null or blank yields SIM. Example: a 20-letter name with no dash
     * keeps its first 16 characters, trimmed.
     */
    private static String clip(String s) {
        if (s == null) return "SIM";
        int dash = s.indexOf('\u2014');
        if (dash > 0) s = s.substring(0, dash).trim();
        if (s.length() > 16) s = s.substring(0, 16).trim();
        return s.length() == 0 ? "SIM" : s;
    }

    /**
     * The reflection getters return a neutral value when the field is missing or has another type:
     * NaN here, false and 0f below.
     */
    private static double getDbl(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(o);
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    private static boolean getBool(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(o);
        } catch (Throwable t) {
            return false;
        }
    }

    private static float getFlt(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(o);
        } catch (Throwable t) {
            return 0f;
        }
    }

    /**
     * The setters do nothing on failure, so a renamed field keeps its old value without any error.
     */
    private static void setDbl(Class<?> c, Object o, String name, double v) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.setDouble(o, v);
        } catch (Throwable t) {}
    }

    private static void setBool(Class<?> c, Object o, String name, boolean v) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(o, v);
        } catch (Throwable t) {}
    }

    private static void setStr(Class<?> c, Object o, String name, String v) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, v);
        } catch (Throwable t) {}
    }

    /**
     * Any failure to show the toast is ignored.
     */
    private static void toast(Activity act, String s) {
        try { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); } catch (Throwable t) {}
    }
}
