/*
 * Shows a selectable list in an AlertDialog with each label prefixed by a triangle, cyan text on a
 * dark background, and a grey title. The two show overloads share one path: labels are copied and
 * prefixed, an anonymous adapter styles each row, and the dialog's background is set right after
 * it is shown. buildTitle and applyDarkBg are public so other dialogs can reuse the same title and
 * background.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class CyanPopup {
    private static final int CYAN     = 0xFF00FFFF;
    private static final int BG_DARK  = 0xFF0E0E0E;
    private static final int TITLE    = 0xFFCCCCCC;

    private CyanPopup() {}

    /**
     * Passes null colors, so every row falls back to CYAN.
     */
    public static void show(Activity a, String title, String[] items,
                            final DialogInterface.OnClickListener onClick) {
        show(a, title, items, null, onClick);
    }

    public static void show(Activity a, String title, String[] items,
                            final int[] itemColors,
                            final DialogInterface.OnClickListener onClick) {
        // Nothing is built or shown when the activity is missing or already finishing.
        if (a == null || a.isFinishing()) return;

        // Prepend triangle (▶) to every item label
        final String[] safe = new String[items.length];
        // items itself must be non-null; a null entry becomes "▶ ", and "Map" becomes "▶ Map"
        // while "▶Map" is kept as is.
        for (int i = 0; i < items.length; i++) {
            String s = (items[i] != null) ? items[i] : "";
            if (!s.startsWith("\u25B6")) s = "\u25B6 " + s;
            safe[i] = s;
        }

        // Cyan text on DARK popup; with per-item colors via custom adapter.
        ArrayAdapter<String> ad = new ArrayAdapter<String>(a,
                android.R.layout.simple_list_item_1, safe) {
            @Override public View getView(int pos, View cv, ViewGroup p) {
                TextView tv = (TextView) super.getView(pos, cv, p);
                int col = CYAN;
                // An index past the end of itemColors or a value of 0 falls back to CYAN, so 0
                // cannot be chosen as a row color.
                if (itemColors != null && pos < itemColors.length
                        && itemColors[pos] != 0) col = itemColors[pos];
                tv.setTextColor(col);
                tv.setTextSize(20);
                tv.setPadding(40, 28, 40, 28);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                return tv;
            }
        };

        // onClick receives the tapped row's position as its which argument.
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setCustomTitle(buildTitle(a, title))
                .setAdapter(ad, onClick);
        AlertDialog d = b.create();
        d.show();
        // Runs after show(), and is skipped if the dialog has no window.
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(BG_DARK));
    }

    /** Build a clean grey title TextView */
    public static View buildTitle(Context a, String title) {
        TextView tv = new TextView(a);
        tv.setText(title != null ? title : "");
        tv.setTextColor(TITLE);
        tv.setTextSize(20);
        tv.setPadding(40, 32, 40, 16);
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return tv;
    }

    /** Apply the BG_DARK background to an AlertDialog */
    public static void applyDarkBg(AlertDialog d) {
        // A null dialog or a dialog without a window is skipped.
        if (d != null && d.getWindow() != null)
            d.getWindow().setBackgroundDrawable(new ColorDrawable(BG_DARK));
    }
}
