package com.calbevex.compassdot.horizon;

import java.util.ArrayList;

/**
 * SkyCoach Functions-menu filter. Drops "trackThermal" and "returnToIt"
 * rows before delegating to CyanPopup, and paints settings/about/help/cancel
 * rows orange.
 */
public final class FunctionsMenuFilter {

    private FunctionsMenuFilter() {}

    /**
     * Compute per-row colours: orange for settings/about/help/cancel rows,
     * 0 for all others.
     *
     * @param oldNames  name array used by the host menu
     * @param oldTags   parallel array of tags (used for class painting)
     */
    public static int[] computeColors(String[] oldNames, ArrayList oldTags) {
        if (oldNames == null) return new int[0];
        int[] colors = new int[oldNames.length];
        final java.util.HashSet<String> hyperlinkTags = new java.util.HashSet<>();
        hyperlinkTags.add("__settings");       // Settings
        hyperlinkTags.add("__about");          // About
        // Other rows are identified by name
        int n = oldTags == null ? 0 : oldTags.size();
        for (int i = 0; i < oldNames.length; i++) {
            String tag = (oldTags != null && i < n && oldTags.get(i) != null)
                    ? oldTags.get(i).toString() : "";
            String name = oldNames[i] == null ? "" : oldNames[i];
            // Tag or name matches both paint orange, so a row can be highlighted with no tag if
            // its label matches.
            if (hyperlinkTags.contains(tag) || "Cancel".equals(name)
                    || "Tutorial".equals(name) || "Support".equals(name)
                    || "Support/Tutorial".equals(name)
                    || "Settings".equals(name)) {
                // Colour is opaque ARGB orange; 0 is reserved to mean default paint.
                colors[i] = 0xFFFFA500; // orange
            } else {
                colors[i] = 0; // sentinel — let host paint default
            }
        }
        return colors;
    }

    /**
     * Drops "trackThermal" and "returnToIt" rows by tag, then shows the
     * remaining rows via CyanPopup.show, resolved by reflection. Falls back
     * to the overload without colours if needed. The index within the
     * filtered list is forwarded to inner via {@code which}.
     */
    public static void showFiltered(android.app.Activity act,
                                     String title,
                                     java.util.ArrayList names,
                                     java.util.ArrayList views,
                                     java.util.ArrayList tags,
                                     final android.content.DialogInterface.OnClickListener inner) {
        java.util.ArrayList shownNames = new java.util.ArrayList();
        java.util.ArrayList shownViews = new java.util.ArrayList();
        java.util.ArrayList shownTags  = new java.util.ArrayList();
        // Only indices present in all three lists are shown, so a shorter list silently truncates
        // the menu.
        int n = Math.min(Math.min(names.size(), views.size()), tags.size());
        for (int i = 0; i < n; i++) {
            Object tagObj = tags.get(i);
            String t = tagObj == null ? "" : tagObj.toString();
            if ("trackThermal".equals(t) || "returnToIt".equals(t)) continue;
            shownNames.add(names.get(i) == null ? "" : names.get(i).toString());
            Object vo = views.get(i);
            // Non-View entries become null so shownViews stays index-aligned with shownNames.
            shownViews.add(vo instanceof android.view.View ? (android.view.View) vo : null);
            shownTags.add(t);
        }
        String[] namesA = (String[]) shownNames.toArray(new String[0]);
        int[] colors = new int[namesA.length];
        for (int i = 0; i < namesA.length; i++) {
            String t = (String) shownTags.get(i);
            String name = namesA[i];
            // This highlight set is narrower than computeColors: Support, Support/Tutorial and
            // Settings names are not orange here.
            boolean highlighted = "__settings".equals(t) || "__about".equals(t)
                    || "Cancel".equals(name) || "Tutorial".equals(name);
            colors[i] = highlighted ? 0xFFFFA500 : 0;
        }
        android.content.DialogInterface.OnClickListener wrap =
            new android.content.DialogInterface.OnClickListener() {
                // The index passed on is the position in the filtered list, not in the original
                // names.
                @Override public void onClick(android.content.DialogInterface d, int i) {
                    // Exceptions from the inner handler are swallowed so a failing action cannot
                    // crash the dialog callback.
                    try { inner.onClick(d, i); } catch (Throwable ignored) {}
                }
            };
        try {
            Class<?> sc = Class.forName("com.calbevex.compassdot.horizon.CyanPopup");
            java.lang.reflect.Method m;
            try {
                m = sc.getMethod("show", android.app.Activity.class, String.class,
                        String[].class, int[].class, android.content.DialogInterface.OnClickListener.class);
                m.invoke(null, act, title, namesA, colors, wrap);
            } catch (NoSuchMethodException nsme) {
                m = sc.getMethod("show", android.app.Activity.class, String.class,
                        String[].class, android.content.DialogInterface.OnClickListener.class);
                m.invoke(null, act, title, namesA, wrap);
            }
        } catch (Throwable t) {
            // Report the failure to the user
            android.widget.Toast.makeText(act,
                    "FunctionsMenuFilter: " + t.getMessage(),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
