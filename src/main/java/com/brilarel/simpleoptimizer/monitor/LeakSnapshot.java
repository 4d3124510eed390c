/*
 * Immutable result of one leak sample, with byte fields converted to MB on demand.
 */
package com.brilarel.simpleoptimizer.monitor;

public record LeakSnapshot(
    long timestampMillis,
    long usedHeapBytes,
    long maxHeapBytes,
    long gcCount,
    long gcTimeMillis,
    boolean postGcSample,
    double growthMbPerMinute,
    int leakScore,
    String state
) {
  /**
   * Divides by 1024 twice, so MiB.
   */
  public double usedMb() { return usedHeapBytes / 1024.0 / 1024.0; }
  public double maxMb() { return maxHeapBytes / 1024.0 / 1024.0; }
}
