package com.calbevex.compassdot.horizon;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Generates a self-contained HTML Skew-T page from Open-Meteo
 * pressure-level data and loads it into a WebView.
 */
public class SkewTPage {

    /**
     * Load a Skew-T for the given coordinates and model.
     * @param model "gfs", "ecmwf", "icon", or raw Open-Meteo ids like
     *              "gfs_seamless"; anything else is treated as GFS.
     */
    public static void load(WebView web, double lat, double lon, String model) {
        if (web == null) return;
        try {
            String key = "gfs_seamless";
            String label = "GFS";
            // Anything not starting with "ecmwf" or "icon" ends up as GFS.
            String m = model == null ? "gfs" : model;
            if (m.startsWith("ecmwf")) { key = "ecmwf_ifs025"; label = "ECMWF"; }
            else if (m.startsWith("icon")) { key = "icon_seamless"; label = "ICON"; }
            else if (m.startsWith("gfs")) {
                key = "gfs_seamless"; label = "GFS";
            }
            // The page fetches and draws its data with JavaScript.
            try { WebSettings ws = web.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
            } catch (Throwable ignored) {}
            // The Open-Meteo id is passed as the model and the short name as the label. The short
            // name then appears in the page in place of a place label.
            String html = buildHtml(lat, lon, key, label);
            // With this base URL, the page's origin is the API host, so its request for the
            // forecast data goes to the same origin.
            web.loadDataWithBaseURL("https://api.open-meteo.com/", html,
                    "text/html", "UTF-8", null);
        } catch (Throwable ignored) {}
    }

    private static String buildHtml(double lat, double lon, String model, String modelLabel) {
        return SkewTHtml.build(lat, lon, modelLabel, model);
    }
}
