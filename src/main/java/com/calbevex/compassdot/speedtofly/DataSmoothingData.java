package com.calbevex.compassdot.speedtofly;

/**
 * One row of a smoothed glider polar: the glider speed (km/h), the sink after three passes of a
 * three-point moving average, and the local gradient of that smoothed sink against speed.
 */
class DataSmoothingData {

  private final int gliderSpeed;
  private final double smoothedSinkIter3;
  private final double localGradientWithRespectToIter3;

  private DataSmoothingData(
      final int gliderSpeed, final double smoothedSinkIter3, final double localGradient) {
    this.gliderSpeed = gliderSpeed;
    this.smoothedSinkIter3 = smoothedSinkIter3;
    this.localGradientWithRespectToIter3 = localGradient;
  }

  /**
   * Builds the smoothed polar of a glider from the polar table, one row for each table speed on
   * the 5 km/h grid, in ascending speed. Each smoothing pass keeps the first and last sink; the
   * gradient is the central difference (one-sided at the ends), in sink units per km/h.
   */
  public static DataSmoothingData[] getDataSmoothingTableData(final GliderTypeEnum gliderType) {
    // Speeds off the 5 km/h grid are skipped; counting them first sizes the arrays exactly. An
    // empty table gives an empty result.
    final GliderPolarData[] table = GliderPolarData.getGliderPolarTableData();
    int rows = 0;
    for (final GliderPolarData row : table) {
      if (row.gliderSpeedToSink % 5 == 0) rows++;
    }
    final int[] speed = new int[rows];
    double[] sink = new double[rows];
    int n = 0;
    for (final GliderPolarData row : table) {
      if (row.gliderSpeedToSink % 5 != 0) continue;
      speed[n] = row.gliderSpeedToSink;
      sink[n++] = row.getSyncByGliderType(gliderType);
    }
    // Each pass reads only the previous pass's values, hence the clone: averaging in place would
    // feed an already smoothed left neighbour into the next point. For example, sinks 1, 2, 6 give
    // 3 in the middle after one pass. With fewer than three rows nothing is averaged.
    for (int pass = 0; pass < 3; pass++) {
      final double[] next = sink.clone();
      for (int i = 1; i < rows - 1; i++) {
        next[i] = (sink[i - 1] + sink[i] + sink[i + 1]) / 3.0;
      }
      sink = next;
    }
    final DataSmoothingData[] data = new DataSmoothingData[rows];
    for (int i = 0; i < rows; i++) {
      // For example, smoothed sinks of 0.70 at 80 km/h and 0.80 at 90 km/h give 0.01 per km/h at
      // 85. A single row has hi == lo and gets 0 rather than a division by zero.
      final int lo = Math.max(i - 1, 0);
      final int hi = Math.min(i + 1, rows - 1);
      final double gradient = hi == lo ? 0.0 : (sink[hi] - sink[lo]) / (speed[hi] - speed[lo]);
      data[i] = new DataSmoothingData(speed[i], sink[i], gradient);
    }
    return data;
  }

  public int getGliderSpeed() {
    return gliderSpeed;
  }

  public double getSmoothedSinkIter3() {
    return smoothedSinkIter3;
  }

  public double getLocalGradientWithRespectToIter3() {
    return localGradientWithRespectToIter3;
  }
}
