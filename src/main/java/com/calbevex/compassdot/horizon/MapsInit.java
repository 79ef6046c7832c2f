/*
 * Keeps a GliderListActivity's own position in step with the device's last known location, using
 * reflection for every access to the activity, its radar and the helper classes. kickFromActivity
 * stores a weak reference to the activity and posts POLLER on the main thread. POLLER calls tick
 * every 1.5 s. Each tick finds the GliderListActivity class and reads its radar and mapPane
 * fields. It stops early while the simulator runs or the radar is panned. Otherwise it picks the
 * newest fix and pushes it to the activity fields, the wind tracker, SimRadarOverride,
 * OgnFilterRadius, the OGN tracker and the radar's setMyPose, then calls rebuild. Errors are
 * caught and turned into status text, log lines or fallback values, so no reflection failure
 * reaches the caller.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * MapsInit - polls the last known location and pushes it, via reflection,
 * into GliderListActivity, its radar view and the OGN tracker.
 *
 * Polling runs every 1.5s for up to 10 minutes after kickFromActivity and
 * pauses while the simulator is active or the radar is panned.
 */

public final class MapsInit {

    private static final String TAG = "MapsInit";

    private static final long POLL_INTERVAL_MS = 1500L;
    private static final long MAX_POLL_MS      = 10L * 60 * 1000;
    private static final long HUD_REFRESH_MS   = 750L;

    /**
     * Every tick is posted here, so tick and all the view and field writes it makes run on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Weak references let these statics live beyond the activity without keeping a destroyed
     * activity in memory.
     */
    private static volatile WeakReference<Activity> ACT;
    private static volatile WeakReference<TextView> HUD;
    /**
     * NaN means no fix has been applied yet; tick relies on lastAlt being NaN to choose the 0 m
     * altitude default.
     */
    private static volatile double lastLat = Double.NaN;
    private static volatile double lastLon = Double.NaN;
    private static volatile double lastAlt = Double.NaN;
    private static volatile String lastSource = "init";
    private static volatile String lastStatus = "starting";
    /**
     * Only tick increments this, and tick runs only on the main thread, so the non-atomic ++ is
     * not raced.
     */
    private static volatile int applyCount = 0;
    /**
     * Start of the current polling window; kickFromActivity resets it, so each kick buys another
     * full MAX_POLL_MS.
     */
    private static volatile long firstTickMs = 0L;

    /** Cached map pane so the heartbeat fires only while it is shown. */
    private static volatile WeakReference<View> MAP_PANE;

    /** Rings/toggles diagnostic line built by probeRadarToggles. */
    private static volatile String lastTgl2 = "?";

    /**
     * Runs one tick, sends the PanFeed heartbeat, then reschedules itself. The chain ends for good
     * when the activity is gone or finishing, or when the window runs out; only a new
     * kickFromActivity starts it again.
     */
    private static final Runnable POLLER = new Runnable() {
        @Override public void run() {
            Activity a = ACT != null ? ACT.get() : null;
            if (a != null && !a.isFinishing()) {
                try { tick(a); } catch (Throwable t) {
                    lastStatus = "tick err:" + t.getClass().getSimpleName();
                    Log.w(TAG, "tick", t);
                }
                // While the map pane is visible, send PanFeed a heartbeat each tick.
                try {
                    View pane = (MAP_PANE != null) ? MAP_PANE.get() : null;
                    if (pane != null && pane.isShown()) PanFeed.heartbeat();
                } catch (Throwable ignored) {}
                // With MAX_POLL_MS = 600000 and 1500 ms spacing, about 400 ticks run before the
                // chain stops; a tick that has already been posted still runs once.
                if (System.currentTimeMillis() - firstTickMs < MAX_POLL_MS) {
                    MAIN.postDelayed(this, POLL_INTERVAL_MS);
                }
            }
        }
    };

    /** Calls refreshHud every HUD_REFRESH_MS. */
    private static final Runnable HUD_REFRESHER = new Runnable() {
        @Override public void run() {
            try { refreshHud(); } catch (Throwable ignored) {}
            MAIN.postDelayed(this, HUD_REFRESH_MS);
        }
    };

