package com.calbevex.compassdot;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.calbevex.compassdot.horizon.CdLock;
import com.calbevex.compassdot.horizon.LocaleUnitDefaults;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: receives GPS fixes, keeps the last one, and posts each on the default EventBus.
 */
public class GPSApplication extends Application implements LocationListener {

    private static final long DEFAULT_GPS_UPDATE_MS = 1000L;
    private static final float MPS_TO_KT = 1.943844f;

    private static GPSApplication instance;

    // Refreshed on each fix; read directly and by reflection.
    public volatile boolean hasBearingCached;
    public volatile float gsKtCached;
    public volatile float bearingCached;

    private volatile LocationExtended currentLocationExtended;
    private LocationManager locationManager;
    private long gpsUpdateFrequencyMs = DEFAULT_GPS_UPDATE_MS;

    public static GPSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LocaleUnitDefaults.applyIfFirstRun(this);
        CdLock.init(this);  // a stored contest lock holds from the start
        com.calbevex.compassdot.horizon.SmoothToggleDialog.loadPref(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsUpdateFrequencyMs = getPrefGPSUpdateTime();
        setGPSLocationUpdates(true);
        com.calbevex.compassdot.horizon.DeviceDbRefresher.scheduleOnce(this);
        com.calbevex.compassdot.horizon.OgnBroadcaster.boot(this);  // sends the own position if switched on
    }

    /** The last GPS fix, or null before the first one (its callers' "no position"). */
    public LocationExtended getCurrentLocationExtended() {
        return currentLocationExtended;
    }

    /** The GPS update interval the app runs at by default, in ms. */
    public long getPrefGPSUpdateTime() {
        return DEFAULT_GPS_UPDATE_MS;
    }

    public void updateGPSLocationFrequency(long ms) {
        gpsUpdateFrequencyMs = ms;
    }

    /** Starts (at the current frequency) or stops the GPS provider's updates. */
    public void setGPSLocationUpdates(boolean on) {
        if (locationManager == null) return;
        locationManager.removeUpdates(this);
        if (!on) return;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdateFrequencyMs, 0f,
                    this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission (yet) or no GPS provider: MainActivity asks and calls again
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocationExtended = new LocationExtended(location);
        hasBearingCached = location.hasBearing() && location.hasSpeed();
        if (location.hasBearing()) bearingCached = location.getBearing();
        if (location.hasSpeed()) gsKtCached = location.getSpeed() * MPS_TO_KT;
        EventBus.getDefault().post(new EventBusMSG.MessageEvent(EventBusMSG.UPDATE_FIX));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
