package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calbevex.compassdot.activities.MainActivity;

import java.lang.reflect.Field;

/**
 * Binds the wind refresh callback to the live MainActivity UI.
 *
 * Pushes the current wind into MainActivity's private fields and wind label.
 * We use private-field reflection because MainActivity does not expose public
 * setters for s2fWindSpeed, s2fwindFrom, and isWindAdjusted.
 */
public final class WindUiUpdater {

    private WindUiUpdater() { }

    /**
     * Wires WindBridge.refreshUi to MainActivity and posts a single update()
     * on the main looper so the wind label reflects the current wind.
     */
    public static void bind(final Context ctx) {
        try {
            if (!(ctx instanceof MainActivity)) return;
            final MainActivity a = (MainActivity) ctx;
            try {
                WindBridge.refreshUi = new MainActivityWindRefresh(a);
            } catch (Throwable ignored) { }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    update(a);
                }
            });
        } catch (Throwable t) {
            // never crash MainActivity from the wind update path
        }
    }

    /**
     * Writes the wind speed, the direction and the adjusted flag into MainActivity, then shows the
     * speed on its label. Any negative reading skips the update entirely.
     */
    public static void update(final MainActivity a) {
        if (a == null) return;
        int _kn, _fr;
        try {
            _kn = WindBridge.getWindSpeedKn(a);
            _fr = WindBridge.getWindFromDeg(a);
            if (_kn < 0 || _fr < 0) return;
            /* Normalize _fr to [0, 360). */
            _fr = ((_fr % 360) + 360) % 360;
        } catch (Throwable ignored) {
            return;
        }
        final int kn = _kn;
        final int fr = _fr;
        Class<?> mc;
        try { mc = Class.forName("com.calbevex.compassdot.activities.MainActivity"); }
        catch (Throwable t) { return; }

        // Each field write is independent; a missing field does not stop the others.
        try {
            Field f = mc.getDeclaredField("s2fWindSpeed");
            f.setAccessible(true);
            f.setInt(a, kn);
        } catch (Throwable ignored) { }
        try {
            Field f = mc.getDeclaredField("s2fwindFrom");
            f.setAccessible(true);
            f.setInt(a, fr);
        } catch (Throwable ignored) { }
        try {
            Field f = mc.getDeclaredField("isWindAdjusted");
            f.setAccessible(true);
            f.setBoolean(a, true);
        } catch (Throwable ignored) { }
        TextView tv;
        try {
            // If the label field is missing or isn't a TextView, the fields are still written but
            // nothing is shown.
            Field f = mc.getDeclaredField("windSpeedTV");
            f.setAccessible(true);
            Object rawTv = f.get(a);
            if (!(rawTv instanceof TextView)) return;
            tv = (TextView) rawTv;
        } catch (Throwable t) {
            return;
        }
        // E.g. kn 12 shows as "12 kn".
        try { tv.setText(kn + " kn"); } catch (Throwable ignored) { }
        try { tv.setVisibility(View.VISIBLE); } catch (Throwable ignored) { }
    }
}
