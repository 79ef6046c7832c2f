// Stand-in: the phone's GPS receiver and attitude sensors, played from an input file through Robolectric's shadows.
// Not part of the app.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Input lines, in time order: {@code <ms> gps <lat> <lon> <altM> <speedMps> <bearingDeg>} or
 * {@code <ms> <sensor> <v0> <v1> ...} with sensor one of the names in {@link #SENSORS}, or {@code <ms> sats <used> <seen>};
 * the user's actions on the screen shown: {@code <ms> tap <view id name>}, {@code <ms> touch <x> <y>} (a finger's tap at
 * those pixels of the screenshot) or {@code <ms> shot <name>} (a screenshot); {@code #} starts a comment.
 * With {@code -Drealtime} the file's times pass on the wall clock too (the horizon times its GPS fixes by it).
 */
public final class Device {

    static final Map<String, Integer> SENSORS = Map.of(
            "rotation", Sensor.TYPE_ROTATION_VECTOR,
            "game_rotation", Sensor.TYPE_GAME_ROTATION_VECTOR,
            "accel", Sensor.TYPE_ACCELEROMETER,
            "linear_accel", Sensor.TYPE_LINEAR_ACCELERATION,
            "gravity", Sensor.TYPE_GRAVITY,
            "gyro", Sensor.TYPE_GYROSCOPE,
            "magnetic", Sensor.TYPE_MAGNETIC_FIELD,
            "pressure", Sensor.TYPE_PRESSURE);

    /** The start command's: does the user's action of an input line ({@code tap}, {@code touch}, {@code shot} and its
     *  words), the screen then shown plays the rest. */
    public static Function<String[], Context> tapper;

    private Device() {
    }

    /** The phone's sensors and GPS provider, and the location and Bluetooth permissions its user grants. */
    public static void install(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : SENSORS.values()) {
            if (sm.getDefaultSensor(type) == null) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A GPS fix, as the receiver reports it. */
    public static void fix(Context context, double lat, double lon, double altM, float speedMps, float bearingDeg) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(altM);
        l.setSpeed(speedMps);
        l.setBearing(bearingDeg);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The receiver's satellite status: {@code seen} GPS satellites, the first {@code used} of them in the fix. */
    public static void satellites(Context context, int used, int seen) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < seen; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 40f, i * 360f / seen, true, true, i < used,
                    false, 0f, false, 0f);
        }
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status.build());
    }

    /** One reading of a sensor to every listener registered for it. */
    public static void sense(Context context, int type, float... values) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type))
                .setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
    }

    /** Plays an input file, letting the main looper run between its times. */
    public static void play(Context context, Path input) throws IOException, InterruptedException {
        long now = 0, wall = System.currentTimeMillis();
        for (String raw : Files.readAllLines(input)) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] f = line.split("\\s+");
            long t = Long.parseLong(f[0]);
            if (t > now) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - now));
                if (Boolean.getBoolean("realtime")) Thread.sleep(Math.max(0, wall + t - now - System.currentTimeMillis()));
                now = t;
                wall = System.currentTimeMillis();
            }
            if (f[1].equals("tap") || f[1].equals("touch") || f[1].equals("shot")) {
                context = tapper.apply(Arrays.copyOfRange(f, 1, f.length));
                continue;
            }
            float[] v = new float[f.length - 2];
            for (int i = 2; i < f.length; i++) v[i - 2] = Float.parseFloat(f[i]);
            String kind = f[1].toLowerCase(Locale.ROOT);
            if (kind.equals("gps")) {
                fix(context, Double.parseDouble(f[2]), Double.parseDouble(f[3]), v[2], v[3], v[4]);
            } else if (kind.equals("sats")) {
                satellites(context, (int) v[0], (int) v[1]);
            } else if (SENSORS.containsKey(kind)) {
                sense(context, SENSORS.get(kind), v);
            } else {
                throw new IllegalArgumentException("unknown input: " + raw);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
