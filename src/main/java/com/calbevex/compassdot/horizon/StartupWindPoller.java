package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * StartupWindPoller — periodic LocationManager poll that triggers
 * StartupWindFetcher as soon as any provider has a last known location.
 *
 * Polls LocationManager.getLastKnownLocation (gps, then network, then
 * passive) every 2s for up to 30 attempts, and the first non-null Location
 * is passed to StartupWindFetcher.maybeLaunch.
 *
 * Dedupe: StartupWindFetcher.maybeLaunch itself is double-entry safe
 * (synchronized + done latch), so other callers may call it too; only one
 * fetch actually fires.
 *
 * Shutdown: terminates when (a) a fetch has been launched, or (b)
 * maxAttempts is reached. Runs on one daemon thread.
 */
public final class StartupWindPoller extends Thread {

    private final Context appCtx;

    private StartupWindPoller(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    /**
     * Launch the poller. Returns immediately; the daemon thread does the
     * work.
     */
    public static void launch(Context ctx) {
        if (ctx == null) return;
        try {
            StartupWindPoller t = new StartupWindPoller(ctx);
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {}
    }

    @Override
    public void run() {
        Context ctx = appCtx;
        if (ctx == null) return;
        LocationManager lm = null;
        try {
            Object obj = ctx.getSystemService(Context.LOCATION_SERVICE);
            if (!(obj instanceof LocationManager)) return;
            lm = (LocationManager) obj;
        } catch (Throwable ignored) { return; }
        if (lm == null) return;

        final int maxAttempts = 30; // ~60s at 2s interval
        for (int i = 0; i < maxAttempts; i++) {
            // Sleeps before the first check, so the earliest launch from here is about 2 s after
            // start.
            try { Thread.sleep(2000); } catch (Throwable ignored) {}
            // Stops as soon as any caller has launched the fetch, even one that found its own
            // position.
            if (StartupWindFetcher.done) return;

            // Providers are tried in order gps, network, passive; each call is guarded so a
            // missing permission or provider just yields null.
            Location loc = null;
            try {
                loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Throwable ignored) {}
            if (loc == null) {
                try {
                    loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Throwable ignored) {}
            }
            if (loc == null) {
                try {
                    loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (Throwable ignored) {}
            }
            if (loc != null) {
                // maybeLaunch is a no-op if another caller got there first, so returning here is
                // correct either way.
                StartupWindFetcher.maybeLaunch(ctx, loc);
                return;
            }
        }
    }
}
