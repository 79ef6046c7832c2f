/*
 * Turns short taps on airspace info icons into a popup describing the tapped zone. AirspaceOverlay
 * publishes a fresh icon list each frame. observe() remembers the ACTION_DOWN point and time; on
 * ACTION_UP it drops pinches, drags and slow presses, then handleTap finds the nearest icon and
 * resolves its zone from AirspaceData.zones. showColoredBox builds a dialog on the UI thread,
 * tinted with the same category colour the overlay uses. dispatchAirport and its reflection
 * helpers find the airport nearest a zone's centre and pass its id to the radar view's airport tap
 * listener.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Tap-on-ℹ-icon → colour popup. The <i>“ℹ”</i> icon dot is
 * drawn by {@link AirspaceOverlay} at the zone’s screen-space centroid and
 * its screen position is published here as an {@link Icon} list. Any
 * ACTION_UP within {@code HIT_RADIUS_PX} of an icon centre opens a full-
 * colour AlertDialog showing the zone name, type, floor / ceiling and
 * frequency, and the tap is reported as consumed.
 *
 * Taps away from any icon are not consumed.
 */
public final class AirspaceTap {
    private AirspaceTap() {}

    /**
     * Screen position of one drawn icon plus the index of its zone in AirspaceData.zones at draw
     * time.
     */
    public static final class Icon { public float sx, sy; public int zoneIdx; }

    /**
     * Hit radius (48 px) is larger than tap slop (32 px), so a tap can land well off the icon
     * centre and still count.
     */
    private static final float HIT_RADIUS_PX     = 48f;
    private static final float TAP_SLOP_PX       = 32f;
    private static final long  TAP_MAX_MS        = 700L;
    /**
     * Search radius in metres passed to the airport lookup in dispatchAirport.
     */
    private static final double SEARCH_RADIUS_M  = 30000.0;

    /**
     * Set when a tap opens a popup; consumedRecently compares against it.
     */
    public static volatile long lastConsumedAt = 0L;

    /**
     * Volatile so a list published on the drawing thread is seen by the touch thread; readers copy
     * the reference once.
     */
    private static volatile ArrayList<Icon> icons = new ArrayList<>();

    /**
     * Null is stored as an empty list, so an off or out-of-range overlay leaves nothing tappable.
     */
    public static void publish(ArrayList<Icon> arr) {
        icons = (arr == null) ? new ArrayList<Icon>() : arr;
    }

    /**
     * True for 800 ms after a tap opened a popup.
     */
    public static boolean consumedRecently() {
        return System.currentTimeMillis() - lastConsumedAt < 800L;
    }

    /**
     * Only one gesture is tracked at a time; each ACTION_DOWN overwrites these values.
     */
    private static float downX, downY; private static long downTime;

