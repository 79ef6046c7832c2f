/*
 * Robolectric tests of the Functions menu on MainActivity, GliderListActivity and WeatherActivity.
 * Each test starts with a device installed, a fix at 46.5 N 7.9 E and a set-up main screen. A
 * helper finds the "Functions" view by its text, clicks it and returns the resulting AlertDialog.
 * Rows are read from the dialog's list adapter, and an item is clicked by its row index. The tests
 * check which entries each screen offers, their order and colours, and what each pick starts,
 * finishes or toggles. The horizon is judged by ahrsView visibility together with
 * PendingAction.isAhrsActive.
 */
package com.calbevex.compassdot.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calbevex.compassdot.R;
import com.calbevex.compassdot.activities.MainActivity;
import com.calbevex.compassdot.activities.SettingsActivity;
import com.calbevex.compassdot.activities.TrackThermalActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.StandIns;

/** The Functions menu from the main screen, Map View and Weather View, each entry picked. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    public void start() {
        // The device and first fix are in place before the main screen's setup, so the screen
        // starts with a location.
        Device.install(app);
        Device.fix(app, 46.5, 7.9, 1500, 25f, 90f);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
    }

    /** The view showing this text on the activity's screen. */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = byText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static AlertDialog functions(Activity a) {
        // Throws if the activity shows no view with the text "Functions".
        byText(a.getWindow().getDecorView(), "Functions").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static List<String> rows(AlertDialog menu) {
        ListAdapter a = menu.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        // The first two characters of each item's text are dropped before comparing with the plain
        // labels.
        for (int i = 0; i < a.getCount(); i++) rows.add(a.getItem(i).toString().substring(2));
        return rows;
    }

    private static void pick(AlertDialog menu, String row) {
        // indexOf gives −1 for a label that isn't in the menu.
        shadowOf(menu).clickOnItem(rows(menu).indexOf(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Takes the next started intent off the application's queue, so each call sees a different
        // start. Returns null when nothing was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private boolean horizonShown() {
        return main.findViewById(R.id.ahrsView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mainScreenTogglesTheHorizonAndOpensTheOtherScreens() {
        AlertDialog menu = functions(main);
        assertEquals(Arrays.asList("Horizon View", "Map View", "Weather View", "Settings", "Support/Tutorial",
                "Cancel"), rows(menu));
        // Settings, Support and Cancel orange, the views cyan
        ListAdapter rows = menu.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            int colour = ((TextView) rows.getView(i, null, menu.getListView())).getCurrentTextColor();
            // The first three rows are expected in cyan and the rest in orange, so this check
            // depends on the row order asserted above.
            assertEquals(i < 3 ? 0xFF00FFFF : 0xFFFFA500, colour);
        }
        pick(menu, "Horizon View");
        assertTrue(horizonShown() && PendingAction.isAhrsActive(main));

        // with the horizon on, Performance View takes its place and turns it off
        menu = functions(main);
        // Turning the horizon on swaps the first row's label. The remaining rows stay in place.
        assertEquals(Arrays.asList("Performance View", "Map View", "Weather View", "Settings", "Support/Tutorial",
                "Cancel"), rows(menu));
        pick(menu, "Performance View");
        assertTrue(!horizonShown() && !PendingAction.isAhrsActive(main));

        pick(functions(main), "Map View");
        assertEquals(GliderListActivity.class.getName(), nextStarted());
        pick(functions(main), "Weather View");
        assertEquals(WeatherActivity.class.getName(), nextStarted());
        pick(functions(main), "Settings");
        assertEquals(SettingsActivity.class.getName(), nextStarted());
        // Cancel starts no activity, so the next intent is null.
        pick(functions(main), "Cancel");
        assertNull(nextStarted());

        // Support/Tutorial opens the same dialog as the info button, with the same message.
        pick(functions(main), "Support/Tutorial");
        AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(support.isShowing());
        TextView message = support.findViewById(R.id.messageTextView);
        assertTrue(message.getText().toString().startsWith("Watch a quick tutorial"));
    }

    @Test
    public void markedThermalAddsGoToTrackedThermal() {
        // the right half of Track Thermal marks the thermal here
        View track = main.findViewById(R.id.trackThermal);
        // A tap on the right quarter of the button, vertically centred, with an up event 80 ms
        // after the down event.
        float x = track.getWidth() * 0.75f, y = track.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog menu = functions(main);
        // Go To Tracked Thermal is inserted before Settings only once a thermal has been marked.
        assertEquals(Arrays.asList("Horizon View", "Map View", "Weather View", "Go To Tracked Thermal", "Settings",
                "Support/Tutorial", "Cancel"), rows(menu));
        pick(menu, "Go To Tracked Thermal");
        assertEquals(TrackThermalActivity.class.getName(), nextStarted());
        // The pick stores the target in GoToHelper, and the latitude is the 46.5 fix from start().
        assertEquals("Tracked Thermal", GoToHelper.get().label);
        assertEquals(46.5, GoToHelper.get().lat, 1e-6);
    }

    @Test
    public void mapViewReturnsToTheMainScreenWithTheHorizonOnOrOff() {
        // The main screen is paused before the map is set up, as it would be when covered by
        // another screen.
        mainScreen.pause();
        GliderListActivity map = Robolectric.buildActivity(GliderListActivity.class).setup().get();
        AlertDialog menu = functions(map);
        // Here the first two rows offer both views, and Map View is left out because the map is
        // the current screen.
        assertEquals(Arrays.asList("Horizon View", "Performance View", "Weather View", "Settings",
                "Support/Tutorial", "Cancel"), rows(menu));
        pick(menu, "Weather View");
        assertEquals(WeatherActivity.class.getName(), nextStarted());

        // Horizon View: the map closes and the main screen clicks its horizon toggle when it is back
        pick(functions(map), "Horizon View");
        assertTrue(map.isFinishing());
        mainScreen.resume();
        // Two hundred milliseconds lets the toggle click that the resumed main screen posts run
        // before the horizon is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(horizonShown());

        // Performance View: the main screen brought back to the top turns the horizon off
        mainScreen.pause();
        map = Robolectric.buildActivity(GliderListActivity.class).setup().get();
        pick(functions(map), "Performance View");
        assertTrue(map.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings the existing main screen to the top and delivers the
        // intent to it instead of creating a new one. The flags must match exactly.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        // The intent is delivered to the paused main screen before it resumes, and this turns the
        // horizon off.
        mainScreen.newIntent(back).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(!horizonShown());
    }

    @Test
    public void weatherViewOffersTheMapAndReturnsToTheHorizon() {
        mainScreen.pause();
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        AlertDialog menu = functions(weather);
        assertEquals(Arrays.asList("Horizon View", "Performance View", "Map View", "Settings",
                "Support/Tutorial", "Cancel"), rows(menu));
        pick(menu, "Map View");
        assertEquals(GliderListActivity.class.getName(), nextStarted());
        // Opening the map from here also finishes the weather screen.
        assertTrue(weather.isFinishing());

        weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        pick(functions(weather), "Horizon View");
        assertTrue(weather.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The Horizon View pick returns through an intent to the main screen, which shows the
        // horizon once it resumes.
        mainScreen.newIntent(back).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(horizonShown());
    }
}
