/*
 * Checks a download URL for a newer build and offers to install it. A static start spawns a thread
 * whose instance has serverMtime 0; that instance sends an HTTP HEAD request and stores a
 * fingerprint of ETag, content length and Last-Modified in the update_check preferences. It then
 * either posts a second instance with nonzero serverMtime to the UI thread to show the update
 * dialog, or ends the round. The no-prompt, failure and dialog-answer paths call fireDone, which
 * runs and clears the static onDone callback; SplashGate is marked done after the request and is
 * armed and released around the dialog.
 */
package com.calbevex.compassdot.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calbevex.compassdot.horizon.ApkUpdater;
import com.calbevex.compassdot.horizon.DialogButtonColors;
import com.calbevex.compassdot.horizon.SplashGate;
import com.calbevex.compassdot.horizon.UpdateCheckerGate;
import com.calbevex.compassdot.horizon.UpdateGate;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateChecker implements Runnable, DialogInterface.OnClickListener {

    private final Activity   activity;
    private final String     url;
    private final TextView   statusView;   // nullable
    private final long       serverMtime;  // 0 = background check, nonzero = show the update prompt

    // Run once when the check round finishes, then cleared.
    public static Runnable onDone = null;

    // -- One-shot background HEAD check without a status view --
    public static void start(Activity activity, String url) {
        start(activity, url, null);
    }

    // -- Wire the status view and check button of the info dialog --
    public static void bindInfoDialog(Activity activity, View dialogView, String url) {
        try {
            // findViewWithTag matches views whose tag equals the given string.
            TextView statusView = dialogView.findViewWithTag("updateStatusText") instanceof TextView
                    ? (TextView) dialogView.findViewWithTag("updateStatusText") : null;
            View btnView = dialogView.findViewWithTag("updateCheckBtn");
            Button checkBtn = (btnView instanceof Button) ? (Button) btnView : null;
            // Returns silently if either tagged view is missing from the dialog layout.
            if (statusView == null || checkBtn == null) return;
            refreshStatusView(activity, statusView);
            checkBtn.setOnClickListener(new UpdateCheckBtnListener(activity, url, statusView));
        } catch (Throwable ignored) {}
    }

    // -- Core start: runs on a background thread --
    public static void start(Activity activity, String url, TextView statusView) {
        try {
            // Each call spawns a new thread; overlapping calls are not merged.
            new Thread(new UpdateChecker(activity, url, statusView, 0L)).start();
        } catch (Throwable ignored) {}
    }

    public static void fireDone() {
        // The callback is copied and cleared before it runs, so one assignment runs at most once
        // even if the callback calls fireDone again.
        try { if (onDone != null) { Runnable r = onDone; onDone = null; r.run(); } } catch (Throwable ignored) {}
    }

    private UpdateChecker(Activity a, String url, TextView sv, long mtime) {
        this.activity = a; this.url = url; this.statusView = sv; this.serverMtime = mtime;
    }

    @Override
    public void run() {
        // serverMtime only selects the mode here: 0 means the background check, and any nonzero
        // value means the prompt.
        if (serverMtime != 0L) {        // posted to the UI thread by the background check
            showUpdatePrompt();
            return;
        }
        checkInBackground();
    }

    // HEAD request, store the fingerprint, then prompt if the gate says so
    private void checkInBackground() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            // Connect and read each time out after 8 s; a timeout lands in the catch path.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.connect();
            String etag = conn.getHeaderField("ETag");
            int    len  = conn.getContentLength();
            long   mt   = conn.getLastModified();
            conn.disconnect();
            // A missing ETag gives an empty part, an unknown length gives -1 and a missing
            // Last-Modified gives 0; with none of them the fingerprint is "|-1|0".
            String fp = (etag != null ? etag : "") + "|" + len + "|" + mt;
            SharedPreferences sp = activity.getSharedPreferences("update_check", Activity.MODE_PRIVATE);
             sp.edit()
                    .putLong  ("lastCheckedTimestamp", System.currentTimeMillis())
                    .putString("serverFingerprintAtLastCheck", fp)
                    .putLong  ("serverMtimeAtLastCheck", mt)
                    .apply();
            // The new instance has no status view and a nonzero serverMtime, so its run goes
            // straight to showUpdatePrompt on the main thread.
            if (UpdateGate.shouldPrompt(activity, fp)) {
                UpdateChecker uc = new UpdateChecker(activity, url, null, 1L);
                activity.runOnUiThread(uc);
            } else {
                // No prompt means the round ends here.
                fireDone();
            }
            // Marked after the prompt is posted or the round has ended.
            SplashGate.markBgDone();
            // Refresh the status text if one was given
            if (statusView != null)
                activity.runOnUiThread(new UpdateCheckRefresher(activity, statusView));
        } catch (Throwable ignored) {
            // On failure the round still ends and the status text is refreshed.
            SplashGate.markBgDone();
            // A failure ends the round just like a check that finds no update.
            fireDone();
            if (statusView != null)
                activity.runOnUiThread(new UpdateCheckRefresher(activity, statusView));
        } // Silent fail: no connectivity, bad URL, whatever

    }

    // -- Main thread: UI --

    private void showUpdatePrompt() {
        // Only show when the gate allows it
        if (!UpdateCheckerGate.okToShow(activity)) { fireDone(); return; }
        try {
            // Hold the splash open ONLY while the user decides
            SplashGate.arm();
            // The dialog is not cancelable, so the only way out is a button, which runs onClick
            // and releases the splash gate.
            AlertDialog d = new AlertDialog.Builder(activity)
                    .setTitle("New version available")
                    .setMessage("A newer SkyCoach build is available. Update now?")
                    .setPositiveButton("Update", this)
                    .setNegativeButton("Ignore", this)
                    .setCancelable(false)
                    .show();
            // Painted after show(), once the dialog's buttons exist.
            DialogButtonColors.paintPosNeg(d,
                    DialogButtonColors.GREEN, DialogButtonColors.RED);   // green Update / red Ignore
        } catch (Throwable ignored) {}
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // User made a decision: open the gate either way.
        SplashGate.release();
        try {
            // Ignore only releases the gate and ends the round; no fingerprint is updated.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Mark the pending fingerprint as seen before downloading.
                SharedPreferences sp = activity.getSharedPreferences("update_check", Activity.MODE_PRIVATE);
                // A pending fingerprint is promoted only when one is stored; putString with null
                // then removes the pending key.
                String pendingFp = sp.getString("pendingServerFingerprint", null);
                if (pendingFp != null) sp.edit().putString("lastSeenServerFingerprint", pendingFp)
                                              .putString("pendingServerFingerprint", null).apply();
                // The download starts only after the fingerprint is marked as seen.
                ApkUpdater.start(activity, url);
            }
        } catch (Throwable ignored) {
            // If marking or starting the download throws, the method returns without calling
            // fireDone.
            return;
        }
        fireDone();
    }

    // -- Status helper --

    public static void refreshStatusView(Activity activity, TextView tv) {
        try {
            if (tv == null) return;
            String msg;
            if (activity == null) return;
            SharedPreferences sp = activity.getSharedPreferences("update_check", Activity.MODE_PRIVATE);
            // A timestamp of 0 means no check has finished yet, which gives "Not yet checked".
            long   ts     = sp.getLong  ("lastCheckedTimestamp", 0L);
            String atCheck = sp.getString("serverFingerprintAtLastCheck", null);
            String atLast  = sp.getString("lastSeenServerFingerprint",    null);
            if (ts == 0L) {
                msg = "Not yet checked";
            } else {
                String date = new SimpleDateFormat("MM/dd/yyyy").format(new Date(ts));
                // An update shows only when both fingerprints exist and differ; if none has been
                // seen yet, the text reads "Up to date". The date uses MM/dd/yyyy in the default
                // time zone.
                boolean changed = atCheck != null && atLast != null && !atCheck.equals(atLast);
                msg = (changed ? "Update available, last checked " : "Up to date, last checked ") + date;
            }
            tv.setText(msg);
        } catch (Throwable ignored) {}
    }

}
