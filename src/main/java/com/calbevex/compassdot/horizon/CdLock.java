/*
 * Stores a PIN and three lock flags in private SharedPreferences. A flag counts only while a PIN
 * is stored. The Context methods reload and cache the preferences, and the fast methods reuse that
 * cache so callers without a Context, such as BankFromGps's turn-lock check, can ask too.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;

public final class CdLock {
    private CdLock(){}
    private static final String PREF = "cd_lock";
    private static final String K_PIN = "pin";
    private static final String K_AHRS = "ahrs";
    private static final String K_TURN = "turn";
    private static final String K_OGN  = "ogn";

    // Cached prefs for the fast checks (no Context needed)
    private static volatile android.content.SharedPreferences CACHED = null;
    public static void init(Context ctx){
        if (CACHED == null && ctx != null)
            CACHED = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    private static boolean fast(String key){
        android.content.SharedPreferences sp = CACHED;
        if (sp == null) return false;
        // A set flag without a stored PIN still reads as unlocked.
        return sp.getString(K_PIN, null) != null && sp.getBoolean(key, false);
    }
    public static boolean isAhrsLockedFast(){ return fast(K_AHRS); }
    public static boolean isTurnLockedFast(){ return fast(K_TURN); }
    public static boolean isOgnLockedFast(){  return fast(K_OGN);  }


    private static SharedPreferences sp(Context c){
        // Each call replaces the cache, which also fills it for the fast checks.
        CACHED = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return CACHED;
    }

    public static boolean isLocked(Context c){
        SharedPreferences p = sp(c);
        String pin = p.getString(K_PIN, null);
        if (pin == null) return false;
        return p.getBoolean(K_AHRS,false) || p.getBoolean(K_TURN,false) || p.getBoolean(K_OGN,false);
    }
    public static boolean isAhrsLocked(Context c){
        SharedPreferences p = sp(c);
        return p.getString(K_PIN, null) != null && p.getBoolean(K_AHRS,false);
    }
    public static boolean isTurnLocked(Context c){
        SharedPreferences p = sp(c);
        return p.getString(K_PIN, null) != null && p.getBoolean(K_TURN,false);
    }
    public static boolean isOgnLocked(Context c){
        SharedPreferences p = sp(c);
        return p.getString(K_PIN, null) != null && p.getBoolean(K_OGN,false);
    }

    /** Set/replace pin + desired lock states. */
    public static void setLocked(Context c, String pin, boolean ahrs, boolean turn, boolean ogn){
        // Passing a null pin stores no PIN, because SharedPreferences treats a null string as a
        // removal, so the flags then have no effect.
        sp(c).edit().putString(K_PIN, pin).putBoolean(K_AHRS,ahrs).putBoolean(K_TURN,turn).putBoolean(K_OGN,ogn).apply();
    }

    /** Try to unlock. Returns true if unlocked (and clears all locks). */
    public static boolean tryUnlock(Context c, String pinEntered){
        SharedPreferences p = sp(c);
        String pin = p.getString(K_PIN, null);
        // With no PIN stored, any entry succeeds and nothing is written.
        if (pin == null) return true; // no lock set
        // The PIN match is exact and case-sensitive. A null entry fails when a PIN exists.
        if (!pin.equals(pinEntered)) return false;
        // Unlock everything
        p.edit().remove(K_PIN).putBoolean(K_AHRS,false).putBoolean(K_TURN,false).putBoolean(K_OGN,false).apply();
        return true;
    }

}
