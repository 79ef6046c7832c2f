/*
 * Builds two plain View objects with click handlers and no content of their own, so size and
 * placement come from the layout they are added to. One starts a settings activity found by class
 * name, and the other shows a static support dialog.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

/**
 * Invisible tap views that open Settings or the support dialog.
 */
public final class MenuExtras {

    private MenuExtras() {}

    public static View settingsTrigger(final Activity activity) {
        View v = new View(activity);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    // The activity class is resolved by name on each tap; if it cannot be loaded,
                    // Class.forName throws, the catch swallows it, and the tap does nothing.
                    Intent i = new Intent(activity,
                            Class.forName("com.calbevex.compassdot.activities.SettingsActivity"));
                    activity.startActivity(i);
                } catch (Throwable ignore) {}
            }
        });
        return v;
    }

    public static View aboutTrigger(final Activity activity) {
        View v = new View(activity);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    // The dialog uses the tapping activity as its context; any failure while
                    // building or showing it is swallowed.
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle("Support / Tutorial")
                            .setMessage("Thermarker / SkyCoach\n\n"
                                    + "Glider tracking and flight assist.\n\n"
                                    + "Support: support@glidehelp.example\n"
                                    + "Web:     glidehelp.example")
                            .setPositiveButton("OK", null)
                            .show();
                } catch (Throwable ignore) {}
            }
        });
        return v;
    }
}
