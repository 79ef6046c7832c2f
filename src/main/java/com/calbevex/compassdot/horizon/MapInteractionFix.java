package com.calbevex.compassdot.horizon;

import android.view.View;

/**
 * No-op stub; both methods do nothing.
 */
public final class MapInteractionFix {
    private MapInteractionFix() {}
    /**
     * Does nothing; calls are accepted and have no effect.
     */
    public static void commitPanToCenter(View view) { }
    public static void onKeepOnMapSet() { }
}
