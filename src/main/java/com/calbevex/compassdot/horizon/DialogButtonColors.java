package com.calbevex.compassdot.horizon;

import android.widget.Button;

/**
 * Positive/negative button-text recolor for AlertDialog-like objects.
 * {@code setOnShowListener} and {@code getButton} are resolved via
 * reflection, so any object exposing them works.
 */
public final class DialogButtonColors {

    private DialogButtonColors() {}

    /** Green for the positive button. */
    public static final int GREEN = 0xFF1B8F2A;
    /** Red for the negative button. */
    public static final int RED   = 0xFFD32F2F;

    /**
     * These mirror the DialogInterface button constants so the reflective getButton call gets the
     * same ids.
     */
    private static final int BUTTON_POSITIVE = -1;  // AlertDialog.BUTTON_POSITIVE
    private static final int BUTTON_NEGATIVE = -2;

    /**
     * Paint positive + negative button-text colors on an AlertDialog
     * (or compatible object exposing
     * {@code getButton(int)} + a {@code Button#setTextColor(int)}),
     * now and again when the dialog is shown.
     * No-op when the dialog/button aren't present, never throws.
     */
    public static void paintPosNeg(final Object dlg,
                                   final int posColor,
                                   final int negColor) {
        if (dlg == null) return;
        try {
            final java.lang.reflect.Method bindOnShow =
                dlg.getClass().getMethod(
                    "setOnShowListener",
                    android.content.DialogInterface.OnShowListener.class);
            android.content.DialogInterface.OnShowListener listener =
                new android.content.DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(android.content.DialogInterface dialog) {
                        paintNow(dlg, posColor, negColor);
                    }
                };
            // The listener covers a dialog that is not shown yet, where getButton still returns
            // null.
            bindOnShow.invoke(dlg, listener);
        } catch (Throwable ignored) {
            // setOnShowListener missing -> just paint synchronously now.
        }
        // The colors are always applied now as well, which covers a dialog that is already on
        // screen and so will not fire onShow again.
        paintNow(dlg, posColor, negColor);
    }

    private static void paintNow(Object dlg, int posColor, int negColor) {
        try {
            java.lang.reflect.Method getButton =
                dlg.getClass().getMethod("getButton", Integer.TYPE);
            // Each button is painted separately, so a failure on one does not skip the other.
            try {
                Object posBtn = getButton.invoke(dlg, BUTTON_POSITIVE);
                if (posBtn instanceof Button) {
                    ((Button) posBtn).setTextColor(posColor);
                }
            } catch (Throwable ignored) {}
            try {
                Object negBtn = getButton.invoke(dlg, BUTTON_NEGATIVE);
                if (negBtn instanceof Button) {
                    ((Button) negBtn).setTextColor(negColor);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }
}
