package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.widget.TextView;

/* Two-phase runnable: phase 0 builds the text on the background thread,
   phase 1 runs on the UI thread and shows it in the label. */
class WindsAloftLoader extends Thread {
    Activity activity;
    TextView label;
    double latitude;
    double longitude;
    String baseLabel;
    String resultText;
    int phase;

    WindsAloftLoader(Activity activity, TextView label, double latitude,
                     double longitude, String baseLabel) {
        this.activity = activity;
        this.label = label;
        this.latitude = latitude;
        this.longitude = longitude;
        this.baseLabel = baseLabel;
        this.phase = 0;
    }

    @Override
    public void run() {
        // The same object runs twice: first on this thread to fetch, then on the UI thread via
        // runOnUiThread. phase is set before posting so the second run takes the display branch.
        if (phase == 0) {
            resultText = WindsAloftFetcher.buildText(latitude, longitude);
            phase = 1;
            activity.runOnUiThread(this);
            return;
        }
        try {
            String text = resultText;
            // An empty result, which is what a failed fetch returns, leaves the label unchanged.
            if (text != null && text.length() > 0) {
                CharSequence cs = WindLevelLink.colorize(
                    baseLabel + text, activity);
                label.setText(cs);
                WindLevelLink.attachMovement(label);
            }
        } catch (Throwable ignored) {
            /* never crash the activity from the wind overlay */
        }
    }
}
