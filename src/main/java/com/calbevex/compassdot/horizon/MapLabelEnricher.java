package com.calbevex.compassdot.horizon;

/**
 * Builds the map label that is shown next to a glider position.
 *
 * Priority:
 *   1. The cn entry from DeviceDbOverlay (if the glider ID is in the DB).
 *   2. OgnGlider.label() fallback.
 */
public final class MapLabelEnricher {
    private MapLabelEnricher() {}

    /**
     * Returns the cn entry when the glider id is in the DB, otherwise label(), and never null.
     */
    public static String labelFor(OgnGlider g) {
        String base = "";
        try { base = g.label(); } catch (Throwable ignored) {}

        try {
            String id = g.id;
            if (id != null && !id.isEmpty()) {
                DeviceDbOverlay.Info info = DeviceDbOverlay.lookup(id);
                if (info != null && info.cn != null && !info.cn.isEmpty()) {
                    return info.cn;
                }
            }
        } catch (Throwable ignored) {}

        // Falls back to an empty string when label() failed or returned null.
        return (base != null) ? base : "";
    }
}
