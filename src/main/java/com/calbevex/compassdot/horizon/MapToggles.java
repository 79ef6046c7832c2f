package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences-backed booleans gating map rendering.
 *
 *   mapGRings   — G-ring circles. Default ON.
 *   mapAmeba    — Ameba overlay. Default ON.
 *   mapAirspace — Airspace overlay. Default ON.
 *
 * Lifecycle: init(ctx) loads persisted values into the static cache;
 * setX(ctx,on) immediately mutates the static and persists it, so the live
 * render reflects the click while apply() catches up.
 */
public final class MapToggles {
    private MapToggles() {}

    public static final String KEY_GRINGS   = "mapGRings";
    public static final String KEY_AMEBA    = "mapAmeba";
    public static final String KEY_AIRSPACE = "mapAirspace";

    public static volatile boolean gRingsOn   = true;
    public static volatile boolean amebaOn    = true;
    public static volatile boolean airspaceOn = true;

    private static volatile boolean inited = false;

    /** Loads the persisted toggle values. */
    public static void init(Context ctx) {
        // With a null context the defaults stay and inited stays false.
        if (ctx == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
            ctx.getApplicationContext());
        // A missing key defaults to ON, matching the static initial values.
        gRingsOn   = sp.getBoolean(KEY_GRINGS,   true);
        amebaOn    = sp.getBoolean(KEY_AMEBA,    true);
        airspaceOn = sp.getBoolean(KEY_AIRSPACE, true);
        inited = true;
    }

    public static boolean isGRingsOn()   { return gRingsOn;   }
    public static boolean isAmebaOn()    { return amebaOn;    }
    public static boolean isAirspaceOn() { return airspaceOn; }

    public static void setGRings(Context ctx, boolean on) {
        // The static is set before persisting so the next draw sees the change even if the prefs
        // write hasn't finished.
        gRingsOn = on;
        if (ctx != null) PreferenceManager.getDefaultSharedPreferences(
            ctx.getApplicationContext()).edit().putBoolean(KEY_GRINGS, on).apply();
    }
    public static void setAmeba(Context ctx, boolean on) {
        amebaOn = on;
        if (ctx != null) PreferenceManager.getDefaultSharedPreferences(
            ctx.getApplicationContext()).edit().putBoolean(KEY_AMEBA, on).apply();
    }
    public static void setAirspace(Context ctx, boolean on) {
        airspaceOn = on;
        if (ctx != null) PreferenceManager.getDefaultSharedPreferences(
            ctx.getApplicationContext()).edit().putBoolean(KEY_AIRSPACE, on).apply();
    }

    /**
     * Draws a plain circle at the given radius, but only when gRingsOn is false.
     */
    public static void maybeDrawBullseye(android.graphics.Canvas cv,
                                         float cx, float cy, float r, android.graphics.Paint p) {
        if (gRingsOn) {
            return;
        }
        cv.drawCircle(cx, cy, r, p);
    }

    /** Range-ring variant — also drawn only when gRingsOn is false. */
    public static void maybeDrawRangeRing(android.graphics.Canvas cv,
                                          float cx, float cy, float r, android.graphics.Paint p) {
        // Same rule as maybeDrawBullseye: drawn only while gRingsOn is false.
        if (gRingsOn) {
            return;
        }
        cv.drawCircle(cx, cy, r, p);
    }
}
