package com.calbevex.compassdot.speedtofly;

/**
 * Unit conversions and the linear forecast used by the speed-to-fly tables.
 */
class Utility {

  private static final double METERS_PER_FOOT = 0.3048;
  private static final double KPH_PER_KNOT = 1.852;
  /**
   * 1852 m per 3600 s, rounded.
   */
  private static final double MPS_PER_KNOT = 0.514444;

  public static double convertFeetToMeters(final double feet) {
    return feet * METERS_PER_FOOT;
  }

  public static double convertKnotsToKph(final double knots) {
    return knots * KPH_PER_KNOT;
  }

  public static double convertKphToKnots(final double kph) {
    return kph / KPH_PER_KNOT;
  }

  /** The MacCready setting is in knots of expected climb; the result is in m/s. */
  public static double macCreadyValueToAverageLiftMps(final int macCreadyValue) {
    // For example, 2 kn gives 1.028888 m/s.
    return macCreadyValue * MPS_PER_KNOT;
  }

  /**
   * The value at x of the least-squares line through the known points, known x values first and
   * known y values second (two points give plain linear interpolation).
   */
  public static double forecast(final double x, final double[] knownXs, final double[] knownYs) {
    // knownYs must be at least as long as knownXs. At least two distinct x values are needed:
    // otherwise sxx is 0 and the double division gives NaN or infinity, with no exception.
    double meanX = 0;
    double meanY = 0;
    for (int i = 0; i < knownXs.length; i++) {
      meanX += knownXs[i] / knownXs.length;
      meanY += knownYs[i] / knownYs.length;
    }
    double sxy = 0;
    double sxx = 0;
    for (int i = 0; i < knownXs.length; i++) {
      sxy += (knownXs[i] - meanX) * (knownYs[i] - meanY);
      sxx += (knownXs[i] - meanX) * (knownXs[i] - meanX);
    }
    // For example, points (0, 0) and (10, 5) give means 5 and 2.5, sxy 25 and sxx 50, so slope
    // 0.5. At x = 4 the result is 2.5 + 0.5 * (4 - 5) = 2.0.
    return meanY + sxy / sxx * (x - meanX);
  }
}
