/*
 * Runs one object twice: on its own thread phase 0 builds the wind text, then it reposts itself to
 * the UI thread, where phase 1 writes that text into the dialog.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;

class DialogWxTask extends Thread {
    Activity act;
    AlertDialog dlg;
    String baseMsg;
    double lat, lon;
    String runways;
    int phase;
    String resultText;

    DialogWxTask(Activity a, AlertDialog d, String b, double la, double lo, String rw){
        act = a; dlg = d; baseMsg = b; lat = la; lon = lo; runways = rw; phase = 0;
    }

    @Override
    public void run(){
        if (phase == 0){
            resultText = WindyWxFetcher.buildWxText(lat, lon, runways);
            phase = 1;
            act.runOnUiThread(this);
            return;
        }

        try {
            // Skips the update when the dialog was dismissed while the fetch was running.
            if (dlg.isShowing()){
                dlg.setMessage(baseMsg + resultText);
            }
        } catch (Throwable ignored) {}
    }
}
