/*
 * Starts loading city, road and airport data on three low-priority daemon threads, at most once
 * per process, with each job logging its time or failure. The city and road jobs call
 * onAssetsLoaded when they finish, even if loading threw, while the airport job only creates the
 * overlay instance.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.util.Log;

/**
 * Warms up the map assets (cities, roads, airports) in background threads.
 */
public final class MapAssetsPreloader {
    private MapAssetsPreloader() {}

    private static final String TAG = "MapPreload";
    private static volatile boolean started = false;

    public static void warmUp(Context ctx) {
        // The unlocked check is a fast path; the recheck under the lock lets only one caller set
        // the flag. It is set before any thread starts, so a failed start is never retried.
        if (started || ctx == null) return;
        synchronized (MapAssetsPreloader.class) {
            if (started) return;
            started = true;
        }
        // The application context keeps the threads from holding an activity.
        final Context app = ctx.getApplicationContext();

        spawn("MapPreload-Cities",    new Runnable() {
            @Override public void run() {
                long t0 = System.currentTimeMillis();
                try { CitiesBridge.ensureLoaded(app); } catch (Throwable e) { Log.w(TAG, "cities fail", e); }
                Log.i(TAG, "cities ready " + (System.currentTimeMillis() - t0) + "ms");
                // Runs even after a failure, because the catch only logs.
                AirportLoadCallback.onAssetsLoaded();
            }
        });
        spawn("MapPreload-Roads",     new Runnable() {
            @Override public void run() {
                long t0 = System.currentTimeMillis();
                try { RoadsBridge.ensureLoaded(app); } catch (Throwable e) { Log.w(TAG, "roads fail", e); }
                Log.i(TAG, "roads ready " + (System.currentTimeMillis() - t0) + "ms");
                AirportLoadCallback.onAssetsLoaded();
            }
        });
        spawn("MapPreload-Airports",  new Runnable() {
            @Override public void run() {
                try { AirportOverlayView.getInstance(app); } catch (Throwable e) { Log.w(TAG, "airports fail", e); }
                Log.i(TAG, "airports loader kicked");
            }
        });
    }

    /**
     * Runs a preload job on a daemon worker thread with a slightly lowered
     * priority. setThreadPriority must be called from inside the thread.
     */
    private static void spawn(String name, final Runnable body) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Priority 1 is one step below the default of 0, and the call affects only the
                // thread that makes it.
                try { android.os.Process.setThreadPriority(1); } catch (Throwable ignored) {}
                body.run();
            }
        }, name);
        // Daemon threads do not keep the process's virtual machine alive.
        t.setDaemon(true);
        try { t.start(); } catch (Throwable e) { Log.w(TAG, name + " start fail", e); }
    }
}
