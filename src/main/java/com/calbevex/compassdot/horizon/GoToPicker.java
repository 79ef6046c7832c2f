package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Reusable airport/city picker dialog. Stateless: each invocation builds
 * a fresh AutoCompleteTextView, ArrayAdapter and dialog, and reports the
 * selection through {@link OnPick}. CitiesBridge and GoToHelper are
 * reached reflectively and the picked item's fields are read by name.
 */
public final class GoToPicker {

    /** Selection callback. */
    public interface OnPick {
        /**
         * @param lat         airport/city latitude in degrees
         * @param lon         airport/city longitude in degrees
         * @param elevFt      elevation, or NaN if unknown
         * @param label       display label (airport ID + name, or city name)
         * @param isAirport   true for airports, false for cities
         */
        void onPick(double lat, double lon, double elevFt, String label, boolean isAirport);
    }

    /**
     * Not instantiable; all entry points are static.
     */
    private GoToPicker() {}

    /**
     * Shows the picker dialog. No-op if {@code activity} is null or
     * finishing. Calls {@code onPick} after the user selects an entry;
     * never calls it on Cancel.
     */
    public static void show(final Activity activity, final String title, final OnPick onPick) {
        // A null activity returns silently. The isFinishing check is guarded so a failure there
        // does not stop the dialog.
        if (activity == null) return;
        try {
            if (activity.isFinishing()) return;
        } catch (Throwable ignored) {}

        final Context app = activity.getApplicationContext();
        try {
            // Looked up by name, so a missing class or method silently skips preloading instead of
            // failing.
            Class.forName("com.calbevex.compassdot.horizon.CitiesBridge")
                .getMethod("ensureLoaded", Context.class)
                .invoke(null, app);
        } catch (Throwable ignored) {}

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final int padPx = (int) (dm.density * 16f);

        final AutoCompleteTextView acp = new AutoCompleteTextView(activity);
        acp.setHint("Type airport ID, name, or city");
        acp.setHintTextColor(0xFF888888);
        acp.setTextColor(0xFFFFFFFF);
        acp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        acp.setSingleLine(true);
        acp.setThreshold(1);
        acp.setPadding(padPx, padPx, padPx, padPx);
        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF1A1A1A);
            bg.setCornerRadius(10f);
            // One dp stroke, unlike GoToHelper's fixed 2 px.
            bg.setStroke((int) dm.density, 0xFF66DDFF);
            acp.setBackground(bg);
        } catch (Throwable ignored) {}

        // Holds Object rows because the search results' type is never referenced directly; the
        // dropdown shows each row's toString().
        final ArrayAdapter<Object> ad =
            new ArrayAdapter<Object>(activity, android.R.layout.simple_dropdown_item_1line) {
                // The watcher below has already matched the rows, so the dropdown's filter keeps
                // them all; a prefix filter here would drop the contains-pass cities.
                @Override public Filter getFilter() {
                    return new Filter() {
                        @Override protected FilterResults performFiltering(CharSequence c) {
                            FilterResults r = new FilterResults();
                            r.count = getCount();
                            return r;
                        }
                        @Override protected void publishResults(CharSequence c, FilterResults r) {
                            notifyDataSetChanged();
                        }
                    };
                }
            };
        acp.setAdapter(ad);

        // Rebuild the dropdown on every keystroke.
        acp.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String q = s == null ? "" : s.toString().trim();
                ad.clear();
                if (q.length() >= 1) {
                    try {
                        Class<?> helper = Class.forName("com.calbevex.compassdot.horizon.GoToHelper");
                        Object result = helper.getMethod(
                            "search",
                            Context.class, String.class, int.class)
                            .invoke(null, app, q, 30);
                        // Any non-List result leaves the dropdown empty, as does any reflection
                        // failure.
                        if (result instanceof List<?>) {
                            for (Object it : (List<?>) result) {
                                if (it != null) ad.add(it);
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                ad.notifyDataSetChanged();
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padPx, padPx, padPx, padPx);
        layout.addView(acp, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title == null ? "Go To Destination" : title);
        b.setView(layout);
        b.setNegativeButton("Cancel", null);
        final AlertDialog dlg = b.create();

        acp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Object it = ad.getItem(position);
                    if (it != null) {
                        // Fields are read by public name, so renaming Item's fields silently
                        // yields NaN, null or false here.
                        double lat  = getD(it, "lat");
                        double lon  = getD(it, "lon");
                        double elev = getD(it, "elevFt");
                        String label = getS(it, "label");
                        boolean isAirport = getB(it, "isAirport");
                        // A throwing callback is swallowed, but the dialog is still dismissed
                        // below.
                        if (onPick != null) onPick.onPick(lat, lon, elev, label, isAirport);
                    }
                } catch (Throwable ignored) {}
                try { dlg.dismiss(); } catch (Throwable ignored) {}
            }
        });

        // A failed show() is swallowed, so the caller gets no sign that nothing appeared.
        try { dlg.show(); } catch (Throwable ignored) {}
        try { acp.requestFocus(); } catch (Throwable ignored) {}
    }

    // Reflective field readers; each falls back to a neutral value on failure.
    private static double getD(Object o, String fieldName) {
        // getField sees only public fields.
        try { return o.getClass().getField(fieldName).getDouble(o); }
        catch (Throwable t) { return Double.NaN; }
    }
    private static boolean getB(Object o, String fieldName) {
        try { return o.getClass().getField(fieldName).getBoolean(o); }
        catch (Throwable t) { return false; }
    }
    private static String getS(Object o, String fieldName) {
        try {
            Object v = o.getClass().getField(fieldName).get(o);
            return v == null ? null : v.toString();
        } catch (Throwable t) { return null; }
    }
}
