/*
 * Checks LocaleUnitDefaults.applyIfFirstRun against the default shared preferences. With a German
 * network country it seeds metric vario, altimeter and wind units but leaves a distance unit
 * already set. When the package's last update is later than its first install, it seeds no unit
 * yet still writes the done flag.
 */
package com.calbevex.compassdot.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit defaults of a first run (the US case runs at every test's app start, see SettingsActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class LocaleUnitDefaultsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void outsideTheUsTheUnitsAreMetricButAChoiceAlreadyMadeStays() {
        // Each test clears the preferences first, so only what it puts in is present; here a
        // distance unit is already chosen.
        sp.edit().clear().putString("distanceUnit", "miles").commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        LocaleUnitDefaults.applyIfFirstRun(app);
        assertEquals("meters", sp.getString("varioUnit", null));
        assertEquals("meters", sp.getString("altimeterUnit", null));
        assertEquals("miles", sp.getString("distanceUnit", null));
        assertEquals("KPH", sp.getString("windUnit", null));
    }

    @Test
    public void anUpdateOverAnOlderVersionSeedsNothing() {
        sp.edit().clear().commit();
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The last update is one day (86,400,000 ms) after the first install, so the run looks
        // like an update, not a fresh install.
        pi.lastUpdateTime = pi.firstInstallTime + 86_400_000L;
        LocaleUnitDefaults.applyIfFirstRun(app);
        assertFalse(sp.contains("altimeterUnit"));
        assertTrue(sp.getBoolean("locale_units_init_done", false));
    }
}
