package com.calbevex.compassdot.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.calbevex.compassdot.AccelerometerView;
import com.calbevex.compassdot.AhrsView;
import com.calbevex.compassdot.AngleColorUtil;
import com.calbevex.compassdot.CompassImageView;
import com.calbevex.compassdot.EventBusMSG;
import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.SlipSkidIndicatorView;
import com.calbevex.compassdot.TriangleProgressBar;
import com.calbevex.compassdot.horizon.CompassDeadzone;
import com.calbevex.compassdot.horizon.HeadingBridge;
import com.calbevex.compassdot.horizon.MarkButtonsToggle;
import com.calbevex.compassdot.horizon.PendingAction;
import com.calbevex.compassdot.horizon.PixelSensorPermCheck;
import com.calbevex.compassdot.horizon.SensorBatchHook;
import com.calbevex.compassdot.horizon.SensorKeepalive;
import com.calbevex.compassdot.horizon.WindArrow;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main instrument screen.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private static final int REQUEST_LOCATION = 1;
    private static final int SENSOR_PERIOD_US = 20_000;

    // Recapture requests and offsets, set by ResetClickListener and honoured by the sensor loop.
    boolean updateOffsets, captureSlipOffset, captureGravityRollOffset;
    float gravityRollOffset, slipSkidOffset, slipSkidSmoothed;
    SlipSkidIndicatorView slipSkidIndicator;

    private CompassImageView compassImageView;
    private AhrsView ahrsView;
    private AccelerometerView bubbleView;
    private TriangleProgressBar triangleProgressBar;
    private Button ahrsButton;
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
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        compassImageView = findViewById(R.id.mainCompassImageView);
        slipSkidIndicator = findViewById(R.id.slipSkidIndicator);
        ahrsView = findViewById(R.id.ahrsView);
        bubbleView = findViewById(R.id.bubbleView);
        triangleProgressBar = findViewById(R.id.triangleProgressBar);
        ahrsButton = findViewById(R.id.ahrsButton);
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

    @Override
    protected void onResume() {
        super.onResume();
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
        EventBus.getDefault().register(this);
        MarkButtonsToggle.showRow(this);
        PendingAction.consume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PendingAction.consume(this);
    }

    /** Vertical speed in m/s from the GPS altitude change between fixes. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMSG.MessageEvent msg) {
        if (msg.currentEvent != EventBusMSG.UPDATE_FIX) return;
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
        HeadingBridge.set(heading);
        WindArrow.publishHeading(heading);
        WindArrow.publishBankFromRawRoll(roll);
        compassImageView.updateDegree(CompassDeadzone.filter(Math.round(heading)), bank,
                AngleColorUtil.getAngleColor(bank, thermBank));
        compassImageView.updateThermal(heading, bank, vspeed, true);
        ahrsView.updateOrientation(pitch, bank);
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
}
