package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Central wind-speed / wind-direction read API.
 *
 * <p>An override set through {@link #setOverride(int, int)} wins while it is
 * younger than {@link #OVERRIDE_MAX_MS} and WeatherActivity is the top
 * activity. Otherwise a positive caller value is returned unchanged; only a
 * non-positive caller value falls through to {@link WindByElevation1} (after
 * pushing the current location to it) and then to static fields read by
 * reflection. Reflection is used so a missing class or member just moves on
 * to the next fallback.
 */
public final class WeatherWindAltitude {

    /** Maximum age of an override before it is treated as expired. */
    private static final long OVERRIDE_MAX_MS      = 30 * 60 * 1000L;

    // ---------------- State ----------------

    private static volatile int    knOverride     = 0;
    /**
     * Read only together with active; a stale value is harmless once active is false.
     */
    private static volatile int    degOverride    = 0;
    private static volatile long   setOverrideAtMs = 0L;
    private static volatile boolean active        = false;
    private static volatile boolean callbacksInstalled = false;
    /**
     * Empty until a resume is seen, so an override is not honoured before the first tracked resume
     * unless setOverride has just run.
     */
    private static volatile String  topActivityName = "";

    /** Throttle: location push to WBE1 no more often than this. */
    private static final long PUSH_INTERVAL_MS     = 2_000L;
    private static volatile long  lastPushMs        = 0L;

    private static final String WEATHER_ACTIVITY =
            "com.calbevex.compassdot.horizon.WeatherActivity";

    private WeatherWindAltitude() {}

    // ---------------- Public API ----------------

    /**
     * Declare a fresh manual wind value. Ignored when {@code kn <= 0}.
     * The override is honoured for up to {@link #OVERRIDE_MAX_MS} and only
     * while WeatherActivity is on top (see {@link #overrideHonored()}).
     */
    public static void setOverride(int kn, int fromDeg) {
        // Zero or negative speed cannot clear an existing override; use clear() for that.
        if (kn <= 0) return;
        knOverride      = kn;
        degOverride     = fromDeg;
        setOverrideAtMs = System.currentTimeMillis();
        // Assumes the caller is the weather screen, so the override is honoured at once before any
        // lifecycle event confirms it.
        topActivityName = WEATHER_ACTIVITY;
        active          = true;
        ensureCallbacksInstalled();
    }

    /** Forget the current override. */
    public static void clear() {
        active          = false;
        setOverrideAtMs = 0L;
    }

    /**
     * Current wind speed (kn). Priority:
     * <ol>
     *   <li>Active override.</li>
     *   <li>The caller's value, if positive.</li>
     *   <li>{@link WindByElevation1} at the current altitude (after a
     *       throttled location push).</li>
     *   <li>The {@code speedKn} static field of {@link WindBridge}.</li>
     *   <li>The caller's value.</li>
     * </ol>
     */
    public static int adjustKn(int fallbackKn) {
        // Runs on each read so the listener can still be registered once GPSApplication becomes
        // available.
        ensureCallbacksInstalled();
        if (overrideHonored() && knOverride > 0) return knOverride;

        // A positive caller value beats every stored source except an active override.
        if (fallbackKn > 0) return fallbackKn;

        // Keep WBE1 fed with the current location, then prefer its
        // altitude-shaped read over the static-field fallbacks.
        pushGpsToWbe1IfDue();
        int v = readWbe1Speed();
        if (v > 0) return v;

        v = readStaticIntField("com.calbevex.compassdot.horizon.WindBridge", "speedKn");
        if (v > 0) return v;
        return fallbackKn;
    }

    /**
     * Current wind direction-from (deg). Same chain as {@link #adjustKn},
     * with {@link WindArrow}'s {@code windFromDeg} and {@link WindBridge}'s
     * {@code fromDeg} as static-field fallbacks.
     */
    public static int adjustDeg(int fallbackDeg) {
        ensureCallbacksInstalled();
        // Gated on knOverride like adjustKn, so speed and direction switch to the override
        // together.
        if (overrideHonored() && knOverride > 0) return degOverride;

        // A caller direction of 0 (due north) is treated as "no value" and falls through to the
        // other sources.
        if (fallbackDeg > 0) return fallbackDeg;

        // See adjustKn().
        pushGpsToWbe1IfDue();
        int v = readWbe1Deg();
        // Unlike speed, 0 from WBE1 is a valid direction; -1 is the no-value signal.
        if (v >= 0) return v;

        v = readStaticIntField("com.calbevex.compassdot.horizon.WindArrow", "windFromDeg");
        // The static-field tiers still reject 0, so a stored north reading there is skipped.
        if (v > 0) return v;
        v = readStaticIntField("com.calbevex.compassdot.horizon.WindBridge", "fromDeg");
        if (v > 0) return v;
        return fallbackDeg;
    }

    // ---------------- Internals ----------------

    /** The override is valid only if:
     *  <ol>
     *    <li>{@link #active} — somebody called {@link #setOverride}.</li>
     *    <li>Age — within {@link #OVERRIDE_MAX_MS} (otherwise it is cleared).</li>
     *    <li>Top activity — {@link #WEATHER_ACTIVITY} is foreground.</li>
     *  </ol>
     */
    private static boolean overrideHonored() {
        if (!active) return false;
        long age = System.currentTimeMillis() - setOverrideAtMs;
        // A negative age means the wall clock went back; the override is dropped instead of being
        // kept for longer than intended.
        if (age > OVERRIDE_MAX_MS || age < 0) {
            clear();
            return false;
        }
        // Compares the full class name, while WeatherMemoryRelief uses the simple name.
        return WEATHER_ACTIVITY.equals(topActivityName);
    }

    /** Ensures {@link ManualWindExpiry} is installed and, once, registers a
     *  lifecycle listener that tracks the top activity's class name. */
    private static void ensureCallbacksInstalled() {
        try { ManualWindExpiry.ensureInstalled(); } catch (Throwable ignored) {}
        if (callbacksInstalled) return;
        try {
            Class<?> appCls = Class.forName("com.calbevex.compassdot.GPSApplication");
            Object inst = appCls.getMethod("getInstance").invoke(null);
            // Returns without setting the flag, so a later call tries again.
            if (!(inst instanceof Application)) return;
            Application app = (Application) inst;
            // Set before registering so a concurrent call sees it, though two threads that read
            // false together may both register.
            callbacksInstalled = true;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle s) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivityResumed(Activity a) {
                    if (a != null) topActivityName = a.getClass().getName();
                }
                @Override public void onActivityPaused(Activity a) {
                    // Clears only when the pausing activity is the recorded one, so a late pause
                    // from the previous screen cannot blank the new one.
                    if (a != null && a.getClass().getName().equals(topActivityName)) {
                        topActivityName = ""; // will be restored by the next resumed
                    }
                }
                @Override public void onActivityDestroyed(Activity a) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the app's current location via reflection and pushes lat / lon
     * and altitude (converted to feet) to {@link WindByElevation1}.
     * Throttled to {@link #PUSH_INTERVAL_MS}; no-ops when there is no
     * location yet or it is NaN or 0,0.
     */
    private static void pushGpsToWbe1IfDue() {
        long now = System.currentTimeMillis();
        // The stamp advances only after a full push, so failed or skipped reads are retried on
        // every call.
        if (now - lastPushMs < PUSH_INTERVAL_MS) return;
        try {
            Class<?> appCls = Class.forName("com.calbevex.compassdot.GPSApplication");
            Object inst = appCls.getMethod("getInstance").invoke(null);
            if (inst == null) return;
            Object loc = appCls.getMethod("getCurrentLocationExtended").invoke(inst);
            if (loc == null) return;
            Class<?> locCls = loc.getClass();
            double lat   = (double) locCls.getMethod("getLatitude").invoke(loc);
            double lon   = (double) locCls.getMethod("getLongitude").invoke(loc);
            double altM  = (double) locCls.getMethod("getAltitude").invoke(loc);
            if (Double.isNaN(lat) || Double.isNaN(lon)) return;
            // 0,0 is treated as no fix rather than a real position.
            if (lat == 0.0 && lon == 0.0) return; // treat 0,0 as "unset"

            Class<?> wbe1 = Class.forName("com.calbevex.compassdot.horizon.WindByElevation1");
            wbe1.getMethod("publishLatLon", double.class, double.class).invoke(null, lat, lon);
            // Metres to feet, e.g. 1000 m gives 3280.84 ft.
            double altFt = altM * 3.28084;
            // A bad altitude is sent as 0 ft instead of skipping the push, so lat/lon already sent
            // stay paired with an altitude.
            if (Double.isNaN(altFt) || Double.isInfinite(altFt)) altFt = 0.0;
            wbe1.getMethod("publishAltFt", double.class).invoke(null, altFt);
            lastPushMs = now;
        } catch (Throwable ignored) {}
    }

    /** Calls {@link WindByElevation1#getWindSpeedKnAtCurrentAlt(Context)}
     *  reflectively. Returns {@code 0} when there is no Context or on any
     *  failure so the caller proceeds to the next fallback. */
    private static int readWbe1Speed() {
        try {
            Context ctx = getCtx();
            if (ctx == null) return 0;
            Class<?> wbe1 = Class.forName("com.calbevex.compassdot.horizon.WindByElevation1");
            Object v = wbe1.getMethod("getWindSpeedKnAtCurrentAlt", Context.class)
                .invoke(null, ctx);
            return (v instanceof Integer) ? (Integer) v : 0;
        } catch (Throwable ignored) { return 0; }
    }

    private static int readWbe1Deg() {
        try {
            Context ctx = getCtx();
            if (ctx == null) return -1;
            Class<?> wbe1 = Class.forName("com.calbevex.compassdot.horizon.WindByElevation1");
            Object v = wbe1.getMethod("getWindFromDegAtCurrentAlt", Context.class)
                .invoke(null, ctx);
            // -1 rather than 0 so a real due-north reading is not taken for failure.
            return (v instanceof Integer) ? (Integer) v : -1;
        } catch (Throwable ignored) { return -1; }
    }

    /** Context from {@code GPSApplication.getInstance()}, falling back to
     *  the private static {@code getCtx()} of WeatherCoachOverlay. */
    private static Context getCtx() {
        try {
            Class<?> appCls = Class.forName("com.calbevex.compassdot.GPSApplication");
            Object inst = appCls.getMethod("getInstance").invoke(null);
            if (inst instanceof Context) return (Context) inst;
        } catch (Throwable ignored) {}
        try {
            Class<?> wc = Class.forName(
                "com.calbevex.compassdot.horizon.WeatherCoachOverlay");
            // Private method, so it is looked up as declared and made accessible.
            java.lang.reflect.Method m = wc.getDeclaredMethod("getCtx");
            m.setAccessible(true);
            Object inner = m.invoke(null);
            if (inner instanceof Context) return (Context) inner;
        } catch (Throwable ignored) {}
        return null;
    }

    /** Read a {@code static int} field via reflection. Returns {@code 0}
     *  on any reflection failure so callers fall through to the next tier. */
    private static int readStaticIntField(String className, String fieldName) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Field f = cls.getDeclaredField(fieldName);
            f.setAccessible(true);
            // A non-int field makes getInt throw and the caller sees 0.
            return f.getInt(null);
        } catch (Throwable ignored) { return 0; }
    }
}
