/*
 * Starts a manual update check from the info dialog's button: it shows "Checking..." and then
 * starts a background round bound to the same TextView, which replaces that text when the round
 * ends.
 */
package com.calbevex.compassdot.activities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class UpdateCheckBtnListener implements View.OnClickListener {
    private final Activity activity;
    private final String url;
    private final TextView statusView;
    public UpdateCheckBtnListener(Activity activity, String url, TextView statusView) {
        this.activity = activity; this.url = url; this.statusView = statusView;
    }
    @Override public void onClick(View v) {
        // Any failure, including a null status view, is swallowed so the click cannot crash.
        try {
            statusView.setText("Checking...");
            UpdateChecker.start(activity, url, statusView);
        } catch (Throwable ignored) {}
    }
}
