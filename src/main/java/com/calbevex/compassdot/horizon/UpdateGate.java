package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Decision helper for {@link UpdateChecker}'s server-fingerprint dedup gate.
 *
 * <p>When no baseline exists yet, the fingerprint is seeded as the baseline
 * instead of prompting. Otherwise a changed server fingerprint is stored as
 * pending and a prompt is requested.
 */
public final class UpdateGate {
    private UpdateGate() {}

    private static final String PREFS = "update_check";
    private static final String K_SEEN = "lastSeenServerFingerprint";
    private static final String K_PENDING = "pendingServerFingerprint";
    private static final String K_BASELINED = "baselineInitialized";

    /**
     * Decide whether the caller should prompt the user.
     *
     * @return {@code true} → the fingerprint was stored as
     *         {@code pendingServerFingerprint} and the user should be prompted;
     *         {@code false} → caller should no-op.
     */
    public static boolean shouldPrompt(Activity a, String fp) {
        try {
            // A null or empty fingerprint never prompts and leaves the stored state untouched.
            if (a == null || fp == null || fp.length() == 0) return false;
            SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            boolean baselined = p.getBoolean(K_BASELINED, false);
            String lastSeen = p.getString(K_SEEN, "");
            // An empty lastSeen is treated the same as having no baseline.
            if (lastSeen == null) lastSeen = "";
            if (!baselined && lastSeen.length() == 0) {
                // First check ever — seed baseline, do NOT prompt.
                p.edit()
                        .putBoolean(K_BASELINED, true)
                        .putString(K_SEEN, fp)
                        .remove(K_PENDING)
                        .apply();
                return false;
            }
            if (!baselined) {
                // A seen fingerprint exists without the baseline flag: mark
                // baselined, then compare as usual.
                p.edit().putBoolean(K_BASELINED, true).apply();
            }
            // Only a change from lastSeen prompts. lastSeen is not updated here, so the same new
            // fingerprint keeps prompting until the caller records it as seen.
            if (lastSeen.equals(fp)) return false;
            p.edit().putString(K_PENDING, fp).apply();
            return true;
        } catch (Throwable ignore) {
            // Treat any throwable as "no prompt".
            return false;
        }
    }
}
