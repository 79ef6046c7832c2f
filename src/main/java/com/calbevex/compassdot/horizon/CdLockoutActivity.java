package com.calbevex.compassdot.horizon;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The contest director's lockout screen, opened from Settings: the lock or unlock menu, or the
 * error view if building it fails.
 */
public class CdLockoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the menu, errors included, shows the error view instead of
        // closing the activity.
        try {
            CdLockoutMenu.show(this);
        } catch (Throwable t) {
            CdLockoutCrashGuard.showError(this, t);
        }
    }
}
