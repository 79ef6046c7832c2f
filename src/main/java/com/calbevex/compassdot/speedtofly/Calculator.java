package com.calbevex.compassdot.speedtofly;

public class Calculator {
  /**
   * Get the polar airspeed for a given MacCready value and altitude to fly.
   *
   *
   * @param macCreadyValue the MacCready setting (expected climb)
   * @param headingInDegrees the direction of flight (heading)
   * @param windDirection wind direction (degrees)
   * @param averageWindSpeedInKnots  wind speed (knots)
   * @param altitudeInFeet the altitude (ft)
   * @param gliderType the type of glider
   * @return the speed to fly, adjusted for density altitude (knots)
   */
  public static double getPolarMatrixSpeedWithMacCready(
      final int macCreadyValue,
      final int headingInDegrees,
      final int windDirection,
      final int averageWindSpeedInKnots,
      final int altitudeInFeet,
      final GliderTypeEnum gliderType) {
    /* Get the smoothed polar curve */
    final DataSmoothingData[] dataSmoothingData =
            DataSmoothingData.getDataSmoothingTableData(gliderType);
    /* Get the wind speed intercept polar, adjusted for heading and wind
     * direction and speed.
     */
    final WindSpeedInterceptPolarSummaryData[] windSpeedInterceptPolarSummaryTableData =
            WindSpeedInterceptPolarSummaryData
                    .getWindSpeedInterceptPolarSummaryTableDataInterpolated(
                            dataSmoothingData,
                            headingInDegrees,
                            averageWindSpeedInKnots,
                            windDirection);
    // The table lookup takes metres, so the feet input is converted first.
    final double indicatedAirSpeedAdjustValue =
        DensityAltitudeData.getIndicatedAirSpeedAdjustValueForInputAltitude(
            Utility.convertFeetToMeters(altitudeInFeet));
    // Only the magnitude of the lift is compared, so a negative MacCready value matches the same
    // row as its positive counterpart.
    final double averageLiftMpsAbs = Math.abs(Utility.
            macCreadyValueToAverageLiftMps(macCreadyValue));
    WindSpeedInterceptPolarSummaryData bestMatchingWindSpeedInterceptPolarSummary = null;
    for (final WindSpeedInterceptPolarSummaryData windSpeedInterceptPolarSummary :
        windSpeedInterceptPolarSummaryTableData) {
      // The first row is always accepted as the starting candidate, even if its nominal wind speed
      // exceeds the lift, because the skip test below only runs for later rows.
      if (bestMatchingWindSpeedInterceptPolarSummary == null) {
        bestMatchingWindSpeedInterceptPolarSummary = windSpeedInterceptPolarSummary;
      } else {
        final double windSpeedInterceptPolarSummaryNominalWindSpeed =
            windSpeedInterceptPolarSummary.getNominalWindSpeed();
        final double bestMatchingWindSpeedInterceptPolarSummaryNominalWindSpeed =
            bestMatchingWindSpeedInterceptPolarSummary.getNominalWindSpeed();
        // Rows whose nominal wind speed is above the lift are never chosen, except the first, so
        // the match is the closest value at or below it.
        if (windSpeedInterceptPolarSummaryNominalWindSpeed > averageLiftMpsAbs) {
          continue;
        }
        // Strict less-than keeps the earlier row on a tie.
        if (Math.abs(averageLiftMpsAbs - windSpeedInterceptPolarSummaryNominalWindSpeed)
            < Math.abs(averageLiftMpsAbs - bestMatchingWindSpeedInterceptPolarSummaryNominalWindSpeed)) {
          bestMatchingWindSpeedInterceptPolarSummary = windSpeedInterceptPolarSummary;
        }
      }
    }
    // Reached only when the interpolated table is empty.
    if (bestMatchingWindSpeedInterceptPolarSummary == null) {
      throw new IllegalArgumentException("No best matching wind speed intercept polar summary found");
    }
    final int bestMatchingGlidingSpeed =
            bestMatchingWindSpeedInterceptPolarSummary.getGliderSpeed();
    // The glider speed is in km/h; it is scaled by the density factor before conversion, so a
    // factor of 0.0 from an altitude below every table row yields 0 knots.
    return Utility.convertKphToKnots(
        bestMatchingGlidingSpeed * indicatedAirSpeedAdjustValue );
  }
}
