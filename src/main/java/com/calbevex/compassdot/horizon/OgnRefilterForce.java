package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sends a fresh `#filter r/<lat>/<lon><suffix>` line to every connected
 * OgnTracker worker, centred on overrideLat/Lon (or the sticky pan
 * override, or the device position as fallback).
 *
 * A push happens when FORCE_EVERY_MS has passed since the last push, or
 * when the centre has moved by more than MOVE_KM. Workers' `out`
 * PrintWriter is written directly via reflection.
 */
public final class OgnRefilterForce {

    private static final double MOVE_KM       = 3.0;
    private static final long   FORCE_EVERY_MS = 30_000L;

    /**
     * Cached after the first lookup, which is keyed on instanceField. Worker fields are resolved
     * from the first non-null worker's class and reused for all the others.
     */
    private static volatile Field instanceField, userLatField, userLonField,
                overrideLatField, overrideLonField, workersField, appCtxField;
    private static volatile Field outField, filterLatField, filterLonField;

    private static volatile double lastLat = Double.NaN;
    private static volatile double lastLon = Double.NaN;
    private static volatile long   lastForceMs = 0L;

    private OgnRefilterForce() {}

    /**
     * Sends the #filter line to every connected worker's `out` writer when
     * the rate limit has elapsed or the centre has moved by more than
     * MOVE_KM, and records the centre on each worker's filterLat/filterLon.
     */
    public static void observe() {
        try {
            Class<?> cls = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
            if (instanceField == null) {
                Field f;
                f = cls.getDeclaredField("instance"); f.setAccessible(true); instanceField = f;
                f = cls.getDeclaredField("appCtx"); f.setAccessible(true); appCtxField = f;
                f = cls.getDeclaredField("workers"); f.setAccessible(true); workersField = f;
                f = cls.getDeclaredField("myLat"); f.setAccessible(true); userLatField = f;
                f = cls.getDeclaredField("myLon"); f.setAccessible(true); userLonField = f;
                f = cls.getDeclaredField("overrideLat"); f.setAccessible(true); overrideLatField = f;
                f = cls.getDeclaredField("overrideLon"); f.setAccessible(true); overrideLonField = f;
            }
            Object inst = instanceField.get(null);
            if (inst == null) return;
            double ovLat = overrideLatField.getDouble(inst);
            double ovLon = overrideLonField.getDouble(inst);
            double uLat = userLatField.getDouble(inst);
            double uLon = userLonField.getDouble(inst);
            // Prefer the sticky pan override when present; otherwise fall
            // back to the device position when the override is unset.
            double panGraceLat = PanGuard.stickyOverrideLat(), panGraceLon = PanGuard.stickyOverrideLon();
            // The pan override takes priority. The device position is used only where the tracker
            // override is NaN; a (0,0) override is not replaced.
            if (!Double.isNaN(panGraceLat)) ovLat = panGraceLat;
            else if (Double.isNaN(ovLat)) ovLat = uLat;
            if (!Double.isNaN(panGraceLon)) ovLon = panGraceLon;
            else if (Double.isNaN(ovLon)) ovLon = uLon;
            if (Double.isNaN(ovLat) || Double.isNaN(ovLon)) return;
            if (ovLat == 0.0 && ovLon == 0.0) return;

            long now = System.currentTimeMillis();
            // True when more than 30 s have passed since the last successful push, and always on
            // the first call since lastForceMs starts at 0.
            boolean everFired = (now - lastForceMs) > FORCE_EVERY_MS;
            // NaN means nothing has been pushed yet, which counts as moved.
            boolean moved = Double.isNaN(lastLat) || Double.isNaN(lastLon)
                         || haversineKm(lastLat, lastLon, ovLat, ovLon) > MOVE_KM;
            if (!everFired && !moved) return;

            Object wObj = workersField.get(inst);
            // Needs the concrete ArrayList type; any other collection skips the push.
            if (!(wObj instanceof ArrayList)) return;
            ArrayList<?> ws = (ArrayList<?>) wObj;
            if (ws.isEmpty()) return;

            Context ctx = null;
            try { ctx = (Context) appCtxField.get(inst); } catch (Throwable ignored) {}
            String suffix;
            try {
                suffix = OgnFilterSuffix.build(ctx);
            } catch (Throwable ignored) {
                // If building the suffix throws, only the base radius is used.
                suffix = "/322";
            }
            String line = String.format(Locale.US,
                    "#filter r/%.4f/%.4f%s", ovLat, ovLon,
                    suffix);

            int n = 0;
            for (Object w : ws) {
                if (w == null) continue;
                try {
                    if (outField == null) {
                        Class<?> wc = w.getClass();
                        Field f = wc.getDeclaredField("out"); f.setAccessible(true); outField = f;
                        Field g = wc.getDeclaredField("filterLat"); g.setAccessible(true); filterLatField = g;
                        Field h = wc.getDeclaredField("filterLon"); h.setAccessible(true); filterLonField = h;
                    }
                    PrintWriter out = (PrintWriter) outField.get(w);
                    if (out == null) continue;
                    // println followed by flush sends the line now. PrintWriter reports write
                    // errors through checkError, not exceptions, so n counts attempted writes.
                    out.println(line);
                    out.flush();
                    // Record the new filter centre on the worker.
                    filterLatField.setDouble(w, ovLat);
                    filterLonField.setDouble(w, ovLon);
                    n++;
                } catch (Throwable swallow) {
                    // Per-worker reflection failure must not abort the
                    // broadcast to other workers.
                }
            }
            // The timer and centre advance only if some worker was written, so a round with no
            // writers retries on the next call.
            if (n > 0) {
                lastLat = ovLat;
                lastLon = ovLon;
                lastForceMs = now;
                ((OgnTracker) inst).lastFilterCmd = line;
                Log.i("OgnTracker", "refilterForce sent=" + n + " " + line);
            }
        } catch (Throwable ignored) {}
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLon/2) * Math.sin(dLon/2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    }
}
