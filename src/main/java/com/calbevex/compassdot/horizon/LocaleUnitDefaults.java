package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * First-run dynamic default for the unit preferences (varioUnit,
 * altimeterUnit, distanceUnit, windUnit). Idempotent: runs once per
 * install/preference-set, writes a flag, no-ops thereafter.
 *
 * Locale probe order:
 *   1. TelephonyManager.getNetworkCountryIso() / getSimCountryIso()
 *   2. Java Locale.getDefault().getCountry()
 * Any non-US value (including failure) → metric defaults.
 */
public final class LocaleUnitDefaults {
    private static final String FLAG = "locale_units_init_done";
    private LocaleUnitDefaults() {}

    public static void applyIfFirstRun(Context ctx) {
        if (ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            // This is the file name the default-preferences helper uses, so these keys land in the
            // app's main settings.
            SharedPreferences sp = app.getSharedPreferences(app.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
            if (sp.getBoolean(FLAG, false)) return;

            // Distinguish a genuine first install from an update
            // over an older version. For existing users the unit
            // prefs may not be set, so we'd otherwise replace their
            // effective selection with locale-based defaults.
            if (!isFreshInstall(app)) {
                sp.edit().putBoolean(FLAG, true).apply();
                return;
            }

            boolean us = isUnitedStates(app);
            SharedPreferences.Editor e = sp.edit();
            // Only populate keys that aren't already set, so an
            // existing user choice is never overwritten.
            if (!sp.contains("varioUnit"))
                e.putString("varioUnit", us ? "knots" : "meters");
            if (!sp.contains("altimeterUnit"))
                e.putString("altimeterUnit", us ? "feet" : "meters");
            if (!sp.contains("distanceUnit"))
                e.putString("distanceUnit", us ? "miles" : "km");
            if (!sp.contains("windUnit"))
                e.putString("windUnit", us ? "knots" : "KPH");
            // The flag is written even when every key was already set, so later calls return
            // early.
            e.putBoolean(FLAG, true);
            e.apply();
        } catch (Throwable ignored) {
        }
    }

    // True when the package's lastUpdateTime matches firstInstallTime
    // (within 10 seconds).
    private static boolean isFreshInstall(Context ctx) {
        try {
            android.content.pm.PackageInfo pi = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            // The 10-second window allows for small gaps between the two timestamps on a first
            // install; any failure counts as an update.
            return Math.abs(pi.lastUpdateTime - pi.firstInstallTime) < 10_000L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isUnitedStates(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String net = tm.getNetworkCountryIso();
                // Network country wins over SIM country; only 2-letter codes are accepted, and
                // empty values fall through to the next source.
                if (net != null && net.length() == 2) return net.equalsIgnoreCase("us");
                String sim = tm.getSimCountryIso();
                if (sim != null && sim.length() == 2) return sim.equalsIgnoreCase("us");
            }
        } catch (Throwable ignored) {}
        try {
            String c = java.util.Locale.getDefault().getCountry();
            if (c != null && c.length() == 2) return c.equalsIgnoreCase("us");
        } catch (Throwable ignored) {}
        return false;
    }
}
