/*
 * Posted to the UI thread after a background check, it redraws a status TextView from the stored
 * results through UpdateChecker.refreshStatusView.
 */
package com.calbevex.compassdot.activities;

import android.app.Activity;
import android.widget.TextView;

public class UpdateCheckRefresher implements Runnable {
    private final Activity activity;
    private final TextView tv;
    public UpdateCheckRefresher(Activity activity, TextView tv) {
        this.activity = activity; this.tv = tv;
    }
    @Override public void run() { UpdateChecker.refreshStatusView(activity, tv); }
}
