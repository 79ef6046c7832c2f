package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hides the page's other views while the Skew-T WebView is shown, and
 * restores them again afterwards.
 *
 * Views are switched to GONE (not made transparent), so they neither draw nor
 * take touches. Everything on the path from the page root down to the WebView
 * is kept, as is the root's last child; all other views are toggled.
 */
public final class SkewTOverlayHider {

    private SkewTOverlayHider() {}

    /**
     * This flag is set before any checks, so it records the requested state even when no views
     * change.
     */
    public static volatile boolean active = false;

    /** Visibility each toggled view had before it was hidden. */
    private static final Map<View, Integer> savedVisibility = new WeakHashMap<View, Integer>();

    /** @param on true = hide the page's views, false = restore them */
    public static void apply(final Activity act, final boolean on) {
        active = on;
        if (act == null) return;
        try {
            // Each early return leaves every view untouched.
            View pageView = act.findViewById(android.R.id.content);
            if (!(pageView instanceof ViewGroup)) return;
            ViewGroup pageRoot = (ViewGroup) pageView;
            int n = pageRoot.getChildCount();
            if (n == 0) return;
            // The first child of the content view is the page root that holds
            // both the page views and the WebView.
            View rootKid = pageRoot.getChildAt(0);
            if (!(rootKid instanceof ViewGroup)) return;
            ViewGroup root = (ViewGroup) rootKid;

            WebView wv = findWebView(root);
            if (wv == null) return;
            // The last child of root is never hidden.
            View spacer = root.getChildAt(root.getChildCount() - 1);

            Set<View> skycoachChain = new HashSet<View>();
            View cur = wv;
            // The loop collects the WebView and each ancestor up to root. Keeping these visible is
            // what keeps the WebView itself on screen.
            while (cur != null && cur != root) {
                skycoachChain.add(cur);
                cur = (cur.getParent() instanceof View) ? (View) cur.getParent() : null;
            }
            skycoachChain.add(root);
            skycoachChain.add(wv);
            if (spacer != null) skycoachChain.add(spacer);

            // Restoring returns every toggled view to the visibility it had before it
            // was hidden.
            walk(root, skycoachChain, spacer, on);
        } catch (Throwable t) {
            // best effort, must never crash the app
        }
    }

    /** Recursively set visibility for every view that is not on the kept
     *  path and not the root's last child. */
    private static void walk(ViewGroup vg, Set<View> keep, View spacer, boolean hide) {
        int n = vg.getChildCount();
        // Only kept ViewGroups are entered. A toggled group hides or shows its whole subtree
        // through its own visibility.
        for (int i = 0; i < n; i++) {
            View c = vg.getChildAt(i);
            if (c == spacer) continue;
            if (keep.contains(c)) {
                if (c instanceof ViewGroup) walk((ViewGroup) c, keep, spacer, hide);
                continue;
            }
            if (hide) {
                if (!savedVisibility.containsKey(c)) savedVisibility.put(c, c.getVisibility());
                c.setVisibility(View.GONE);
            } else {
                Integer prev = savedVisibility.remove(c);
                c.setVisibility(prev != null ? prev : View.VISIBLE);
            }
        }
    }

    private static WebView findWebView(View v) {
        // This is a depth-first search, so the first WebView found in child order wins.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                WebView r = findWebView(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
