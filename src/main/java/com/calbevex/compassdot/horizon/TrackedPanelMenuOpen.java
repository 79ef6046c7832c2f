/*
 * Opens glider options for the gliders held by TrackedGliders. With none nothing happens; with one
 * it goes straight to openGliderOptions; with several, a dialog lists them as cyan bold names.
 * Each name is found at runtime through OgnTracker by reflection, trying competition number,
 * custom name and registration. If none is found, it falls back to the id with a known
 * four-character prefix cut off. Any throwable in show or in the lookup is swallowed.
 */
package com.calbevex.compassdot.horizon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;

/**
 * Opens the glider options for the tracked gliders.
 *
 * With no tracked glider nothing happens; with one, it jumps straight to
 * {@link GliderListActivity#openGliderOptions(String)}; with several, a
 * picker dialog lists them first.
 */
public final class TrackedPanelMenuOpen {
    private TrackedPanelMenuOpen() {}

    private static final int CYAN_BLUE = 0xFF4FC3F7;

    public static void show(final GliderListActivity a) {
        if (a == null) return;
        try {
            TrackedGliders tg = TrackedGliders.getInstance(a);
            if (tg == null) return;
            ArrayList<String> ids = tg.getOrdered();
            if (ids == null || ids.isEmpty()) return;
            // The array is a copy taken now, so the dialog's row indices still match what was
            // shown even if tracking changes before a row is tapped.
            final String[] rawIds = ids.toArray(new String[0]);
            if (rawIds.length == 1) {
                a.openGliderOptions(rawIds[0]);
                return;
            }
            CharSequence[] labels = new CharSequence[rawIds.length];
            for (int i = 0; i < rawIds.length; i++) labels[i] = buildLabel(a, rawIds[i]);
            new AlertDialog.Builder(a)
                    .setTitle("Select Glider for Options:")
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ignores any position outside rawIds before opening options.
                            if (which < 0 || which >= rawIds.length) return;
                            a.openGliderOptions(rawIds[which]);
                        }
                    })
                    .show();
        } catch (Throwable ignore) {}
    }

    private static CharSequence buildLabel(GliderListActivity a, String id) {
        // The ▶ character is part of the label text, and both spans cover the whole string
        // including it.
        String name = "\u25B6 " + bestLabel(a, id);
        SpannableString ss = new SpannableString(name);
        ss.setSpan(new ForegroundColorSpan(CYAN_BLUE), 0, name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /** Competition number, custom name or registration via OgnTracker; else the id without its prefix. */
    private static String bestLabel(GliderListActivity a, String id) {
        if (id == null) return "?";
        try {
            // The class is looked up by name, so failing to find it or its methods falls through
            // to the id-based label below.
            Class<?> tc = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
            Object tracker = tc.getMethod("getInstance", Context.class)
                    .invoke(null, a.getApplicationContext());
            if (tracker != null) {
                Object info = tc.getMethod("getOrCreateGlider", String.class).invoke(tracker, id);
                if (info != null) {
                    Class<?> ic = info.getClass();
                    // The first non-empty String field wins, in the order cn, customName, reg.
                    String cn = strField(ic, info, "cn");
                    if (cn != null && !cn.isEmpty()) return cn;
                    String customName = strField(ic, info, "customName");
                    if (customName != null && !customName.isEmpty()) return customName;
                    String reg = strField(ic, info, "reg");
                    if (reg != null && !reg.isEmpty()) return reg;
                }
            }
        } catch (Throwable ignore) {}
        // Requires more than four characters, so "FLR-DD1234" becomes "DD1234" while a bare "OGN-"
        // stays unchanged; other prefixes are kept.
        if (id.length() > 4) {
            String head = id.substring(0, 4);
            if (head.equals("OGN-") || head.equals("FLR-")
                    || head.equals("ICA-") || head.equals("RND-")) {
                return id.substring(4);
            }
        }
        return id;
    }

    /**
     * Reads a public field by name and yields null when it is missing, not public or not a String,
     * so callers treat all of these cases as empty.
     */
    private static String strField(Class<?> ic, Object o, String name) {
        try {
            java.lang.reflect.Field f = ic.getField(name);
            Object v = f.get(o);
            return (v instanceof String) ? (String) v : null;
        } catch (Throwable t) { return null; }
    }
}
