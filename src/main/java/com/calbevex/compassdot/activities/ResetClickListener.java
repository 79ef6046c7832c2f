/*
 * Handles a tap on the reset control: it flags the activity to recapture its roll and slip
 * offsets, zeroes the stored offsets and the smoothed slip value, and clears the slip-skid
 * indicator. When the tapped view is a Button, it is tinted green and a TintRestoreRunnable posted
 * to the main looper puts back the inactive tint 500 ms later.
 */
package com.calbevex.compassdot.activities;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.calbevex.compassdot.SlipSkidIndicatorView;

class ResetClickListener implements View.OnClickListener {
    final MainActivity activity;
    ResetClickListener(MainActivity act) { activity = act; }

    @Override public void onClick(View v) {
        // Full reset: request recapture of all offsets.
        activity.updateOffsets = true;
        activity.captureSlipOffset = true;
        activity.captureGravityRollOffset = true;
        // Zero the current offsets immediately.
        activity.gravityRollOffset = 0f;
        activity.slipSkidOffset = 0f;
        activity.slipSkidSmoothed = 0f;
        SlipSkidIndicatorView slipSkidIndicator = activity.slipSkidIndicator;
        // The indicator field can be null; the redraw is then skipped, but the offsets are still
        // reset.
        if (slipSkidIndicator != null)
            slipSkidIndicator.setValues(0f);
        if (v instanceof Button) {
            Button btn = (Button) v;
            // Visual feedback: briefly tint green
            btn.setBackgroundTintList(ColorStateList.valueOf(0xFF00AC00));
            new Handler(Looper.getMainLooper()).postDelayed(
                    new TintRestoreRunnable(this, btn), 500);
        }
    }
}
