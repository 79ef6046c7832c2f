package com.calbevex.compassdot.horizon;

import com.calbevex.compassdot.activities.MainActivity;

/**
 * Runnable that asks MainActivity to refresh its wind data from the bridge.
 */
public final class MainActivityWindRefresh implements Runnable {
    private final MainActivity act;
    public MainActivityWindRefresh(MainActivity act) {
        this.act = act;
    }
    @Override
    public void run() {
        // Runs on whatever thread posts this Runnable; a null activity is silently ignored.
        if (act != null) act.refreshWindFromBridge();
    }
}
