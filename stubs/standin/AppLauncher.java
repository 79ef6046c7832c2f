// The start command: runs the app in Robolectric, its host here (see README). Not part of the app.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.calbevex.compassdot.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Launches SplashActivity as the launcher does, follows the activities it starts until MainActivity shows, plays
 * the input file {@code -Dinput=...} (GPS fixes and sensor readings, see {@link Device}) if one is given, taps the view
 * {@code -Dtap=<id name>} if one is given, and saves a screenshot of the screen shown to {@code target/screenshots/app.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        StandIns.ensureStarted();
        String traffic = System.getProperty("traffic", "");
        if (!traffic.isEmpty()) OgnTraffic.start(OgnTraffic.read(Path.of(traffic)), 1_000);
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        String flarm = System.getProperty("flarm", "");
        if (!flarm.isEmpty()) {   // -Dflarm=<NMEA file>: a FLARM the user paired and chose in Settings before
            FlarmDevice.pair(app, "FLARM", "00:11:22:33:44:55", Path.of(flarm));
            com.calbevex.compassdot.horizon.FlarmBridge.getInstance(app).setSelectedDevice("00:11:22:33:44:55", "FLARM");
        }
        for (String key : System.getProperty("pref", "").split(",")) {   // -Dpref=<key>: a switch the user turned on
            if (!key.isEmpty()) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
        }
        Activity shown = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shown = follow(app, shown, 15_000);
        Dialog warning = ShadowDialog.getLatestDialog();   // the user reads the startup WARNING and continues
        if (warning instanceof android.app.AlertDialog && warning.isShowing()) {
            ((android.app.AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String input = System.getProperty("input", "");
        if (!input.isEmpty()) {
            Activity[] current = {shown};
            Device.tapper = act -> {   // the user on the screen shown: taps a view, touches a point, takes a screenshot
                Activity a = current[0];
                try {
                    if (act[0].equals("tap")) a.findViewById(a.getResources().getIdentifier(act[1], "id", a.getPackageName())).performClick();
                    else if (act[0].equals("touch")) touch(a, Float.parseFloat(act[1]), Float.parseFloat(act[2]));
                    else screenshot(a, Path.of("target", "screenshots", act[1] + ".png"));
                    return current[0] = follow(app, a, 2_000);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            Device.play(shown, Path.of(input));
            shown = follow(app, current[0], 2_000);
        }
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {   // -Dtap=<view id name>: the user taps that view on the screen shown
            shown.findViewById(shown.getResources().getIdentifier(tap, "id", shown.getPackageName())).performClick();
            shown = follow(app, shown, 2_000);
        }
        if (!traffic.isEmpty()) shown = follow(app, shown, 25_000);   // the user watches the traffic a while (a thermal scan each 10 s)
        Path png = Path.of("target", "screenshots", "app.png");
        screenshot(shown, png);
        System.out.println("[app] showing " + shown.getClass().getName() + "; screenshot " + png.toAbsolutePath());
    }

    /** Lets the main looper run, starting each activity the shown one starts, as the system would. */
    static Activity follow(Application app, Activity shown, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame(shown);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(c, next).setup().get();
                end = System.currentTimeMillis() + 1_000;
            }
            Thread.sleep(20);
        }
        return shown;
    }

    /** Draws the shown screen as the device does each frame: views that place things by what they drew see it. */
    static void frame(Activity shown) {
        View root = shown.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) draw(shown.getWindow());
    }

    /** The window the user sees (a dialog over the screen, else the screen), its views laid out. */
    static Window window(Activity activity) {
        Window window = activity.getWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();   // a dialog over the screen is what the user sees
        if (dialog != null && dialog.isShowing() && openedOver(dialog, activity)) window = dialog.getWindow();
        View root = window.getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 2340;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        return window;
    }

    /** Whether the dialog was opened over this activity (not over one the user has left). */
    static boolean openedOver(Dialog dialog, Activity activity) {
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && c != activity) c = ((ContextWrapper) c).getBaseContext();
        return c == activity;
    }

    /** The window's pixels, drawn as the phone's GPU draws them (each view on a canvas of its own size). */
    static Bitmap draw(Window window) {
        View root = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        PixelCopy.request(window, bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        return bitmap;
    }

    /** A finger's tap at pixel (x, y) of the screenshot: down and up on the window the user sees, as drawn. */
    static void touch(Activity activity, float x, float y) {
        Window window = window(activity);
        draw(window);
        long t = SystemClock.uptimeMillis();
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void screenshot(Activity activity, Path png) throws Exception {
        Bitmap bitmap = draw(window(activity));
        Files.createDirectories(png.getParent());
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
