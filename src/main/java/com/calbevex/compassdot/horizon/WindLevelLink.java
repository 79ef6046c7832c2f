/*
 * Turns HTML into a styled CharSequence in which each link whose target starts with "wlevel:"
 * becomes a tap target. colorize swaps those URLSpans for ClickableSpans. On click, each passes a
 * speed and direction to WeatherWindAltitude.setOverride, then asks WindLevelSwitcher to switch
 * the level. attachMovement must also be called on the TextView that shows the result, or the
 * spans draw but never get taps.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public final class WindLevelLink {

    private WindLevelLink() { }

    public static CharSequence colorize(String html, final Activity activity) {
        if (html == null) return "";
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
        // The array is a snapshot taken before the loop, so the ClickableSpans added below are not
        // revisited, and links with other schemes keep their URLSpan.
        URLSpan[] spans = sb.getSpans(0, sb.length(), URLSpan.class);
        for (int i = 0; i < spans.length; i++) {
            URLSpan span = spans[i];
            final String url = span.getURL();
            if (url == null) continue;
            if (!url.startsWith("wlevel:")) continue;
            String body = url.substring("wlevel:".length());
            // Link target format: wlevel:<level>[:<kn>[:<deg>]]
            String[] p = body.split(":");
            // Example: "wlevel:850:15:270" gives level 850, 15 kn and 270°. A missing or
            // non-numeric part becomes 0. If split returns no parts, as for the body ":", level
            // stays the whole body.
            String level = body;
            if (p.length > 0) level = p[0];
            int kn;
            try {
                kn = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            } catch (Throwable t) {
                kn = 0;
            }
            int deg;
            try {
                deg = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            } catch (Throwable t) {
                deg = 0;
            }
            // Start, end and flags must be read before removeSpan, because after removal the span
            // no longer has a position in sb.
            int start = sb.getSpanStart(span);
            int end = sb.getSpanEnd(span);
            int flags = sb.getSpanFlags(span);
            sb.removeSpan(span);
            // These copies exist because kn and deg are assigned inside try/catch, so the
            // anonymous class cannot capture them directly.
            final int knOverride = kn;
            final int degOverride = deg;
            final String targetLevel = level;
            sb.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WeatherWindAltitude.setOverride(knOverride, degOverride);
                        WindLevelSwitcher.apply(activity, targetLevel);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Render links in a stable high-contrast color.
                        ds.setColor(LIGHT_BLUE);
                        ds.setUnderlineText(false);
                    }
                },
                start,
                end,
                flags
            );
        }
        return sb;
    }

    public static void attachMovement(TextView tv) {
        if (tv == null) return;
        try {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setLinksClickable(true);
        } catch (Throwable t) {
            // ignore
        }
    }

    private static final int LIGHT_BLUE = 0xFF00FFFF;
}
