package com.calbevex.compassdot.horizon;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads glider polar data from the classpath resource /polarSummary.json
 * and returns the best glide ratio (L/D) and the speed at which it occurs.
 *
 * Formula:
 * L/D = (gliderSpeed km/h / 3.6) / |correctedSink|; the best-glide speed is
 * converted from km/h to kn by multiplying by 0.539957.
 */
public final class PolarBridge {

    /**
     * Both stay -1 until a polar entry yields a positive L/D; callers treat a value of zero or
     * less as no data.
     */
    private static volatile double bestLD = -1.0;
    private static volatile double bestGlideKn = -1.0;
    private static volatile boolean tried = false;

    private PolarBridge() {}

    /**
     * Runs once only; a missing resource or a parse error leaves the -1 defaults for the life of
     * the process.
     */
    private static synchronized void ensureLoaded() {
        if (tried) return;
        tried = true;
        try {
            InputStream is = PolarBridge.class.getResourceAsStream("/polarSummary.json");
            if (is == null) return;
            StringBuilder sb = new StringBuilder(2048);
            BufferedReader br = new BufferedReader(
                new InputStreamReader(is, Charset.forName("UTF-8")));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            JSONArray arr = new JSONArray(sb.toString());

            double bestL = 0;
            double bestSpeedKmh = 0;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                double sk = e.optDouble("gliderSpeed", 0.0);
                // use the magnitude of the sink rate
                double cs = Math.abs(e.optDouble("correctedSink", 0.0));
                // Skips entries with no speed or a sink under 0.01, which would divide by near
                // zero and give a huge L/D.
                if (sk <= 0 || cs < 0.01) continue;
                // Example: 100 km/h is 27.78 m/s; with a 0.7 m/s sink the L/D is about 39.7.
                double speedMs = sk / 3.6;
                double ld = speedMs / cs;
                // The strict comparison keeps the first entry when two share the best L/D.
                if (ld > bestL) {
                    bestL = ld;
                    bestSpeedKmh = sk;
                }
            }
            if (bestL > 0) {
                bestLD = bestL;
                bestGlideKn = bestSpeedKmh * 0.539957;
            }
        } catch (Throwable ignored) {}
    }

    public static double bestGlideRatio() {
        ensureLoaded();
        return bestLD;
    }

    public static double bestGlideSpeedKn() {
        ensureLoaded();
        return bestGlideKn;
    }

    /**
     * Effective L/D on a given bearing.
     *
     * Applies a 0.85 derate to the best L/D and scales it by
     * (bestGlideSpeed - windComponent) / bestGlideSpeed, where windComponent is the
     * wind speed projected onto the bearing. Returns 0 when that component reaches
     * the best-glide speed, and -1 when no polar data is available.
     */
    public static double effectiveLDOnBearing(double bearingDeg,
                                              double windDirDeg, double windSpeedKn) {
        double glideRatio = bestGlideRatio();
        double glideSpeedKn = bestGlideSpeedKn();
        if (glideRatio <= 0 || glideSpeedKn <= 0) return -1.0;

        double windComp = 0.0;
        if (windSpeedKn > 0.0) {
            // Example: a 20 kn wind from the bearing itself gives cos 0 = 1 and a full 20 kn
            // component; wind from behind gives -20, which raises the result.
            windComp = windSpeedKn * Math.cos(
                Math.toRadians(windDirDeg - bearingDeg));
        }
        // Stops the speed factor from reaching zero or going negative.
        if (windComp >= glideSpeedKn) return 0.0;

        double groundKn = glideSpeedKn - windComp;
        // Example: with a 50 kn glide speed and a 10 kn component the factor is 0.8; at L/D 40
        // that gives 40 * 0.85 * 0.8 = 27.2.
        double speedFactor = groundKn / glideSpeedKn;
        final double DWELL = 0.85;
        return glideRatio * DWELL * speedFactor;
    }
}
