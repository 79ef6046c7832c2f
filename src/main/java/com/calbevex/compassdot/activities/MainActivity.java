package com.calbevex.compassdot.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.calbevex.compassdot.AccelerometerView;
import com.calbevex.compassdot.AhrsView;
import com.calbevex.compassdot.AngleColorUtil;
import com.calbevex.compassdot.CompassImageView;
import com.calbevex.compassdot.EventBusMSG;
import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.LocationExtended;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.SlipSkidIndicatorView;
import com.calbevex.compassdot.TriangleProgressBar;
import com.calbevex.compassdot.WindEstimator;
import com.calbevex.compassdot.horizon.BluTracker;
import com.calbevex.compassdot.horizon.CompassDeadzone;
import com.calbevex.compassdot.horizon.DisclaimerHelper;
import com.calbevex.compassdot.horizon.FlarmBridge;
import com.calbevex.compassdot.horizon.FunctionsPopupHelper;
import com.calbevex.compassdot.horizon.GliderListActivity;
import com.calbevex.compassdot.horizon.HeadingBridge;
import com.calbevex.compassdot.horizon.ManualWindExpiry;
import com.calbevex.compassdot.horizon.MarkButtonsToggle;
import com.calbevex.compassdot.horizon.PendingAction;
import com.calbevex.compassdot.horizon.PixelSensorPermCheck;
import com.calbevex.compassdot.horizon.S2FShim;
import com.calbevex.compassdot.horizon.SensorBatchHook;
import com.calbevex.compassdot.horizon.SensorKeepalive;
import com.calbevex.compassdot.horizon.SkyCoachAboutDialog;
import com.calbevex.compassdot.horizon.StartupWindPoller;
import com.calbevex.compassdot.horizon.SyntheticVisionHelper;
import com.calbevex.compassdot.horizon.TerrainHorizonView;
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
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private static final int REQUEST_LOCATION = 1;
    private static final long DISCLAIMER_DELAY_MS = 1000L;
    private static final int SENSOR_PERIOD_US = 20_000;

    // Recapture requests and offsets, set by ResetClickListener and honoured by the sensor loop.
    boolean updateOffsets, captureSlipOffset, captureGravityRollOffset;
    float gravityRollOffset, slipSkidOffset, slipSkidSmoothed;
    SlipSkidIndicatorView slipSkidIndicator;

    private CompassImageView compassImageView;
    private AhrsView ahrsView;
    private AccelerometerView bubbleView;
    private TriangleProgressBar triangleProgressBar;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    private final float[] orientation = new float[3];
    private int thermBank = 45;
    private float vspeed = Float.NaN;
    private double lastAltM = Double.NaN;
    private long lastFixNanos;

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) used++;
            }
            triangleProgressBar.setProgress(used);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.settingButton).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Map View
        findViewById(getResources().getIdentifier("arrowGliders", "id", getPackageName())).setOnClickListener(
                v -> startActivity(new Intent(this, GliderListActivity.class)));
        findViewById(getResources().getIdentifier("functionsButton", "id", getPackageName())).setOnClickListener(
                v -> FunctionsPopupHelper.show(this));
        java.util.ArrayList<String> ask = new java.util.ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.ACCESS_FINE_LOCATION);
            ask.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The FLARM picker in Settings lists the paired devices only with this one (Android 12 on)
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!ask.isEmpty()) ActivityCompat.requestPermissions(this, ask.toArray(new String[0]), REQUEST_LOCATION);
        // Mark a thermal here (again: the armed button's right half), go back to it (its left half)
        Button trackThermal = findViewById(R.id.trackThermal);
        trackThermal.setOnClickListener(v -> {
            BluTracker.onTrackStart(this);
            BluTracker.onSaved(this);
        });
        trackThermal.setOnTouchListener(new BtnFeedback(this, trackThermal, 3));
        findViewById(R.id.returnToIt).setOnClickListener(v -> BluTracker.gotoTracked(this));
        // Support/Tutorial dialog and the startup disclaimer
        findViewById(R.id.infoButton).setOnClickListener(v -> SkyCoachAboutDialog.show(this));
        DisclaimerHelper.scheduleAfter(this, DISCLAIMER_DELAY_MS);
        setUpWind();
        compassImageView = findViewById(R.id.mainCompassImageView);
        slipSkidIndicator = findViewById(R.id.slipSkidIndicator);
        ahrsView = findViewById(R.id.ahrsView);
        bubbleView = findViewById(R.id.bubbleView);
        triangleProgressBar = findViewById(R.id.triangleProgressBar);
        Button ahrsButton = findViewById(R.id.ahrsButton);
        terrainHorizon = findViewById(R.id.terrainHorizon);
        Button thermalButton = findViewById(R.id.thermalButton);
        Button headingButton = findViewById(R.id.headingButton);
        Button showBubble = findViewById(R.id.showBubble);

        thermalButton.setOnClickListener(v -> compassImageView.activateThermalMode());
        headingButton.setOnClickListener(v -> compassImageView.activateHeadingMode());
        showBubble.setOnClickListener(v -> bubbleView.setVisibility(
                bubbleView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        ahrsButton.setOnClickListener(v -> {
            boolean on = ahrsView.getVisibility() != View.VISIBLE;
            ahrsView.setVisibility(on ? View.VISIBLE : View.GONE);
            terrainHorizon.setVisibility(on ? View.VISIBLE : View.GONE);
            if (on) applyGreenBold(ahrsButton);
            else applyDefaultStyle(ahrsButton);
        });
        findViewById(R.id.zeroButton).setOnClickListener(new ResetClickListener(this));
        thermalButton.setOnTouchListener(new BtnFeedback(this, thermalButton, 0));
        headingButton.setOnTouchListener(new BtnFeedback(this, headingButton, 0));
        showBubble.setOnTouchListener(new BtnFeedback(this, showBubble, 0));

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        SensorKeepalive.install(this);
        PixelSensorPermCheck.run(this);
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
    private ColorStateList windTextColor;
    private int macCready;
    private GliderTypeEnum gliderType;
    private final WindEstimator windEstimator = new WindEstimator();
    private final WindFixSubscriber fixSubscriber = new WindFixSubscriber();

    /** Takes the app's GPS fixes off the EventBus for the wind, the speed to fly and the climb rate. */
    public final class WindFixSubscriber {
        @Subscribe
        public void onEvent(EventBusMSG.MessageEvent event) {
            if (event.currentEvent != EventBusMSG.UPDATE_FIX) return;
            onWindFix();
            onClimbFix();
            onHorizonFix();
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
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        macCready = pref.getInt("s2fMacCready", 2);
        gliderType = GliderTypeEnum.valueOf(pref.getString("s2fGlider", GliderTypeEnum.ventus_2cM.name()));
        ManualWindExpiry.ensureInstalled();
        WindUiUpdater.bind(this);
        StartupWindPoller.launch(this);
        EventBus.getDefault().register(fixSubscriber);
        refreshWindFromBridge();
    }

    /** Each GPS fix: the wind estimate, altitude, S2F. */
    private void onWindFix() {
        Location loc = GPSApplication.getInstance().getCurrentLocationExtended().getLocation();
        if (loc == null) return;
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
        thermBank = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("therm_bank_val", "45"));
        SensorBatchHook.register(sensorManager, this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SENSOR_PERIOD_US);
        SensorBatchHook.register(sensorManager, this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SENSOR_PERIOD_US);
        try {
            locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
        } catch (SecurityException e) {
            // no location permission yet: registered again when the screen resumes after the request
        }
        MarkButtonsToggle.showRow(this);
        PendingAction.consume(this);
        // back from the Track Thermal screen, which stops GPS when it closes: the app's own rate again
        GPSApplication app = GPSApplication.getInstance();
        app.updateGPSLocationFrequency(app.getPrefGPSUpdateTime());
        app.setGPSLocationUpdates(true);
        FlarmBridge.getInstance(this).start(this);   // FLARM traffic from the device chosen in Settings, if any
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PendingAction.consume(this);
    }

    /** Vertical speed in m/s from the GPS altitude change between fixes. */
    private void onClimbFix() {
        Location loc = GPSApplication.getInstance().getCurrentLocationExtended().getLocation();
        if (loc == null || !loc.hasAltitude()) return;
        long nanos = loc.getElapsedRealtimeNanos();
        if (!Double.isNaN(lastAltM) && nanos > lastFixNanos) {
            vspeed = (float) ((loc.getAltitude() - lastAltM) / ((nanos - lastFixNanos) / 1e9));
        }
        lastAltM = loc.getAltitude();
        lastFixNanos = nanos;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // ball deflection in degrees: the apparent gravity's angle in the screen plane
            float slip = (float) Math.toDegrees(Math.atan2(-event.values[0], event.values[1]));
            if (captureSlipOffset) {
                slipSkidOffset = slip;
                captureSlipOffset = false;
            }
            slipSkidSmoothed += 0.2f * (slip - slipSkidOffset - slipSkidSmoothed);
            slipSkidIndicator.setValues(slipSkidSmoothed);
            return;
        }
        // phone upright on the panel, screen toward the pilot
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientation);
        float heading = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
        float pitch = (float) Math.toDegrees(orientation[1]);
        float roll = (float) Math.toDegrees(orientation[2]);
        if (captureGravityRollOffset) {
            gravityRollOffset = roll;
            WindArrow.publishCalibration(gravityRollOffset);
            captureGravityRollOffset = false;
        }
        if (updateOffsets) {
            bubbleView.setLockPoint(pitch, roll);
            updateOffsets = false;
        }
        float bank = roll - gravityRollOffset;
        windEstimator.setPhoneBank(Math.abs(bank));   // WindEstimator compares the unsigned bank
        HeadingBridge.set(heading);
        WindArrow.publishHeading(heading);
        WindArrow.publishBankFromRawRoll(roll);
        compassImageView.updateDegree(CompassDeadzone.filter(Math.round(heading)), bank,
                AngleColorUtil.getAngleColor(bank, thermBank));
        compassImageView.updateThermal(heading, bank, vspeed, true);
        ahrsView.updateOrientation(pitch, bank);
        horizonHeadingDeg = heading;
        horizonPitchDeg = pitch;
        horizonRollDeg = roll;
        bubbleView.updateOrientation(pitch, roll);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void applyGreenBold(Button b) {
        b.setTextColor(Color.GREEN);
        b.setTypeface(null, Typeface.BOLD);
    }

    void applyDefaultStyle(Button b) {
        b.setTextColor(Color.WHITE);
        b.setTypeface(null, Typeface.NORMAL);
    }

    // ─── Synthetic-vision horizon: placed at each fix, with the sensors' last attitude ─────
    private TerrainHorizonView terrainHorizon;
    private float horizonHeadingDeg, horizonPitchDeg, horizonRollDeg;
    private boolean terrainPrefetched;

    private void onHorizonFix() {
        if (!terrainPrefetched) {
            terrainPrefetched = true;
            SyntheticVisionHelper.triggerStartupPrefetch(this);
        }
        SyntheticVisionHelper.updateAglLabel(this);
        // once per fix: the view estimates turn and acceleration from the positions it is given
        LocationExtended fix = GPSApplication.getInstance().getCurrentLocationExtended();
        if (fix.getLocation() == null) return;
        double altM = fix.getAltitudeCorrected(0.0, true);
        terrainHorizon.setPose(fix.getLatitude(), fix.getLongitude(), Double.isNaN(altM) ? 0f : (float) altM,
                horizonHeadingDeg, horizonPitchDeg, horizonRollDeg);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(fixSubscriber);
        FlarmBridge.getInstance(this).stop();
        super.onDestroy();
    }
}
