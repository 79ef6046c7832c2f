package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Shared manual wind state. Stores the last user-set wind (in memory and in
 * SharedPreferences), forwards it to {@link WindByElevation1}, and can return
 * the user to GliderListActivity after a wind save when requested.
 */
public final class WindBridge {

    // ----- Pending flags -----
    private static volatile boolean pendingOpenS2FAdjuster = false;
    private static volatile boolean returnToGliderListAfterSave = false;
    private static volatile boolean relaunchScheduled = false;

    // ----- Public API -----

    /** Request: after the next user save, relaunch GliderListActivity. */
    public static void requestOpenS2FAdjuster() {
        pendingOpenS2FAdjuster = true;
        returnToGliderListAfterSave = true;
        // Cleared so a relaunch held back by an earlier save can be scheduled again.
        relaunchScheduled = false;   // reset idempotency flag
    }

    /** Consume the "open S2F adjuster" flag. Returns true if it was set. */
    public static boolean consumeOpenS2FAdjuster() {
        if (!pendingOpenS2FAdjuster) return false;
        pendingOpenS2FAdjuster = false;
        return true;
    }

    /** Caller (save button) invokes after a user wind save. */
    public static void setWindFromUserSave(Context ctx, int speedKn, int fromDeg) {
        setWind(ctx, speedKn, fromDeg);
        // The in-process flag and time stamp are what getWindAgeMs reads; setWind alone does not
        // restart the age.
        setTimeMs = System.currentTimeMillis();
        userSetThisSession = true;
        if (ctx != null) {
            try {
                ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(K_TIME, setTimeMs).apply();
            } catch (Throwable ignored) {}
        }
        // Without a pending request a save only stores the wind.
        if (!returnToGliderListAfterSave) return;
        if (relaunchScheduled) return;
        // Set before posting so repeated saves inside the 600 ms delay schedule only one relaunch.
        relaunchScheduled = true;

        final Context appCtx = (ctx == null) ? null : ctx.getApplicationContext();
        if (appCtx == null) {
            // Reset so a later save that has a context can still schedule the relaunch.
            relaunchScheduled = false;
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    Class<?> gliderListCls = Class.forName(
                        "com.calbevex.compassdot.horizon.GliderListActivity");
                    Intent i = new Intent(appCtx, gliderListCls);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing GliderListActivity, and
                    // NEW_TASK is needed because the start comes from the application context.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCtx.startActivity(i);
                } catch (Throwable ignored) {}
                // Reset even when the start fails, so one request gives at most one relaunch
                // attempt.
                returnToGliderListAfterSave = false;
                relaunchScheduled = false;
            }
        }, 600L);
    }

    // ---------- Persisted copy (PREFS keys "speed_kn" / "from_deg" / "set_time_ms") ----------

    private static final String PREFS = "wind_bridge";
    private static final String K_SPEED = "speed_kn";
    private static final String K_FROM  = "from_deg";
    private static final String K_TIME  = "set_time_ms";

    // ----- Age tracking -----
    private static volatile long setTimeMs;
    /** Only true after a user save in this process. Until then the age is MAX_VALUE. */
    private static volatile boolean userSetThisSession;

    private static volatile boolean loaded = false;

    private WindBridge() {}

    // ----- Manual wind stash -----

    private static volatile int speedKn = -1;
    private static volatile int fromDeg = -1;

    /**
     * Stores the wind in memory, writes it to {@link WindByElevation1} around
     * the current altitude, persists it, and posts {@link #refreshUi}.
     */
    public static void setWind(Context ctx, int kn, int deg) {
        // Memory is updated before persisting, so readers in this process see the new value even
        // if the prefs write fails.
        speedKn = kn;
        fromDeg = deg;
        com.calbevex.compassdot.horizon.WindByElevation1
            .writeAroundCurrentAlt(ctx, kn, deg);

        // Persist.
        if(ctx != null) {
            try {
                ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(K_SPEED, kn).putInt(K_FROM, deg).apply();
            } catch(Throwable ignored) {}
        }

        // UI live-update hook.
        Runnable r = refreshUi;
        // refreshUi is read once into a local, so clearing it from another thread cannot null the
        // runnable between check and post.
        if(r != null) {
            try {
                android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                h.post(r);
            } catch(Throwable ignored) {}
        }
    }

    private static void ensureLoaded(Context ctx) {
        if(loaded || ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            speedKn = p.getInt(K_SPEED, -1);
            fromDeg = p.getInt(K_FROM,  -1);
            setTimeMs = p.getLong(K_TIME, 0L);
            // Only a load that succeeds marks the data loaded; after a failure the next call tries
            // again.
            loaded = true;
        } catch(Throwable ignored) {}
    }

    public static int getWindFromDeg(Context ctx) {
        // Direction and speed come from WindByElevation1, not the speedKn and fromDeg stored here.
        return com.calbevex.compassdot.horizon.WindByElevation1
            .getWindFromDegAtCurrentAlt(ctx);
    }

    public static int getWindSpeedKn(Context ctx) {
        return com.calbevex.compassdot.horizon.WindByElevation1
            .getWindSpeedKnAtCurrentAlt(ctx);
    }

    /** How long ago the last user wind save was, in ms. MAX_VALUE if nobody has saved it in this process. */
    public static long getWindAgeMs(Context ctx) {
        ensureLoaded(ctx);
        // A saved time from an earlier process is loaded but ignored until a save happens in this
        // process.
        if(!userSetThisSession || setTimeMs <= 0) return Long.MAX_VALUE;
        long age = System.currentTimeMillis() - setTimeMs;
        // Clamped to 0 if the clock went back after the save.
        return Math.max(0, age);
    }

    // ----- UI live-update hook -----

    public static volatile Runnable refreshUi;
}
