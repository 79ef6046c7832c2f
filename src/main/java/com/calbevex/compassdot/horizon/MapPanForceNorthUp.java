package com.calbevex.compassdot.horizon;

/**
 * Reports whether the radar view is currently panned away from centre.
 */
public final class MapPanForceNorthUp {
    private MapPanForceNorthUp() {}

    public static final int SHIM_NONE = 0;
    public static final int SHIM_TRUE = 1;

    /** SHIM_TRUE while the map is panned off-centre, otherwise SHIM_NONE. */
    public static int shimResult() {
        try {
            float panX = GliderRadarView.panX;
            float panY = GliderRadarView.panY;
            // Any non-zero offset counts as panned, so even a sub-pixel pan reports SHIM_TRUE.
            if (panX != 0f || panY != 0f) return SHIM_TRUE;
        } catch (Throwable ignored) {}
        return SHIM_NONE;
    }
}
