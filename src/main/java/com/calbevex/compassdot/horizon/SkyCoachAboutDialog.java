/*
 * Shows a modal info dialog built from the app's dialog_layout resource, looked up by name at run
 * time, and returns silently if the layout or its message id is missing.
 * UpdateChecker.bindInfoDialog may first fill the inflated view through reflection. The message
 * text then gets two tappable spans, one that opens a tutorial video and one that opens an e-mail
 * chooser. The dialog cannot be cancelled with back and closes only with OK; every failure is
 * swallowed.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * SkyCoachAboutDialog - the SkyCoach Info page. Reuses the app's
 * dialog_layout.xml, lets UpdateChecker.bindInfoDialog bind it when that
 * class is available, and shows a message with tutorial and e-mail links.
 */
public final class SkyCoachAboutDialog
{
    /**
     * No instances; show is the only entry point.
     */
    private SkyCoachAboutDialog() { }

    /**
     * Inflates views and shows a dialog, so it must be called on the main thread.
     */
    public static void show(final Activity act)
    {
        if (act == null) return;
        try
        {
            // getIdentifier returns 0 for a name that does not exist in the package.
            int layoutRes = act.getResources().getIdentifier(
                    "dialog_layout", "layout", act.getPackageName());
            int msgId = act.getResources().getIdentifier(
                    "messageTextView", "id", act.getPackageName());
            if (layoutRes == 0 || msgId == 0)
            {
                return;
            }

            // The null parent is acceptable because the dialog supplies the container through
            // setView.
            View dialogView = LayoutInflater.from(act).inflate(layoutRes, null);

            // Looked up reflectively so the dialog still shows when
            // UpdateChecker is absent.
            try
            {
                Class<?> uc = Class.forName(
                        "com.calbevex.compassdot.activities.UpdateChecker");
                // The static method must take exactly (Activity, View, String), or getMethod
                // throws and binding is skipped.
                Method bind = uc.getMethod(
                        "bindInfoDialog", Activity.class, View.class, String.class);
                bind.invoke(null, act, dialogView, "https://downloads.example/skycoach.apk");
            }
            catch (Throwable ignored) { /* non-fatal: dialog still shows */ }

            // A layout without this id leaves msg null, and the dialog shows without the linked
            // text.
            TextView msg = dialogView.findViewById(msgId);
            if (msg != null)
            {
                // Span offsets: 0..5 is "Watch", 114..132 is the e-mail address.
                SpannableString ss = new SpannableString(
                        "Watch a quick tutorial. Send any new feature ideas or bugs to me below. Go long, return late!\n\n" +
                        "Jordan Blakey (JB)\n" +
                        "jby9@inbox.example\n" +
                        "pilot-site.example");

                // The offsets count characters: the first line plus two newlines is 95, and the
                // next line with its newline is 19, giving 114. Any edit before or inside a span
                // needs both offset pairs recounted.
                ss.setSpan(new ClickableSpan()
                {
                    @Override public void onClick(View widget)
                    {
                        try
                        {
                            // If no app can open the link, startActivity throws and the tap does
                            // nothing.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://downloads.example/skycoach.mp4"));
                            act.startActivity(intent);
                        }
                        catch (Throwable ignored) { }
                    }
                }, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ss.setSpan(new ClickableSpan()
                {
                    @Override public void onClick(View widget)
                    {
                        try
                        {
                            // ACTION_SENDTO with a mailto URI restricts the choices to e-mail
                            // apps.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:jby9@inbox.example"));
                            act.startActivity(Intent.createChooser(intent, "Send email"));
                        }
                        catch (Throwable ignored) { }
                    }
                }, 114, 132, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                msg.setText(ss);
                // Without LinkMovementMethod the ClickableSpans would not receive taps.
                msg.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // A null listener on OK still closes the dialog.
            new AlertDialog.Builder(act)
                    .setCancelable(false)
                    .setTitle("SkyCoach 1.0")
                    .setView(dialogView)
                    .setPositiveButton("OK", null)
                    .show();
        }
        catch (Throwable ignored) { }
    }
}
