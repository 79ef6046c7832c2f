/*
 * Loads an altitude table from the classpath resource densityAltitude.json with Gson and turns an
 * input altitude into an indicated-airspeed adjustment factor. Calculator passes the altitude
 * already converted from feet to meters and multiplies its chosen glide speed by the returned
 * factor.
 */
package com.calbevex.compassdot.speedtofly;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

public class DensityAltitudeData {
  /**
   * Gson fills these package-private fields by matching JSON keys to the exact field names, and a
   * key missing from a row leaves its field at 0.0.
   */
  double altitude;
  double temperature;
  double pressure;
  double density;
  double indicatedAirSpeedAdjust;

  @Override
  public String toString() {
    return "AltitudeData{"
        + "Altitude="
        + altitude
        + ", Temperature="
        + temperature
        + ", Pressure="
        + pressure
        + ", Density="
        + density
        + ", IndicatedAirSpeedAdjust="
        + indicatedAirSpeedAdjust
        + '}';
  }

  /**
   * Opens and parses the resource again on every call and returns a fresh array, so each lookup
   * below pays the full parse.
   */
  public static DensityAltitudeData[] getDensityAltitudeTableData() {
    final Gson gson = new Gson();
    final InputStream inputStream = DensityAltitudeData.class.getResourceAsStream("/densityAltitude.json");
    final InputStreamReader reader = new InputStreamReader(inputStream);
    return gson.fromJson(reader, DensityAltitudeData[].class);
  }

  public double getAltitude() {
    return altitude;
  }

  public double getTemperature() {
    return temperature;
  }

  public double getPressure() {
    return pressure;
  }

  public double getDensity() {
    return density;
  }

  public double getIndicatedAirSpeedAdjust() {
    return indicatedAirSpeedAdjust;
  }

  /**
   * Scans every row and keeps the factor of the last row, in file order, whose altitude is at or
   * below the input. This gives the nearest lower row only when the JSON is sorted by ascending
   * altitude. For example, with rows at 0 and 1000 and an input of 500, only the 0 row matches. An
   * input below every row returns 0.0, which makes Calculator's speed product zero.
   */
  public static double getIndicatedAirSpeedAdjustValueForInputAltitude(final double inputAltitude) {
    double indicatedAirSpeedAdjustValue = 0.0;
    for (final DensityAltitudeData data : getDensityAltitudeTableData()) {
      if (inputAltitude >= data.getAltitude()) {
        indicatedAirSpeedAdjustValue = data.getIndicatedAirSpeedAdjust();
      }
    }
    return indicatedAirSpeedAdjustValue;
  }
}
