package com.calbevex.compassdot.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import android.location.Location;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.calbevex.compassdot.EventBusMSG;
import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.WindEstimator;
import com.calbevex.compassdot.horizon.BankFromGps;
import com.calbevex.compassdot.horizon.ManualWindExpiry;
import com.calbevex.compassdot.horizon.S2FShim;
import com.calbevex.compassdot.horizon.StartupWindPoller;
import com.calbevex.compassdot.horizon.WindArrow;
import com.calbevex.compassdot.horizon.WindBridge;
import com.calbevex.compassdot.horizon.WindByElevation1;
import com.calbevex.compassdot.horizon.WindStaleHelper;
import com.calbevex.compassdot.horizon.WindUiUpdater;
import com.calbevex.compassdot.speedtofly.Calculator;
import com.calbevex.compassdot.speedtofly.GliderTypeEnum;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.EnumSet;

/**
 * The main instrument screen.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.settingButton).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        setUpWind();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) GPSApplication.getInstance().setGPSLocationUpdates(true);
    }

    // ─── Wind and speed to fly ───────────────────────────────────────────────
    // Wind at the current altitude, written here and by WindUiUpdater / S2FShim (by reflection).
    int s2fWindSpeed;
    int s2fwindFrom;
    boolean isWindAdjusted;
    TextView windSpeedTV;
    /** GPS altitude in ft, read by S2FShim. */
    float altitude = Float.NaN;
    private TextView speedToFlyTV;
    private ImageView windIcon;
    private android.content.res.ColorStateList windTextColor;
    private int macCready;
    private GliderTypeEnum gliderType;
    private final WindEstimator windEstimator = new WindEstimator();
    private final WindFixSubscriber fixSubscriber = new WindFixSubscriber();

    /** Takes the app's GPS fixes off the EventBus for the wind and speed to fly. */
    public final class WindFixSubscriber {
        @Subscribe
        public void onEvent(EventBusMSG.MessageEvent event) {
            if (event.currentEvent == EventBusMSG.UPDATE_FIX) onWindFix();
        }
    }

    private void setUpWind() {
        windSpeedTV = findViewById(R.id.windSpeedTV);
        speedToFlyTV = findViewById(R.id.speedToFlyTV);
        windIcon = findViewById(R.id.wind);
        windTextColor = windSpeedTV.getTextColors();
        WindArrow.attachArrow(windIcon);
        windSpeedTV.setOnClickListener(v -> showSpeedToFlyAdjuster());
        findViewById(R.id.s2fAdjust).setOnClickListener(v -> showSpeedToFlyAdjuster());
        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        macCready = pref.getInt("s2fMacCready", 2);
        gliderType = GliderTypeEnum.valueOf(pref.getString("s2fGlider", GliderTypeEnum.ventus_2cM.name()));
        ManualWindExpiry.ensureInstalled();
        WindUiUpdater.bind(this);
        StartupWindPoller.launch(this);
        EventBus.getDefault().register(fixSubscriber);
        refreshWindFromBridge();
    }

    /** Each GPS fix: the wind estimate (unsigned bank, as WindEstimator compares it), altitude, S2F. */
    private void onWindFix() {
        Location loc = GPSApplication.getInstance().getCurrentLocationExtended().getLocation();
        if (loc == null) return;
        windEstimator.setPhoneBank(Math.abs(BankFromGps.computeAndGetBankDeg()));
        windEstimator.onLocation(loc);
        if (loc.hasAltitude()) altitude = (float) (loc.getAltitude() * 3.28084);
        if (windEstimator.consumeUpdate()) {
            // saved as a fresh wind, so WindStaleHelper counts its age from here
            WindBridge.setWindFromUserSave(this, Math.round(windEstimator.windSpeedKn),
                    Math.round(windEstimator.windFromDeg) % 360);
        }
        S2FShim.refresh(this);
        WindByElevation1.maybeRefresh(this);
        showSpeedToFly();
    }

    /** Shows the wind of WindBridge at the current altitude and the speed to fly that follows. */
    public void refreshWindFromBridge() {
        S2FShim.refresh(this);
        windIcon.setVisibility(View.VISIBLE);
        windSpeedTV.setTextColor(windTextColor);
        WindUiUpdater.update(this);
        WindStaleHelper.apply(this, windIcon, windSpeedTV);
        if (s2fWindSpeed >= 0 && s2fwindFrom >= 0) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("s2fWindSpeed", s2fWindSpeed).putInt("s2fwindFrom", s2fwindFrom).apply();
        }
        showSpeedToFly();
    }

    private void showSpeedToFly() {
        float track = GPSApplication.getInstance().bearingCached;
        double s2f = Calculator.getPolarMatrixSpeedWithMacCready(macCready, Math.round(track),
                s2fwindFrom, Math.max(s2fWindSpeed, 0), Float.isNaN(altitude) ? 0 : Math.round(altitude), gliderType);
        speedToFlyTV.setText(Math.round(s2f) + " kn");
    }

    /** The wind / speed-to-fly dialog: wind speed and direction, MacCready and glider. */
    private void showSpeedToFlyAdjuster() {
        View v = getLayoutInflater().inflate(R.layout.speed_fly_adjustment, null);
        SeekBar speed = v.findViewById(R.id.windSpeedSlider);
        SeekBar from = v.findViewById(R.id.windFromSlider);
        SeekBar mc = v.findViewById(R.id.macreadySlider);
        TextView speedTV = v.findViewById(R.id.windSpeedDialogTV);
        TextView fromTV = v.findViewById(R.id.windFromDialogTV);
        TextView mcTV = v.findViewById(R.id.macreadyTVDialog);
        Spinner glider = v.findViewById(R.id.gliderSpinner);
        GliderTypeEnum[] gliders = EnumSet.range(GliderTypeEnum.ventus_2cM, GliderTypeEnum.ASK_32_Mi)
                .toArray(new GliderTypeEnum[0]);
        glider.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, gliders));
        glider.setSelection(gliderType.ordinal());
        SeekBar.OnSeekBarChangeListener show = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                speedTV.setText(getString(R.string.wind_speed_knots, speed.getProgress()));
                fromTV.setText(getString(R.string.wind_from, from.getProgress()));
                mcTV.setText(getString(R.string.macready, mc.getProgress()));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        };
        speed.setProgress(Math.max(s2fWindSpeed, 0));
        from.setProgress(Math.max(s2fwindFrom, 0));
        mc.setProgress(macCready);
        show.onProgressChanged(speed, 0, false);
        speed.setOnSeekBarChangeListener(show);
        from.setOnSeekBarChangeListener(show);
        mc.setOnSeekBarChangeListener(show);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(v).show();
        v.findViewById(R.id.close).setOnClickListener(b -> dialog.dismiss());
        v.findViewById(R.id.applyButton).setOnClickListener(b -> {
            macCready = mc.getProgress();
            gliderType = (GliderTypeEnum) glider.getSelectedItem();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("s2fMacCready", macCready).putString("s2fGlider", gliderType.name()).apply();
            WindBridge.setWindFromUserSave(this, speed.getProgress(), from.getProgress());
            refreshWindFromBridge();
            dialog.dismiss();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (WindBridge.consumeOpenS2FAdjuster()) showSpeedToFlyAdjuster();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(fixSubscriber);
        super.onDestroy();
    }
}
