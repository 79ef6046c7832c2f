/*
 * Launch screen that starts the update fingerprint reset, the splash gate and a background update
 * check, then after 1.5 s on the main looper tries to hand over to MainActivity. The handover is
 * skipped while SplashGate holds, and the fired flag lets run launch MainActivity at most once.
 */
package com.calbevex.compassdot.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calbevex.compassdot.horizon.SplashGate;
import com.calbevex.compassdot.horizon.UpdateFingerprintReset;

public class SplashActivity extends Activity implements Runnable {

    private static final String UPDATE_URL = "https://downloads.example/skycoach.apk";

    private static final long SAFETY_MS = 10_000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first accepted run, so later calls return at once.
     */
    private boolean fired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            UpdateFingerprintReset.ensure(this);
            SplashGate.setProceed(this);
            UpdateChecker.start(this, UPDATE_URL);
        } catch (Throwable t) { /* never block a launch */ }
        // Always scheduled, even if the setup calls above threw.
        mainHandler.postDelayed(this, 1500L);
    }

    @Override
    public void run() {
        // Something holds the splash open; stand down.
        if (SplashGate.shouldHold()) return;
        if (fired) return;
        fired = true;
        // Drops any delayed post of this runnable that is still pending.
        mainHandler.removeCallbacks(this);
        // Clears the update checker's callback, so a later fireDone runs nothing.
        try { UpdateChecker.onDone = null; } catch (Throwable t) { }
        if (isFinishing()) return;
        try {
            startActivity(new Intent(this, MainActivity.class));
        } catch (Throwable t) {
            // Worst case: nothing to launch; just finish so we never wedge.
        }
        // Finishing removes the splash from the back stack.
        finish();
    }
}