    private MapsInit() {}

    /** Starts (or restarts) location polling for the given activity. */
    public static void kickFromActivity(Activity a) {
        if (a == null) return;
        ACT = new WeakReference<>(a);
        firstTickMs = System.currentTimeMillis();
        // Removing any pending POLLER first keeps a single chain; without it, each extra kick
        // would add another 1.5 s loop and multiply the tick rate.
        MAIN.removeCallbacks(POLLER);
        MAIN.post(POLLER);
        // Also fire the diagnostic overlay.
        try { OgnDiagToast.fireOnce(a); } catch (Throwable ignored) {}
    }

    /** Builds a one-line diagnostic of the rings toggle and the rings helper's last draw state. */
    private static void probeRadarToggles(Object m) {
        // "?" is kept when MapToggles or its gRingsOn field cannot be read; otherwise the result
        // is Y or N.
        String tog = "?";
        try {
            Field f = Class.forName("com.calbevex.compassdot.horizon.MapToggles")
                    .getDeclaredField("gRingsOn");
            f.setAccessible(true);
            tog = f.getBoolean(null) ? "Y" : "N";
        } catch (Throwable ignored) {}
        try {
            Class<?> rings = Class.forName("com.calbevex.compassdot.horizon.GRingsHelper");
            long lastCallMs = readStaticLong(rings, "lastCallMs", 0L);
            // A zero timestamp means the rings helper never recorded a draw, reported as age -1.
            // Example: the last draw was 12400 ms ago, so age=12s.
            long ageSec = lastCallMs == 0L ? -1L : (System.currentTimeMillis() - lastCallMs) / 1000L;
            boolean pV   = readStaticBool  (rings, "lastProjValid");
            double pxR   = readStaticDouble(rings, "lastPxPerMRaw");
            double pxU   = readStaticDouble(rings, "lastPxPerMUsed");
            boolean fb   = readStaticBool  (rings, "lastFallbackUsed");
            int rng      = readStaticInt   (rings, "lastRangeMi", -1);
            float zm     = readStaticFloat (rings, "lastZoom");
            int wh       = readStaticInt   (rings, "lastViewW", -1);
            int wh2      = readStaticInt   (rings, "lastViewH", -1);
            double ld    = readStaticDouble(rings, "lastLd");
            double sk    = readStaticDouble(rings, "lastSinkKn");
            double wKn   = readStaticDouble(rings, "lastWindKn");
            double wDeg  = readStaticDouble(rings, "lastWindFromDeg");
            float r1k    = readStaticFloat (rings, "lastRPx1k");
            int drawn    = readStaticInt   (rings, "lastDrawn", -1);
            String err   = readStaticString(rings, "lastErr", "?");
            lastTgl2 = String.format(Locale.US,
                    "R:tog=%s pV=%s fb=%s rng=%d zm=%.2f wh=%dx%d pxR=%.3e pxU=%.3e ld=%.0f sk=%.2f w=%.0fkn@%.0f r1k=%.0fpx n=%d age=%ds e=%s",
                    tog, pV?"Y":"N", fb?"Y":"N", rng, zm, wh, wh2,
                    pxR, pxU, ld, sk, wKn, wDeg, r1k, drawn, ageSec, err);
        } catch (Throwable t) {
            // The read helpers swallow their own errors, so this is reached only when GRingsHelper
            // cannot be loaded or the format call throws.
            lastTgl2 = "rings-probe err: " + t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    /** Reflect read of a static long field. Returns fallback on any failure. */
    private static long readStaticLong(Class<?> cls, String field, long fallback) {
        // Static read: the null receiver works only for a static field, and an instance field
        // falls to the fallback.
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.getLong(null);
        } catch (Throwable t) { return fallback; }
    }

    /** Reflect read of a static boolean - false on any failure. */
    private static boolean readStaticBool(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Throwable t) { return false; }
    }

