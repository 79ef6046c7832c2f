/*
 * Models one polar summary row: an integer glider speed, its corrected sink and the local gradient
 * there. Rows are either parsed from polarSummary.json or copied one-for-one from smoothed polar
 * data. Lookups by speed scan for an exact match and throw IllegalArgumentException when none
 * exists. WindSpeedInterceptPolarSummaryData extends this class and reads the package-private
 * fields directly.
 */
package com.calbevex.compassdot.speedtofly;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

class PolarSummaryData {

  int gliderSpeed;
  double correctedSink;
  double localGradient;

  public PolarSummaryData(
          final int gliderSpeed, final double correctedSink, final double localGradient) {
    this.gliderSpeed = gliderSpeed;
    this.correctedSink = correctedSink;
    this.localGradient = localGradient;
  }

  @Override
  public String toString() {
    return "PolarSummaryData{"
        + "gliderSpeed="
        + gliderSpeed
        + ", correctedSink="
        + correctedSink
        + ", localGradient="
        + localGradient
        + '}';
  }

  public static PolarSummaryData[] getPolarSummaryTableData() {
    final Gson gson = new Gson();
    final InputStream inputStream = PolarSummaryData.class.getResourceAsStream("/polarSummary.json");
    final InputStreamReader reader = new InputStreamReader(inputStream);
    return gson.fromJson(reader, PolarSummaryData[].class);
  }

  /**
   * Keeps the input's length and order, taking the third-iteration smoothed sink and its gradient
   * for each speed. The subclass relies on that order to read the first and last speeds as its
   * range. An empty input yields an empty array.
   */
  public static PolarSummaryData[] getPolarSummaryTableData(final DataSmoothingData[] dataSmoothingData) {
    final PolarSummaryData[] polarSummaryData = new PolarSummaryData[dataSmoothingData.length];
    for (int i = 0; i < dataSmoothingData.length; i++) {
      polarSummaryData[i] =
              new PolarSummaryData(
                      dataSmoothingData[i].getGliderSpeed(),
                      dataSmoothingData[i].getSmoothedSinkIter3(),
                      dataSmoothingData[i].getLocalGradientWithRespectToIter3());
    }

    return polarSummaryData;
  }

  /**
   * Reloads the JSON on every call. It compares the double argument with the int speed exactly, so
   * 72.0 matches a row at 72, but 72.5 matches nothing and throws.
   */
  public static PolarSummaryData getPolarSummaryDataAtGliderSpeed(final double gliderSpeed) {
    final PolarSummaryData[] data = getPolarSummaryTableData();
    for (final PolarSummaryData polarSummaryData : data) {
      if (polarSummaryData.gliderSpeed == gliderSpeed) {
        return polarSummaryData;
      }
    }
    throw new IllegalArgumentException("No data found for glider speed: " + gliderSpeed);
  }
  /**
   * Same exact-match scan over a caller-supplied array, which avoids reparsing the file. With
   * duplicate speeds, the first row wins.
   */
  public static PolarSummaryData getPolarSummaryDataAtGliderSpeed(
          final double gliderSpeed, final PolarSummaryData[] data) {

    for (final PolarSummaryData polarSummaryData : data) {
      if (polarSummaryData.gliderSpeed == gliderSpeed) {
        return polarSummaryData;
      }
    }
    throw new IllegalArgumentException("No data found for glider speed: " + gliderSpeed);
  }

  public double getCorrectedSink() {
    return correctedSink;
  }

  public double getLocalGradient() {
    return localGradient;
  }

  public int getGliderSpeed() {
    return gliderSpeed;
  }
}
