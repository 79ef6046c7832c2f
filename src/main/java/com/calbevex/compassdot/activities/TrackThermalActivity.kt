/*
 * Shows where a tracked thermal is now, compared with the device: the distance as text and the
 * on-screen directions of a thermal icon and a wind arrow. The thermal is treated as drifting with
 * the preference wind from a start location and time passed in the intent. Each EventBus message
 * with currentEvent 4 moves that start point by the drift, updates the distance and stores the
 * bearing in bearingToThermal. Every rotation-vector event then combines that stored bearing with
 * the device azimuth. Lifecycle pairs keep things balanced: onStart/onStop handle EventBus, and
 * onResume/onPause handle the wake lock, GPS rate and sensor listener.
 */
package com.calbevex.compassdot.activities

import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.PowerManager
import android.preference.PreferenceManager
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.calbevex.compassdot.EventBusMSG
import com.calbevex.compassdot.GPSApplication
import com.calbevex.compassdot.R
import com.calbevex.compassdot.horizon.SensorBatchHook
import com.calbevex.compassdot.views.ThermalPlaneView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import kotlin.math.atan2

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrackThermalActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onResume reads screen_mode from it, so it must run after onCreate.
     */
    private lateinit var pref: SharedPreferences
    private val gpsApp = GPSApplication.getInstance()

    /**
     * Kept so onPause can unregister the same object that the latest onResume created; each resume
     * builds a new listener.
     */
    private var sensorEventListener: SensorEventListener? = null

    /**
     * Created on the first resume with screen_mode on and reused afterwards; it is released in
     * onPause or on a resume with screen_mode off.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Degrees 0–360 clockwise from north, from the device to the drifted thermal. It stays 0 until
     * the first location message, so until then the icon angle is worked out against north.
     */
    private var bearingToThermal: Float = 0f
    private lateinit var distanceTextView: TextView
    private lateinit var findingLocation: TextView
    private lateinit var thermalPlaneView: ThermalPlaneView
    private lateinit var windDirection: ImageView
    /**
     * Wind speed in knots and the direction the wind blows from, in degrees. They are read only in
     * onCreate, with defaults 17 and 120.
     */
    private var s2fWindSpeed = 0
    private var s2fwindFrom = 0

    /**
     * Read on first use in onEvent; the cast to Location fails if the extra is absent.
     */
    private val trackedLocation: Location by lazy {
        intent.getParcelableExtra<Parcelable>("trackedLocation") as Location
    }
    /**
     * Subtracted from System.currentTimeMillis, so it must be epoch milliseconds.
     */
    private val trackedTime: Long by lazy {
        intent.getLongExtra("trackedTime", 0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_thermal)

        // Initialize the lateinit properties here
        distanceTextView = findViewById(R.id.distanceIndicator)
        findingLocation = findViewById(R.id.findingLocation)
        // Initialize the lateinit property here
        thermalPlaneView = findViewById(R.id.thermalPlaneView)
        windDirection = findViewById(R.id.windDirection)

        // Enable the "Up" button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Retrieve S2F Wind speed and direction from preferences
        pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        s2fWindSpeed = pref.getInt("s2fWindSpeed", 17)
        s2fwindFrom = pref.getInt("s2fwindFrom", 120)

        // Any stored value other than "miles" switches the display to kilometres.
        distanceUnitIsMiles = pref.getString("distanceUnit", "miles") == "miles"

        val mainView = findViewById<View>(R.id.main) // root layout id
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars; the insets are passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    /**
     * Starts as true when the object is built; onCreate overwrites it from preferences.
     */
    private var distanceUnitIsMiles = true

    private val sensorManager by lazy {
        getSystemService(SENSOR_SERVICE) as SensorManager
    }

    /**
     * Bound to the main looper so the delayed GPS change runs on the UI thread and onPause can
     * cancel it.
     */
    private val gpsHandler by lazy { Handler(mainLooper) }

    private fun initializeHeadingSensors() {
        val rotationalVector = sensorManager.getDefaultSensor(
            Sensor.TYPE_ROTATION_VECTOR
        )

        val listener: SensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (event == null || event.sensor == null) return
                if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

                val mRotationMatrixFromVector = FloatArray(16)
                val orientationValues = FloatArray(3)
                val worldAxisForDeviceAxisX: Int = SensorManager.AXIS_X
                val worldAxisForDeviceAxisY: Int = SensorManager.AXIS_Z
                val adjustedRotationMatrix = FloatArray(16)
                SensorManager.getRotationMatrixFromVector(
                    mRotationMatrixFromVector, event.values
                )
                SensorManager.remapCoordinateSystem(
                    mRotationMatrixFromVector, worldAxisForDeviceAxisX,
                    worldAxisForDeviceAxisY, adjustedRotationMatrix
                )
                SensorManager.getOrientation(adjustedRotationMatrix, orientationValues)
                // A 9-element matrix is 3x3 row-major, so values[c] is the east component and
                // values[c+3] the north component of device axis c.
                val values = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(values, event.values)
                // [0] = column index into the rotation matrix, [1] = sign
                val matrixValues = IntArray(2)

                // Read on every event, so turning the screen is picked up without rebuilding the
                // listener.
                when (val screenRotation = windowManager.defaultDisplay.rotation) {
                    Surface.ROTATION_0 -> {
                        matrixValues[0] = 0
                        matrixValues[1] = 1
                    }

                    Surface.ROTATION_90 -> {
                        matrixValues[0] = 1
                        matrixValues[1] = -1
                    }

                    Surface.ROTATION_180 -> {
                        matrixValues[0] = 0
                        matrixValues[1] = -1
                    }

                    Surface.ROTATION_270 -> {
                        matrixValues[0] = 1
                        matrixValues[1] = 1
                    }

                    else -> throw IllegalArgumentException(
                        "Invalid screen rotation value: $screenRotation"
                    )
                }
                // Example at ROTATION_0 with the top of the phone facing east: device X points
                // south, so x = 0 and y = -1, and -atan2(-1, 0) gives 90°, i.e. east.
                val x = matrixValues[1] * values[matrixValues[0]]
                val y = matrixValues[1] * values[matrixValues[0] + 3]
                var azimuth = Math.toDegrees(-atan2(y.toDouble(), x.toDouble())).toFloat()
                // Folds the -180..180 result into 0–360, e.g. -30 becomes 330; the modulo then
                // maps exactly 360 to 0.
                if (azimuth < 0) azimuth += 360f
                azimuth %= 360f

                // Compute angle relative to the bearing to the thermal
                val adjustedAngle = computeAdjustedAngle(azimuth)

                // Set the angle for the thermal plane icon
                thermalPlaneView.setEdgeImageAngle(adjustedAngle)

                // Set the angle for the wind direction icon
                val windAngle = computeAdjustedWindAngle(azimuth)
                // View rotation is clockwise in degrees, in the same sense as the computed wind
                // angle.
                windDirection.rotation = windAngle
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        sensorEventListener = listener
        // onPause unregisters this listener object directly from sensorManager.
        SensorBatchHook.register(sensorManager, listener, rotationalVector, 2 /* UI */)
    }

    /**
     * Delivered on the main thread, so the writes to views and bearingToThermal happen there. It
     * is received only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(msg: EventBusMSG.MessageEvent) {

        if (msg.currentEvent == 4) {

            val gsGPSLocationCurrent = gpsApp.currentLocationExtended
            // With no fix yet, the method returns, leaving the "finding location" text visible and
            // the bearing unchanged.
            val currentLocation = gsGPSLocationCurrent.location ?: return

            findingLocation.visibility = View.GONE

            // Calculate current thermal position from latitude, longitude, and timestamp
            val currentThermalLocation = calculateThermalPosition(
                trackedLocation.latitude,
                trackedLocation.longitude,
                trackedTime,
                s2fWindSpeed,
                s2fwindFrom
            )

            // Compute distance between current phone location and thermal position
            val distanceInMeters = currentThermalLocation.distanceTo(currentLocation)
            // distanceTo gives metres; updateDistanceUI converts them to the chosen unit.
            updateDistanceUI(distanceInMeters.toDouble())

            // Calculate bearing to thermal
            bearingToThermal = calculateBearingToThermal(currentLocation, currentThermalLocation)
        }
    }

    /**
     * Returns degrees in 0–360, clockwise from north.
     */
    private fun calculateBearingToThermal(gliderLocation: Location, thermalLocation: Location): Float {

        // Exact equality only; points that are merely very close still go through computeHeading.
        if (gliderLocation.latitude == thermalLocation.latitude && gliderLocation.longitude == thermalLocation.longitude) {
            return 0f // If the two locations are identical, we return 0 degrees as a valid result
        }

        // computeHeading returns -180..180; normalising maps, for example, -90 (west) to 270.
        val gliderLatLng = LatLng(gliderLocation.latitude, gliderLocation.longitude)
        val thermalLatLng = LatLng(thermalLocation.latitude, thermalLocation.longitude)

        // Calculate the heading to the thermal from the glider's location
        val heading = SphericalUtil.computeHeading(gliderLatLng, thermalLatLng)

        // Ensure the heading is between 0 and 360 degrees
        return ((heading + 360) % 360).toFloat()
    }

    override fun onResume() {
        super.onResume()
        // screen_mode defaults to true, so the screen is kept on unless the user has turned it
        // off.
        val screenMode = pref.getBoolean("screen_mode", true)
        if (screenMode) {
            // If the wake lock has not been created yet, create it
            if (wakeLock == null) {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                    "MyApp::MyWakelock11"
                )
            }
            // Keep the device in "wake" mode
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Failures from acquire or release are only printed, so a power error does not stop
            // the resume.
            try {
                if (wakeLock != null && !wakeLock!!.isHeld) {
                    wakeLock!!.acquire()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            try {
                if (wakeLock != null && wakeLock!!.isHeld) {
                    wakeLock!!.release()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // The delay is 2 s. The callback turns updates off, sets a 1 s interval and then turns
        // them back on, so the new frequency takes effect. It is posted on every resume and is
        // cancelled in onPause.
        gpsHandler.postDelayed({
            gpsApp.setGPSLocationUpdates(false)
            gpsApp.updateGPSLocationFrequency(1000)
            gpsApp.setGPSLocationUpdates(true)
        }, 2000)

        // Registered on every resume and paired with the unregister in onPause.
        initializeHeadingSensors()
    }

    private fun updateDistanceUI(distance: Double) {
        if (distanceUnitIsMiles) {
            // 1609.34 m per mile, e.g. 3218.68 m shows "2.0" over "Miles". String.format uses the
            // default locale, so the decimal separator can be a comma.
            val formattedDistance = String.format("%.1f\nMiles", distance / 1609.34)
            distanceTextView.text = formattedDistance
        } else {
            val formattedDistance = String.format("%.1f\nkm", distance / 1000.0)
            distanceTextView.text = formattedDistance
        }
    }

    override fun onPause() {
        super.onPause()

        // Unregister the sensor listener
        sensorEventListener?.let { sensorManager.unregisterListener(it) }
        // Drops the pending 2 s GPS reconfiguration if the pause comes before it has run.
        gpsHandler.removeCallbacksAndMessages(null)

        val prefGPSUpdateTime = gpsApp.prefGPSUpdateTime
        // Only when the user's preferred interval is under 10 s are updates turned off and the
        // interval set to 10 minutes.
        if (prefGPSUpdateTime < 10000) {
            gpsApp.setGPSLocationUpdates(false)
            gpsApp.updateGPSLocationFrequency((1000 * 60 * 10).toLong()) //10 min
        }

        try {
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // finish() ends the activity before the superclass handles the Up navigation.
        finish() // This will close the activity and return to the previous one
        return super.onSupportNavigateUp()
    }

    private fun calculateThermalPosition(
        startLat: Double,
        startLng: Double,
        startTime: Long,
        windSpeedKnots: Int,
        windDirection: Int
    ): Location {
        // Example: 17 knots is about 8.7455 m/s, and after 600 s elapsed the drift is about 5247
        // m.
        val currentTime = System.currentTimeMillis()
        val timeElapsedMillis = currentTime - startTime
        val timeElapsedSeconds = timeElapsedMillis / 1000.0  // Convert to seconds
        val windSpeedMetersPerSecond = windSpeedKnots * 0.514444  // Convert knots to m/s
        val distanceMoved = windSpeedMetersPerSecond * timeElapsedSeconds  // Calculate distance in meters

        // Adjust wind direction by reversing it 180 degrees
        val adjustedWindDirection = (windDirection + 180) % 360.0

        // The wind direction is where it blows from, so the thermal moves the opposite way, e.g.
        // wind from 120 moves it toward 300.
        val startLatLng = LatLng(startLat, startLng)
        val currentLatLng = SphericalUtil.computeOffset(startLatLng, distanceMoved, adjustedWindDirection)
        // Only latitude and longitude are set, which is all distanceTo and
        // calculateBearingToThermal read.
        val currentThermalLocation = Location("thermalPosition")
        currentThermalLocation.latitude = currentLatLng.latitude
        currentThermalLocation.longitude = currentLatLng.longitude

        return currentThermalLocation  // Return the adjusted Location object
    }

    /**
     * EventBus throws if the same subscriber registers twice, so registration stays paired with
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        // Register EventBus
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Unregister EventBus
        EventBus.getDefault().unregister(this)
    }

    private fun computeAdjustedAngle(azimuth: Float): Float {
        // Example: azimuth 90 and bearing 30 give a difference of 60 and a result of 210. A
        // difference above 270 gives a negative result, e.g. 300 gives -30, because Kotlin's %
        // keeps the sign.
        var angleDifference = (azimuth - bearingToThermal + 360) % 360
        val correctionAngle = (270-angleDifference)
        return correctionAngle % 360
    }

    private fun computeAdjustedWindAngle(azimuth: Float): Float {
        // Example: wind from 120 with azimuth 90 rotates the arrow 30° clockwise. For s2fwindFrom
        // in 0–359 the value is already below 360, so the second modulo changes nothing.
        val windAngle = (s2fwindFrom - azimuth + 360) % 360
        return windAngle % 360
    }
}
