package com.calbevex.compassdot.horizon;

import android.view.View;

/**
 * Click listener that opens the per-glider options dialog on
 * GliderListActivity for one row's callsign.
 */
public final class GliderOptionsClicker implements View.OnClickListener {

    private final GliderListActivity gla;
    private final String callsign;

    public GliderOptionsClicker(GliderListActivity gla, String callsign) {
        this.gla = gla;
        this.callsign = callsign;
    }

    @Override public void onClick(View v) {
        // Null args drop the click silently; the row's view is never read, only the stored
        // callsign.
        if (gla == null || callsign == null) return;
        gla.openGliderOptions(callsign);
    }
}