    /**
     * Returns true only when an ACTION_UP hits an icon and a popup is requested. ACTION_DOWN is
     * recorded but never consumed, so other handlers still see the gesture start.
     */
    public static boolean observe(View v, MotionEvent ev) {
        if (v == null || ev == null) return false;
        try {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = ev.getX(); downY = ev.getY(); downTime = System.currentTimeMillis();
                return false;
            }
            if (action != MotionEvent.ACTION_UP) return false;

            // A pinch ending near an icon must not open a popup; if the guard throws, the tap is
            // still evaluated.
            try { if (MapGestureGuard.wasPinch()) return false; } catch (Throwable ignore) {}
            float dx = ev.getX() - downX, dy = ev.getY() - downY;
            // Example: moving 20 px in x and 20 px in y covers about 28.3 px, which is within the
            // 32 px slop, so the tap counts.
            if (Math.sqrt(dx * dx + dy * dy) > TAP_SLOP_PX) return false;
            long dtMs = System.currentTimeMillis() - downTime;
            if (dtMs > TAP_MAX_MS) return false;

            return handleTap(v, ev.getX(), ev.getY());
        } catch (Throwable ignore) { return false; }
    }

    private static boolean handleTap(View v, float tx, float ty) {
        try {
            if (!(v instanceof GliderRadarView)) return false;
            // Local copy, so a publish mid-loop cannot swap the list being searched.
            ArrayList<Icon> ico = icons;
            AirspaceData.Zone[] zs = AirspaceData.zones;
            if (ico == null || ico.isEmpty() || zs == null) return false;

            // Starting bestD at the hit radius means only icons strictly closer than 48 px
            // qualify, and the nearest one wins.
            Icon best = null; float bestD = HIT_RADIUS_PX;
            for (int i = 0; i < ico.size(); i++) {
                Icon ii = ico.get(i);
                if (ii == null) continue;
                float ddx = ii.sx - tx, ddy = ii.sy - ty;
                float d = (float) Math.sqrt(ddx * ddx + ddy * ddy);
                if (d < bestD) { bestD = d; best = ii; }
            }
            if (best == null) return false;

            // The stored index is checked against the current zone array before use.
            if (best.zoneIdx < 0 || best.zoneIdx >= zs.length) return false;
            AirspaceData.Zone z = zs[best.zoneIdx];
            if (z == null) return false;

            // Stamped before the popup is built, so consumedRecently reports the tap even if the
            // dialog fails to show.
            lastConsumedAt = System.currentTimeMillis();
            showColoredBox(v, z);
            return true;
        } catch (Throwable ignore) { return false; }
    }

    /**
     * Needs an Activity context to post to the UI thread and host the dialog; any other context
     * shows nothing.
     */
    private static void showColoredBox(final View v, final AirspaceData.Zone z) {
        try {
            Context ctx = v.getContext();
            if (!(ctx instanceof Activity)) return;
            final Activity act = (Activity) ctx;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        int bg; try { bg = AirspaceOverlay.colorFor(z.cat); }
                               catch (Throwable t) { bg = 0xFFFFCC00; }
                        // Perceived luminance picks black or white text.
                        int lum = (Color.red(bg) * 299
                                + Color.green(bg) * 587
                                + Color.blue(bg) * 114) / 1000;
                        // Example: yellow (255, 235, 59) gives 220, above 140, so the text is
                        // black; red (255, 23, 68) gives 97, so the text is white.
                        int textFg = (lum > 140) ? 0xFF000000 : 0xFFFFFFFF;

                        LinearLayout col = new LinearLayout(act);
                        col.setOrientation(LinearLayout.VERTICAL);
                        int pad = dp(act, 18);
                        col.setPadding(pad, pad, pad, pad);

                        GradientDrawable bgDraw = new GradientDrawable();
                        bgDraw.setColor(bg);
                        bgDraw.setCornerRadius(dp(act, 12));
                        bgDraw.setStroke(dp(act, 2), textFg);
                        col.setBackground(bgDraw);

                        // Missing name, category, floor or ceiling fall back to "Airspace", "?",
                        // "SFC" and "UNL".
                        String nm = (z.name != null && z.name.length() > 0) ? z.name : "Airspace";
                        TextView title = new TextView(act);
                        title.setText(nm);
                        title.setTextColor(textFg);
                        title.setTextSize(18f);
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                        col.addView(title);

                        StringBuilder sb = new StringBuilder();
                        String t = (z.cat != null && z.cat.length() > 0) ? z.cat : "?";
                        String lo = (z.lo  != null && z.lo.length()  > 0) ? z.lo  : "SFC";
                        String up = (z.up  != null && z.up.length()  > 0) ? z.up  : "UNL";
                        sb.append("Type: ").append(t);
                        sb.append("\nFloor: ").append(lo).append("    Ceiling: ").append(up);
                        // The frequency line appears only when the zone has one.
                        if (z.freq != null && z.freq.length() > 0) {
                            sb.append("\nFrequency: ").append(z.freq).append(" MHz");
                        }
                        int rowGap = dp(act, 10);
                        TextView detail = new TextView(act);
                        detail.setText(sb.toString());
                        detail.setTextColor(textFg);
                        detail.setTextSize(15f);
                        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        dlp.topMargin = rowGap;
                        detail.setLayoutParams(dlp);
                        col.addView(detail);

                        // The dialog is created before the OK button so the click listener can
                        // capture and dismiss it.
                        AlertDialog dlg = new AlertDialog.Builder(act)
                                .setView(col).create();
                        Button ok = new Button(act);
                        ok.setText("OK");
                        ok.setTextColor(textFg);
                        ok.setBackgroundColor(0x00000000);
                        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        blp.topMargin = rowGap;
                        blp.gravity = Gravity.END;
                        ok.setLayoutParams(blp);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View vv) { try { dlg.dismiss(); } catch (Throwable ignore) {} }
                        });
                        col.addView(ok);

                        dlg.show();
                        // A transparent window background lets the rounded, bordered
                        // GradientDrawable form the visible box.
                        if (dlg.getWindow() != null) {
                            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                        }
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    /**
     * Converts dp to pixels with rounding, e.g. 18 dp at density 2.75 gives 50 px; if metrics
     * cannot be read it uses twice the value.
     */
    private static int dp(Context c, int v) {
        float d;
        try { d = c.getResources().getDisplayMetrics().density; } catch (Throwable t) { return v * 2; }
        return (int) (v * d + 0.5f);
    }

    /**
     * Asks the airport overlay for airports within SEARCH_RADIUS_M of the zone centre, picks the
     * nearest and forwards its id to the radar view's listener; returns false at any missing
     * piece.
     */
    private static boolean dispatchAirport(GliderRadarView v, AirspaceData.Zone z) {
        try {
            AirportOverlayView aov = AirportOverlayView.getInstance(v.getContext());
            if (aov == null) return false;
            Method m;
            try {
                m = aov.getClass().getMethod("getNearbyForRadar",
                        double.class, double.class, double.class, double.class);
            } catch (Throwable t) { return false; }

            Object result;
            try {
                result = m.invoke(aov, z.cLat, z.cLon, 0.0, SEARCH_RADIUS_M);
            } catch (Throwable t) { return false; }

            if (!(result instanceof ArrayList)) return false;
            @SuppressWarnings("unchecked")
            ArrayList<Object> list = (ArrayList<Object>) result;
            if (list == null || list.isEmpty()) return false;

            Object best = null;
            double bestD = Double.MAX_VALUE;
            for (Object nb : list) {
                if (nb == null) continue;
                // Entries may wrap the airport in an apt field; otherwise the entry itself is read
                // as the airport.
                Object aptObj = readObj(nb, "apt");
                if (aptObj == null) aptObj = nb;
                float alat = floatField(aptObj, "lat");
                float alon = floatField(aptObj, "lon");
                if (Float.isNaN(alat) || Float.isNaN(alon)) continue;
                // Squared difference in raw degrees, with no longitude scaling, is used only to
                // rank candidates.
                double dd = ((double) alat - z.cLat) * ((double) alat - z.cLat)
                          + ((double) alon - z.cLon) * ((double) alon - z.cLon);
                if (dd < bestD) { bestD = dd; best = aptObj; }
            }
            if (best == null) return false;

            String id = null;
            try {
                Field pf = best.getClass().getField("id");
                Object ov = pf.get(best);
                if (ov != null) id = ov.toString();
            } catch (Throwable ignore) {}
            if (id == null || id.length() == 0) return false;

            // The listener is read from a private field and called through its public
            // onAirportTap(String).
            Field lf = GliderRadarView.class
                    .getDeclaredField("airportTapListener");
            lf.setAccessible(true);
            Object listener = lf.get(v);
            if (listener == null) return false;
            Method tap = listener.getClass()
                    .getMethod("onAirportTap", String.class);
            tap.invoke(listener, id);
            return true;
        } catch (Throwable ignore) { return false; }
    }

    /**
     * NaN on failure, so entries without readable coordinates are skipped by the caller.
     */
    private static float floatField(Object o, String name) {
        try { return o.getClass().getField(name).getFloat(o); }
        catch (Throwable ignore) { return Float.NaN; }
    }
    /**
     * Null when the field is absent or unreadable.
     */
    private static Object readObj(Object o, String name) {
        try { return o.getClass().getField(name).get(o); }
        catch (Throwable ignore) { return null; }
    }
}
