/*
 * Shows a one-time long toast summarising the OgnTracker singleton's connection, packet, error and
 * position state, plus PanFeed's counters. fireOnce sets a static flag and posts showNow to the
 * main looper after 3 s. showNow gets the instance through its static getInstance(Context) and
 * reads private fields by reflection through typed helpers that return fallback values instead of
 * throwing. It then builds a multi-line text and shows it twice, 4 s apart, and any exception
 * escaping showNow becomes a short error toast.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * One-shot diagnostic toast showing the OgnTracker state, read via reflection.
 */
public final class OgnDiagToast {

    /**
     * Set before the post and never reset, so later calls return even if the first diagnostic
     * fails.
     */
    private static volatile boolean fired = false;

    private OgnDiagToast() {
    }

    public static void fireOnce(final Activity a) {
        if (a == null) {
            return;
        }
        if (fired) {
            return;
        }
        fired = true;

        // Posting to the main looper lets callers use any thread, since toasts are made on a
        // looper thread; the 3000 ms delay runs before the state is read.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showNow(a);
                } catch (Throwable t) {
                    safeToast(a, "ogn-diag err: " + t.getClass().getSimpleName() + ":" + t.getMessage());
                }
            }
        }, 3000L);
    }

    private static void showNow(final Activity a) throws Exception {
        // Loaded by name and invoked with a null receiver, so getInstance must be static; it
        // receives the application context rather than the activity.
        Class<?> cls = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
        Object t = cls.getMethod("getInstance", Context.class).invoke(null, a.getApplicationContext());
        if (t == null) {
            safeToast(a, "ogn-diag: instance NULL");
            return;
        }

        long now = System.currentTimeMillis();

        // Fallbacks mark unreadable values: strings "?" (and "null" for a null field), booleans
        // false, longs 0, ints -1, doubles NaN.
        boolean running = boolFld(cls, t, "running");
        String currentHost = strFld(cls, t, "currentHost");
        String currentServerName = strFld(cls, t, "currentServerName");
        long lastConnectMs = longFld(cls, t, "lastConnectMs");
        long lastPacketMs = longFld(cls, t, "lastPacketMs");
        long packetsReceived = longFld(cls, t, "packetsReceived");
        String lastError = strFld(cls, t, "lastError");
        int badServerSwitches = intFld(cls, t, "badServerSwitches");
        int dnsFailures = intFld(cls, t, "dnsFailures");
        String lastKnownIp = strFld(cls, t, "lastKnownIp");
        String lastFilterCmd = strFld(cls, t, "lastFilterCmd");

        double myLat = dblFld(cls, t, "myLat");
        double myLon = dblFld(cls, t, "myLon");
        double ovLat = dblFld(cls, t, "overrideLat");
        double ovLon = dblFld(cls, t, "overrideLon");
        double fLat = dblFld(cls, t, "filterLat");
        double fLon = dblFld(cls, t, "filterLon");

        // Stays -1 when workerStatusLines is missing or does not return a List, which separates
        // that case from an empty list (0).
        int workerCount = -1;
        try {
            Object listObj = cls.getMethod("workerStatusLines").invoke(t);
            if (listObj instanceof List) {
                workerCount = ((List<?>) listObj).size();
            }
        } catch (Throwable ignored) {
        }

        // Age in whole seconds, or -1 when the timestamp is 0; for example now=10500 and
        // lastConnectMs=4000 give 6. An unreadable field also reads as 0 and shows -1.
        long connectedAge = (lastConnectMs == 0L) ? -1L : ((now - lastConnectMs) / 1000L);
        long lastPktAge = (lastPacketMs == 0L) ? -1L : ((now - lastPacketMs) / 1000L);

        final StringBuilder sb = new StringBuilder(512);
        sb.append("OGN diag (jDL):\n");
        sb.append("running=").append(running).append("  workers=").append(workerCount).append('\n');
        sb.append("host=").append(currentHost).append("  srv=").append(currentServerName).append('\n');
        sb.append("ip=").append(lastKnownIp).append('\n');
        sb.append("connectedAge=").append(connectedAge).append("s  lastPktAge=").append(lastPktAge).append("s  pkts=")
                .append(packetsReceived).append('\n');
        sb.append("badSrvSw=").append(badServerSwitches).append("  dnsFail=").append(dnsFailures).append('\n');
        sb.append("lastErr=").append(lastError).append('\n');
        // Locale.US keeps a dot as the decimal separator, and unreadable coordinates print as NaN.
        sb.append(String.format(Locale.US, "myLat=%.4f myLon=%.4f%n", myLat, myLon));
        sb.append(String.format(Locale.US, "ovLat=%.4f ovLon=%.4f%n", ovLat, ovLon));
        sb.append(String.format(Locale.US, "fLat=%.4f fLon=%.4f%n", fLat, fLon));
        sb.append("filterCmd=").append(lastFilterCmd).append('\n');

        // PanFeed's static fields are read directly; the catch keeps any failure there from losing
        // the tracker lines already built.
        try {
            long panLastPktAge = (PanFeed.lastPktMs == 0L) ? -1L : ((now - PanFeed.lastPktMs) / 1000L);
            sb.append("PanFeed: ").append(PanFeed.state)
                    .append("  pkts=").append(PanFeed.pkts)
                    .append("  lastPktAge=").append(panLastPktAge).append("s\n");
            sb.append("PanFeed.err=").append(PanFeed.lastErr);
        } catch (Throwable ignored) {
        }

        // The same text is shown again 4 s later, which keeps it on screen longer than one
        // LENGTH_LONG toast; sb is final so the runnable can capture it.
        Toast.makeText(a, sb.toString(), Toast.LENGTH_LONG).show();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(a, sb.toString(), Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            }
        }, 4000L);
    }

    /**
     * Swallows any toast failure, so the error path in fireOnce cannot throw again.
     */
    private static void safeToast(Activity a, String msg) {
        try {
            Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * getDeclaredField only finds fields declared on c itself, not inherited ones; setAccessible
     * allows reading private fields.
     */
    private static String strFld(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(o);
            return (v == null) ? "null" : v.toString();
        } catch (Throwable ignored) {
        }
        return "?";
    }

    private static boolean boolFld(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // getBoolean throws for a non-boolean field, which the catch turns into false.
            return f.getBoolean(o);
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static long longFld(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // getLong also accepts narrower integer fields through widening; other types throw and
            // yield 0.
            return f.getLong(o);
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    private static int intFld(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (Throwable ignored) {
        }
        // -1 is the fallback here, so a real -1 value cannot be told apart from a failed read.
        return -1;
    }

    private static double dblFld(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(o);
        } catch (Throwable ignored) {
        }
        return Double.NaN;
    }
}
