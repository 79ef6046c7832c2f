/*
 * Robolectric tests of the warning dialog that MainActivity shows at start, and of the support
 * dialog opened from its info button. Before each test, reflection clears DisclaimerHelper's
 * static "shown" and "scheduled" flags, so every test behaves like a fresh app process. The
 * support test writes a file into the UpdateServer folder at the path taken from SplashActivity's
 * UPDATE_URL. It then presses the dialog's check button three times: once normally, once with TLS
 * made to fail, and once after the file changes. After each press it reads the status text.
 */
package com.calbevex.compassdot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.calbevex.compassdot.R;
import com.calbevex.compassdot.horizon.DisclaimerHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import standin.StandIns;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    /** Each test is a new process for the app: the disclaimer's once-per-process flags start cleared. */
    @Before
    public void newProcess() throws Exception {
        // setBoolean with a null target works only because both fields are static. An instance
        // field would throw here.
        for (String flag : new String[]{"shown", "scheduled"}) {
            Field f = DisclaimerHelper.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
    }

    @Test
    public void disclaimerShowsOncePerProcessAndContinueDismissesIt() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The warning may be posted after setup returns, so await polls for it instead of
        // asserting straight away.
        AppStartTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("WARNING", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal posted by the click before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());

        // the main screen again in the same process: no second warning
        Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of looper time gives any scheduled warning the chance to appear.
        // assertSame then shows that the latest dialog is still the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoButtonOpensSupportDialogWhoseCheckReportsTheServersFile() throws Exception {
        java.lang.reflect.Field url = SplashActivity.class.getDeclaredField("UPDATE_URL");
        url.setAccessible(true);
        // The URL's path loses its leading slash through substring(1) and is resolved inside the
        // served folder. For example, "/x/y" becomes folder/x/y.
        Path served = UpdateServer.folder().resolve(java.net.URI.create((String) url.get(null)).getPath().substring(1));
        Files.createDirectories(served.getParent());
        Files.write(served, "release 1".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during start-up run before the info button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        main.findViewById(R.id.infoButton).performClick();
        AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(support.isShowing());
        TextView message = support.findViewById(R.id.messageTextView);
        assertTrue(message.getText().toString().startsWith("Watch a quick tutorial"));
        // The status text and the check button are found by view tag across the whole decor view,
        // not by id.
        TextView status = support.getWindow().getDecorView().findViewWithTag("updateStatusText");
        assertEquals("Not yet checked", status.getText().toString());

        // the tutorial link opens the video
        ClickableSpan watch = ((Spanned) message.getText()).getSpans(0, 5, ClickableSpan.class)[0];
        watch.onClick(message);
        // Reads and removes the intent that the span's click started.
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("downloads.example", video.getData().getHost());
        assertTrue(video.getData().getPath().endsWith(".mp4"));

        // the first check records what the server has
        support.getWindow().getDecorView().findViewWithTag("updateCheckBtn").performClick();
        // The check finishes asynchronously, so the test polls the status text until it changes.
        AppStartTest.await(() -> status.getText().toString().startsWith("Up to date, last checked "));

        // offline (here the connection fails at its TLS handshake): the check ends and the status shows the last one
        javax.net.ssl.SSLSocketFactory online = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        // A context initialised with an empty TrustManager array trusts no certificate, so every
        // HTTPS handshake through it fails.
        javax.net.ssl.SSLContext trustingNone = javax.net.ssl.SSLContext.getInstance("TLS");
        trustingNone.init(null, new javax.net.ssl.TrustManager[0], null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustingNone.getSocketFactory());
        try {
            support.getWindow().getDecorView().findViewWithTag("updateCheckBtn").performClick();
            AppStartTest.await(() -> status.getText().toString().startsWith("Up to date, last checked "));
        } finally {
            // The default socket factory is static for the whole JVM. Without restoring it, the
            // later checks in this test and any other test would fail at the handshake as well.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }

        // a new file on the server
        Files.write(served, "release 2, a little longer".getBytes(StandardCharsets.UTF_8));
        support.getWindow().getDecorView().findViewWithTag("updateCheckBtn").performClick();
        AppStartTest.await(() -> status.getText().toString().startsWith("Update available, last checked "));

        // the update prompt that comes with it: Ignore keeps the status
        AppStartTest.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button leaves the status as the check set it.
        assertTrue(status.getText().toString().startsWith("Update available, last checked "));
    }
}
