package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.Locale;

/**
 * Process-wide "active Go To destination" holder plus the AutoComplete
 * picker dialog that sets it.
 *
 * Search space: airport IDs + names via
 * {@link AirportOverlayView#searchByPrefix}, then city names via
 * {@link CitiesBridge}.
 */
public final class GoToHelper {

    /** Currently-active destination; null when no destination is set. */
    public static final class Target {
        public final double  lat;
        public final double  lon;
        public final String  label;
        /** true = airport target, false = city target. */
        public final boolean isAirport;
        /** Destination elevation, or NaN if unknown. */
        public final double  elevFt;
        Target(double lat, double lon, String label, boolean isAirport, double elevFt) {
            this.lat = lat; this.lon = lon; this.label = label;
            this.isAirport = isAirport; this.elevFt = elevFt;
        }
    }

    /** Autocomplete row. {@code label} is what the dropdown shows (and
     *  what the AutoCompleteTextView inserts on selection). */
    public static final class Item {
        public final String  label;
        public final double  lat;
        public final double  lon;
        public final boolean isAirport;
        /** Airport elevation, or NaN for city entries. */
        public final double  elevFt;
        public Item(String label, double lat, double lon, boolean isAirport, double elevFt) {
            this.label = label; this.lat = lat; this.lon = lon;
            this.isAirport = isAirport; this.elevFt = elevFt;
        }
        @Override public String toString() { return label; }
    }

    /** Cap on the dropdown row count. */
    private static final int MAX_RESULTS = 30;

    /**
     * Volatile so dialog callbacks on the UI thread and readers on other threads see each new
     * Target. It is replaced whole, never mutated.
     */
    private static volatile Target active = null;

    private GoToHelper() {}

    /** Returns the current Go To destination, or null if none is active. */
    public static Target get() { return active; }

    /** Clears the active destination. */
    public static void clear() { active = null; }

    /** Sets the active destination with unknown elevation. */
    public static void setActive(double lat, double lon, String label, boolean isAirport) {
        // Always stores NaN elevation; only the picker's item selection carries a known elevation.
        active = new Target(lat, lon, label, isAirport, Double.NaN);
    }

    /**
     * Builds the autocomplete picker dialog and shows it. Selecting a
     * row sets {@link #active} directly and invalidates the root view.
     * Cancel leaves {@link #active} unchanged.
     */
    public static void show(final Activity act) {
        // A finishing activity cannot host a dialog, so it returns before building anything.
        if (act == null || act.isFinishing()) return;
        // Loads city data up front so the first keystroke's search has cities to match.
        CitiesBridge.ensureLoaded(act.getApplicationContext());

        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // 16 dp in pixels; e.g. a density of 2.0 gives 32 px.
        final int padPx = (int) (dm.density * 16f);

        final AutoCompleteTextView acp = new AutoCompleteTextView(act);
        acp.setHint("Type airport ID, name, or city");
        acp.setHintTextColor(0xFF888888);
        acp.setTextColor(0xFFFFFFFF);
        acp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        acp.setSingleLine(true);
        acp.setThreshold(1);           // start matching on the first keystroke
        acp.setPadding(padPx, padPx, padPx, padPx);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1A1A1A);
        bg.setCornerRadius(10f);
        bg.setStroke(2, 0xFF66DDFF);
        acp.setBackground(bg);

