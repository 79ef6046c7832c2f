package com.calbevex.compassdot.horizon;

import android.text.Html;
import android.widget.TextView;

/**
 * Simple main-panel placeholder that needs neither location nor network.
 */
public final class WindsAloftPlaceholder {
    private WindsAloftPlaceholder() {}

    /** Show the existing HTML followed by a dark-blue "checking for winds" panel. */
    public static void show(TextView out, String existing) {
        // With no view there is nothing to show, so it returns without building HTML.
        if (out == null) return;
        try {
            StringBuilder b = new StringBuilder(640);
            // A null existing text is treated as empty, so only the placeholder panel is shown.
            if (existing != null) b.append(existing);
            b.append("<br><br>");
            b.append("<div style=\"background-color:#00008B\">");
            b.append("<font color=\"#FFFFFF\">");
            b.append("<b><i><u>Winds Aloft (MSL):</u></i></b><br><br>");
            b.append("&nbsp;&nbsp;&nbsp;&nbsp;Checking for winds (OpenMeteo)...<br>&nbsp;");
            b.append("</font></div>");
            // Any failure while building or setting the text is swallowed, leaving the view's
            // previous content in place.
            out.setText(Html.fromHtml(b.toString()));
        } catch (Throwable t) {
            // swallow — never let the panel crash
        }
    }
}
