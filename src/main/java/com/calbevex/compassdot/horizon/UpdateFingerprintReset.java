package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * One-shot reset of the update-check fingerprint dedup keys, so the next
 * update check does not treat the server fingerprint as already seen.
 */
public final class UpdateFingerprintReset {
    private UpdateFingerprintReset() {}

    /**
     * The prefs file and key names must match those UpdateGate uses, or the reset would miss them.
     */
    private static final String PREFS = "update_check";
    /** Marks that the reset has run. */
    private static final String FLAG  = "fingerprintReset_v80jDZ";

    /** Idempotent: runs only once, guarded by FLAG. */
    public static void ensure(Activity a) {
        if (a == null) return;
        try {
            SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            // The flag is set in the same edit that removes the keys, so the reset runs at most
            // once per install. A failed write leaves it to run again.
            if (p.getBoolean(FLAG, false)) return;
            // Drop ONLY the dedup keys; other update-check prefs stay intact.
            p.edit()
                .remove("lastSeenServerFingerprint")
                .remove("pendingServerFingerprint")
                .putBoolean(FLAG, true)
                .apply();
        } catch (Throwable ignore) {
            // Best-effort. If prefs throws we let the app continue.
        }
    }
}
