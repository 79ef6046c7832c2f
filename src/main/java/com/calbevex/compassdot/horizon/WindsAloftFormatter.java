/*
 * Makes one blocking HTTP GET to the Open-Meteo forecast API for six pressure levels in knots. It
 * reads the hourly arrays at the index from clampHour, derives an 8K ft row, and lays out seven
 * altitude rows in two columns under a heading. Any failure, from a timeout to malformed JSON or a
 * call on Android's main thread, yields "", so callers treat an empty result as nothing to show.
 */
package com.calbevex.compassdot.horizon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the on-demand Winds Aloft text for a (lat,lng) from the Open-Meteo
 * pressure-level forecast for the current hour.
 */
public final class WindsAloftFormatter {

    /**
     * "Winds Aloft:" is 12 chars and gets 16 spaces, so every right-column row starts at offset
     * 28.
     */
    private static final int COL_WIDTH = 28;

    public static String buildText(double lat, double lng) {
        try {
            String url = "https://api.open-meteo.com/v1/forecast"
                    + "?latitude=" + lat + "&longitude=" + lng
                    + "&hourly=wind_speed_925hPa,wind_speed_850hPa,wind_speed_800hPa,"
                    + "wind_speed_700hPa,wind_speed_600hPa,wind_speed_500hPa,"
                    + "wind_direction_925hPa,wind_direction_850hPa,wind_direction_800hPa,"
                    + "wind_direction_700hPa,wind_direction_600hPa,wind_direction_500hPa"
                    + "&wind_speed_unit=kn"
                    + "&forecast_days=1";

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read are each capped at 5 s. A timeout throws, and buildText then
            // returns the empty string.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();

            JSONObject json = new JSONObject(bos.toString("UTF-8"));
            JSONObject h = json.getJSONObject("hourly");
            int hr = clampHour(h);

            int s925 = readInt(h, "wind_speed_925hPa", hr);
            int s850 = readInt(h, "wind_speed_850hPa", hr);
            int s800 = readInt(h, "wind_speed_800hPa", hr);
            int s700 = readInt(h, "wind_speed_700hPa", hr);
            int s600 = readInt(h, "wind_speed_600hPa", hr);
            int s500 = readInt(h, "wind_speed_500hPa", hr);
            int d925 = readInt(h, "wind_direction_925hPa", hr);
            int d850 = readInt(h, "wind_direction_850hPa", hr);
            int d800 = readInt(h, "wind_direction_800hPa", hr);
            int d700 = readInt(h, "wind_direction_700hPa", hr);
            int d600 = readInt(h, "wind_direction_600hPa", hr);
            int d500 = readInt(h, "wind_direction_500hPa", hr);

            // 8K ft row is interpolated between the 800 hPa and 700 hPa levels
            int s8k = interp(s800, s700, 0.444);
            // Example: with d800 350 and d700 10, unit-vector blending at 0.444 gives about 359°,
            // where interp would give 199°. A result that rounds up reaches 360 rather than 0.
            int d8k = interpAngle(d800, d700, 0.444);
            // left column entries are padded to COL_WIDTH chars, right column follows
            String[] cols = {
                "Winds Aloft:",
                row("6K ft", s800, d800),
                row("4K ft", s850, d850),
                row("2K ft", s925, d925)
            };
            String[] rightCols = {
                row("18K ft", s500, d500),
                row("14K ft", s600, d600),
                row("10K ft", s700, d700),
                row("8K ft", s8k, d8k)
            };
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            // Both arrays hold four entries, so line i pairs cols[i] with rightCols[i]. A newline
            // precedes the heading, and none follows the last line.
            for (int i = 0; i < cols.length; i++) {
                sb.append(padRight(cols[i], COL_WIDTH));
                sb.append(rightCols[i]);
                if (i < cols.length - 1) sb.append("\n");
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static int clampHour(JSONObject h) throws Exception {
        JSONArray times = h.getJSONArray("time");
        // Hour of day in UTC from epoch millis, used directly as the hourly index. It is clamped
        // to the last entry, and to 0 when the time array is empty.
        int hr = (int) ((System.currentTimeMillis() / 3600000L) % 24);
        if (hr > times.length() - 1) hr = times.length() - 1;
        if (hr < 0) hr = 0;
        return hr;
    }

    private static int readInt(JSONObject h, String key, int idx) {
        try {
            JSONArray a = h.getJSONArray(key);
            // A missing key, an out-of-range index, a JSON null or a non-number all read as 0,
            // which looks the same as a real 0 kn or 0°.
            if (idx < 0 || idx >= a.length() || a.isNull(idx)) return 0;
            return (int) Math.round(a.getDouble(idx));
        } catch (Throwable t) { return 0; }
    }

    private static int interp(int a, int b, double frac) {
        // Example: interp(20, 29, 0.444) = 20 + 9 × 0.444 = 23.996, which rounds to 24.
        return (int) Math.round(a + (b - (double) a) * frac);
    }

    private static int interpAngle(int a, int b, double frac) {
        double na = Math.toRadians(a), nb = Math.toRadians(b);
        double x = Math.cos(na) * (1 - frac) + Math.cos(nb) * frac;
        double y = Math.sin(na) * (1 - frac) + Math.sin(nb) * frac;
        double r = Math.toDegrees(Math.atan2(y, x));
        if (r < 0) r += 360;
        return (int) Math.round(r);
    }

    private static String row(String lbl, int s, int d) {
        // Example: row("6K ft", 12, 270) gives "6K ft  12 kn from 270°".
        return lbl + "  " + s + " kn from " + d + "°";
    }

    private static String padRight(String s, int width) {
        // A string already at or past width is returned unchanged, so a long left entry shifts
        // that line's right column.
        if (s.length() >= width) return s;
        StringBuilder b = new StringBuilder(s);
        for (int i = s.length(); i < width; i++) b.append(' ');
        return b.toString();
    }
}
