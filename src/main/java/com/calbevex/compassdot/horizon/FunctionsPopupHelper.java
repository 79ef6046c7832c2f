/*
 * Builds the cyan "Functions" popup for the current activity and routes the chosen entry to an
 * action. Entries for screen controls come from KEYS, filtered by visibility, AHRS state and the
 * map variant, and are labelled from the view's text or from FALLBACK. Fixed entries follow:
 * weather or map, Performance View, Go To Tracked Thermal, Settings and Support/Tutorial, then
 * Cancel. labels, targetsFinal and keysFinal are parallel lists that share one index. The click
 * listener reads them by the chosen position, tries FunctionsMenuRoute first, then special keys,
 * and finally clicks the stored view.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbevex.compassdot.R;
import com.calbevex.compassdot.activities.MainActivity;

import java.util.ArrayList;

/** Menu "Functions": curated list of controls keyed by control id. Cyan themed. */
public final class FunctionsPopupHelper {
    private FunctionsPopupHelper(){}

    private static final int GREEN = 0xFF00FF00;

    private static final String[] KEYS = {
            "ahrsButton",
            "arrowGliders"
    };
    /**
     * Index-aligned with KEYS; entry i is the label used when the view for KEYS[i] gives no usable
     * text.
     */
    private static final String[] FALLBACK = {
            "Horizon View",
            "Map View"
    };

    /**
     * Keys starting with "__" mark fixed entries that have no control id, so their target view is
     * null or comes from elsewhere.
     */
    private static final String WEATHER_KEY = "__weather";
    private static final String PERF_KEY = "__perfView";

    public static void show(final Activity act){ show(act, false); }

