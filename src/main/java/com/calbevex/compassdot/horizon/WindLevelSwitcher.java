package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * Switches the altitude level shown by the WebView in the activity's window
 * by rewriting the 'level=' URL parameter and reloading.
 *
 * The WebView is located by walking the decor view tree.
 */
public final class WindLevelSwitcher {

    private WindLevelSwitcher() { }

    /**
     * Swap the 'level=' URL parameter of the WebView's current URL to the
     * requested level and reload if the URL changed.
     */
    public static void apply(Activity activity, String level) {
        // An empty level would write "level=" with no value, so it is ignored.
        if (activity == null || level == null || level.length() == 0) return;
        try {
            Window win = activity.getWindow();
            View decor = win.getDecorView();
            // Only the first WebView found in depth-first order is switched.
            WebView webView = findWebView(decor);
            if (webView == null) return;
            String url = webView.getUrl();
            if (url == null || url.length() == 0) return;
            String newUrl = swapLevel(url, level);
            // Reloading only on a changed URL avoids a reload when the level is already current.
            if (newUrl != null && !newUrl.equals(url)) {
                webView.loadUrl(newUrl);
            }
        } catch (Throwable t) {
            // best-effort
        }
    }

    /**
     * Depth-first search; returns null when the tree holds no WebView.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) {
                WebView found = findWebView(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String swapLevel(String url, String level) {
        // Matches the first "level=" anywhere in the URL, including as the tail of a longer
        // parameter name. A URL without it is returned unchanged, so no reload happens.
        int idx = url.indexOf("level=");
        if (idx < 0) return url;
        int amp = url.indexOf('&', idx);
        // The value runs to the next '&' or the end of the URL, e.g. "a?level=700&x=1" with "850"
        // gives "a?level=850&x=1".
        int end = (amp < 0) ? url.length() : amp;
        String before = url.substring(0, idx);
        String after = url.substring(end);
        return before + "level=" + level + after;
    }
}
