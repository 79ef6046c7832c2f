/*
 * Builds a dialog of simulation choices for the map activity and sends each tap to that activity's
 * private methods through reflection. Rows come from an optional clear entry, a custom-site entry
 * and the SIM_NAMES array, with a parallel list of action codes: -2 clears, -1 opens the custom
 * site picker, and any other number is a preset index passed to applySim. After every tap, even
 * one that failed, the optional applySimUi callback runs.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Picker for simulated locations, built via reflection on the map activity.
 *
 * All rows render in bold cyan with a faint grey hairline divider.
 */
public final class SimPickerHelper {

    /**
     * Prefix drawn before every row label.
     */
    private static final String BULLET = "\u25B6  ";
    /**
     * Opaque cyan as an ARGB int.
     */
    private static final int CYAN = 0xFF00FFFF;

    private SimPickerHelper() {}

    /**
     * ctx is the target object for the activity's fields and methods; if it is not an instance of
     * that class, the sim flag reads false and taps end in an error toast.
     */
    public static void show(final Activity ctx, final Runnable applySimUi) {
        try {
            final Class<?> gla = Class.forName(
                    "com.calbevex.compassdot.horizon.GliderListActivity");

            String[] names;
            try {
                Field f = gla.getDeclaredField("SIM_NAMES");
                f.setAccessible(true);
                names = (String[]) f.get(null);
            } catch (Throwable t) {
                // Without the preset array only the custom-site row, plus the clear row when a sim
                // is on, is listed.
                names = new String[0];
            }

            boolean simActive;
            try {
                Field f = gla.getDeclaredField("simActive");
                f.setAccessible(true);
                simActive = f.getBoolean(ctx);
            } catch (Throwable t) {
                simActive = false;
            }

            final ArrayList<String> labels = new ArrayList<String>();
            final ArrayList<Integer> actions = new ArrayList<Integer>();

            // The clear row appears only while a sim is on, so an action code is stored for each
            // row instead of being derived from the row position.
            if (simActive) {
                labels.add(BULLET + "Clear Location \u2014 use real GPS");
                actions.add(-2);
            }
            labels.add(BULLET + "Choose custom site");
            actions.add(-1);
            for (int i = 0; i < names.length; i++) {
                labels.add(BULLET + names[i]);
                actions.add(i);
            }

            @SuppressWarnings("unchecked")
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, 0, labels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv;
                    if (convertView instanceof TextView) {
                        tv = (TextView) convertView;
                    } else {
                        tv = new TextView(ctx);
                    }
                    tv.setText(labels.get(position));
                    tv.setTextColor(CYAN);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextSize(15f);
                    int ph = dp(ctx, 16);
                    int pv = dp(ctx, 6);
                    tv.setPadding(ph, pv, ph, pv);
                    // Zero minimum heights and no font padding keep rows compact, with 6 dp above
                    // and below and 16 dp at the sides.
                    tv.setMinHeight(0);
                    tv.setMinimumHeight(0);
                    tv.setIncludeFontPadding(false);
                    return tv;
                }
            };

            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle("Simulate location");
            b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row position, mapped to its action code.
                    int action = actions.get(which);
                    try {
                        if (action == -2) {
                            Method m = gla.getDeclaredMethod("clearSim");
                            m.setAccessible(true);
                            m.invoke(ctx);
                        } else if (action == -1) {
                            SimGoToApply.launch(ctx);
                        } else {
                            Method m = gla.getDeclaredMethod("applySim", int.class);
                            m.setAccessible(true);
                            m.invoke(ctx, action);
                        }
                    } catch (Throwable th) {
                        // Reflection failures show the exception message, which may be null.
                        Toast.makeText(ctx, "SimPicker: " + th.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                    if (applySimUi != null) {
                        try { applySimUi.run(); } catch (Throwable t) {}
                    }
                }
            });

            android.app.AlertDialog dlg = b.create();
            // The list view exists once create has run, so the divider can be set before showing.
            ListView lv = dlg.getListView();
            if (lv != null) {
                // Faint grey hairline divider (~20% alpha).
                lv.setDivider(new ColorDrawable(0x33888888));
                lv.setDividerHeight(1);
            }
            dlg.show();
        } catch (Throwable th) {
            Toast.makeText(ctx, "SimPickerHelper crash: " + th.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts dp to pixels by screen density, rounded; at density 2.0, 16 dp is 32 px.
     */
    private static int dp(Context ctx, int v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
