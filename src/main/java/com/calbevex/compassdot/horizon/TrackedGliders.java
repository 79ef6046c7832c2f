/*
 * Keeps an ordered list of at most MAX_SLOTS glider IDs in one shared instance, persisted as a
 * comma-separated string in SharedPreferences, plus a trail length in minutes. IDs are compared in
 * upper case, slot order picks the color, and every list change is written back through save.
 * Trail minutes sit in a static field readable without the instance, but they are loaded from
 * storage only when getInstance first builds it.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** Persist the exact ordered list of user-tracked glider IDs with a hard cap of MAX_SLOTS. */
public final class TrackedGliders {
    public static final int MAX_SLOTS = 5;

    /** Color per tracked slot. */
    public static final int[] COLORS = new int[] {
            0xFFFFFF44,
            0xFF66CCFF,
            0xFFAAEEFF,
            0xFFAAFF88,
            0xFFFFB050
    };

    public static volatile int cachedTrailMinutes = 3;

    private static final String PREFS   = "skycoach_gliders";
    private static final String KEY     = "tracked_ids_csv";
    private static final String TRAIL_MIN_KEY = "trail_minutes";

    private static volatile TrackedGliders INSTANCE;
    public static synchronized TrackedGliders getInstance(Context ctx) {
        // Keeps the application context so the shared instance does not hold on to the calling
        // activity.
        if (INSTANCE == null) INSTANCE = new TrackedGliders(ctx.getApplicationContext());
        return INSTANCE;
    }

    private final ArrayList<String> ids = new ArrayList<>(MAX_SLOTS);
    private final SharedPreferences sp;

    private TrackedGliders(Context ctx) {
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String csv = sp.getString(KEY, "");
        if (csv.length() > 0) {
            String[] parts = csv.split(",");
            // Entries are trimmed and upper-cased, then kept only if six characters long and not
            // already present, stopping once MAX_SLOTS are held; " abc123,ABC123,x" loads as just
            // "ABC123".
            for (int i = 0; i < parts.length && ids.size() < MAX_SLOTS; i++) {
                String s = parts[i].trim().toUpperCase();
                if (s.length() == 6 && !ids.contains(s)) ids.add(s);
            }
        }
        // Stored trail minutes are clamped to 1–60, so a stored 0 becomes 1 and 90 becomes 60.
        int loadedMm = sp.getInt(TRAIL_MIN_KEY, 3);
        if (loadedMm < 1) loadedMm = 1;
        if (loadedMm > 60) loadedMm = 60;
        cachedTrailMinutes = loadedMm;
    }

    /**
     * Returns a copy, so callers cannot change the tracked list except through the synchronized
     * methods.
     */
    public synchronized ArrayList<String> getOrdered() { return new ArrayList<String>(ids); }
    public synchronized boolean isTracked(String id) { if (id == null) return false; return ids.contains(id.toUpperCase()); }
    public synchronized int slotOf(String id) { if (id == null) return -1; return ids.indexOf(id.toUpperCase()); }
    public synchronized int getColor(String id) { int s = slotOf(id); return (s >= 0 && s < COLORS.length) ? COLORS[s] : 0xFFFFFFFF; }
    public synchronized boolean add(String id) {
        if (id == null) return false; id = id.toUpperCase();
        if (ids.contains(id)) return false;
        if (ids.size() >= MAX_SLOTS) return false;
        ids.add(id); save(); return true;
    }
    public synchronized boolean remove(String id) {
        if (id == null) return false; boolean changed = ids.remove(id.toUpperCase());
        if (changed) save(); return changed;
    }
    public synchronized boolean moveUp(int i) {
        // Removes the entry and reinserts it one place earlier: [A,B,C] with moveUp(2) becomes
        // [A,C,B]; index 0 or out of range returns false without saving.
        if (i <= 0 || i >= ids.size()) return false; ids.add(i-1, ids.remove(i)); save(); return true;
    }
    public synchronized boolean moveDown(int i) {
        if (i < 0 || i >= ids.size()-1) return false; ids.add(i+1, ids.remove(i)); save(); return true;
    }
    public synchronized int size() { return ids.size(); }
    public synchronized String first() { return ids.isEmpty() ? null : ids.get(0); }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<ids.size();i++) { if (i>0) sb.append(','); sb.append(ids.get(i)); }
        sp.edit().putString(KEY, sb.toString()).apply();
    }

    public int getTrailMinutes() { return cachedTrailMinutes; }
    public void setTrailMinutes(int m) {
        if (m < 1) m = 1; if (m > 60) m = 60; cachedTrailMinutes = m;
        if (sp != null) sp.edit().putInt(TRAIL_MIN_KEY, m).apply();
    }
}
