package com.calbevex.compassdot.horizon;

import android.widget.Toast;

/**
 * Tiny Runnable that shows a Toast again.
 */
public class ToastReshow implements Runnable {
    private final Toast t;
    public ToastReshow(Toast t) { this.t = t; }
    @Override public void run() {
        // A failing show is swallowed so that a posted reshow can never crash the caller.
        try { t.show(); } catch (Throwable ignore) {}
    }
}
