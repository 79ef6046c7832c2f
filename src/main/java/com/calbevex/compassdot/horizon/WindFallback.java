/*
 * Fetches one day of hourly 850 hPa wind for a point from Open-Meteo, picks the entry for the
 * current GMT hour and formats it as one popup line. Any failure gives a fixed "unavailable" line
 * instead.
 */
package com.calbevex.compassdot.horizon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wind aloft (850 hPa, this hour) at a point from Open-Meteo's hourly forecast, for the airport popup
 * when the current surface wind cannot be had.
 */
public final class WindFallback {

    private WindFallback() {}

    /** Lines in the popup's "\n…" format; never throws. Blocks on network I/O. */
    public static String tryAloft(double lat, double lon) {
        try {
            String url = "https://api.open-meteo.com/v1/forecast"
                    + "?latitude=" + lat + "&longitude=" + lon
                    + "&hourly=wind_speed_850hPa,wind_direction_850hPa"
                    + "&wind_speed_unit=kn&forecast_days=1";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read may each wait up to 5 s before throwing into the fallback
            // below.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            }
            String body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            JSONObject hourly = new JSONObject(body).getJSONObject("hourly");
            JSONArray times = hourly.getJSONArray("time");
            // No timezone is requested, so the hourly times are matched in GMT to the hour, e.g.
            // 14:xx UTC gives "…T14:00".
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:00", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            String now = f.format(new Date());
            // When no entry matches the current hour, index 0, the first hour of the day, is used.
            int i = 0;
            for (int k = 0; k < times.length(); k++) {
                if (now.equals(times.getString(k))) i = k;
            }
            int ws = (int) Math.round(hourly.getJSONArray("wind_speed_850hPa").getDouble(i));
            int wd = (int) Math.round(hourly.getJSONArray("wind_direction_850hPa").getDouble(i));
            return "\nWind aloft (850 hPa): " + wd + "\u00b0 at " + ws + " kn";
        } catch (Throwable t) {
            // Network, JSON and index errors all end here.
            return "\nLanding conditions unavailable";
        }
    }
}
