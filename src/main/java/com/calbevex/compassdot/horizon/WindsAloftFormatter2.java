/*
 * Fetches an hourly wind forecast as JSON for one latitude and longitude over a blocking HTTP
 * request and turns it into an HTML panel string. buildText reads the altimeter unit preference
 * and tries each ATTEMPTS entry in order until buildUrl and buildTextFromUrl succeed.
 * buildTextFromUrl picks one hour index with clampHour, prepends any AirportWindLine output, and
 * lays out two columns of "wlevel:" links, padded by rowHtml. In metres it requests two extra
 * pressure levels and interpolates fixed altitudes between levels; in feet it mostly shows raw
 * levels under altitude labels. If every attempt throws, a dark-red panel lists the hosts tried,
 * the last error and the shortened last URL.
 */
package com.calbevex.compassdot.horizon;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calbevex.compassdot.GPSApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the winds-aloft HTML panel from Open-Meteo pressure-level and surface winds.
 * Levels are shown in metres (km/h) or feet (knots) depending on the altimeter unit
 * preference; each level is a "wlevel:" link carrying the speed in knots and the direction.
 */
public final class WindsAloftFormatter2 {

    // Hosts to try in order. Format: "host|models-or-empty".
    private static final String[] ATTEMPTS = new String[] {
            "api.open-meteo.com|",
            "api.open-meteo.com|gfs_seamless",
            "historical-forecast-api.open-meteo.com|",
    };

    /**
     * Visible-character width that rowHtml pads the left column to, where an HTML entity counts as
     * one character.
     */
    private static final int LEFT_W = 30;
    private static final String TRI = "&#9654;";
    private static final String LINK_COLOR = "#ADD8E6";

