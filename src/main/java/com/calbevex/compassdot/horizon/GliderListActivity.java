/*
 * Builds the map screen in code: a frame with the terrain shading under the radar view, and a
 * bottom toolbar holding the tracked-glider panel above a row of labels. The activity holds the
 * own pose and the simulator state. rebuild() is the one refresh path: it rewrites the labels,
 * pushes the pose into the radar once it is known, rebuilds the tracked panel, keeps the OGN sim
 * location in step and redraws. Clicks and dialog choices change shared state (the radar's static
 * northUp and pan, the tracked list, the sim fields) and then call rebuild(). EventBus fix events
 * reach it only between onResume and onPause.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevex.compassdot.EventBusMSG;
import com.calbevex.compassdot.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

/**
 * The "Map View" screen: the radar map over its terrain shading, with the toolbar of layer
 * pills, the legend and the BT / sim labels.
 */
public class GliderListActivity extends Activity {

    GliderRadarView radar;
    View mapPane;
    /**
     * NaN means no position yet; rebuild() calls setMyPose only once both latitude and longitude
     * are numbers.
     */
    double myLat = Double.NaN, myLon = Double.NaN, myAltM = Double.NaN;
    /**
     * The position held when the simulator is first entered, also handed to OwnRealPos.
     */
    double realLat = Double.NaN, realLon = Double.NaN;
    float myHeadingDeg;
    /**
     * simActive and simCityShort drive the sim label; a null short name while active shows "sim
     * on".
     */
    boolean simActive;
    String simCityShort;
    private TextView simLabel;
    private TextView btLabel;
    private TextView orientBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101820);

        // FrameLayout draws its children in the order they are added, so the hillshade goes in
        // first and stays under the radar.
        FrameLayout pane = new FrameLayout(this);
        radar = new GliderRadarView(this);
        HillshadeView hill = new HillshadeView(this, radar, PreferenceManager.getDefaultSharedPreferences(this));
        TerrainTileCache.getInstance(this).setView(hill);
        pane.addView(hill, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pane.addView(radar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapPane = pane;
        root.addView(pane);

        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);
        vertical.setBackgroundColor(0xCC101820);   // the toolbar stays readable over the terrain shading
        LinearLayout row3 = new LinearLayout(this);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        // These colours match the airport dots the radar draws: green for spareFt >= 0, red below.
        TextView legend = label("Green = In Glide, Red = Out of Glide");
        orientBtn = label("");
        // northUp is static, so the toggle applies to every radar view and lasts while the process
        // runs; rebuild() then updates this button's text.
        orientBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                GliderRadarView.northUp = !GliderRadarView.northUp;
                rebuild();
            }
        });
        simLabel = label("sim off");
        btLabel = label("BT off");
        TextView functions = label("Functions");
        functions.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { FunctionsPopupHelper.show(GliderListActivity.this, true); }
        });
        // Must run after simLabel exists, since it attaches the listeners to it.
        initSimLabel();
        row3.addView(legend);
        row3.addView(orientBtn);
        row3.addView(btLabel);
        row3.addView(simLabel);
        row3.addView(functions);
        // The tracked panel is added to the column before row3, so it sits above the label row.
        initOgn(vertical);
        vertical.addView(row3);
        root.addView(vertical, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The radar keeps its buttons above the toolbar.
        vertical.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // b - t is the toolbar height; the radar's bottom padding follows it so its
                // buttons stay clear. The inequality check skips setPadding when nothing changed,
                // since setPadding requests another layout.
                if (radar.getPaddingBottom() != b - t) radar.setPadding(0, 0, 0, b - t);
            }
        });
        setContentView(root);

        radar.airportTapListener = new GliderRadarView.AirportTapListener() {
            @Override public void onAirportTap(String id) {
                // When SimCityArm reports armed, the tap moves the simulator to that airport
                // instead of opening the popup.
                if (SimCityArm.consumeArmed()) SimAirportApply.onTap(radar, id);
                else showAirport(id);
            }
        };
        radar.setWindAction = new Runnable() {
            @Override public void run() {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                // finishes the activities above it, rather than stacking a new instance.
                WindBridge.requestOpenS2FAdjuster();
                startActivity(new Intent(GliderListActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        };

        MapToolbarHelper.inject(this, row3, vertical);
        RecenterPanGate.armOnEntry();
        RecenterBtnInit.rearm();
        MapAssetsPreloader.warmUp(this);
        MapsInit.kickFromActivity(this);
        WindyOverlay.attachOverlay(radar);   // the clouds forecast page under the radar
        ThermalMarkerService.start(this);
        MapMaintenanceTick.scheduleOnce(this);
        // Runs after all the labels exist, so the orientation, sim and BT labels get their first
        // text here.
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the calls paired. Registering
        // the same subscriber twice makes EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /** Each of the app's GPS fixes keeps the own position current (MapsInit polls only for 10 minutes a kick). */
    @Subscribe
    public void onEvent(EventBusMSG.MessageEvent event) {
        // Only UPDATE_FIX events matter here; every other event type is ignored.
        if (event.currentEvent == EventBusMSG.UPDATE_FIX) MapsInit.kickFromActivity(this);
    }

    private TextView label(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFDDDDDD);
        tv.setPadding(12, 6, 12, 6);
        tv.setShadowLayer(4f, 0f, 0f, 0xFF000000);   // readable on the map too (the BT / sim labels)
        return tv;
    }

    /** Pushes the own pose into the radar and refreshes the labels. */
    void rebuild() {
        // Guards against calls that arrive before onCreate has built the radar.
        if (radar == null) return;
        orientBtn.setText(GliderRadarView.northUp ? "North Up" : "Track Up");
        // For example, a sim at the preset "Minden NV" shows "sim Minden NV"; with sim off it
        // shows "sim off".
        simLabel.setText(simActive ? "sim " + (simCityShort != null ? simCityShort : "on") : "sim off");
        FlarmBridge bt = FlarmBridge.getInstance(this);   // the FLARM link chosen in Settings
        // IDLE shows "BT off"; CONNECTED shows the device name and target count; any other state
        // shows its enum name in lower case. Locale.ROOT keeps that lower-casing independent of
        // the device language.
        btLabel.setText(bt.state == FlarmBridge.State.IDLE ? "BT off"
                : bt.state == FlarmBridge.State.CONNECTED ? "BT " + bt.connectedName + ": " + bt.activeTargets + " targets"
                : "BT " + bt.state.name().toLowerCase(java.util.Locale.ROOT));
        if (!Double.isNaN(myLat) && !Double.isNaN(myLon)) {
            radar.setMyPose(myLat, myLon, myHeadingDeg, myAltM);
        }
        buildTrackedPanel();
        if (simActive) simOgn();
        radar.invalidate();
    }

    /** The airport popup (runways, live landing wind, "Go Here") of a tapped airport. */
    private void showAirport(String id) {
        // The search is centred on the view centre rather than the own position, so airports in a
        // panned area are found.
        ArrayList<?> hits = AirportLookupById.resolveById(AirportOverlayView.getInstance(this),
                radar.getRadarLat(), radar.getRadarLon(), 0, 50.0, id);
        for (Object o : hits) {
            AirportOverlayView.Apt a = ((AirportOverlayView.DrawnApt) o).apt;
            // The first hit whose id matches exactly opens the popup. If nothing matches, the tap
            // does nothing.
            if (!id.equals(a.id)) continue;
            String base = a.formatPopup();
            if (a.runways != null && a.runways.length() > 0) base += "\nRunways: " + a.runways;
            GoHereOnClick.showDialogReturning(this, base, a.id, a);
            return;
        }
    }

    // ---- OGN traffic: the tracked gliders' panel and a glider's options ----
    private LinearLayout trackedPanel;

    private void initOgn(LinearLayout vertical) {
        SmoothToggleDialog.loadPref(this);
        trackedPanel = new LinearLayout(this);
        trackedPanel.setOrientation(LinearLayout.VERTICAL);
        vertical.addView(trackedPanel);
    }

    /** One row per tracked glider in its slot colour: its name (tap: options), up, down. */
    private void buildTrackedPanel() {
        // The panel is rebuilt from scratch on every rebuild().
        trackedPanel.removeAllViews();
        TrackedGliders trackedGliders = TrackedGliders.getInstance(this);
        ArrayList<String> ids = trackedGliders.getOrdered();
        // With nothing tracked, the panel stays empty and shows no header.
        if (ids.isEmpty()) return;
        TextView head = label("Tracked \u25BE");
        head.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { TrackedPanelMenuOpen.show(GliderListActivity.this); }
        });
        trackedPanel.addView(head);
        OgnTracker tracker = OgnTracker.getInstance(this);
        // slot is the glider's position in getOrdered(); the up and down clickers receive this
        // index.
        for (int slot = 0; slot < ids.size(); slot++) {
            LinearLayout row = new LinearLayout(this);
            TextView name = label(tracker.getOrCreateGlider(ids.get(slot)).label());
            name.setTextColor(trackedGliders.getColor(ids.get(slot)));
            name.setOnClickListener(new GliderOptionsClicker(this, ids.get(slot)));
            TextView up = label("\u25B2"), down = label("\u25BC");
            up.setOnClickListener(new MoveTrackedUpClick(this, trackedGliders, slot));
            down.setOnClickListener(new MoveTrackedDownClick(this, trackedGliders, slot));
            row.addView(name);
            row.addView(up);
            row.addView(down);
            trackedPanel.addView(row);
        }
    }

    /** A glider's options: its altitude, distance and course; track/untrack, rename, trail, 3D view. */
    void openGliderOptions(final String id) {
        final OgnGlider g = OgnTracker.getInstance(this).getOrCreateGlider(id);
        final TrackedGliders trackedGliders = TrackedGliders.getInstance(this);
        // altM / 0.3048 converts metres to feet; for example, 1000 m shows 3281.
        TextView title = label(g.label() + "\nAltitude: " + Math.round(g.altM / 0.3048)
                + GliderMenuMsgAugment.courseInsert(g, this) + Math.round(g.courseDeg) + "\u00B0");
        title.setTextSize(16f);
        // onClick dispatches by index, so the order of these items must match the if-chain below.
        final String[] items = {trackedGliders.isTracked(id) ? "Untrack" : "Track", "Rename",
                "Trail: " + trackedGliders.getTrailMinutes() + " min", "3D View", "Track Smoothing"};
        new android.app.AlertDialog.Builder(this).setCustomTitle(title)
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int which) {
                        if (which == 0) {
                            // When remove() reports that the id was not tracked, the glider is
                            // added instead, so one choice toggles both ways.
                            if (!trackedGliders.remove(id)) trackedGliders.add(id);
                            rebuild();
                        } else if (which == 1) {
                            renameGlider(g);
                        } else if (which == 2) {
                            pickTrailMinutes(trackedGliders);
                        } else if (which == 3) {
                            Glider3DDialog.show(GliderListActivity.this, id, myLat, myLon, myAltM);
                        } else {
                            SmoothToggleDialog.show(GliderListActivity.this);
                        }
                    }
                }).show();
    }

    private void renameGlider(final OgnGlider g) {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setText(g.label());
        new android.app.AlertDialog.Builder(this).setTitle("Rename " + g.id).setView(input)
                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int which) {
                        OgnRenameStore.put(GliderListActivity.this, g.id, input.getText().toString());
                        // The name is read back from the store after the put, so the glider shows
                        // what the store holds.
                        g.customName = OgnRenameStore.get(g.id);
                        rebuild();
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void pickTrailMinutes(final TrackedGliders trackedGliders) {
        final int[] minutes = {1, 3, 5, 10, 20, 30, 60};
        String[] items = new String[minutes.length];
        for (int i = 0; i < minutes.length; i++) items[i] = minutes[i] + " min";
        new android.app.AlertDialog.Builder(this).setTitle("Trail length")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int which) {
                        // which indexes minutes directly, because items was built from the same
                        // array in the same order.
                        trackedGliders.setTrailMinutes(minutes[which]);
                    }
                }).show();
    }

    // ---- Simulator: preset sites, a tapped airport or city, a Go-To site; "clear" returns to GPS ----
    static String[] SIM_NAMES = {"Minden NV", "Hobbs NM", "Lasham UK", "Bitterwasser NA", "Omarama NZ"};
    /**
     * SIM_NAMES, SIM_LAT and SIM_LON are parallel arrays; applySim reads all three with one index,
     * so they must stay the same length and order.
     */
    static double[] SIM_LAT = {39.0003, 32.7663, 51.1872, -23.8708, -44.4866};
    static double[] SIM_LON = {-119.7508, -103.2089, -1.0335, 17.9908, 169.9860};
    private static final double SIM_ALT_M = 1524.0; // 5000 ft MSL, as the horizon's sim

    /** Tap: presets, "pick airport", clear; long press: the picker with a custom (Go-To) site. */
    private void initSimLabel() {
        // Both the tap menu and the long-press picker refresh the screen through this one
        // Runnable.
        final Runnable applySimUi = new Runnable() {
            @Override public void run() { rebuild(); }
        };
        simLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The presets come first, then two extra entries. With five presets, indices 0–4
                // pick a preset, 5 is "Pick airport" and 6 is "Clear"; SimChoiceClick receives
                // that index.
                String[] items = new String[SIM_NAMES.length + 2];
                System.arraycopy(SIM_NAMES, 0, items, 0, SIM_NAMES.length);
                items[SIM_NAMES.length] = "Pick airport on map";
                items[SIM_NAMES.length + 1] = "Clear \u2014 use real GPS";
                new android.app.AlertDialog.Builder(GliderListActivity.this).setTitle("Simulate location")
                        .setItems(items, new SimChoiceClick(GliderListActivity.this, applySimUi)).show();
            }
        });
        simLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                SimPickerHelper.show(GliderListActivity.this, applySimUi);
                return true;
            }
        });
    }

    void applySim(int index) {
        // The real position is stashed only on entry into the sim, so moving between presets keeps
        // the first real fix.
        if (!simActive) {
            realLat = myLat;
            realLon = myLon;
            OwnRealPos.set(realLat, realLon);
        }
        simActive = true;
        simCityShort = SIM_NAMES[index];
        myLat = SIM_LAT[index];
        myLon = SIM_LON[index];
        myAltM = SIM_ALT_M;
        OwnAltStash.set(myAltM);
        SimRadarOverride.set(myLat, myLon);
        // Resetting the pan centres the map on the new site.
        GliderRadarView.panX = 0f;
        GliderRadarView.panY = 0f;
        rebuild();
    }

    void clearSim() {
        // SimControl runs first, then the OGN filter and radar override are cleared; rebuild()
        // then shows the result.
        SimControl.preApply(this);
        SimControl.restoreAlt(this);
        OgnTracker.getInstance(this).clearSimulatedLocation(myLat, myLon);
        SimRadarOverride.clear();
        rebuild();
    }

    /** The OGN filter follows the sim position. */
    private void simOgn() {
        OgnTracker tk = OgnTracker.getInstance(this);
        // The exact double comparison re-sends the location only when simulation is off in the
        // tracker or the position changed, so repeated rebuild() calls do not reset it each time.
        if (!tk.isSimulated() || tk.getSimLat() != myLat || tk.getSimLon() != myLon) {
            tk.setSimulatedLocation(myLat, myLon);
        }
    }
}
