/*
 * Adds the two thermals entries to the tail of layer label and overlay-name arrays, and reorders
 * labels for a picker whose positions differ from the layer order. Both append methods share one
 * routine, so labels and overlay names gain entries at the same tail positions. visibleLabels and
 * pickerToUnderlying read the same table, so a picker position shows and selects the same layer.
 */
package com.calbevex.compassdot.horizon;

/**
 * Appends the thermals layers to layer label/overlay lists and maps picker
 * positions to the underlying layer indices.
 */
public final class ThermalsLayer {
    private ThermalsLayer() { }

    public static final String OVERLAY_THERMALS = "ccl";
    public static final String OVERLAY_TI       = "__thermalint";
    public static final String LABEL_THERMALS   = "Thermals";
    public static final String LABEL_TI         = "Thermals Timing";

    /** Picker position -> underlying layer index. */
    private static final int[] PICKER_TO_UNDERLYING = {
            0,
            1,
            10,
            2,
            9,
            3,
            4,
            5,
            6,
            7,
            8
    };

    public static String[] appendLabel(String[] labels) {
        return append(labels, LABEL_THERMALS, LABEL_TI);
    }

    public static String[] appendOverlay(String[] names) {
        return append(names, OVERLAY_THERMALS, OVERLAY_TI);
    }

    public static String[] visibleLabels(String[] underlying) {
        if (underlying == null) return new String[0];
        int n = underlying.length;
        String[] out = new String[n];
        for (int p = 0; p < n; p++) {
            // Positions past the table map to themselves, and a target outside the array also
            // falls back to p; with 5 underlying labels, picker 2 (table value 10) shows
            // underlying[2].
            int u = p < PICKER_TO_UNDERLYING.length ? PICKER_TO_UNDERLYING[p] : p;
            if (u < 0 || u >= n) u = p;
            out[p] = underlying[u];
        }
        return out;
    }

    /**
     * Unlike visibleLabels, this does not check against a list length: picker 4 returns 9 whatever
     * the list size, and values outside the table pass through unchanged.
     */
    public static int pickerToUnderlying(int picker) {
        return (picker < 0 || picker >= PICKER_TO_UNDERLYING.length)
                ? picker : PICKER_TO_UNDERLYING[picker];
    }

    /** Ensures the list ends with both entries, adding only what is missing at the end. */
    private static String[] append(String[] base, String airspace, String stations) {
        if (base == null) base = new String[0];
        int n = base.length;
        // A list already ending with the second entry is returned as the same array, not a copy;
        // ending with only the first adds just the second, so ["A","Thermals"] becomes
        // ["A","Thermals","Thermals Timing"].
        if (n > 0 && stations.equals(base[n - 1])) return base;
        if (n > 0 && airspace.equals(base[n - 1])) {
            String[] out = new String[n + 1];
            System.arraycopy(base, 0, out, 0, n);
            out[n] = stations;
            return out;
        }
        String[] out = new String[n + 2];
        System.arraycopy(base, 0, out, 0, n);
        out[n] = airspace;
        out[n + 1] = stations;
        return out;
    }
}
