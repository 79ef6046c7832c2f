package com.calbevex.compassdot.horizon;

import com.calbevex.compassdot.horizon.ThermalMarkerService.BingoMarker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Second-layer culling for the thermal markers.
 *
 * <p>This pass walks the current marker list and drops any marker within 1.0 mi of another
 * (taking the stronger: higher {@code liftFpm}). It never moves an accepted thermal and it never
 * adds one.
 *
 * <p>Field access to {@link ThermalMarkerService}'s marker list is reflective.
 */
public final class ThermalDedup {
    private static final double MIN_SEP_MI = 1.0;

    private static Field currentField;

    private ThermalDedup() {}

    /** Cull thermals within {@link #MIN_SEP_MI} of an equal-or-stronger one. Returns markers removed. */
    public static int cull() {
        try {
            // The marker array is swapped in through reflection on the static field; no lock is
            // taken, so a write made in the meantime can be overwritten.
            BingoMarker[] cur = readCurrent();
            if (cur == null || cur.length < 2) return 0;
            BingoMarker[] kept = dedupe(cur);
            // Same length means nothing was culled, so the field is left untouched.
            if (kept.length == cur.length) return 0;
            writeCurrent(kept);
            return cur.length - kept.length;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Keep the strongest marker of any pair within {@link #MIN_SEP_MI} mi. O(n*k) where k = kept
     * markers.
     */
    static BingoMarker[] dedupe(BingoMarker[] cur) {
        // Sorted on a copy so the array held in the field is never reordered.
        BingoMarker[] sorted = cur.clone();
        Arrays.sort(sorted, new Comparator<BingoMarker>() {
            @Override public int compare(BingoMarker a, BingoMarker b) {
                // Sorting strongest first makes each kept marker beat every later one it is near.
                // Equal lifts keep their input order, since object sorting in Java is stable.
                return Double.compare(b.liftFpm, a.liftFpm); // strongest first
            }
        });
        ArrayList<BingoMarker> kept = new ArrayList<BingoMarker>(sorted.length);
        for (BingoMarker m : sorted) {
            boolean dup = false;
            for (BingoMarker k : kept) {
                // Distance is measured only against markers already kept, so a dropped marker
                // never causes another to be dropped.
                if (MapGeo.miBetween(m.lat, m.lon, k.lat, k.lon) < MIN_SEP_MI) { dup = true; break; }
            }
            if (!dup) kept.add(m);
        }
        return kept.toArray(new BingoMarker[0]);
    }

    /** Static field; no target instance. */
    private static BingoMarker[] readCurrent() throws Exception {
        if (currentField == null) {
            currentField = ThermalMarkerService.class.getDeclaredField("currentMarkers");
            currentField.setAccessible(true);
        }
        return (BingoMarker[]) currentField.get(null);
    }

    private static void writeCurrent(BingoMarker[] a) throws Exception {
        if (currentField == null) {
            currentField = ThermalMarkerService.class.getDeclaredField("currentMarkers");
            currentField.setAccessible(true);
        }
        currentField.set(null, a);
    }
}
