package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Injects Ameba / G-Rings / Airspace toggle buttons into the MapsActivity
 * bottom toolbar row3, and moves the legend TextView ("Green = In Glide")
 * to its own row below row3.
 *
 * UI contract:
 *   row3: [G-Rings] [Ameba] [Airspace] ...
 *   row4: [ legend, centred ]
 * Tap toggles that one boolean, persists via MapToggles, updates the
 * button's check mark and invalidates the whole window's view tree.
 */
public final class MapToolbarHelper {

    private MapToolbarHelper() {}

    private static final int KIND_GRINGS   = 0;
    private static final int KIND_AMEBA    = 1;
    private static final int KIND_AIRSPACE = 2;

    /**
     * Inject the three toggle buttons at the start of row3 and move the
     * legend to its own row below it.
     */
    public static void inject(final Activity act, final LinearLayout row3,
                              LinearLayout verticalLayout) {
        if (act == null || row3 == null || verticalLayout == null) return;
        // Loads the persisted toggles before makeToggle, so the initial check marks match the
        // saved state.
        MapToggles.init(act);

        // Find the legend TextView by content match — its text contains
        // "Green = In Glide".
        TextView legendTv = null;
        int n = row3.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = row3.getChildAt(i);
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                // The legend is found by its visible text, so changing that wording stops the
                // legend from moving.
                if (t != null && t.toString().contains("Green = In Glide")) {
                    legendTv = (TextView) v; break;
                }
            }
        }
        // Detach legend from row3 so we can place it on its own line.
        if (legendTv != null) row3.removeView(legendTv);

        // Build the three toggle buttons.
        TextView bGRings   = makeToggle(act, "G-Rings",  KIND_GRINGS);
        TextView bAmeba    = makeToggle(act, "Ameba",    KIND_AMEBA);
        TextView bAirspace = makeToggle(act, "Airspace", KIND_AIRSPACE);

        // Insert at left of row3.
        row3.addView(bGRings,   0);
        row3.addView(bAmeba,    1);
        row3.addView(bAirspace, 2);
        // Left-anchor row3's contents.
        try { row3.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); } catch (Throwable ignored) {}

        // Give the legend its own row in verticalLayout, centred directly
        // below row3.
        if (legendTv != null) {
            LinearLayout row4 = new LinearLayout(act);
            row4.setOrientation(LinearLayout.HORIZONTAL);
            row4.setGravity(Gravity.CENTER_HORIZONTAL);
            float dp = act.getResources().getDisplayMetrics().density;
            int pad = (int) (8 * dp);
            row4.setPadding(pad, 0, pad, (int) (2 * dp));
            android.view.ViewGroup legParent = (android.view.ViewGroup) legendTv.getParent();
            // The legend was already taken out of row3 above; this detaches it from any other
            // parent so addView doesn't throw.
            if (legParent != null) legParent.removeView(legendTv);
            row4.addView(legendTv);
            int row3Idx = verticalLayout.indexOfChild(row3);
            // row3 must be a direct child of verticalLayout; if it isn't, indexOfChild gives -1
            // and row4 goes in at index 0.
            verticalLayout.addView(row4, row3Idx + 1);
        }

        // Move BT + sim labels out of row3 into a stacked card at bottom-left,
        // once the view hierarchy is attached.
        verticalLayout.post(new Runnable() {
            @Override public void run() { relocateBottomLeft(act, row3, verticalLayout); }
        });
    }

    /** Move BT + sim TextViews out of row3 into a vertical stack anchored
     *  bottom-left in the maps root FrameLayout. */
    private static void relocateBottomLeft(Activity act, LinearLayout row3, LinearLayout vl) {
        try {
            android.view.ViewGroup mapsRoot = vl.getParent() instanceof android.view.ViewGroup
                ? (android.view.ViewGroup) vl.getParent() : null;
            if (!(mapsRoot instanceof android.widget.FrameLayout)) return;
            final android.widget.FrameLayout mapsRoot2 = (android.widget.FrameLayout) mapsRoot;
            // The tag marks relocation as already done, so repeat injections don't build a second
            // stack.
            if (mapsRoot2.findViewWithTag("btSimStack") != null) return; // already done

            // Locate BT and sim TextViews in row3 (they start with "BT" or "sim")
            TextView btTv = null, simTv = null;
            for (int i = 0; i < row3.getChildCount(); i++) {
                View v = row3.getChildAt(i);
                if (!(v instanceof TextView)) continue;
                CharSequence t = ((TextView) v).getText();
                String s = t == null ? "" : t.toString();
                // The first TextView starting with "BT" and the first starting with "sim" are
                // taken. The match is case-sensitive and reads the label text at that moment.
                if (btTv == null && s.startsWith("BT")) { btTv = (TextView) v; }
                else if (simTv == null && s.startsWith("sim")) { simTv = (TextView) v; }
            }
            if (btTv == null && simTv == null) return;

            float dp = act.getResources().getDisplayMetrics().density;

            // Build the stack: vertical LinearLayout containing the two labels
            LinearLayout stack = new LinearLayout(act);
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.setTag("btSimStack");

            // Remove labels from row3 and add to stack in BT-then-sim order
            // (stack index 0 = top, index 1 = bottom)
            if (btTv != null) {
                row3.removeView(btTv);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = (int) (4 * dp);
                btTv.setLayoutParams(lp);
                stack.addView(btTv);
            }
            if (simTv != null) {
                row3.removeView(simTv);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = 0;
                simTv.setLayoutParams(lp);
                stack.addView(simTv);
            }

            // Add stack anchored bottom-left
            android.widget.FrameLayout.LayoutParams sp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
            sp.leftMargin = (int) (16 * dp);
            sp.bottomMargin = (int) (8 * dp);
            stack.setLayoutParams(sp);
            // Added last, so it draws above the other children of the maps root.
            mapsRoot2.addView(stack);
            positionAboveCenter(act, mapsRoot2, stack, 0);
        } catch (Throwable ignored) {}
    }

    /** Position stack so its bottom edge is 8dp above the center button top.
     *  Retries with delay until centerBtnRect is populated (radar may not be ready). */
    private static void positionAboveCenter(final Activity act,
            final android.widget.FrameLayout mapsRoot,
            final LinearLayout stack, final int attempt) {
        mapsRoot.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    float centerTop = centerBtnTop(act);
                    int rootH = mapsRoot.getHeight();
                    // The negated test also rejects NaN. It retries up to 6 more times, about 500
                    // ms then 400 ms apart, and then leaves the margin unchanged.
                    if (!(centerTop > 1) || rootH <= 0) {
                        if (attempt < 6) positionAboveCenter(act, mapsRoot, stack, attempt + 1);
                        return;
                    }
                    // Distance from the root's bottom edge up to the centre button's top, plus an
                    // 8 dp gap below. Example: root 2000 px, top 1800 gives a 200 px base margin.
                    int centerBottomFromBottom = (int) (rootH - centerTop);
                    float dp = act.getResources().getDisplayMetrics().density;
                    int gap = (int) (8 * dp);
                    int newBottom = centerBottomFromBottom + gap;
                    // Clamped so a button top below the root's height can't give a negative
                    // margin.
                    if (newBottom < 0) newBottom = 0;
                    android.view.ViewGroup.LayoutParams raw = stack.getLayoutParams();
                    if (raw instanceof android.widget.FrameLayout.LayoutParams) {
                        android.widget.FrameLayout.LayoutParams lp =
                            (android.widget.FrameLayout.LayoutParams) raw;
                        lp.bottomMargin = newBottom;
                        stack.setLayoutParams(lp);
                    }
                } catch (Throwable ignored) {}
            }
        }, attempt == 0 ? 500L : 400L);
    }

    private static float centerBtnTop(Activity act) {
        try {
            Object radar = getField(act, "radar");
            if (radar == null) return 0f;
            Object r = getField(radar, "centerBtnRect");
            if (r instanceof android.graphics.RectF) return ((android.graphics.RectF) r).top;
        } catch (Throwable ignored) {}
        return 0f;
    }

    /**
     * Walks up the superclass chain so inherited private fields are found; other reflection errors
     * give null.
     */
    private static Object getField(Object o, String name) {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /** Dark translucent pill toggle. */
    private static TextView makeToggle(final Activity act, final String label, final int kind) {
        float dp = act.getResources().getDisplayMetrics().density;
        final TextView btn = new TextView(act);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padDp = (int) (5 * dp);
        // Padding is 5 dp horizontally and 2 dp vertically; the stroke is at least 1 px even at
        // low density.
        int classicDp = (int) (2 * dp);
        btn.setPadding(padDp, classicDp, padDp, classicDp);
        btn.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int) (4 * dp);
        btn.setLayoutParams(lp);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0x33444444);
        bg.setStroke(Math.max(1, (int) (1 * dp)), 0xFF888888);
        bg.setCornerRadius(6 * dp);
        btn.setBackground(bg);
        btn.setTextColor(0xFFAAAAAA);
        applyText(btn, label, kind);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is read from MapToggles, not from the button, so the label stays
                // in step with the stored state.
                boolean now = !isOn(kind);
                switch (kind) {
                    case KIND_GRINGS:   MapToggles.setGRings(act, now);   break;
                    case KIND_AMEBA:    MapToggles.setAmeba(act, now);    break;
                    case KIND_AIRSPACE: MapToggles.setAirspace(act, now); break;
                }
                applyText(btn, label, kind);
                // The whole window tree is invalidated because the views that read these toggles
                // aren't referenced here.
                invalidateAll(act.getWindow().getDecorView());
            }
        });
        return btn;
    }

    private static boolean isOn(int kind) {
        switch (kind) {
            case KIND_GRINGS:   return MapToggles.isGRingsOn();
            case KIND_AMEBA:    return MapToggles.isAmebaOn();
            case KIND_AIRSPACE: return MapToggles.isAirspaceOn();
            default: return false;
        }
    }

    private static void applyText(TextView btn, String label, int kind) {
        btn.setText(isOn(kind) ? ("✓ " + label) : label);
    }

    private static void invalidateAll(View root) {
        if (root == null) return;
        root.invalidate();
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) invalidateAll(vg.getChildAt(i));
        }
    }
}
