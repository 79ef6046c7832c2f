/*
 * Entry point for the winds-aloft overlay. fetch starts a daemon WindsAloftLoader thread, which
 * builds the text through buildText and then shows it in the label. buildText hands the position
 * to WindsAloftFormatter2. colorize only parses HTML into spans. The private helpers read five
 * pressure levels from an hourly JSON object, pad a labelled row and color a speed and direction
 * span.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.json.JSONObject;

/** On-demand, at-position, on-screen wind table. */
public final class WindsAloftFetcher {

    private WindsAloftFetcher() { }

    public static String buildText(double lat, double lng) {
        return WindsAloftFormatter2.buildText(lat, lng);
    }

    public static void fetch(Activity activity, TextView label, double lat, double lng,
                             String baseLabel) {
        // Without an activity or label there is nowhere to post or show the result, so no thread
        // is started.
        if (activity == null || label == null) return;
        WindsAloftLoader l = new WindsAloftLoader(activity, label, lat, lng, baseLabel);
        // As a daemon, the thread does not keep the JVM alive while the request is pending.
        l.setDaemon(true);
        l.start();
    }

    /** Parses the given HTML text into a styled CharSequence. */
    public static CharSequence colorize(String windsAloftText) {
        if (windsAloftText == null) return "";
        return Html.fromHtml(windsAloftText);
    }

    // ---- internals ----

    private static int[] readDeg(JSONObject h, int idx) {
        String[] k = {
            "wind_direction_500hPa", "wind_direction_700hPa",
            "wind_direction_800hPa", "wind_direction_850hPa",
            "wind_direction_925hPa"
        };
        // Slots follow the order of k: 500, 700, 800, 850, 925 hPa. A missing key, short array or
        // non-number sets only that slot to 0.
        int[] o = new int[5];
        for (int i = 0; i < 5; i++) {
            try { o[i] = (int) Math.round(h.getJSONArray(k[i]).getDouble(idx)); }
            catch (Throwable t) { o[i] = 0; }
        }
        return o;
    }

    private static int[] readKn(JSONObject h, int idx) {
        String[] k = {
            "wind_speed_500hPa", "wind_speed_700hPa",
            "wind_speed_800hPa", "wind_speed_850hPa",
            "wind_speed_925hPa"
        };
        int[] o = new int[5];
        for (int i = 0; i < 5; i++) {
            try { o[i] = (int) Math.round(h.getJSONArray(k[i]).getDouble(idx)); }
            catch (Throwable t) { o[i] = 0; }
        }
        return o;
    }

    private static void appendRow(StringBuilder b, String label, String text) {
        b.append(label);
        // Labels shorter than 24 chars are padded to 24. Longer labels get no padding, so the text
        // follows them directly.
        int pad = 24 - label.length();
        while (pad-- > 0) b.append(' ');
        b.append(text);
    }

    /** Add a ForegroundColorSpan from the first occurrence of token through
        the following " kn" and, if present, the next degree sign. */
    private static void applySpan(SpannableString ss, String text, String token,
                                   int argb) {
        int start = text.indexOf(token);
        if (start < 0) return;
        int slash = text.indexOf(" kn", start);
        if (slash < 0) return;
        // Example: in "850  20 kn from 270°" with token "850", the span runs from "850" through
        // "kn" and then extends to the "°". Without a later degree sign it ends right after "kn".
        int end = slash + 3;
        int deg = text.indexOf('°', end);
        if (deg >= 0) end = deg + 1;
        ss.setSpan(new ForegroundColorSpan(argb),
                start, end, 0);
    }
}
