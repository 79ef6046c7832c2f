package com.calbevex.compassdot.horizon;

import android.content.Context;

/**
 * MapsWindSource - wind FROM bearing for map overlays, read from WindBridge.
 */
public final class MapsWindSource {
    private MapsWindSource() {}

    /** @return FROM bearing in degrees (0..359). Returns 0 on any failure,
     *  including a null view or context.
     */
    public static float fromDeg(GliderRadarView radar) {
        try {
            Context ctx = (radar == null) ? null : radar.getContext();
            if (ctx == null) return 0f;
            int deg = WindBridge.getWindFromDeg(ctx);
            // Java % keeps the sign, so -90 becomes ((-90 % 360) + 360) % 360 = 270.
            return ((deg % 360) + 360) % 360;   // normalise to [0, 360)
        } catch (Throwable t) {
            return 0f;
        }
    }
}