        final ArrayAdapter<Item> ad =
            new ArrayAdapter<Item>(act, android.R.layout.simple_dropdown_item_1line, new ArrayList<Item>()) {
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

        // Rebuild adapter contents on every keystroke: airports first,
        // then cities — see search() below.
        acp.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so whitespace-only input yields an empty dropdown rather than a search.
                String q = (s == null) ? "" : s.toString().trim();
                // The old rows are cleared before adding, so stale matches never mix with the new
                // query.
                ad.clear();
                if (q.length() >= 1) {
                    ArrayList<Item> results = search(act.getApplicationContext(), q, MAX_RESULTS);
                    for (int i = 0; i < results.size(); i++) ad.add(results.get(i));
                }
                ad.notifyDataSetChanged();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padPx, padPx, padPx, padPx);
        layout.addView(acp, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setTitle("Go To Destination");
        b.setView(layout);
        // The Clear button exists only if a target was set when the dialog was built.
        if (active != null) {
            b.setNeutralButton("Clear current", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Clearing writes the field directly and repaints the root so overlays drop
                    // the old target.
                    active = null;
                    invalidateRoot(act);
                }
            });
        }
        b.setNegativeButton("Cancel", null);
        final AlertDialog dlg = b.create();

        acp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter's current contents, which the watcher rebuilt
                // for the text as typed.
                Item it = ad.getItem(position);
                if (it != null) {
                    active = new Target(it.lat, it.lon, it.label, it.isAirport, it.elevFt);
                    invalidateRoot(act);
                }
                // Dismissed even if the item is null, so a tap always closes the picker.
                dlg.dismiss();
            }
        });

        dlg.show();
        acp.requestFocus();
    }

    private static void invalidateRoot(Activity act) {
        try {
            // Only the content root is invalidated. Views that do not redraw from it pick up the
            // change on their next frame.
            View root = act.findViewById(android.R.id.content);
            if (root != null) root.invalidate();
        } catch (Throwable ignored) {}
    }

    /** Builds the result list for {@code query}:
     *   1. Airport pass — {@link AirportOverlayView#searchByPrefix}
     *      prefix matches, shown as "ID — Name" when a distinct name
     *      is known.
     *   2. City pass — starts-with matches first, then contains matches.
     *  At most {@code max} items. Returns an empty list when ctx or the
     *  query is null or the query is empty. Never null. */
    public static ArrayList<Item> search(Context ctx, String query, int max) {
        ArrayList<Item> out = new ArrayList<>();
        if (query == null || ctx == null) return out;
        // Locale.US keeps lower-casing stable regardless of the device locale; city names are
        // lowered the same way.
        String q = query.toLowerCase(Locale.US);
        if (q.length() == 0) return out;

        // 1) Airports.
        try {
            AirportOverlayView aov = AirportOverlayView.getInstance(ctx);
            // The airport pass may already fill all max slots, leaving no room for cities.
            ArrayList<AirportOverlayView.Apt> apts = aov.searchByPrefix(q, max);
            for (int i = 0; i < apts.size() && out.size() < max; i++) {
                AirportOverlayView.Apt a = apts.get(i);
                String label = a.id;
                // The name is appended only when it adds something beyond the ID, e.g. "KXYZ  —
                // Some Field".
                if (a.name != null && a.name.length() > 0 && !a.name.equalsIgnoreCase(a.id)) {
                    label = a.id + "  —  " + a.name;
                }
                out.add(new Item(label, a.lat, a.lon, true, a.elev));
            }
        } catch (Throwable ignored) {}

        // 2) Cities — starts-with first, contains-second.
        if (out.size() < max) {
            try {
                CitiesBridge.ensureLoaded(ctx);
                String[] names  = CitiesBridge.getNames();
                int[]    latUd  = CitiesBridge.getLatUd();
                int[]    lonUd  = CitiesBridge.getLonUd();
                int      n      = CitiesBridge.getNumCities();
                // Returns the airport results gathered so far when city arrays are missing.
                if (names == null || latUd == null || lonUd == null) return out;

                // Starts-with pass.
                for (int i = 0; i < n && out.size() < max; i++) {
                    String snm = names[i];
                    if (snm == null) continue;
                    String lower = snm.toLowerCase(Locale.US);
                    if (lower.startsWith(q)) {
                        out.add(new Item(snm,
                            latUd[i] / 1e6, lonUd[i] / 1e6, false, Double.NaN));
                    }
                }
                // Contains pass — skips names already matched by prefix.
                for (int i = 0; i < n && out.size() < max; i++) {
                    String snm = names[i];
                    if (snm == null) continue;
                    String lower = snm.toLowerCase(Locale.US);
                    // Repeats the prefix test so no city appears twice across the two passes.
                    if (lower.startsWith(q)) continue;
                    if (lower.contains(q)) {
                        out.add(new Item(snm,
                            latUd[i] / 1e6, lonUd[i] / 1e6, false, Double.NaN));
                    }
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }
}
