package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * DisclaimerHelper
 *
 * Shows a WARNING dialog once per process. The disclaimer
 * may be acknowledged via either Continue or Exit (no storage).
 *
 * CALL ORDER:
 *   1. Call scheduleAfter(activity, delayMs).
 *   2. Internally: retries every 500 ms while the window token is
 *      not yet available.
 *   3. On success or after budget exhaustion: stops.
 */
public final class DisclaimerHelper {

    private DisclaimerHelper() {}

    private static final String MSG =
        "This is experimental and untested software which if relied upon may cause serious injury or death. " +
        "Usage is at the pilot's own risk. " +
        "To watch a tutorial or make suggestions (please!) go to Functions>Support.";

    private static volatile boolean shown     = false;
    private static volatile boolean scheduled = false;
    private static final int RETRY_BUDGET = 40; // ~ 20 s @ 500 ms

    private static boolean tryShowOnce(final Activity a) {
        // Returning true for null stops the retry loop, since nothing could ever be shown.
        if (a == null) return true;
        if (shown)    return true;

        try {
            if (a.isFinishing() || a.isDestroyed()) return false;
            if (a.getWindow() == null || a.getWindow().getDecorView() == null) return false;
            // Without a window token show() would fail with a bad-token error, so this returns
            // false and lets the caller retry.
            if (a.getWindow().getDecorView().getWindowToken() == null) return false;

            AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle("WARNING").setCancelable(false).setMessage(MSG)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try { d.dismiss(); } catch (Throwable ignored) {}
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try { a.finishAffinity(); } catch (Throwable ignored) {}
                            // After finishAffinity the process is ended outright as well.
                            try { System.exit(0); } catch (Throwable ignored) {}
                        }
                    });

            final AlertDialog dialog = b.create();
            dialog.show();

            // Green Continue text, red Exit text.
            try { dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface di) {
                    try { Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                          if (btn != null) btn.setTextColor(DialogButtonColors.GREEN); } catch (Throwable ignored) {}
                    try { Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                          if (btn != null) btn.setTextColor(DialogButtonColors.RED); } catch (Throwable ignored) {}
                }
            }); } catch (Throwable ignored) {}
            // The dialog is already shown, so also paint the buttons right away.
            try { Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                  if (btn != null) btn.setTextColor(DialogButtonColors.GREEN); } catch (Throwable ignored) {}
            try { Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                  if (btn != null) btn.setTextColor(DialogButtonColors.RED); } catch (Throwable ignored) {}

            // Set only after a successful show; every exception path above returns false and so
            // allows a retry.
            shown = true;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Immediate attempt (may no-op if window not ready yet). */
    public static void maybeShow(Activity a) {
        tryShowOnce(a);
    }

    /** Delayed + retrying attempt: keeps trying every 500 ms until ready or out of budget. */
    public static void scheduleAfter(final Activity a, long initialDelayMs) {
        if (a == null) return;

        // The check and the set of scheduled happen under the class lock so that only one retry
        // chain runs.
        synchronized (DisclaimerHelper.class) {
            if (shown) return;
            if (scheduled) return;
            scheduled = true;
        }

        final Handler h;
        try { h = new Handler(Looper.getMainLooper()); }
        catch (Throwable ignored) { scheduled = false; return; }

        h.postDelayed(new Runnable() {
            int tries = 0;
            @Override public void run() {
                if (shown) return;
                if (tryShowOnce(a)) return;

                tries++;
                // With 40 tries at 500 ms the chain gives up after about 20 s beyond the initial
                // delay.
                if (tries >= RETRY_BUDGET) {
                    scheduled = false; // allow a later scheduleAfter call
                    return;
                }
                try { h.postDelayed(this, 500); } catch (Throwable ignored) {}
            }
        }, Math.max(0L, initialDelayMs));
    }
}
