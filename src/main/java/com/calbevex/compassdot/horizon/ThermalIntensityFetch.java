/*
 * Builds one Open-Meteo forecast request for a coordinate, runs it over HTTP and parses the JSON
 * into a Result of parallel arrays. The length N of the hourly time array sets the length of every
 * surface and per-level series, so index i in any series refers to times[i]. Per-level series are
 * rows in LEVELS order, and any absent or null value becomes NaN instead of failing. Network and
 * HTTP errors, and a response with no hourly block, come out of fetch as exceptions.
 */
package com.calbevex.compassdot.horizon;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Open-Meteo HTTP fetch of the hourly surface series and the 8-level pressure profile
 * (1000/975/950/925/900/850/800/700 hPa) in a single call, consumed by
 * {@link ThermalIntensityCompute}. Standalone (no android imports).
 */
public final class ThermalIntensityFetch {

    private ThermalIntensityFetch() {}

    /** 8 pressure levels (hPa) we read from Open-Meteo. */
    public static final int[] LEVELS = { 1000, 975, 950, 925, 900, 850, 800, 700 };

    /** Container for one fetch result. */
    public static final class Result {
        /**
         * Copied from the request arguments, not from the response, so they keep the caller's full
         * precision.
         */
        public double latDeg;
        public double lonDeg;
        public double elevationM;
        public String timezone;            // Open-Meteo 'timezone' (IANA)
        public int utcOffsetSec;           // 'utc_offset_seconds'
        /**
         * These are local wall-clock strings because the request asks for timezone=auto, and their
         * count N sizes every other series.
         */
        public String[] times;             // ISO 8601 local timestamps for each hour
        // Surface series aligned with `times`:
        public double[] t2mF;              // 2-m temperature °F
        public double[] td2mF;             // 2-m dew point °F
        public double[] precipMm;          // hourly precipitation (mm)
        // Per-level series: indexed [L][hourIdx].
        public double[][] tLevF;
        public double[][] wsLevKn;
        public double[][] wdLevDeg;
        public double[][] gphLevM;
    }

    /**
     * Fetch the JSON for the given coords. Throws on HTTP failure.
     * Caller is responsible for offloading to a background thread.
     */
    public static Result fetch(double lat, double lon) throws Exception {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("https://api.open-meteo.com/v1/forecast?");
        // Locale.US keeps a dot as the decimal separator whatever the default locale is, and four
        // decimals is the precision sent.
        sb.append("latitude=").append(String.format(java.util.Locale.US, "%.4f", lat));
        sb.append("&longitude=").append(String.format(java.util.Locale.US, "%.4f", lon));
        sb.append("&hourly=temperature_2m,dew_point_2m,precipitation");
        for (int L : LEVELS) sb.append(",temperature_").append(L).append("hPa");
        for (int L : LEVELS) sb.append(",wind_speed_").append(L).append("hPa");
        for (int L : LEVELS) sb.append(",wind_direction_").append(L).append("hPa");
        for (int L : LEVELS) sb.append(",geopotential_height_").append(L).append("hPa");
        sb.append("&temperature_unit=fahrenheit");
        sb.append("&wind_speed_unit=kn");
        // timezone=auto makes the service return local times and the utc_offset_seconds value read
        // below.
        sb.append("&timezone=auto");
        // One past day plus four forecast days bounds the hours a caller can find in times.
        sb.append("&forecast_days=4");
        sb.append("&past_days=1");
        // Force the GFS model.
        sb.append("&models=gfs_seamless");

        String body = httpGet(sb.toString());
        JSONObject root = new JSONObject(body);

        Result r = new Result();
        r.latDeg = lat;
        r.lonDeg = lon;
        // A missing elevation, timezone or offset falls back to 0 m, UTC or 0 s instead of
        // throwing.
        r.elevationM = root.optDouble("elevation", 0.0);
        r.timezone = root.optString("timezone", "UTC");
        r.utcOffsetSec = root.optInt("utc_offset_seconds", 0);

        // getJSONObject and getJSONArray throw if hourly or its time array is missing, and every
        // series below is sized from this N.
        JSONObject hourly = root.getJSONObject("hourly");
        JSONArray timesArr = hourly.getJSONArray("time");
        int N = timesArr.length();
        r.times = new String[N];
        for (int i = 0; i < N; i++) r.times[i] = timesArr.getString(i);

        r.t2mF      = readDoubles(hourly, "temperature_2m", N);
        r.td2mF     = readDoubles(hourly, "dew_point_2m", N);
        r.precipMm  = readDoubles(hourly, "precipitation", N);

        r.tLevF  = new double[LEVELS.length][];
        r.wsLevKn = new double[LEVELS.length][];
        r.wdLevDeg = new double[LEVELS.length][];
        r.gphLevM = new double[LEVELS.length][];
        for (int L = 0; L < LEVELS.length; L++) {
            int hPa = LEVELS[L];
            r.tLevF[L]  = readDoubles(hourly, "temperature_" + hPa + "hPa", N);
            r.wsLevKn[L] = readDoubles(hourly, "wind_speed_" + hPa + "hPa", N);
            r.wdLevDeg[L] = readDoubles(hourly, "wind_direction_" + hPa + "hPa", N);
            r.gphLevM[L] = readDoubles(hourly, "geopotential_height_" + hPa + "hPa", N);
        }
        return r;
    }

    /**
     * Always returns exactly expect values: a missing key gives all NaN, and null or non-numeric
     * entries become NaN.
     */
    private static double[] readDoubles(JSONObject h, String key, int expect) {
        double[] out = new double[expect];
        JSONArray arr = h.optJSONArray(key);
        if (arr == null) {
            for (int i = 0; i < expect; i++) out[i] = Double.NaN;
            return out;
        }
        for (int i = 0; i < expect; i++) {
            out[i] = arr.isNull(i) ? Double.NaN : arr.optDouble(i, Double.NaN);
        }
        return out;
    }

    private static String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting is capped at 8 s and each read at 15 s, and a timeout propagates as an
            // exception from fetch.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Thermarker/TI v80jDQ");
            int code = conn.getResponseCode();
            // A non-2xx code reads the error stream so its text can go into the exception thrown
            // below, and a null stream means there is no body at all.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) throw new RuntimeException("HTTP " + code + " (no body)");
            StringBuilder sb = new StringBuilder(4096);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
            br.close();
            if (code < 200 || code >= 300) {
                // The message keeps at most the first 200 characters of the body.
                throw new RuntimeException("HTTP " + code + ": " + sb.substring(0, Math.min(200, sb.length())));
            }
            return sb.toString();
        } finally {
            // Disconnect runs on every path, including thrown ones, and its own failure is ignored
            // so it cannot replace the exception already in flight.
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) {} }
        }
    }
}
