package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names the user gave to OGN gliders, kept in SharedPreferences "ogn_renames" (key = glider id,
 * value = name) and held in memory once loaded.
 */
public final class OgnRenameStore {

    private static final String PREFS = "ogn_renames";
    private static final Map<String, String> names = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;

    private OgnRenameStore() {}

    /** Reads the stored renames once per process. */
    public static synchronized void ensureLoaded(Context ctx) {
        // A null context returns without setting loaded, so a later call with a context still
        // loads.
        if (loaded || ctx == null) return;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            // Keys are upper-cased on load as well, so entries stored under any case match get().
            // Values that are not strings are skipped.
            if (e.getValue() instanceof String) names.put(key(e.getKey()), (String) e.getValue());
        }
        loaded = true;
    }

    /** The stored name of a glider id (case-insensitive), or null. */
    public static String get(String id) {
        return id == null ? null : names.get(key(id));
    }

    /** Gives each glider without a runtime name its stored one. */
    public static void applyTo(ArrayList<OgnGlider> list) {
        if (list == null) return;
        for (int i = 0, n = list.size(); i < n; i++) {
            OgnGlider g = list.get(i);
            String name = g != null ? get(g.id) : null;
            // A name already set at runtime is never overwritten by the stored one; an empty
            // runtime name counts as none.
            if (name != null && (g.customName == null || g.customName.length() == 0)) g.customName = name;
        }
    }

    /** Stores the user's name for a glider id; an empty name removes it. */
    public static synchronized void put(Context ctx, String id, String name) {
        // Loads first so the in-memory map and the stored preferences stay in step. ctx and id
        // must not be null here, as both are used directly below.
        ensureLoaded(ctx);
        SharedPreferences.Editor e = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        String n = name == null ? "" : name.trim();
        // The key is removed from memory and from the preferences together, so the two agree after
        // apply().
        if (n.isEmpty()) { names.remove(key(id)); e.remove(key(id)); }
        else { names.put(key(id), n); e.putString(key(id), n); }
        e.apply();
    }

    private static String key(String id) {
        // Locale.US keeps the upper-casing the same on every device locale, so the same id always
        // maps to the same key.
        return id.toUpperCase(Locale.US);
    }
}