    /**
     * Parses the time entry at the chosen index as UTC and measures the age from the middle of
     * that hour. For example, a 10:00 entry read at 12:15 gives a 105-minute age, which rounds to
     * "2 hours old". Any lookup or parse failure yields an empty string, so the title simply has
     * no alert.
     */
    private static String ageAlertHtml(JSONObject hourly, int clamp) {
        try {
            JSONArray timeArr = hourly.getJSONArray("time");
            String t = timeArr.getString(clamp);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long hourMid = f.parse(t).getTime() + 30L * 60L * 1000L;  // hour midpoint
            long ageMs = System.currentTimeMillis() - hourMid;
            long ageMin = ageMs / 60000L;
            // Ages of ALERT_AGE_MIN or less produce no alert, and so do negative ages from a
            // future hour.
            if (ageMin <= ALERT_AGE_MIN) return "";
            long ageHr = Math.round(ageMin / 60.0);
            if (ageHr < 1) ageHr = 1;
            return " <font color=\"#FF4040\"><b>(ALERT: Wind " + ageHr + " "
                    + (ageHr == 1 ? "hour" : "hours") + " old)</b></font>";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Minutes of data age beyond which a red "old" alert is shown. */
    private static final long ALERT_AGE_MIN = 90L;

    /**
     * Returns the first attempt that yields a panel; the tried list, last error and last URL are
     * kept only for the error panel.
     */
    public static String buildText(double lat, double lon) {
        boolean isM = isMeters();

        StringBuilder tried = new StringBuilder();
        Throwable lastErr = null;
        String lastUrl = "";

        for (int i = 0; i < ATTEMPTS.length; i++) {
            String entry = ATTEMPTS[i];
            // An entry is split at '|' into host and models, so "api.open-meteo.com|gfs_seamless"
            // gives host api.open-meteo.com with models gfs_seamless. An entry without '|' is all
            // host with no models.
            int sep = entry.indexOf('|');
            String host   = sep < 0 ? entry : entry.substring(0, sep);
            String models = sep < 0 ? ""    : entry.substring(sep + 1);

            // Builds a list such as "api.open-meteo.com, api.open-meteo.com[gfs_seamless],
            // historical-forecast-api.open-meteo.com".
            if (tried.length() > 0) tried.append(", ");
            tried.append(host);
            if (models.length() > 0) tried.append("[").append(models).append("]");

            try {
                // lastUrl is set before the request, so the error panel shows the URL that failed.
                // Any Throwable, whether a network, HTTP status or JSON error, moves on to the
                // next entry.
                lastUrl = buildUrl(host, models, lat, lon, isM);
                return buildTextFromUrl(lastUrl, isM, lat, lon);
            } catch (Throwable t) {
                lastErr = t;
                // try next attempt
            }
        }

        // ==== ERROR PANEL: tried list + last error so user sees WHY ====
        StringBuilder err = new StringBuilder();
        err.append("<br><div style=\"background-color:#600000\">");
        err.append("<font color=\"").append("#FFFFFF").append("\">");
        err.append("&nbsp;&nbsp;Winds aloft unavailable. Tried: ");
        // Host names, exception text and the URL are escaped so that their characters cannot be
        // read as markup in the panel.
        err.append(escape(tried.toString()));
        if (lastErr != null) {
            err.append("<br>&nbsp;&nbsp;Last error: ");
            err.append(escape(safeMsg(lastErr)));
        }
        if (lastUrl.length() > 0) {
            // URLs longer than 220 characters are cut to 220 and followed by an ellipsis.
            String u = lastUrl.length() > 220 ? (lastUrl.substring(0, 220) + "…") : lastUrl;
            err.append("<br>&nbsp;&nbsp;Last URL: ").append(escape(u));
        }
        err.append("<br>&nbsp;</font></div>");
        return err.toString();
    }

    /**
     * Gives the simple class name alone when there is no message, for example
     * "SocketTimeoutException". Otherwise it gives "Class: message", with the message cut to 80
     * characters.
     */
    private static String safeMsg(Throwable t) {
        try {
            String m = t.getMessage();
            String c = t.getClass().getSimpleName();
            if (m == null) return c;
            if (m.length() > 80) m = m.substring(0, 80) + "…";
            return c + ": " + m;
        } catch (Throwable t2) {
            return "?";
        }
    }

    private static String escape(String s) {
        // '&' is replaced first; doing it later would turn the '&' of the new "&lt;" into
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Speeds are requested in km/h for metres and in knots for feet. Only the metre layout asks
     * for 400 and 300 hPa, because its 6K to 8K m rows interpolate between them. forecast_days=1
     * limits the hourly arrays to one day, which clampHour indexes by UTC hour.
     */
    private static String buildUrl(String host, String models, double lat, double lon, boolean isM) {
        final String unit = isM ? "kmh" : "kn";

        StringBuilder u = new StringBuilder(512);
        u.append("https://").append(host).append("/v1/forecast")
         .append("?latitude=").append(lat)
         .append("&longitude=").append(lon)
         .append("&hourly=")
            .append("wind_speed_925hPa,")
            .append("wind_speed_850hPa,")
            .append("wind_speed_800hPa,")
            .append("wind_speed_700hPa,")
            .append("wind_speed_600hPa,")
            .append("wind_speed_500hPa");
        if (isM) u.append(",wind_speed_400hPa,wind_speed_300hPa");

        u.append(",wind_direction_925hPa,")
         .append("wind_direction_850hPa,")
         .append("wind_direction_800hPa,")
         .append("wind_direction_700hPa,")
         .append("wind_direction_600hPa,")
         .append("wind_direction_500hPa");
        if (isM) u.append(",wind_direction_400hPa,wind_direction_300hPa");

        u.append(",wind_speed_10m,wind_direction_10m,wind_gusts_10m");
        u.append("&wind_speed_unit=").append(unit);
        u.append("&forecast_days=1");

        // The models parameter is added only for a non-empty value, so entries without one use the
        // host's default.
        if (models != null && models.length() > 0) {
            u.append("&models=").append(models);
        }
        return u.toString();
    }

    /**
     * A non-2xx status throws, so buildText moves on to the next host. Both the connect and read
     * timeouts are 15 seconds.
     */
    private static String buildTextFromUrl(String url, boolean isM, double lat, double lon) throws Throwable {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "Thermarker/1.6 (SkyCoach)");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new RuntimeException("HTTP " + code);
        }

        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
        in.close();
        // The whole body is buffered in memory before it is decoded as UTF-8 and parsed.
        String json = bos.toString("UTF-8");

        JSONObject root = new JSONObject(json);
        // Elevation is optional; NaN marks it as missing, and the ground label then drops the
        // height.
        double elev = root.optDouble("elevation", Double.NaN);
        boolean haveElev = !Double.isNaN(elev);

        JSONObject h = root.getJSONObject("hourly");
        // One index is used for every series, so all values shown come from the same forecast
        // hour.
        int clamp = clampHour(h);
        String ageAlert = ageAlertHtml(h, clamp);

        // readInt turns a missing series or entry into 0, so a gap shows as 0 rather than failing
        // the attempt.
        int s925 = readInt(h, "wind_speed_925hPa", clamp);
        int s850 = readInt(h, "wind_speed_850hPa", clamp);
        int s800 = readInt(h, "wind_speed_800hPa", clamp);
        int s700 = readInt(h, "wind_speed_700hPa", clamp);
        int s600 = readInt(h, "wind_speed_600hPa", clamp);
        int s500 = readInt(h, "wind_speed_500hPa", clamp);

        int d925 = readInt(h, "wind_direction_925hPa", clamp);
        int d850 = readInt(h, "wind_direction_850hPa", clamp);
        int d800 = readInt(h, "wind_direction_800hPa", clamp);
        int d700 = readInt(h, "wind_direction_700hPa", clamp);
        int d600 = readInt(h, "wind_direction_600hPa", clamp);
        int d500 = readInt(h, "wind_direction_500hPa", clamp);

        int s10  = readInt(h, "wind_speed_10m", clamp);
        int d10  = readInt(h, "wind_direction_10m", clamp);

        StringBuilder out = new StringBuilder(2400);

        // A null result or an exception from AirportWindLine leaves this line empty and the rest
        // of the panel unchanged.
        String mountainLine = "";
        try {
            String m = AirportWindLine.render(lat, lon, h, clamp, isM, ageAlert);
            if (m != null) mountainLine = m;
        } catch (Throwable t) {
            // mountain-signal failure must not affect the main panel
        }
        out.append(mountainLine);

        // The label "kph" is also what linkCell checks when it converts speeds back to knots for
        // the link.
        String unit = (isM ? "kph" : "kn");
        String title = "<b><i><u>Winds Aloft (MSL):</u></i></b>" + ageAlert;

        if (isM) {
            int s400 = readInt(h, "wind_speed_400hPa", clamp);
            int s300 = readInt(h, "wind_speed_300hPa", clamp);
            int d400 = readInt(h, "wind_direction_400hPa", clamp);
            int d300 = readInt(h, "wind_direction_300hPa", clamp);

            // hGnd is used only for the ground label, not in the interpolation.
            double hGnd = haveElev ? elev : 0.0;

            // Each altitude is interpolated at a fixed fraction between its bracketing pressure levels.
            int v1K  = interp(s925, s850, 0.3420);
            int d1K  = interpAngle(d925, d850, 0.3420);
            int v2K  = interp(s800, s700, 0.0480);
            int d2K  = interpAngle(d800, d700, 0.0480);
            int v3K  = interp(s800, s700, 0.9880);
            int d3K  = interpAngle(d800, d700, 0.9880);
            int v4K  = interp(s700, s600, 0.8270);
            int d4K  = interpAngle(d700, d600, 0.8270);
            int v5K  = interp(s600, s500, 0.5800);
            int d5K  = interpAngle(d600, d500, 0.5800);
            int v6K  = interp(s500, s400, 0.2640);
            int d6K  = interpAngle(d500, d400, 0.2640);
            int v7K  = interp(s500, s400, 0.8850);
            int d7K  = interpAngle(d500, d400, 0.8850);
            int v8K  = interp(s400, s300, 0.4120);
            int d8K  = interpAngle(d400, d300, 0.4120);

            String gndLabel = haveElev
                    ? ("Gnd " + (int)Math.round(hGnd) + " m")
                    : "Gnd";

            out.append("<br><div style=\"background-color:#00008B\">");
            out.append("<font color=\"").append("#FFFFFF").append("\">");
            // Both columns descend from top to bottom: the title and then 3K to 1K m and ground on
            // the left, and 8K to 4K m on the right. Each link carries a pressure-level tag.
            out.append(rowHtml(title,  linkCell("8K m", v8K, d8K, unit, "300h")));                 out.append("<br>");
            out.append(rowHtml(linkCell("3K m", v3K, d3K, unit, "700h"),
                               linkCell("7K m", v7K, d7K, unit, "400h")));                          out.append("<br>");
            out.append(rowHtml(linkCell("2K m", v2K, d2K, unit, "800h"),
                               linkCell("6K m", v6K, d6K, unit, "500h")));                          out.append("<br>");
            out.append(rowHtml(linkCell("1K m", v1K, d1K, unit, "925h"),
                               linkCell("5K m", v5K, d5K, unit, "500h")));                          out.append("<br>");
            out.append(rowHtml(linkCell(gndLabel, s10, d10, unit, "surface"),
                               linkCell("4K m", v4K, d4K, unit, "600h")));
            out.append("</font></div>");

        } else {
            // Converts metres to feet, so 450 m becomes 1476 ft. Integer.MIN_VALUE marks a missing
            // elevation and is checked when the ground label is built.
            int hGndFt = haveElev ? (int)Math.round(elev * 3.28084) : Integer.MIN_VALUE;

            // Only 8K and 12K ft are interpolated; the other rows show raw pressure-level values
            // under fixed altitude labels.
            int v8Kft  = interp(s800, s700, 0.444);
            int d8Kft  = interpAngle(d800, d700, 0.444);
            int v12Kft = interp(s700, s600, 0.5000);  // midpoint of 700/600 hPa
            int d12Kft = interpAngle(d700, d600, 0.5000);

            out.append("<br><div style=\"background-color:#00008B\">");
            out.append("<font color=\"").append("#FFFFFF").append("\">");
            out.append(rowHtml(title,  linkCell("18K ft", s500, d500, unit, "500h")));
            out.append("<br>");
            out.append(rowHtml(linkCell("6K ft", s800, d800, unit, "800h"),
                               linkCell("14K ft", s600, d600, unit, "600h")));   out.append("<br>");
            out.append(rowHtml(linkCell("4K ft", s850, d850, unit, "850h"),
                               linkCell("12K ft", v12Kft, d12Kft, unit, "700h")));
            out.append("<br>");
            out.append(rowHtml(linkCell("2K ft", s925, d925, unit, "925h"),
                               linkCell("10K ft", s700, d700, unit, "700h")));
            out.append("<br>");
            out.append(rowHtml(linkCell(hGndFt == Integer.MIN_VALUE ? "Gnd" : ("Gnd " + hGndFt + " ft"), s10, d10, unit, "surface"),
                               linkCell("8K ft", v8Kft, d8Kft, unit, "800h")));
            out.append("</font></div>");
        }

        return out.toString();
    }

    /**
     * The preference defaults to "Feet" and is compared without regard to case. Any exception,
     * such as an unavailable application instance, also falls back to feet.
     */
    private static boolean isMeters() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    GPSApplication.getInstance());
            return "Meters".equalsIgnoreCase(prefs.getString("altimeterUnit", "Feet"));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Clamp the current UTC hour of day to the forecast-time array length so the
     * index never runs past the end of the array.
     */
    private static int clampHour(JSONObject hourly) {
        // The hour of the UTC day comes from epoch milliseconds, so 14:37 UTC gives 14, and a
        // 10-entry array lowers that to 9. An empty array gives -1, which makes each readInt
        // return 0 and ageAlertHtml return an empty string.
        int clamp = 0;
        try {
            JSONArray timeArr = hourly.getJSONArray("time");
            int len = timeArr.length();
            int curHour = (int)((System.currentTimeMillis() / 3600000L) % 24);
            if (curHour < 0) curHour = 0;
            clamp = curHour;
            if (clamp >= len) clamp = len - 1;
        } catch (Throwable t) {
            clamp = 0;
        }
        return clamp;
    }

