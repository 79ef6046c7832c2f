package com.calbevex.compassdot.horizon;

import java.util.Locale;

/**
 * HTML page of the Thermals Timing grid ({@link ThermalIntensityCompute.Grid}): one column per
 * local hour, one row per altitude step, each cell coloured by the thermal index below the
 * thermal top, with wind every 1000 ft. Day tabs link to tiday:&lt;n&gt; and "Edit Location" to
 * tiloc:&lt;day&gt;; {@link ThermalIntensityPage} intercepts both.
 */
public final class ThermalIntensityHtml {

    private ThermalIntensityHtml() { }

    /** The page of grid g, or the error page with err when g is null. */
    public static String build(ThermalIntensityCompute.Grid g, String err, int dayOffset, int maxOffset) {
        // Pre-sized for a full grid page so the builder rarely has to grow.
        StringBuilder sb = new StringBuilder(32768);
        sb.append("<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>");
        sb.append("<style>");
        sb.append("body{margin:0;padding:6px;background:#000;color:#eee;font:12px sans-serif}");
        sb.append("a{color:#00bfff;text-decoration:none;margin-right:10px}a.on{color:#fff;font-weight:bold}");
        sb.append("table{border-collapse:collapse}td,th{padding:0 3px;text-align:center;font-size:10px;height:12px}");
        sb.append("th{color:#aaa;font-weight:normal}.err{color:#ff4040;padding:20px 0;font-size:14px}");
        sb.append("</style></head><body>");

        // Day tabs and the place link come first, on the error page too.
        sb.append("<div>");
        // maxOffset + 1 tabs: 0 is "Today", 1 "Tomorrow", then "+2d", "+3d" and so on. dayOffset
        // marks the current tab.
        for (int d = 0; d <= maxOffset; d++) {
            String name = d == 0 ? "Today" : d == 1 ? "Tomorrow" : ("+" + d + "d");
            sb.append("<a href='tiday:").append(d).append("'").append(d == dayOffset ? " class=on" : "")
              .append(">").append(name).append("</a>");
        }
        sb.append("<a href='tiloc:").append(dayOffset).append("'>Edit Location</a></div>");

        if (g == null) {
            // The error text is escaped; a null err shows "No forecast".
            sb.append("<div class=err>").append(escape(err == null ? "No forecast" : err)).append("</div>");
            return sb.append("</body></html>").toString();
        }

        sb.append("<div style='margin:6px 0'><b>Thermals Timing ").append(g.dateLabel).append("</b> (")
          .append(escape(g.tz)).append(") ground ").append(Math.round(g.elevationFt)).append(" ft MSL</div>");

        sb.append("<table><tr><th>ft AGL</th>");
        for (int h : g.hoursLocal) sb.append("<th>").append(h).append("</th>");
        sb.append("</tr>");
        // Highest altitude first, so the table reads like the sky.
        for (int ai = g.altsFt.length - 1; ai >= 0; ai--) {
            int alt = g.altsFt[ai];
            // Only altitudes on a whole 1000 ft get a row label and a wind; e.g. 3000 is labelled,
            // 3500 is not.
            boolean windRow = alt % 1000 == 0;
            sb.append("<tr><th>").append(windRow ? String.valueOf(alt) : "").append("</th>");
            for (int ih = 0; ih < g.hoursLocal.length; ih++) {
                // ti, uKn and vKn are all indexed [hour][altitude]; topFt has one value per hour.
                double ti = g.ti[ih][ai];
                // Above the thermal top (or with no lift) the cell stays dark.
                String bg = alt <= g.topFt[ih] ? color(ti) : "#111";
                // Dark cells get light text and coloured cells dark text, so the wind stays readable.
                sb.append("<td style='background:").append(bg).append(";color:")
                  .append(bg.startsWith("#1") || bg.startsWith("#2") ? "#ddd" : "#000").append("'>");
                if (windRow) sb.append(wind(g.uKn[ih][ai], g.vKn[ih][ai]));
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        // Summary rows under the grid, one value per hour, rounded; a non-finite value shows "-".
        row(sb, "Top ft", g.topFt);
        row(sb, "Cloud base ft", g.lclFt);
        row(sb, "T &deg;F", g.tSfcF);
        row(sb, "Td &deg;F", g.tdSfcF);
        sb.append("</table>");

        // Each legend sample uses a ti inside one colour band: -7 strong, -4 good, -2 fair, -0.5
        // weak.
        sb.append("<div style='margin-top:6px;color:#aaa'>Lift: ")
          .append("<span style='background:").append(color(-7)).append("'>&nbsp;strong&nbsp;</span> ")
          .append("<span style='background:").append(color(-4)).append("'>&nbsp;good&nbsp;</span> ")
          .append("<span style='background:").append(color(-2)).append("'>&nbsp;fair&nbsp;</span> ")
          .append("<span style='background:").append(color(-0.5)).append("'>&nbsp;weak&nbsp;</span>")
          .append(" &middot; wind kn (arrow = where it blows)</div>");
        return sb.append("</body></html>").toString();
    }

    /** Negative ti (environment colder than the rising air) is lift; the more negative, the stronger. */
    private static String color(double ti) {
        // NaN, infinities and ti >= 0 are no lift. Bands: ti <= -6, then -6 < ti <= -3, then -3 <
        // ti <= -1, then -1 < ti < 0.
        if (!Double.isFinite(ti) || ti >= 0) return "#222";
        if (ti <= -6) return "#d32f2f";
        if (ti <= -3) return "#f57c00";
        if (ti <= -1) return "#fbc02d";
        return "#558b2f";
    }

    /** Speed in kn with an arrow pointing where the wind blows (u east, v north). */
    private static String wind(double u, double v) {
        if (!Double.isFinite(u) || !Double.isFinite(v)) return "";
        // Speed is the vector length; e.g. u 6 and v 8 give 10 kn.
        double kn = Math.hypot(u, v);
        // The arrow glyph points up (north); CSS turns it clockwise to the bearing of (u, v).
        double toDeg = Math.toDegrees(Math.atan2(u, v));
        return String.format(Locale.US,
                "<span style='display:inline-block;transform:rotate(%.0fdeg)'>&uarr;</span>%d",
                toDeg, Math.round(kn));
    }

    private static void row(StringBuilder sb, String name, double[] vals) {
        sb.append("<tr><th>").append(name).append("</th>");
        for (double v : vals) sb.append("<th>").append(Double.isFinite(v) ? String.valueOf(Math.round(v)) : "-").append("</th>");
        sb.append("</tr>");
    }

    private static String escape(String s) {
        if (s == null) return "";
        // "&" is replaced first, so the entities added for "<" and ">" are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
