/*
 * Shows a dark list dialog over the given activity. The title is normalised to end in a colon, and
 * a custom adapter draws each item as a compact light-blue row with a bullet prefix. A tap on a
 * row goes to pick with that row's position.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Compact list picker dialog: bold white title ending with ":", 14sp
 * "\u2023 "-prefixed rows with 4dp vertical padding, dark background.
 */
public final class WeatherPickerCompact {

    public static void show(final Activity act,
                            String title,
                            final String[] items,
                            int[] selected,
                            final DialogInterface.OnClickListener pick) {
        if (act == null || items == null) return;
        AlertDialog.Builder b = new AlertDialog.Builder(act);

        String tt = title == null ? "" : title;
        // Strips the same two-character prefix the rows use, then adds a colon if missing, so
        // "Wind" becomes "Wind:" and a null title becomes ":".
        if (tt.startsWith("\u2023 ")) tt = tt.substring(2);
        if (!tt.endsWith(":")) tt = tt + ":";
        TextView hdr = new TextView(act);
        hdr.setText(tt);
        hdr.setTextColor(0xFFFFFFFF);
        hdr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        hdr.setTypeface(null, android.graphics.Typeface.BOLD);
        int hp = dp(act, 14);
        hdr.setPadding(hp, dp(act, 10), hp, dp(act, 6));
        b.setCustomTitle(hdr);

        // Compact rows: "\u2023 " prefix + 4dp padding.
        ArrayAdapter<String> ad = new ArrayAdapter<String>(act, 0, items) {
            // Because getView is overridden, the resource id 0 passed to the adapter is never
            // inflated. A recycled view is reused only when it is a TextView.
            @Override public View getView(int pos, View cv, ViewGroup p) {
                View v = cv;
                if (!(v instanceof TextView)) v = new TextView(act);
                TextView tv = (TextView) v;
                String label = getItem(pos);
                if (label == null) label = "";
                // Items that already carry the prefix are not prefixed a second time.
                if (!label.startsWith("\u2023 ")) label = "\u2023 " + label;
                tv.setText(label);
                tv.setTextColor(0xFF00BFFF);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                int pH = dp(act, 16), pV = dp(act, 4);
                tv.setPadding(pH, pV, pH, pV);
                // Both minimum heights are zeroed so that a row's height is only its text plus the
                // 4dp padding.
                tv.setMinHeight(0);
                tv.setMinimumHeight(0);
                return tv;
            }
        };
        b.setAdapter(ad, pick);

        AlertDialog dlg = b.create();
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(
                new android.graphics.drawable.ColorDrawable(0xFF0A0A0A));
        }
        dlg.show();
    }

    /**
     * Rounds dp times density to the nearest pixel: 14dp at density 2.625 is 36.75, plus 0.5 gives
     * 37.25, which truncates to 37.
     */
    private static int dp(Context c, int dp) {
        float value = dp * c.getResources().getDisplayMetrics().density;
        return (int) (value + 0.5f);
    }
}