    // ---------- tiny helpers ----------

    private static int readInt(JSONObject h, String name, int clamp) {
        // The value is rounded to the nearest integer. A missing key, an out-of-range index or a
        // non-numeric entry returns 0.
        try {
            JSONArray a = h.getJSONArray(name);
            double v = a.getDouble(clamp);
            return (int) Math.round(v);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Linear blend: a frac of 0 gives lower and a frac of 1 gives upper.
     */
    private static int interp(int lower, int upper, double frac) {
        return (int) Math.round(lower + (upper - lower) * frac);
    }

    private static int interpAngle(int d0, int d1, double frac) {
        // The difference is normalised to between -180 and 179 degrees, so the blend takes the
        // short way round. For d0 = 350, d1 = 10 and frac 0.5, diff is 20 and the result is 360,
        // which wraps to 0.
        int diff = ((d1 - d0 + 540) % 360) - 180;
        int v = (int) Math.round(d0 + diff * frac);
        // Java's % keeps the sign of the dividend, so negative results are lifted by 360.
        v %= 360;
        if (v < 0) v += 360;
        return v;
    }

    /**
     * Pads the left HTML with &nbsp; up to LEFT_W visible characters, and never with fewer than
     * two. For example, an 18-character label gets 12 spaces.
     */
    private static String rowHtml(String leftHtml, String rightHtml) {
        if (leftHtml == null) leftHtml = "";
        if (rightHtml == null) rightHtml = "";
        int vis = visibleLen(leftHtml);
        int pad = LEFT_W - vis;
        if (pad < 2) pad = 2;
        StringBuilder b = new StringBuilder(leftHtml);
        for (int i = 0; i < pad; i++) b.append("&nbsp;");
        b.append(rightHtml);
        return b.toString();
    }

    /**
     * Skips whole tags and counts each '&...;' entity as one character. An unclosed '<' stops the
     * count, and a '&' with no later ';' counts as a single character.
     */
    private static int visibleLen(String s) {
        int n = 0, i = 0, L = s.length();
        while (i < L) {
            char c = s.charAt(i);
            if (c == '<') {
                int j = s.indexOf('>', i);
                if (j < 0) break;
                i = j + 1;
                continue;
            }
            if (c == '&') {
                int j = s.indexOf(';', i);
                // An entity such as &deg; counts as one visible character.
                if (j >= 0) { n++; i = j + 1; continue; }
            }
            n += 1;
            i += 1;
        }
        return n;
    }

    /**
     * The link always carries the speed in knots: km/h values are divided by 1.852, so 37 kph
     * gives "wlevel:700h:20:245". Negative speeds are clamped to 0 and the direction to 0 to 359.
     * The visible text still shows the unconverted v and dIn.
     */
    private static String linkCell(String altLabel, int v, int dIn,
                                   String unit, String level) {
        int vPrint = v;
        if ("kph".equals(unit)) vPrint = (int) Math.round(v / 1.852);
        if (vPrint < 0) vPrint = 0;

        int d = dIn;
        // For example, -30 becomes 330 and 370 becomes 10.
        if (d < 0) d = ((d % 360) + 360) % 360;
        if (d >= 360) d %= 360;

        String url = "wlevel:" + level + ":" + vPrint + ":" + d;
        StringBuilder b = new StringBuilder(160);
        b.append("<a href=\"").append(url).append("\">");
        b.append("<font color=\"").append(LINK_COLOR).append("\">");
        b.append(TRI).append(" ").append(altLabel)
         .append(": ").append(v).append(" ").append(unit)
         .append(" @ ").append(dIn).append("&deg;");
        b.append("</font></a>");
        return b.toString();
    }
}