    public static void show(final Activity act, boolean showMapVariant){
        if (act == null || act.isFinishing()) return;

        // Tracking counts as started only when the usage count is at least 1 and a tracked item
        // exists; this adds the "Go To Tracked Thermal" entry.
        boolean userGesturedTracking =
                BluTracker.usageCount(act) >= 1 && BluTracker.tracked(act) != null;

        // Every insert or append must touch all three lists at the same index, or a tap would run
        // another entry's key or view.
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<View> targetsFinal = new ArrayList<View>();
        final ArrayList<String> keysFinal = new ArrayList<String>();

        for (int i=0;i<KEYS.length;i++){
            if (showMapVariant && "arrowGliders".equals(KEYS[i])) continue;

            // getIdentifier returns 0 for an unknown name, so v stays null instead of calling
            // findViewById with 0.
            int id = act.getResources().getIdentifier(KEYS[i], "id", act.getPackageName());
            View v = (id != 0) ? act.findViewById(id) : null;

            if ("returnToIt".equals(KEYS[i])) {
                boolean needVisible = userGesturedTracking;
                if (showMapVariant) {
                    if (!needVisible) continue;
                } else {
                    if (v == null || v.getVisibility()!=View.VISIBLE) continue;
                }
            }

            // On the main screen the AHRS entry needs a visible button and inactive AHRS; the map
            // variant keeps it even when v is null.
            if ("ahrsButton".equals(KEYS[i])) {
                if (!showMapVariant) {
                    if (v == null || v.getVisibility()!=View.VISIBLE) continue;
                    if (PendingAction.isAhrsActive(act)) continue;
                }
            }

            // Switch-like keys always keep the FALLBACK label; other entries take the view's
            // trimmed text when it is non-empty.
            String label = FALLBACK[i];
            boolean isSwitchLike = "ahrsButton".equals(KEYS[i]) || "arrowGliders".equals(KEYS[i])
                    || "trackThermal".equals(KEYS[i]);
            if (!isSwitchLike && v instanceof TextView) {
                CharSequence cs = ((TextView)v).getText();
                if (cs != null && cs.length()>0) label = cs.toString().trim();
            }

            if ("trackThermal".equals(KEYS[i])) {
                label = userGesturedTracking ? "Track New Blue Thermal" : "Track Blue Thermal";
            }

            labels.add(label);
            targetsFinal.add(v);
            keysFinal.add(KEYS[i]);
        }

        // The weather/map entry goes right after arrowGliders, else right after ahrsButton, else
        // first. For example, the map variant keeps only [ahrsButton], so anchorIdx is 1.
        int anchorIdx = -1;
        for (int i=0;i<keysFinal.size();i++){
            if ("arrowGliders".equals(keysFinal.get(i))) { anchorIdx = i + 1; break; }
        }
        if (anchorIdx < 0) {
            for (int i=0;i<keysFinal.size();i++){
                if ("ahrsButton".equals(keysFinal.get(i))) { anchorIdx = i + 1; break; }
            }
        }
        if (anchorIdx < 0) anchorIdx = 0;
        if (anchorIdx > labels.size()) anchorIdx = labels.size();

        String weatherKey;
        String weatherLabel;
        // Opened from WeatherActivity, this slot becomes "Map View" with key "__map" instead of
        // the weather entry.
        if (act instanceof WeatherActivity) {
            weatherLabel = "Map View";
            weatherKey = "__map";
        } else {
            weatherLabel = "Weather View";
            weatherKey = WEATHER_KEY;
        }
        labels.add(anchorIdx, weatherLabel);
        targetsFinal.add(anchorIdx, null);
        keysFinal.add(anchorIdx, weatherKey);

        // Performance View is offered from the map or while the Horizon (AHRS) is active.
        boolean horizonActive = showMapVariant || PendingAction.isAhrsActive(act);
        if (horizonActive) {
            // The map variant puts the entry second (or first if the list is empty); otherwise it
            // goes to the top.
            int perfIdx = showMapVariant ? Math.min(1, labels.size()) : 0;
            labels.add(perfIdx, "Performance View");
            targetsFinal.add(perfIdx, null);
            keysFinal.add(perfIdx, PERF_KEY);
        }

        // The index is saved because the listener checks the tapped position against it before
        // looking at keys.
        int goToTrackedIndex = -1;
        if (userGesturedTracking) {
            goToTrackedIndex = labels.size();
            labels.add("Go To Tracked Thermal");
            targetsFinal.add(null);
            keysFinal.add("__gotoTracked");
        }

        // If the layout has no settings button, MenuExtras supplies a trigger view; if that is
        // null too, tapping Settings does nothing at the end of the listener.
        View settingBtn = act.findViewById(R.id.settingButton);
        if (settingBtn == null) {
            settingBtn = MenuExtras.settingsTrigger(act);
        }
        labels.add("Settings");
        targetsFinal.add(settingBtn);
        keysFinal.add("__settings");

        View infoBtn = act.findViewById(R.id.infoButton);
        if (infoBtn == null) {
            infoBtn = MenuExtras.aboutTrigger(act);
        }
        labels.add("Support/Tutorial");
        targetsFinal.add(infoBtn);
        keysFinal.add("__about");

        // Cancel is added only to labels, so its position equals targetsFinal.size() and the
        // listener's bounds check drops it.
        labels.add("Cancel");
        String[] options = labels.toArray(new String[0]);
        final int gotoIdxFinal = goToTrackedIndex;

        // options holds one more item than keysFinal, the trailing Cancel.
        int[] colors = FunctionsMenuFilter.computeColors(options, keysFinal);
        CyanPopup.show(act, "Functions", options, colors, new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which){
                if (which<0 || which>=targetsFinal.size()) { return; }

                if (gotoIdxFinal >= 0 && which == gotoIdxFinal) {
                    BluTracker.gotoTracked(act);
                    return;
                }

                final String key = keysFinal.get(which);

                // A true result from FunctionsMenuRoute means the key was handled, and nothing
                // below runs.
                if (FunctionsMenuRoute.handle(act, key)) {
                    return;
                }

                // From the weather screen, AHRS goes back to MainActivity with
                // CLEAR_TOP|SINGLE_TOP, queues "__ensureAhrsOn" and finishes this screen.
                if (act instanceof WeatherActivity && "ahrsButton".equals(key)) {
                    try {
                        android.content.Intent i = new android.content.Intent(act, MainActivity.class);
                        i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        act.startActivity(i);
                        PendingAction.queue("__ensureAhrsOn", false);
                        act.finish();
                    } catch (Throwable ignore){}
                    return;
                }

                if (WEATHER_KEY.equals(key)) {
                    try {
                        act.startActivity(new android.content.Intent(act, WeatherActivity.class));
                    } catch (Throwable ignore){}
                    return;
                }
                // Opens GliderListActivity as the top of the stack and closes the weather screen.
                if ("__map".equals(key)) {
                    try {
                        android.content.Intent i = new android.content.Intent(act, GliderListActivity.class);
                        i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        act.startActivity(i);
                        act.finish();
                    } catch (Throwable ignore){}
                    return;
                }
                if (PERF_KEY.equals(key)) {
                    // From the map variant, Performance View returns to MainActivity and queues
                    // "__ensureAhrsOff".
                    if (showMapVariant) {
                        try {
                            android.content.Intent i =
                                new android.content.Intent(act, MainActivity.class);
                            i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            act.startActivity(i);
                            PendingAction.queue("__ensureAhrsOff", false);
                            act.finish();
                        } catch (Throwable ignore){}
                        return;
                    }
                    // Elsewhere, it clicks the ahrsButton view only while AHRS is active;
                    // otherwise the entry does nothing.
                    if (PendingAction.isAhrsActive(act)) {
                        try {
                            int ahrsId = act.getResources().getIdentifier(
                                    "ahrsButton", "id", act.getPackageName());
                            if (ahrsId != 0) {
                                View ahrsView = act.findViewById(ahrsId);
                                if (ahrsView != null) ahrsView.performClick();
                            }
                        } catch (Throwable ignore){}
                    }
                    return;
                }

                // In the map variant every remaining key is queued with the needsAhrs flag and the
                // activity finishes, so the control runs on the screen underneath instead of here.
                boolean needsAhrs = "thermalButton".equals(key) || "headingButton".equals(key)
                        || "showBubble".equals(key);
                if (showMapVariant) {
                    PendingAction.queue(key, needsAhrs);
                    act.finish();
                    return;
                }
                // For these keys on the main screen the ahrsButton is clicked while AHRS is
                // active, before the target is clicked; this order is kept on purpose.
                if (needsAhrs && PendingAction.isAhrsActive(act)) {
                    try {
                        int ahrsId = act.getResources().getIdentifier(
                                "ahrsButton", "id", act.getPackageName());
                        if (ahrsId != 0) {
                            View ahrsView = act.findViewById(ahrsId);
                            if (ahrsView != null) ahrsView.performClick();
                        }
                    } catch (Throwable ignore){}
                }
                // Fixed entries store a null view, so a key that reaches this point with no view
                // does nothing.
                View tgt = targetsFinal.get(which);
                if (tgt!=null) tgt.performClick();
            }
        });
    }
}
