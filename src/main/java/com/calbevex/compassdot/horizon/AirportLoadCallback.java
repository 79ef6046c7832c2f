/*
 * Tries to give a weakly held view the observer's position, borrowing it from the host activity
 * whose class or superclass has the simple name GliderListActivity. If that activity's myLat/myLon
 * fields are unset, it uses the newest last-known fix from LocationManager and writes it back into
 * the host. The pose goes to the view through setMyPose when that exists, the host's rebuild is
 * invoked, and success is decided by reading the view's own myLat field. registerView stores the
 * view and starts a poller that retries every 1.5 s for up to 5 minutes, and the load callbacks
 * retry as well. Every repaint is an invalidate() posted to the main looper.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Airport load-callback: pushes the host activity's pose into a registered
 * view (via reflection) and schedules repaints when airports / assets load.
 */
public final class AirportLoadCallback {
    private static final String TAG = "AptLoadCb";

    /**
     * Main-looper handler, so polls and invalidations run on the UI thread whichever thread calls
     * in.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final long POLL_INTERVAL_MS = 1500L;
    /** Stop polling after 5 min without a pose landing on the view. */
    private static final long MAX_POLL_MS     = 300_000L;

    /**
     * Load flags are only ever set to true; registerView reads them to repaint a view registered
     * after loading already finished.
     */
    private static volatile boolean assetsReady;
    private static volatile boolean airportsReady;
    /**
     * Set only after the view's myLat reads back as a real value; registerView resets it for each
     * new view.
     */
    private static volatile boolean posePushed;

    /**
     * Held weakly so a detached view can be collected; once it is cleared, polling and repaints
     * stop without error.
     */
    private static volatile WeakReference<View> ref;

    /**
     * Start of the timeout window, set by registerView rather than by each poll, so retries from
     * the load callbacks do not extend it.
     */
    private static volatile long firstAttemptMs = 0L;

