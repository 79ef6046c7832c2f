/*
 * Shows a thermal forecast in a WebView for a position and a day offset clamped to 0..MAX_OFFSET.
 * Each load first shows a loading page, then a named worker thread chains fetch, compute and HTML
 * build. The worker posts the result to the main looper, which replaces the loading page under the
 * same base URL. A WebViewClient set on every load catches tiday: and tiloc: links and calls load
 * again with a new day or a picked position. Failures become an error page rather than an
 * exception.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * Thermals Timing page. Shows a loading screen, fetches the forecast on a
 * background thread and pushes the resulting HTML straight into the WebView
 * via {@link WebView#loadDataWithBaseURL}. Links of the form tiday:&lt;off&gt;
 * switch the forecast day (+0d / +1d / +2d), tiloc:&lt;off&gt; opens the
 * location picker.
 */
public final class ThermalIntensityPage {

    private static final String TAG = "TIPage";
    /**
     * Highest allowed day offset; it is also passed to the HTML builder, along with the current
     * offset.
     */
    public static final int MAX_OFFSET = 2;

    private ThermalIntensityPage() { }

    public static void load(final WebView web,
                            final double lat, final double lon) {
        load(web, lat, lon, 0);
    }

    public static void load(final WebView web,
                            final double lat, final double lon,
                            final int dayOffsetIn) {
        if (web == null) return;
        // Clamps the offset, e.g. -1 becomes 0 and 5 becomes 2, so later labels and URLs only ever
        // see 0, 1 or 2.
        final int dayOffset = dayOffsetIn < 0 ? 0
                : (dayOffsetIn > MAX_OFFSET ? MAX_OFFSET : dayOffsetIn);

        try {
            web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            web.getSettings().setJavaScriptEnabled(true);
        } catch (Throwable ignored) {}
        try { web.clearCache(true); } catch (Throwable ignored) {}
        try { web.clearHistory(); }   catch (Throwable ignored) {}

        // Click-to-relocate / day-offset navigation hooked via tiloc:<off>
        // (Edit Location) and tiday:<off> (tab swap).
        try {
            final int dOff = dayOffset;
            // Each load installs a fresh client that captures this load's lat/lon, so a day switch
            // keeps the same position.
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    if (url != null && url.startsWith("tiday:")) {
                        int nd = 0;
                        // An unparsable offset stays 0, giving today; out-of-range values such as
                        // tiday:7 are clamped by load to 2.
                        try { nd = Integer.parseInt(url.substring(6).trim()); } catch (Throwable ignored) {}
                        load(v, lat, lon, nd);
                        return true;
                    }
                    if (url != null && url.startsWith("tiloc:")) {
                        int od = dOff;
                        // Unlike tiday:, an unparsable tiloc: offset keeps the current day, and it
                        // is clamped here because the picker callback passes it straight to load.
                        try { od = Integer.parseInt(url.substring(6).trim()); } catch (Throwable ignored) {}
                        if (od < 0) od = 0; if (od > MAX_OFFSET) od = MAX_OFFSET;
                        // The picker needs an Activity; without one the link is still consumed but
                        // nothing opens.
                        Activity a = unwrapActivity(v != null ? v.getContext() : null);
                        if (a != null) {
                            try {
                                final int keepOff = od;
                                GoToPicker.show(a, "Edit Location", new GoToPicker.OnPick() {
                                    @Override public void onPick(double pLat, double pLon, double pAlt, String pName, boolean pSetNext) {
                                        // Only the picked latitude and longitude are used;
                                        // altitude, name and the flag are ignored.
                                        load(v, pLat, pLon, keepOff);
                                    }
                                });
                            } catch (Throwable ignored) {}
                        }
                        return true;
                    }
                    // Any other URL is left to the WebView to load normally.
                    return false;
                }
            });
        } catch (Throwable ignored) {}

        // Synthetic base URL, unique per load and day.
        final String baseUrl = "https://thermarker.local/ti/"
                + System.currentTimeMillis() + "/day" + dayOffset + "/";

        // Offset 2 gives the label "(+ 2d)".
        String dayLabel = dayOffset == 0 ? "(today)"
                        : dayOffset == 1 ? "(tomorrow)"
                        : ("(+ " + dayOffset + "d)");

        String waitHtml =
                "<!doctype html><html><head><meta name=viewport "
              + "content='width=device-width,initial-scale=1'></head>"
              + "<body style='font-family:sans-serif;color:#eee;text-align:"
              + "center;padding:50px;background:#000'>"
              + "<div style='font-size:18px;margin-bottom:10px'>Loading "
              + "Thermals Timing " + dayLabel + " …</div>"
              + "<div style='font-size:12px;color:#888'>Open-Meteo GFS"
              + " Seamless</div>"
              + "<div style='font-size:11px;color:#aaa;margin-top:4px'>"
              + String.format(java.util.Locale.US, "%.3f, %.3f", lat, lon)
              + "</div></body></html>";
        final Handler ui = new Handler(Looper.getMainLooper());
        try {
            // This call runs on the caller's thread, while the final page is posted to the main
            // looper.
            web.loadDataWithBaseURL(baseUrl, waitHtml, "text/html", "utf-8", null);
        } catch (Throwable ignored) {}

        new Thread(new Runnable() {
            public void run() {
                String html;
                try {
                    html = ThermalIntensityHtml.build(
                            ThermalIntensityCompute.compute(
                                    ThermalIntensityFetch.fetch(lat, lon), dayOffset),
                            null, dayOffset, MAX_OFFSET);
                } catch (Throwable e) {
                    Log.w(TAG, "thermal intensity load failed", e);
                    String msg = e.getMessage();
                    // When the exception has no message, or an empty one, its simple class name is
                    // shown instead.
                    html = ThermalIntensityHtml.build(null,
                            "Could not load thermal forecast: "
                          + (msg == null || msg.length() == 0
                                ? e.getClass().getSimpleName() : msg),
                            dayOffset, MAX_OFFSET);
                }
                final String finalHtml = html;
                // WebView calls must run on the main thread, so the page is handed over through
                // the main-looper handler, reusing this load's base URL.
                ui.post(new Runnable() {
                    public void run() {
                        try {
                            web.loadDataWithBaseURL(baseUrl, finalHtml,
                                    "text/html", "utf-8", null);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        }, "TIPage-load").start();
    }

    private static Activity unwrapActivity(Context c) {
        try {
            // Walks down the chain of base contexts until it finds an Activity. It returns null if
            // it reaches a context that is not a ContextWrapper, or if the lookup throws.
            while (c instanceof ContextWrapper) {
                if (c instanceof Activity) return (Activity) c;
                c = ((ContextWrapper) c).getBaseContext();
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
