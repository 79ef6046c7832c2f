package com.calbevex.compassdot.horizon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog button listener that makes one airport the active Go To destination via GoToHelper.
 */
public class GoHereOnClick implements DialogInterface.OnClickListener {

    private final AirportOverlayView.Apt apt;

    /** @param apt airport that becomes the Go To destination when the
     *  "Go Here" button is pressed. */
    public GoHereOnClick(AirportOverlayView.Apt apt) {
        this.apt = apt;
    }

    /** Builds and shows a dialog with a "Go Here" button for {@code apt}
     *  and a plain "OK" button. */
    public static void showDialog(Context ctx, CharSequence message,
                                  String title, AirportOverlayView.Apt apt) {
        try {
            // A null context shows nothing; any exception from building the dialog is swallowed
            // too.
            if (ctx == null) return;
            GoHereOnClick listener = new GoHereOnClick(apt);
            new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Go Here", listener)
                .setNegativeButton("OK", null)
                .show();
        } catch (Throwable t) { /* defensive */ }
    }

    /** Same as {@link #showDialog} but applies
     *  {@link AirportPopupCustomize#applyApt} to the shown dialog and
     *  returns it; null when it could not be shown. */
    public static AlertDialog showDialogReturning(Context ctx,
                                                  CharSequence message,
                                                  String title,
                                                  AirportOverlayView.Apt apt) {
        // Customizing happens outside the try, so an exception from applyApt propagates to the
        // caller.
        if (ctx == null) return null;
        AlertDialog dlg;
        try {
            GoHereOnClick listener = new GoHereOnClick(apt);
            dlg = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Go Here", listener)
                .setNegativeButton("OK", null)
                .show();
        } catch (Throwable t) {
            return null;
        }
        // Applied only after show(), since the dialog's views are built by then.
        AirportPopupCustomize.applyApt(dlg, apt);
        return dlg;
    }

    @Override public void onClick(DialogInterface dlg, int which) {
        try {
            // A null airport makes "Go Here" a no-op. Elevation is not passed, so the target's
            // elevFt is NaN.
            if (apt == null) return;
            GoToHelper.setActive(apt.lat, apt.lon, apt.id, /*isAirport*/true);
        } catch (Throwable t) { /* defensive — never crash the UI thread */ }
    }
}
