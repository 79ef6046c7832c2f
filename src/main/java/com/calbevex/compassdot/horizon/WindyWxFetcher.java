/*
 * Fetches the current 10 m wind in knots from Open-Meteo for one point and formats it as text
 * lines, adding the runway number closest to the wind direction. Any failure while fetching or
 * parsing returns WindFallback.tryAloft instead. fetch and fetchToHorizon start daemon threads
 * that call buildWxText off the UI thread and then deliver the text to a dialog or a horizon view.
 * pickBestRunway only parses digit runs from the runway string.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class WindyWxFetcher {

    private WindyWxFetcher() {}

    public static String buildWxText(double lat, double lon, String runways) {
        try {
            String url =
                    "https://api.open-meteo.com/v1/forecast" +
                    "?latitude=" + lat + "&longitude=" + lon +
                    "&current=wind_speed_10m,wind_direction_10m,wind_gusts_10m" +
                    "&wind_speed_unit=kn";

            // Both timeouts are 5 s, so a stalled server ends in the fallback instead of blocking
            // the worker thread.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);

            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The copy loop ends when read returns -1 at end of stream.
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();

            String body = new String(bos.toByteArray(), "UTF-8");

            JSONObject root = new JSONObject(body);
            // getJSONObject and getDouble throw when "current" or a wind field is missing, which
            // sends control to the fallback.
            JSONObject cur = root.getJSONObject("current");

            double ws = cur.getDouble("wind_speed_10m");
            double wd = cur.getDouble("wind_direction_10m");

            // Rounds to whole units, e.g. 7.5 kn becomes 8 and 359.6° becomes 360.
            int ws_i = (int) Math.round(ws);
            int wd_i = (int) Math.round(wd);

            String gustStr = "Unknown";
            // Gusts are optional: an absent or JSON-null value leaves "Unknown".
            if (cur.has("wind_gusts_10m") && !cur.isNull("wind_gusts_10m")) {
                double gk = cur.getDouble("wind_gusts_10m");
                gustStr = ((int) Math.round(gk)) + " kn";
            }

            // "Unknown" here means no runway number from 1 to 36 was found, and the line is then
            // left out.
            String bestRw = pickBestRunway(runways, wd_i);

            StringBuilder sb = new StringBuilder();
            sb.append("\nWind From: ").append(wd_i).append("\u00b0");
            sb.append("\nWind Speed: ").append(ws_i).append(" kn");
            sb.append("\nGust Speed: ").append(gustStr);

            if (!"Unknown".equals(bestRw)) {
                sb.append("\nBest Runway: ").append(bestRw);
            }

            return sb.toString();

        } catch (Throwable t) {
            // live wind unavailable: use the fallback source
            return WindFallback.tryAloft(lat, lon);
        }
    }

    /* ============ public API for Dialog / Horizon ============ */

    public static void fetch(Activity act, AlertDialog dlg, String baseMsg,
                             double lat, double lon, String runways) {
        // No thread starts without both an activity and a dialog, since phase 1 needs both.
        if (act == null) return;
        if (dlg == null) return;

        DialogWxTask t = new DialogWxTask(act, dlg, baseMsg, lat, lon, runways);
        // Daemon threads do not keep the process alive while a fetch is still pending.
        t.setDaemon(true);
        t.start();
    }

    public static void fetchToHorizon(TerrainHorizonView v, String baseMsg,
                                      double lat, double lon, String runways) {
        if (v == null) return;

        ViewWxTask t = new ViewWxTask(v, baseMsg, lat, lon, runways);
        t.setDaemon(true);
        t.start();
    }

    /* ============ runway pick ============ */

    public static String pickBestRunway(String runwaysField, int wind_dir) {
        // Returns the closest runway number as text, or "Unknown".
        if (runwaysField == null) return "Unknown";

        int len = runwaysField.length();
        if (len <= 0) return "Unknown";

        int bestRw = -1;
        int bestDiff = 999;

        // Holds the current run of digits; any non-digit character ends the run.
        StringBuilder num = new StringBuilder();

        for (int i = 0; i < len; i++) {
            char c = runwaysField.charAt(i);

            if (c >= '0' && c <= '9') {
                num.append(c);
            } else {
                if (num.length() > 0) {
                    int rwVal;
                    try {
                        rwVal = Integer.parseInt(num.toString());
                    } catch (Throwable ex) {
                        // A digit run too long for an int makes parseInt throw, and that run is
                        // discarded.
                        num.setLength(0);
                        continue;
                    }

                    // Only 1–36 counts, and runway n points to n*10 degrees.
                    if (rwVal >= 1 && rwVal <= 36) {
                        int rwDeg = rwVal * 10;

                        // Folds the difference into 0..180: runway 36 (360°) against a wind from
                        // 10° gives 350, which becomes 10.
                        int diff = Math.abs(rwDeg - wind_dir);
                        if (diff > 180) diff = 360 - diff;

                        // The strict comparison keeps the first of equally close runways. For
                        // "09/27" with wind 90, 09 gives a diff of 0 and 27 gives 180, so 9 wins.
                        if (diff < bestDiff) {
                            bestDiff = diff;
                            bestRw = rwVal;
                        }
                    }

                    num.setLength(0);
                }
            }
        }

        // flush end
        if (num.length() > 0) {
            // The final digit run is evaluated here, because the loop only evaluates a run when it
            // reaches a non-digit.
            int rwVal;
            try {
                rwVal = Integer.parseInt(num.toString());
            } catch (Throwable ex) {
                rwVal = -1;
            }

            if (rwVal >= 1 && rwVal <= 36) {
                int rwDeg = rwVal * 10;
                int diff = Math.abs(rwDeg - wind_dir);
                if (diff > 180) diff = 360 - diff;

                if (diff < bestDiff) {
                    bestRw = rwVal;
                }
            }
        }

        if (bestRw < 0) return "Unknown";
        // Leading zeros are dropped, so "09" comes back as "9".
        return String.valueOf(bestRw);
    }
}
