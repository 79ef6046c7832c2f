package com.calbevex.compassdot.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.horizon.GliderListActivity;

/**
 * The main instrument screen.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Map View
        findViewById(getResources().getIdentifier("arrowGliders", "id", getPackageName())).setOnClickListener(
                v -> startActivity(new Intent(this, GliderListActivity.class)));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) GPSApplication.getInstance().setGPSLocationUpdates(true);
    }
}
