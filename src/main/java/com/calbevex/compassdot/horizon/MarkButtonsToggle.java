package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Keeps the mark buttons row hidden while a TerrainHorizonView is visible and shown otherwise, and
 * keeps the row placed before the functions button's container. Views are found by resource name,
 * so a renamed id silently disables that step.
 */
public final class MarkButtonsToggle {

    private static final String ROW_NAME  = "markButtonsRow";
    private static final String FUNC_NAME = "functionsButton";
    private static final String[] BTN_NAMES = new String[] {
            "thermalButton", "headingButton", "showBubble"
    };

    /**
     * Latest activity passed in; the layout listener always enforces against this one, not the
     * activity it was installed with.
     */
    private static volatile Activity actRef;
    private static volatile Handler ui;
    /**
     * Installed at most once per decor view; a new one is added when the activity's decor view
     * changes, for example after recreation.
     */
    private static volatile ViewTreeObserver.OnGlobalLayoutListener listener;
    /** Decor view the current listener was added to, held weakly. */
    private static volatile WeakReference<View> decorRef;

    private static Class<?> thvClass;

    private MarkButtonsToggle() {}

    /** Applies the row visibility rules now and again after short delays. */
    public static void showRow(final Activity activity) {
        if (activity == null) return;
        actRef = activity;
        // Lazily created on the main looper so enforce always runs on the UI thread, whatever
        // thread calls in.
        if (ui == null) ui = new Handler(Looper.getMainLooper());
        ui.post(new Runnable() {
            @Override public void run() {
                installListener(activity);
                enforce(activity);
            }
        });
        // Re-apply after 200 ms and 800 ms
        ui.postDelayed(new Runnable() {
            @Override public void run() { enforce(activity); }
        }, 200);
        ui.postDelayed(new Runnable() {
            @Override public void run() { enforce(activity); }
        }, 800);
    }

    /** Applies the row visibility rules once, like showRow without the delayed passes. */
    public static void hideRow(final Activity activity) {
        if (activity == null) return;
        actRef = activity;
        if (ui == null) ui = new Handler(Looper.getMainLooper());
        ui.post(new Runnable() {
            @Override public void run() {
                installListener(activity);
                enforce(activity);
            }
        });
    }

    // ----------------------- internals -----------------------

    private static void installListener(final Activity activity) {
        // Guard against stacking a second global layout listener on repeated showRow or hideRow
        // calls.
        try {
            final View decor = activity.getWindow().getDecorView();
            if (decor == null) return;
            final WeakReference<View> installed = decorRef;
            if (listener != null && installed != null && installed.get() == decor) return;
            final ViewTreeObserver vto = decor.getViewTreeObserver();
            // A dead observer throws on add, so skip and let a later call retry since nothing is
            // recorded for this decor view.
            if (vto == null || !vto.isAlive()) return;
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    final Activity current = actRef;
                    if (current == null) return;
                    // Runs on every layout pass, so each change below is guarded by a visibility
                    // check to avoid triggering further layouts needlessly.
                    enforce(current);
                }
            };
            vto.addOnGlobalLayoutListener(listener);
            decorRef = new WeakReference<View>(decor);
        } catch (Throwable ignore) {}
    }

    private static void enforce(final Activity a) {
        if (a == null) return;
        try {
            final int rowId = a.getResources().getIdentifier(ROW_NAME, "id", a.getPackageName());
            // getIdentifier returns 0 when the name is absent from the package resources.
            if (rowId == 0) return;
            final View row = a.findViewById(rowId);
            if (row == null) return;

            boolean hthActive = isHorizonShowing(a);

            if (hthActive) {
                if (row.getVisibility() != View.GONE) row.setVisibility(View.GONE);
                return;
            }

            // No HTH overlay visible: show row and children
            if (row.getVisibility() != View.VISIBLE) row.setVisibility(View.VISIBLE);
            if (row instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) row;
                final int cc = vg.getChildCount();
                for (int i = 0; i < cc; i++) {
                    final View c = vg.getChildAt(i);
                    if (c != null && c.getVisibility() != View.VISIBLE) {
                        c.setVisibility(View.VISIBLE);
                    }
                }
            }
            for (int i = 0; i < BTN_NAMES.length; i++) {
                int id = a.getResources().getIdentifier(BTN_NAMES[i], "id", a.getPackageName());
                if (id != 0) {
                    View v = a.findViewById(id);
                    if (v != null && v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
                }
            }
            // --- Reorder: ensure the row sits before the container of functionsButton ---
            final int funcId = a.getResources().getIdentifier(FUNC_NAME, "id", a.getPackageName());
            if (funcId == 0) return;
            final View func = a.findViewById(funcId);
            if (func == null) return;
            final ViewParent fp = func.getParent();
            if (!(fp instanceof View)) return;
            final View funcParent = (View) fp;

            final ViewParent rp = row.getParent();
            // Only reorders when the row and the functions container share a parent; otherwise the
            // hierarchy is left untouched.
            if (rp != funcParent.getParent()) {
                // Don't restructure hierarchy; if they're not siblings, bail safely.
                return;
            }
            if (!(rp instanceof ViewGroup)) return;
            final ViewGroup parent = (ViewGroup) rp;

            final int rowIndex  = parent.indexOfChild(row);
            final int funcIndex = parent.indexOfChild(funcParent);
            if (rowIndex < 0 || funcIndex < 0) return;

            if (rowIndex < funcIndex) {
                // Already before it — leave as is.
                return;
            }

            // Removing first shifts later indices down by one, so the insertion index must be read
            // again afterwards.
            parent.removeView(row);

            // After removal, recompute where funcParent is, then insert row at that index (just before it).
            final int newFuncIndex = parent.indexOfChild(funcParent);
            if (newFuncIndex < 0) {
                // Safety fallback: append if func's parent vanished unexpectedly.
                parent.addView(row);
            } else {
                // Inserting at the container's current index puts the row directly before it; e.g.
                // row at 3, container at 1 gives the row index 1 and the container 2.
                parent.addView(row, newFuncIndex );
            }



        } catch (Throwable ignore) {}
    }

    private static boolean isHorizonShowing(final Activity a) {
        try {
            // Looked up by name and cached, so a missing class makes every check return false
            // through the catch.
            if (thvClass == null) {
                thvClass = Class.forName("com.calbevex.compassdot.horizon.TerrainHorizonView");
            }
            return findVisibleOfType(a.getWindow().getDecorView(), thvClass);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Depth-first search of the whole tree; only the found view's own visibility is tested, not
     * its ancestors'.
     */
    private static boolean findVisibleOfType(final View v, final Class<?> type) {
        if (v == null) return false;
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return true;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int cc = vg.getChildCount();
            for (int i = 0; i < cc; i++) {
                if (findVisibleOfType(vg.getChildAt(i), type)) return true;
            }
        }
        return false;
    }
}
