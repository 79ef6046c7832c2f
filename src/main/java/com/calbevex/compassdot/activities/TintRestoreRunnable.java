/*
 * Puts a button's background tint back to the inactiveButton color resource. ResetClickListener
 * posts it 500 ms after tinting green, and the resources are read through that listener's
 * activity.
 */
package com.calbevex.compassdot.activities;

import android.content.res.ColorStateList;
import android.widget.Button;

import com.calbevex.compassdot.R;

class TintRestoreRunnable implements Runnable {
    final ResetClickListener listener;
    final Button btn;

    TintRestoreRunnable(ResetClickListener listener, Button btn) {
        this.listener = listener;
        this.btn = btn;
    }

    @Override public void run() {
        // A null button is skipped.
        if (btn != null)
            btn.setBackgroundTintList(
                    ColorStateList.valueOf(
                            listener.activity.getResources().getColor(R.color.inactiveButton)
                    )
            );
    }
}
