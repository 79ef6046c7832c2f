/*
 * Keeps up to five sensors registered to a listener that discards every event, with callbacks
 * delivered on a background HandlerThread. install() resolves a context, gets the SensorManager
 * and starts the thread. It then registers the shared listener for the default sensor of each of
 * the five types, at SENSOR_DELAY_NORMAL with 1 s batching. If that call throws, it falls back to
 * the form without a latency argument. Absent or failing sensors are skipped and counted only in
 * the final log line. This class never unregisters the listener or stops the thread.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

public final class SensorKeepalive {

    private static final String TAG = "SensorKeepalive";
    private static final int    MAX_REPORT_LATENCY_US = 1_000_000; // 1 s

    private static volatile boolean sInstalled = false;

    private static HandlerThread sThread;
    private static Handler sHandler;
    private static SensorEventListener sListener;

    private SensorKeepalive() { /* static only */ }

    public static synchronized void install(Context ctx) {
        // Being synchronized and checking this flag makes calls after a completed install no-ops.
        // The early returns below leave the flag false, so a later call can try again.
        if (sInstalled) return;
        if (ctx == null) return;

        Context appCtx;
        Context holder = ctx.getApplicationContext();
        // Falls back to the given context when getApplicationContext() returns null.
        appCtx = (holder != null) ? holder : ctx;

        SensorManager sm;
        try {
            sm = (SensorManager) appCtx.getSystemService(Context.SENSOR_SERVICE);
        } catch (Throwable t) {
            Log.w(TAG, "getSystemService(SENSOR_SERVICE) failed", t);
            return;
        }
        if (sm == null) {
            Log.w(TAG, "SensorManager null — skip keepalive");
            return;
        }

        sThread = new HandlerThread("SensorKeepalive", Process.THREAD_PRIORITY_BACKGROUND);
        sThread.start();
        sHandler = new Handler(sThread.getLooper());

        sListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) { /* drop */ }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { /* no-op */ }
        };

        int registered = 0;
        int[] types = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_PRESSURE
        };
        for (int type : types) {
            try {
                Sensor s = sm.getDefaultSensor(type);
                if (s == null) continue;
                boolean ok;
                try {
                    ok = sm.registerListener(
                            sListener, s,
                            SensorManager.SENSOR_DELAY_NORMAL,
                            MAX_REPORT_LATENCY_US,
                            sHandler);
                } catch (Throwable fullArity) {
                    ok = sm.registerListener(
                            sListener, s,
                            SensorManager.SENSOR_DELAY_NORMAL,
                            sHandler);
                }
                // A false result from registerListener is not counted, so the log shows how many
                // of the five types are actually delivering events.
                if (ok) registered++;
            } catch (Throwable t) {
                Log.w(TAG, "register keepalive failed for type=" + type, t);
            }
        }

        sInstalled = true;
        Log.i(TAG, "installed — keepalive listeners on " + registered + "/5 sensor types");
    }
}
