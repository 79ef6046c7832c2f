package com.calbevex.compassdot.speedtofly;

/**
 * A wind speed intercept polar summary.
 * <br/>
 * Polar summary data extended with a nominal wind speed.
 *
 * The nominal wind speed is the value of the polar's tangent line at the
 * glider speed, evaluated at the relative wind speed.
 */
class WindSpeedInterceptPolarSummaryData extends PolarSummaryData {

  /**
   * The tangent line of the polar at the glider speed, evaluated at
   * the relative wind speed.
   */
  public double nominalWindSpeed;

  /**
   * The wind component along the heading is speed times the cosine of the angle between wind
   * direction and heading, in km/h. For example 10 knots at 60 degrees off heading gives about
   * 18.52 × 0.5 = 9.26 km/h. The nominal value follows the polar's tangent line from gliderSpeed
   * out to that wind speed.
   */
  public WindSpeedInterceptPolarSummaryData(
          final int gliderSpeed,
          final double correctedSink,
          final double localGradient,
          final int headingInDegrees,
          final int averageWindSpeedInKnots,
          final int windDirection) {
    /* Call the parent constructor */
    super(gliderSpeed, correctedSink, localGradient);
    /* Adjust the wind speed for heading and wind direction */
    final double relativeWindSpeed =
            Utility.convertKnotsToKph(averageWindSpeedInKnots) *
                    Math.cos(Math.toRadians(windDirection - headingInDegrees));
    /* Calculate the nominal wind speed for the intercept */
    nominalWindSpeed = (relativeWindSpeed - gliderSpeed) * localGradient + correctedSink;
  }

  /**
   * Takes a precomputed nominal value, used for interpolated rows so the wind is not applied
   * twice.
   */
  public WindSpeedInterceptPolarSummaryData(
      final int gliderSpeed,
      final double correctedSink,
      final double localGradient,
      final double nominalWindSpeed) {
    /* Call the parent constructor */
    super(gliderSpeed, correctedSink, localGradient);
    /* Set the nominal wind speed */
    this.nominalWindSpeed = nominalWindSpeed;
  }

  /**
   * Get the interpolated wind speed intercept polar summary table data.
   *
   * @param dataSmoothingData the smoothed polar data
   * @param headingInDegrees the direction of flight
   * @param averageWindSpeedInKnots average wind speed in knots
   * @param windDirection wind direction (degrees)
   * @return the interpolated data
   */
  public static WindSpeedInterceptPolarSummaryData[]
                    getWindSpeedInterceptPolarSummaryTableDataInterpolated(
          final DataSmoothingData[] dataSmoothingData,
          final int headingInDegrees,
          final int averageWindSpeedInKnots,
          final int windDirection) {
    /* Generate the polar summary data */
    final PolarSummaryData[] data = getPolarSummaryTableData(dataSmoothingData);
    /* Adjust the polar summaries for wind speed and direction */
    final WindSpeedInterceptPolarSummaryData[] windSpeedInterceptedData =
            new WindSpeedInterceptPolarSummaryData[data.length];
    // Each table row gets the same heading and wind, so only the tangent point differs between
    // rows.
    for (int i = 0; i < data.length; i++) {
      windSpeedInterceptedData[i] =
              new WindSpeedInterceptPolarSummaryData(
                      data[i].gliderSpeed,
                      data[i].correctedSink,
                      data[i].localGradient,
                      headingInDegrees,
                      averageWindSpeedInKnots,
                      windDirection);
    }
    /* Get the range of glider speeds for the polar summary data */
    final int firstGliderSpeed = windSpeedInterceptedData[0].gliderSpeed;
    // The output has one entry per whole km/h from the first to the last row speed, inclusive.
    final int lastGliderSpeed =
            windSpeedInterceptedData[windSpeedInterceptedData.length - 1].gliderSpeed;
    /* Create the interpolation result array */
    final WindSpeedInterceptPolarSummaryData[] interpolatedData =
        new WindSpeedInterceptPolarSummaryData[lastGliderSpeed - firstGliderSpeed + 1];
    /* Populate a value for each speed, interpolating between table rows 5 apart */
    for (int i = firstGliderSpeed; i <= lastGliderSpeed; i++) {
      // The index arithmetic below assumes rows are exactly 5 km/h apart and the first speed is a
      // multiple of 5; otherwise index / 5 selects the wrong rows. For example with a first speed
      // of 60, speed 73 gives index 13, rows 2 and 3 (70 and 75).
      final int index = i - firstGliderSpeed;
      // Speeds on the 5 km/h grid reuse the table row directly rather than interpolating.
      if (i % 5 == 0) {
        interpolatedData[index] = windSpeedInterceptedData[index / 5];
      } else {
        final WindSpeedInterceptPolarSummaryData previousData =
                windSpeedInterceptedData[index / 5];
        // Never overruns: a speed off the grid is always below the last speed, which is on the
        // grid.
        final WindSpeedInterceptPolarSummaryData nextData =
            windSpeedInterceptedData[index / 5 + 1];
        // All three values are interpolated linearly between the two bracketing rows.
        interpolatedData[index] =
                new WindSpeedInterceptPolarSummaryData(
                    i,
                    Utility.forecast(
                        i,
                        new double[] {previousData.gliderSpeed, nextData.gliderSpeed},
                        new double[] {previousData.correctedSink, nextData.correctedSink}),
                    Utility.forecast(
                        i,
                        new double[] {previousData.gliderSpeed, nextData.gliderSpeed},
                        new double[] {previousData.localGradient, nextData.localGradient}),
                    Utility.forecast(
                        i,
                        new double[] {previousData.gliderSpeed, nextData.gliderSpeed},
                        new double[] {previousData.nominalWindSpeed, nextData.nominalWindSpeed}));
      }
    }

    return interpolatedData;
  }

  public double getNominalWindSpeed() {
    return nominalWindSpeed;
  }

  @Override
  public String toString() {
    return "WindSpeedInterceptPolarSummary{"
            + "gliderSpeed="
            + gliderSpeed
            + ", correctedSink="
            + correctedSink
            + ", localGradient="
            + localGradient
            + ", nominalWindSpeed="
            + nominalWindSpeed
            + '}';
  }
}
