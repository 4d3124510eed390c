/*
 * Immutable snapshot of one heap-leak assessment; heapPressure is a fraction, and
 * heapPressurePercent scales it by 100, e.g. 0.85 gives 85.0.
 */
package com.brilarel.simpleoptimizer.monitor;

public record LeakDiagnostics(
        long timestampMillis,
        double observationMinutes,
        int postGcSamples,
        double heapPressure,
        double retainedGrowthMb,
        double robustGrowthMbPerMinute,
        double recentGcRecoveryPercent,
        int evidenceCount,
        boolean confirmedLeak,
        String confidence,
        String reason
) {
    public double heapPressurePercent() { return heapPressure * 100.0; }
}
