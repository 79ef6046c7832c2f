/*
 * Tests the settings screen as MainActivity's settings button opens it, and what its entries do:
 * the menu trigger and Up, the integer check on the Therm Bank value, the units seeded on first
 * run, the turn lock with a PIN across a simulated restart, the checklist viewer and editor, the
 * glider model shortcut to the speed-to-fly dialog, choosing a paired Bluetooth device, and
 * terrain tile prefetch. openSettings follows the intent the button starts, and find locates
 * widgets by type and leading text. Static singletons such as FlarmBridge.instance and
 * CdLock.CACHED live on across tests in the process, so tests reset them by reflection.
 */
package com.calbevex.compassdot.activities;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.horizon.CdLock;
import com.calbevex.compassdot.horizon.CdLockoutActivity;
import com.calbevex.compassdot.horizon.FlarmBridge;
import com.calbevex.compassdot.horizon.MenuExtras;
import com.calbevex.compassdot.horizon.TerrainTileCache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import standin.Device;
import standin.FlarmDevice;
import standin.StandIns;

/** The settings screen as the app opens it, and what its entries open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Settings as the main screen's button opens it. */
    private SettingsActivity.SettingsFragment openSettings() {
        // The settings button's intent is taken from the started-activity queue and must name
        // SettingsActivity before the activity is built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingButton).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The fragment is looked up in the R.id.settings container of the activity just built.
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Intent nextStarted() {
        // Consumes the intent it returns, so each started activity can be checked only once.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The first view under root of the type whose text starts with the given one. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        // Depth first, parent before children in order; an empty prefix matches every view of the
        // type, so find(root, EditText.class, "") returns the first EditText.
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(text)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static View shownDialog() {
        // Idling first lets a dialog posted to the main looper show before the latest one is read;
        // with no dialog at all, d is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    @Test
    public void opensFromTheMainScreenAndTheMenuTriggerAndUpReturns() {
        SettingsActivity.SettingsFragment f = openSettings();
        SettingsActivity settings = (SettingsActivity) f.requireActivity();
        // The menu trigger on settings is expected to start another SettingsActivity.
        MenuExtras.settingsTrigger(settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Up is shown in the action bar, and clicking home finishes the screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void thermBankTakesOnlyAnInteger() {
        EditTextPreference bank = openSettings().findPreference("therm_bank_val");
        assertEquals("Therm Bank value (45)", bank.getSummary());
        assertTrue(bank.callChangeListener("-12"));
        assertEquals("Therm Bank value (-12)", bank.getSummary());
        // "3000000000" exceeds the int maximum of 2147483647 and is rejected along with a decimal,
        // letters and the empty string; the summary keeps -12.
        for (String bad : new String[] {"4.5", "abc", "", "3000000000"}) assertFalse(bad, bank.callChangeListener(bad));
        assertEquals("Therm Bank value (-12)", bank.getSummary());
    }

    @Test
    public void firstRunSeedsTheUnitsThatSettingsShowsAndChanges() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // the test device is in the US
        assertEquals("feet", sp.getString("altimeterUnit", null));
        ListPreference distance = openSettings().findPreference("distanceUnit");
        assertEquals("miles", distance.getValue());
        assertTrue(distance.callChangeListener("km"));
        // callChangeListener only asks the listener, so the value is stored by setValue.
        distance.setValue("km");
        assertEquals("km", sp.getString("distanceUnit", null));
        assertEquals("km", distance.getSummary());
    }

    @Test
    public void turnLockWithAPinHoldsAfterARestartUntilTheRightPin() throws Exception {
        openSettings().findPreference("cd_ahrs_pref").performClick();
        Intent next = nextStarted();
        assertEquals(CdLockoutActivity.class.getName(), next.getComponent().getClassName());
        CdLockoutActivity lock = Robolectric.buildActivity(CdLockoutActivity.class, next).setup().get();
        View screen = lock.findViewById(android.R.id.content);
        find(screen, CheckBox.class, "Standard Disable AHRS").setChecked(false);
        find(screen, CheckBox.class, "Optional Disable Turn/Bank").setChecked(true);
        // The first EditText on the lock screen takes the PIN 4711.
        find(screen, EditText.class, "").setText("4711");
        find(screen, TextView.class, "Lock It").performClick();
        assertTrue(lock.isFinishing());
        assertTrue(CdLock.isTurnLockedFast());
        assertFalse(CdLock.isAhrsLockedFast());

        // a new process: nothing cached until the app's start
        Field cached = CdLock.class.getDeclaredField("CACHED");
        cached.setAccessible(true);
        // Setting CACHED to null makes isTurnLockedFast read false until the application's
        // onCreate runs again.
        cached.set(null, null);
        assertFalse(CdLock.isTurnLockedFast());
        app.onCreate();
        assertTrue(CdLock.isTurnLockedFast());

        // Built with no intent while the lock holds, the activity is expected to show the unlock
        // screen.
        CdLockoutActivity unlock = Robolectric.buildActivity(CdLockoutActivity.class).setup().get();
        screen = unlock.findViewById(android.R.id.content);
        assertNotNull(find(screen, TextView.class, "CD UNLOCK"));
        find(screen, EditText.class, "").setText("1234");
        find(screen, TextView.class, "Unlock").performClick();
        // A wrong PIN leaves the screen open and the lock in place.
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        assertTrue(CdLock.isTurnLockedFast());
        // The field is found by "1234" now, as its text begins with the wrong PIN typed before.
        find(screen, EditText.class, "1234").setText("4711");
        find(screen, TextView.class, "Unlock").performClick();
        assertTrue(unlock.isFinishing());
        assertFalse(CdLock.isTurnLockedFast());
    }

    @Test
    public void checklistEntryViewsAndEditsTheTakeoffList() {
        Preference entry = openSettings().findPreference("checklist_prefs");
        Preference.OnPreferenceClickListener listener = entry.getOnPreferenceClickListener();
        // Object's methods answer without opening anything
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(listener.equals(listener));
        assertFalse(listener.equals(null));
        assertEquals(listener.hashCode(), listener.hashCode());
        assertNotNull(listener.toString());
        // Calling Object's methods on the listener must leave the latest dialog the same instance,
        // so none opened.
        assertSame(before, ShadowDialog.getLatestDialog());

        entry.performClick();
        // Each step opens a new dialog: the Takeoff list, its viewer, the editor, and after Save
        // the viewer again with the edited text.
        find(shownDialog(), TextView.class, "\u2023Takeoff").performClick();
        View viewer = shownDialog();
        assertNotNull(find(viewer, TextView.class, "1. Power\n2. Belts"));
        find(viewer, TextView.class, "\u2023Edit").performClick();
        View editor = shownDialog();
        find(editor, EditText.class, "1. Power").setText("1. Harness\n2. Canopy");
        find(editor, TextView.class, "\u2023Save").performClick();
        assertNotNull(find(shownDialog(), TextView.class, "1. Harness\n2. Canopy"));
    }

    @Test
    public void gliderModelReturnsToTheMainScreenWithTheSpeedToFlyDialog() {
        SettingsActivity.SettingsFragment f = openSettings();
        f.findPreference("glider_model").performClick();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The glider model entry is expected to bring MainActivity to the front and finish
        // settings.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(f.requireActivity().isFinishing());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Built from that intent, MainActivity is expected to show the dialog holding
        // gliderSpinner.
        assertNotNull(shownDialog().findViewById(R.id.gliderSpinner));
    }

    @Test
    public void bluetoothEntryListsThePairedDevicesAndStoresTheChoice() throws Exception {
        Field instance = FlarmBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);   // the bridge keeps the context of the test that made it
        // The object pair returns is closed straight away; only the pairing is needed for the
        // picker.
        FlarmDevice.pair(app, "S10", "00:11:22:33:44:55", StandIns.data().resolve("flarm.txt")).close();
        Preference bt = openSettings().findPreference("bt_flarm_enabled");
        bt.performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Each item reads name, two spaces, then the address in brackets.
        assertEquals("S10  (00:11:22:33:44:55)", picker.getListView().getAdapter().getItem(0).toString());
        shadowOf(picker).clickOnItem(0);
        // The click's work is posted; idling runs it before the stored address and summary are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11:22:33:44:55", FlarmBridge.getInstance(app).getSelectedMac());
        assertTrue(bt.getSummary().toString().endsWith("Chosen: S10  (00:11:22:33:44:55)"));
    }

    @Test
    public void prefetchWaitsForAFixThenDownloadsTheTerrainTilesAroundThePosition() throws Exception {
        Device.install(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefetch_distance_mi", "5").commit();
        SettingsActivity.SettingsFragment f = openSettings();
        f.findPreference("prefetch_now").performClick();
        // Without a position yet, the first click only shows this toast.
        assertEquals("No GPS fix yet — try again in a moment", ShadowToast.getTextOfLatestToast());
        Device.fix(app, 46.5, 7.9, 1500, 25f, 90f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.5, GPSApplication.getInstance().getCurrentLocationExtended().getLatitude(), 1e-9);

        f.findPreference("prefetch_now").performClick();
        // 5 mi at 46.5 deg reaches 1 tile of z11 each way
        assertEquals("Prefetching 9 terrain tiles (5 mi radius)", ShadowToast.getTextOfLatestToast());
        TerrainTileCache cache = TerrainTileCache.getInstance(app);
        Field loaded = TerrainTileCache.class.getDeclaredField("heights");
        loaded.setAccessible(true);
        // The private heights map is read by reflection; keys take the form zoom/x/y, such as
        // "11/1068/724".
        Map<?, ?> heights = (Map<?, ?>) loaded.get(cache);
        int cx = 1068, cy = 724;   // the tile of 46.5 N 7.9 E at z11
        await(() -> {
            // The map is read under the cache's lock, as tiles arrive on other threads while await
            // sleeps.
            synchronized (cache) {
                // x runs 1067..1069 and y 723..725, the nine keys the toast promised.
                for (int x = cx - 1; x <= cx + 1; x++) {
                    for (int y = cy - 1; y <= cy + 1; y++) {
                        if (!heights.containsKey("11/" + x + "/" + y)) return false;
                    }
                }
            }
            return true;
        });
        // the Jungfrau, and Lauterbrunnen on the valley floor below it
        assertEquals(4158, cache.getElevationMeters(46.5367, 7.9625), 40);
        assertEquals(795, cache.getElevationMeters(46.5935, 7.9091), 40);
    }
}