    /**
     * Ends the loop by not reposting itself when the pose landed, the view is gone or 300 s have
     * elapsed. With registration at t=0, attempts run at about 1.5 s, 3 s and so on, and the first
     * attempt at or past 300 s is the last.
     */
    private static final Runnable POLLER = new Runnable() {
        @Override public void run() {
            if (posePushed) return;
            View v = ref != null ? ref.get() : null;
            if (v == null) return;
            attemptPose(v);
            if (posePushed) return;
            if (System.currentTimeMillis() - firstAttemptMs >= MAX_POLL_MS) {
                Log.w(TAG, "poll timeout (" + (MAX_POLL_MS / 1000) + "s) — giving up");
                return;
            }
            MAIN.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private AirportLoadCallback() {}

    /**
     * A new view replaces any earlier one and restarts both the landed flag and the timeout.
     */
    public static void registerView(View v) {
        if (v == null) return;
        ref = new WeakReference<>(v);
        posePushed = false;
        firstAttemptMs = System.currentTimeMillis();
        Log.i(TAG, "registerView: " + v.getClass().getSimpleName());
        attemptPose(v);
        // Only re-arm the poller if the pose didn't land in this attempt.
        MAIN.removeCallbacks(POLLER);
        if (!posePushed) {
            MAIN.postDelayed(POLLER, POLL_INTERVAL_MS);
        }
        // Data loaded before this view existed would otherwise not be drawn, so repaints are
        // staggered at 0, 150 and 750 ms.
        if (assetsReady || airportsReady) {
            repaintNow();
            repaintAt(150);
            repaintAt(750);
        }
    }

    /**
     * Retries the pose as well as repainting, because a load may coincide with the host's position
     * becoming available.
     */
    public static void onAirportsLoaded() {
        airportsReady = true;
        repaintNow();
        repaintAt(250);
        View v = ref != null ? ref.get() : null;
        if (v != null && !posePushed) attemptPose(v);
    }

    public static void onAssetsLoaded() {
        assetsReady = true;
        repaintNow();
        repaintAt(250);
        View v = ref != null ? ref.get() : null;
        if (v != null && !posePushed) attemptPose(v);
    }

    /**
     * Every failure path returns quietly, leaving posePushed false so the poller or a later load
     * callback tries again.
     */
    private static void attemptPose(View v) {
        if (v == null || posePushed) return;
        try {
            Activity host = findHostActivity(v.getContext());
            if (host == null) { Log.w(TAG, "no host activity yet"); return; }
            Class<?> glaCls = host.getClass();
            // Matches on the simple name only, walking up from the runtime class; a host outside
            // that hierarchy ends the attempt.
            while (glaCls != null && !"GliderListActivity".equals(glaCls.getSimpleName())) {
                glaCls = glaCls.getSuperclass();
            }
            if (glaCls == null) {
                Log.w(TAG, "GLA class not found on " + host.getClass());
                return;
            }
            double lat = readDouble(host, glaCls, "myLat");
            double lon = readDouble(host, glaCls, "myLon");
            // NaN, which readDouble returns when a field is missing or unreadable, and exactly
            // (0,0) are both treated as "no position yet".
            boolean posedViaGla = !Double.isNaN(lat) && !Double.isNaN(lon)
                    && !(lat == 0.0 && lon == 0.0);
            double alt = 0;
            float hdg = 0f;
            if (posedViaGla) {
                double altRd = readDouble(host, glaCls, "myAltM");
                alt = Double.isNaN(altRd) ? 0 : altRd;
                float hdgRd = readFloat(host, glaCls, "myHeadingDeg");
                hdg = Float.isNaN(hdgRd) ? 0f : hdgRd;
                Log.i(TAG, "GLA.myLat populated: " + lat + "," + lon);
            } else {
                // Fall back to the last known location and seed the host with it.
                Location fresh = getBestLastKnown(host);
                if (fresh == null) {
                    Log.i(TAG, "no location yet (GLA NaN + LM null); retry");
                    return;
                }
                lat = fresh.getLatitude();
                lon = fresh.getLongitude();
                alt = fresh.hasAltitude() ? fresh.getAltitude() : 0;
                hdg = fresh.hasBearing() ? fresh.getBearing() : 0;
                // Seeding the host means its own code and later attempts see this fix; write
                // failures are ignored.
                writeDouble(host, glaCls, "myLat", lat);
                writeDouble(host, glaCls, "myLon", lon);
                writeDouble(host, glaCls, "myAltM", alt);
                writeFloat(host, glaCls, "myHeadingDeg", hdg);
                Log.i(TAG, "seeded GLA.myLat from LM: " + lat + "," + lon
                        + " (" + fresh.getProvider() + ")");
            }
            // The setter's result is only logged; whether the pose counts as landed depends on the
            // verification read below.
            boolean directOk = pushDirectToView(v, lat, lon, hdg, alt);
            try {
                // getDeclaredMethod only searches the matched class itself, so a rebuild declared
                // elsewhere in the hierarchy is not invoked.
                Method rebuild = glaCls.getDeclaredMethod("rebuild");
                rebuild.setAccessible(true);
                rebuild.invoke(host);
            } catch (Throwable ignored) { /* rebuild is optional */ }
            boolean landed = false;
            try {
                // Walks the view's class hierarchy. A view with no myLat field, or one holding NaN
                // or 0.0, counts as not landed, so polling continues until timeout.
                Field f = findField(v.getClass(), "myLat");
                if (f != null) {
                    f.setAccessible(true);
                    double got = f.getDouble(v);
                    landed = !Double.isNaN(got) && got != 0.0;
                }
            } catch (Throwable t) { Log.w(TAG, "verify read failed", t); }
            // Staggered repaints at 0, 120, 400 and 1200 ms.
            if (landed) {
                Log.i(TAG, "POSE LANDED on view (direct=" + directOk + ")");
                posePushed = true;
                repaintNow();
                repaintAt(120);
                repaintAt(400);
                repaintAt(1200);
            } else {
                Log.w(TAG, "pose did NOT land on view (direct=" + directOk + "); will retry");
                repaintNow();
            }
        } catch (Throwable t) {
            Log.w(TAG, "attemptPose fail", t);
        }
    }

    /**
     * Returns true once either setMyPose overload is invoked. Only public methods are found, and
     * an exception thrown inside the setter is logged and yields false.
     */
    private static boolean pushDirectToView(View v, double lat, double lon,
                                            float hdg, double altM) {
        try {
            try {
                Method m = v.getClass().getMethod("setMyPose",
                        double.class, double.class, float.class, double.class);
                m.invoke(v, lat, lon, hdg, altM);
                return true;
            } catch (NoSuchMethodException ignored) { /* try the 3-arg variant */ }
            try {
                Method m = v.getClass().getMethod("setMyPose",
                        double.class, double.class, float.class);
                m.invoke(v, lat, lon, hdg);
                return true;
            } catch (NoSuchMethodException ignored) { /* no setter */ }
        } catch (Throwable t) {
            Log.w(TAG, "pushDirectToView fail", t);
        }
        return false;
    }

    /**
     * Unlike readDouble, which looks only in one given class, this also searches superclasses,
     * including non-public fields.
     */
    private static Field findField(Class<?> cls, String name) {
        while (cls != null) {
            try { return cls.getDeclaredField(name); }
            catch (NoSuchFieldException e) { cls = cls.getSuperclass(); }
        }
        return null;
    }

    /**
     * Keeps the fix with the largest getTime across GPS, network and passive. A SecurityException
     * from any provider discards fixes already found and returns null.
     */
    private static Location getBestLastKnown(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            for (String p : new String[]{ LocationManager.GPS_PROVIDER,
                                          LocationManager.NETWORK_PROVIDER,
                                          LocationManager.PASSIVE_PROVIDER }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException se) {
                    return null;
                } catch (Throwable ignore) { /* provider not present */ }
            }
            return best;
        } catch (Throwable t) { return null; }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; the self-reference check stops a
     * wrapper whose base is itself from looping.
     */
    private static Activity findHostActivity(Context ctx) {
        try {
            while (ctx instanceof ContextWrapper) {
                if (ctx instanceof Activity) return (Activity) ctx;
                Context base = ((ContextWrapper) ctx).getBaseContext();
                if (base == ctx) break;
                ctx = base;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * NaN on any failure doubles as the "unset" signal that attemptPose tests for.
     */
    private static double readDouble(Object host, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(host);
        } catch (Throwable t) { return Double.NaN; }
    }

    private static float readFloat(Object host, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(host);
        } catch (Throwable t) { return Float.NaN; }
    }

    /**
     * Failures are silently ignored, so seeding is best-effort.
     */
    private static void writeDouble(Object host, Class<?> cls, String name, double v) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.setDouble(host, v);
        } catch (Throwable ignored) {}
    }

    private static void writeFloat(Object host, Class<?> cls, String name, float v) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.setFloat(host, v);
        } catch (Throwable ignored) {}
    }

    private static void repaintNow() { post(0); }
    private static void repaintAt(long delayMs) { post(delayMs); }
    /**
     * The view is captured when posting, so a delayed invalidate still targets it even if
     * registerView swaps in another view meanwhile.
     */
    private static void post(long delayMs) {
        try {
            View v = ref != null ? ref.get() : null;
            if (v == null) return;
            final View target = v;
            Runnable r = new Runnable() { @Override public void run() {
                try { target.invalidate(); } catch (Throwable ignored) {}
            }};
            if (delayMs <= 0) MAIN.post(r); else MAIN.postDelayed(r, delayMs);
        } catch (Throwable ignored) {}
    }
}