    /**
     * NaN marks an unreadable value, and the %.3e and %.0f formats print it as NaN.
     */
    private static double readStaticDouble(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.getDouble(null);
        } catch (Throwable t) { return Double.NaN; }
    }

    private static int readStaticInt(Class<?> cls, String field, int fallback) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Throwable t) { return fallback; }
    }

    private static float readStaticFloat(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.getFloat(null);
        } catch (Throwable t) { return Float.NaN; }
    }

    private static String readStaticString(Class<?> cls, String field, String fallback) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            Object o = f.get(null);
            return o != null ? o.toString() : fallback;
        } catch (Throwable t) { return fallback; }
    }

    /** Size of AirportOverlayView's nearby list, -1 if the result is not a list, -2 on any failure. */
    private static int probeAptNear(Object mapView, double lat, double lon,
                                     double latSpanDeg, double lonSpanDeg) {
        // getInstance is given the map view's context, so mapView must be a View or the cast
        // throws and the method returns -2.
        try {
            Class<?> c = Class.forName("com.calbevex.compassdot.horizon.AirportOverlayView");
            Method gi = c.getMethod("getInstance", Context.class);
            Object inst = gi.invoke(null, ((View) mapView).getContext());
            Method near = c.getMethod("getNearbyForRadar",
                    double.class, double.class, double.class, double.class);
            Object r = near.invoke(inst, lat, lon, latSpanDeg, lonSpanDeg);
            // A null result, or a list of another type such as LinkedList, gives -1 rather than a
            // size.
            return (r instanceof ArrayList)
                    ? ((ArrayList<?>) r).size() : -1;
        } catch (Throwable t) {
            // Any failure, including a missing class, reports -2.
            return -2;
        }
    }

    /**
     * Reads an instance boolean as Y or N, or "?" on any failure; a null inst only works for
     * static fields.
     */
    private static String boolStr(Class<?> cls, Object inst, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return f.getBoolean(inst) ? "Y" : "N";
        } catch (Throwable t) { return "?"; }
    }

    private static void tick(Activity a) {
        Class<?> cls = a.getClass();
        // The walk up the superclass chain lets subclasses work. getDeclaredField sees only fields
        // declared on the class it is called on, so the private fields below must be looked up on
        // GliderListActivity itself.
        while (cls != null && !"GliderListActivity".equals(cls.getSimpleName())) {
            cls = cls.getSuperclass();
        }
        if (cls == null) { lastStatus = "not GLA"; return; }

        Object radar    = readField(a, cls, "radar");
        Object mapPane  = readField(a, cls, "mapPane");
        // The pane is cached before the pause checks, so POLLER still sends heartbeats while the
        // simulator runs or the radar is panned.
        if (mapPane instanceof View) MAP_PANE = new WeakReference<>((View) mapPane);

        // Pause tracking while the simulator is active.
        boolean simActive = false;
        try {
            Field f = cls.getDeclaredField("simActive");
            f.setAccessible(true);
            simActive = f.getBoolean(a);
        } catch (Throwable ignored) {}
        if (simActive) { lastStatus = "sim active -- tracking paused"; return; }
        // Pause tracking while the radar is panned so the view isn't pulled back to GPS.
        if (radar != null) {
            try {
                Class<?> rv = radar.getClass();
                // panX and panY are read as static fields of the radar's runtime class. The read
                // falls back to 0, so a radar without them always counts as not panned.
                float px = readStaticFloatField(rv, "panX");
                float py = readStaticFloatField(rv, "panY");
                if (px != 0f || py != 0f) {
                    lastStatus = String.format(Locale.US, "panned px=%.0f py=%.0f -- tracking paused", px, py);
                    return;   // skip pose push
                }
            } catch (Throwable ignored) {}
        }

        // A null result leaves the earlier pose and the lat, lon and alt values unchanged, and
        // only the status changes.
        Location last = bestLastKnown(a);
        if (last == null) { lastStatus = "no LM fix"; return; }

        double nlat  = last.getLatitude();
        double nlon  = last.getLongitude();
        // Missing bearing becomes 0, which is indistinguishable from a real 0 downstream.
        // Missing altitude keeps the last known altitude, or 0 if none is known yet.
        double nAlt  = last.hasAltitude() ? last.getAltitude()
                : (Double.isNaN(lastAlt) ? 0.0 : lastAlt);
        float  nBear = last.hasBearing() ? last.getBearing() : 0f;

        // lastSource takes the provider name, for example "LM:gps" or "LM:network".
        lastLat = nlat; lastLon = nlon; lastAlt = nAlt; lastSource = "LM:" + last.getProvider();

        // ── 1. push self pose to the activity so the dot moves ────────────────
        writeDouble(a, cls, "myLat", nlat);
        writeDouble(a, cls, "myLon", nlon);
        writeDouble(a, cls, "myAltM", nAlt);
        writeFloat (a, cls, "myHeadingDeg", nBear);
        // realLat and realLon get the same value as myLat and myLon on every tick.
        writeDouble(a, cls, "realLat", nlat);
        writeDouble(a, cls, "realLon", nlon);

        // Feed the per-elevation wind tracker with the current position.
        try {
            WindByElevation1.publishLatLon(nlat, nlon);
            WindByElevation1.publishAltM  (nAlt);
            WindByElevation1.maybeRefresh (a);
        } catch (Throwable ignored) {}

        // ── 2. set SimRadarOverride to the current location ───────────────────
        callStatic("com.calbevex.compassdot.horizon.SimRadarOverride", "set",
                new Class[]{double.class, double.class}, new Object[]{nlat, nlon});

        // ── 3. OgnFilterRadius refresh - match the current radar range ────────
        if (radar != null) {
            // A radar without a readable rangeMi field makes the filter radius 31 miles.
            int rangeMi = readIntField(radar, "rangeMi", 31);
            callStatic("com.calbevex.compassdot.horizon.OgnFilterRadius", "setMiles",
                    new Class[]{int.class}, new Object[]{rangeMi});
        }

        // OGN tracker: push self position + start.
        Object tracker = ognInstance(a);
        if (tracker != null) {
            invoke(tracker, "updateMyPosition", new Class[]{double.class, double.class},
                    new Object[]{nlat, nlon});
            // start is called with the current position on every applied tick, not just the first.
            invoke(tracker, "start", new Class[]{double.class, double.class},
                    new Object[]{nlat, nlon});
        }

        // ── 5. push pose to radar + invalidate ────────────────────────────────
        if (radar != null) {
            pushPose(radar, nlat, nlon, nBear, nAlt);
            invalidate(radar);
        }

        // getDeclaredMethod finds a no-argument rebuild declared on GliderListActivity, private
        // ones included. A missing method is ignored and the result is not used.
        invokeNoArg(a, cls, "rebuild");

        applyCount++;
        // Example status after the third applied tick at 412.4 m: "applied #3 alt=412m".
        lastStatus = String.format(Locale.US, "applied #%d alt=%.0fm", applyCount, nAlt);

        refreshHud();
    }

    // ── helpers ────────────────────────────────────────────────────────────────
    private static Object ognInstance(Activity a) {
        // The tracker gets the application context, not the activity, so it does not hold on to
        // the activity.
        try {
            Class<?> tc = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
            Method gi = tc.getMethod("getInstance", Context.class);
            return gi.invoke(null, a.getApplicationContext());
        } catch (Throwable t) { return null; }
    }

    /**
     * getMethod finds only public methods, so the target must be a public static method with
     * exactly this signature. Failures are logged and never thrown.
     */
    private static void callStatic(String clsName, String method, Class<?>[] sig, Object[] args) {
        try {
            Class<?> c = Class.forName(clsName);
            c.getMethod(method, sig).invoke(null, args);
        } catch (Throwable t) { Log.w(TAG, clsName + "." + method + " fail", t); }
    }

    private static void invoke(Object o, String method, Class<?>[] sig, Object[] args) {
        // The method is looked up on the runtime class and must be public; the error is logged by
        // method name only.
        try { o.getClass().getMethod(method, sig).invoke(o, args); }
        catch (Throwable t) { Log.w(TAG, method + " fail", t); }
    }

    private static boolean invokeNoArg(Activity a, Class<?> cls, String method) {
        try {
            Method m = cls.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(a);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns true when either overload ran. It returns false when neither exists, or when the
     * call itself throws, which the outer catch logs.
     */
    private static boolean pushPose(Object radar, double lat, double lon, float bear, double alt) {
        try {
            Class<?> rcls = radar.getClass();
            // 4-arg variant first - includes altitude.
            try {
                // The four-argument overload takes altitude. Only NoSuchMethodException moves on
                // to the three-argument form, so an exception thrown inside setMyPose does not
                // lead to a second call.
                rcls.getMethod("setMyPose",
                        double.class, double.class, float.class, double.class)
                    .invoke(radar, lat, lon, bear, alt);
                return true;
            } catch (NoSuchMethodException e) {
                try {
                    rcls.getMethod("setMyPose", double.class, double.class, float.class)
                        .invoke(radar, lat, lon, bear);
                    return true;
                } catch (NoSuchMethodException e1) {
                    return false;
                }
            }
        } catch (Throwable t) { Log.w(TAG, "pushPose", t); }
        return false;
    }

    private static void invalidate(Object radar) {
        // A radar that is not a View is only given the pose and is not redrawn.
        if (radar instanceof View) {
            try { ((View) radar).invalidate(); } catch (Throwable ignored) {}
        }
    }

    private static int dp(android.content.Context ctx, int dp) {
        // Example: 16 dp at density 2.75 gives round(44.0) = 44 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Newest last-known fix across the gps, network and passive providers.
     * Returns null if none is available or permission is missing; never throws.
     */
    private static Location bestLastKnown(android.content.Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            // Newer wins: a gps fix stamped 1000 ms and a network fix stamped 2000 ms give the
            // network fix, and on equal times the earlier provider in this order is kept.
            for (String p : new String[]{LocationManager.GPS_PROVIDER,
                                         LocationManager.NETWORK_PROVIDER,
                                         LocationManager.PASSIVE_PROVIDER}) {
                try {
                    // A missing permission for one provider skips only that provider.
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException se) { lastStatus = "no perm"; }
                catch (Throwable ignored) {}
            }
            // If every provider fails, the result is null and tick replaces any "no perm" status
            // with "no LM fix".
            return best;
        } catch (Throwable t) { return null; }
    }

    /**
     * A null return covers both a failed lookup and a field that really holds null, and callers
     * treat the two the same.
     */
    private static Object readField(Object o, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Throwable t) { return null; }
    }

    private static int readIntField(Object o, String name, int fallback) {
        try {
            // Only fields declared on the runtime class itself are seen, not inherited ones, and
            // the fallback covers the gap.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (Throwable t) { return fallback; }
    }

    /**
     * A missing field, wrong type or final field is ignored quietly, so a renamed field simply
     * stops being updated.
     */
    private static void writeDouble(Object o, Class<?> cls, String name, double v) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.setDouble(o, v);
        } catch (Throwable ignored) {}
    }

    private static void writeFloat(Object o, Class<?> cls, String name, float v) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.setFloat(o, v);
        } catch (Throwable ignored) {}
    }

    private static void writeStaticFloat(Class<?> cls, String name, float v) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.setFloat(null, v);
        } catch (Throwable ignored) {}
    }

    /**
     * The 0 fallback makes an unreadable pan offset count as not panned in tick.
     */
    private static float readStaticFloatField(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(null);
        } catch (Throwable t) { return 0f; }
    }

    /** No HUD is shown; kept as a no-op. */
    private static void ensureHud(Activity a, View radar) {
        // Intentionally empty - HUD-free operation.
    }

    /** No HUD is shown; kept as a no-op. */
    private static void refreshHud() {
        // Intentionally empty - HUD-free operation.
    }
}
