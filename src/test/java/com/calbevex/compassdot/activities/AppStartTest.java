/*
 * Checks two start-up paths under Robolectric: the splash screen handing over to MainActivity,
 * after which one location report reaches GPSApplication, and the splash update check. That check
 * stays silent on its first look at the served file, and once the file changes it shows a prompt
 * whose positive button ends in an installer intent. Both tests watch activity starts through the
 * shadow application's queue of started intents and wait with await, which the other test classes
 * import as well.
 */
package com.calbevex.compassdot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.StandIns;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    /** Lets the main looper run (5 s of its time a second) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each advance, so one that already holds returns without
        // moving the clock; one that never holds fails after 400 rounds, that is 40 s of looper
        // time and at least 8 s of real time.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor only runs main-looper tasks that fall due, so the real sleep gives
            // background threads, such as a network answer, time to post their results.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Test
    public void splashStartsMainActivityAndTheAppTakesGpsFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GPSApplication);
        Device.install(app);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in a
        // one-element array, since a lambda can only capture effectively final locals.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertNotNull(main.findViewById(R.id.main));
        // After the activity come latitude, longitude and altitude, then speed and bearing, in the
        // order the wind tests pass them.
        Device.fix(main, 46.5, 7.9, 1500, 25f, 90f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.5, GPSApplication.getInstance().getCurrentLocationExtended().getLatitude(), 1e-9);
        assertTrue(GPSApplication.getInstance().hasBearingCached);
    }

    @Test
    public void changedServerFileIsOfferedAndUpdateStartsTheInstaller() throws Exception {
        Field url = SplashActivity.class.getDeclaredField("UPDATE_URL");
        url.setAccessible(true);
        // substring(1) drops the leading slash so resolve treats the path as relative to the
        // served folder; an absolute path would replace the folder.
        Path served = UpdateServer.folder().resolve(URI.create((String) url.get(null)).getPath().substring(1));
        Files.createDirectories(served.getParent());
        Files.write(served, "release 1".getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();

        // the first check only records what the server has
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The wait ends once the splash starts its next activity, and no prompt may be showing by
        // then.
        await(() -> shadowOf(app).getNextStartedActivity() != null);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        byte[] release2 = "release 2, a little longer".getBytes(StandardCharsets.UTF_8);
        Files.write(served, release2);
        // the answer comes after the splash shows, as over a network (the prompt needs the splash's window)
        System.setProperty("standin.latencyMs", "400");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Cleared in finally so no later test inherits the 400 ms delay, even when the wait
            // times out.
            System.clearProperty("standin.latencyMs");
        }
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        // Each call consumes one started intent, so starts that are not VIEW, such as the splash's
        // MainActivity launch, are passed over until the installer intent turns up.
        await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // (not closed: closing the provider's stream fails under Robolectric)
        byte[] downloaded = app.getContentResolver().openInputStream(install[0].getData()).readAllBytes();
        // Reading the download back through the content resolver shows the installer got the
        // second release, not the file of the first check.
        assertEquals(new String(release2, StandardCharsets.UTF_8), new String(downloaded, StandardCharsets.UTF_8));
    }
}
