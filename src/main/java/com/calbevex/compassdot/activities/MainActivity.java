package com.calbevex.compassdot.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.horizon.BluTracker;
import com.calbevex.compassdot.horizon.DisclaimerHelper;
import com.calbevex.compassdot.horizon.SkyCoachAboutDialog;

/**
 * The main instrument screen.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;
    private static final long DISCLAIMER_DELAY_MS = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the Track Thermal screen, which stops GPS when it closes: the app's own rate again
        GPSApplication app = GPSApplication.getInstance();
        app.updateGPSLocationFrequency(app.getPrefGPSUpdateTime());
        app.setGPSLocationUpdates(true);
    }

    /** A button's active look (BtnFeedback): bold green text. */
    void applyGreenBold(Button b) {
        b.setTextColor(Color.GREEN);
        b.setTypeface(null, Typeface.BOLD);
    }

    /** A button's default look again (BtnFeedback). */
    void applyDefaultStyle(Button b) {
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        b.setTextColor(a.getColorStateList(0));
        a.recycle();
        b.setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) GPSApplication.getInstance().setGPSLocationUpdates(true);
    }
}
