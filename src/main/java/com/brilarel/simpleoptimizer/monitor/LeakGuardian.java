/*
 * Tracks heap usage sampled right after garbage collections to spot sustained retained-heap
 * growth. sampleIfDue throttles calls by the configured interval and hands off to sample. sample
 * reads GC counters and heap usage from the JVM management beans and adds a post-GC point whenever
 * the total collection count rose. It also records how much heap each collection reclaimed
 * relative to the peak seen since the previous one. From these bounded histories it derives
 * diagnostics, then a capped 0–100 score and a state, publishes them through volatile fields and
 * appends a CSV row per post-GC sample.
 */
package com.brilarel.simpleoptimizer.monitor;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Lightweight leak-trend detector.
 * <p>
 * The guardian watches heap after successful GC cycles, tracks long-term growth,
 * and separates pressure events from real suspected leaks. It is not an
 * allocation profiler.
 */
public final class LeakGuardian {
  /**
   * Bounds on the two histories; once full, the oldest entry is dropped on each add.
   */
  private static final int MAX_POST_GC_SAMPLES = 160;
  private static final int MAX_RECOVERY_SAMPLES = 32;
  /**
   * Five minutes of JVM uptime during which calculateScore returns only a small score based on
   * sample count.
   */
  private static final long WARMUP_MS = 5L * 60L * 1000L;

  private final SimpleOptimizerConfig config;
  private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
  private final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
  private final Deque<Point> postGc = new ArrayDeque<>();
  private final Deque<Double> gcRecoveryPercent = new ArrayDeque<>();

  /**
   * -1 marks that no sample has run yet, so the first sample can never count as post-GC and the
   * first GC deltas in scoring are 0.
   */
  private long lastGcCount = -1L;
  private long lastGcTime = -1L;
  private long lastSampleNanos;
  /**
   * Highest heap usage seen by any sample since the last detected collection; the baseline for
   * recovery percent.
   */
  private long peakSinceGc;

  /**
   * Volatile so callers of latest() or diagnostics() see the last published object without taking
   * the lock; these initial values stand until the first sample.
   */
  private volatile LeakSnapshot latest = new LeakSnapshot(
      System.currentTimeMillis(), 0, 0, 0, 0, false, 0.0, 0, "WARMING_UP");
  private volatile LeakDiagnostics diagnostics = new LeakDiagnostics(
      System.currentTimeMillis(), 0.0, 0, 0.0, 0.0, 0.0, 100.0, 0, false,
      "LOW", "Collecting a retained-heap baseline");
  /**
   * Keeps this instance from writing the header twice even if the file still looks empty.
   */
  private boolean csvHeaderWritten;

  public LeakGuardian(SimpleOptimizerConfig config) {
    this.config = config;
  }

  /**
   * Returns the cached snapshot unless the guardian is enabled and at least leakSampleSeconds have
   * passed on the monotonic clock; not synchronized, so two threads can both pass the check and
   * each call sample.
   */
  public LeakSnapshot sampleIfDue() {
    if (!config.leakGuardianEnabled()) return latest;
    long now = System.nanoTime();
    long every = config.leakSampleSeconds() * 1_000_000_000L;
    if (now - lastSampleNanos < every) return latest;
    lastSampleNanos = now;
    return sample();
  }

  public synchronized LeakSnapshot sample() {
    long time = System.currentTimeMillis();
    long gcCount = totalGcCount();
    long gcTime = totalGcTime();
    MemoryUsage heap = memoryBean.getHeapMemoryUsage();
    long used = heap.getUsed();
    // getMax is -1 when undefined, in which case committed heap serves as the ceiling for pressure
    // ratios.
    long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
    peakSinceGc = Math.max(peakSinceGc, used);

    // A collection happened between the previous sample and this one; several GCs in one interval
    // fold into a single point.
    boolean postGcSample = lastGcCount >= 0 && gcCount > lastGcCount;
    if (postGcSample) {
      if (peakSinceGc > 0) {
        // Recovery is measured against the highest heap usage sampled since the previous GC.
        double recovered = Math.max(0.0, peakSinceGc - used);
        double recoveryPercent = peakSinceGc <= 0 ? 0.0 : (recovered * 100.0 / peakSinceGc);
        gcRecoveryPercent.addLast(recoveryPercent);
        while (gcRecoveryPercent.size() > MAX_RECOVERY_SAMPLES) gcRecoveryPercent.removeFirst();
      }
      postGc.addLast(new Point(time, used));
      while (postGc.size() > MAX_POST_GC_SAMPLES) postGc.removeFirst();
      // Reset the peak to the post-GC level so the next recovery is measured from here.
      peakSinceGc = used;
    }

    // Least-squares slope over all retained points, kept in the snapshot and CSV as the raw growth
    // next to the median-based one.
    double rawGrowth = calculateSlopeMbPerMinute();
    LeakDiagnostics diag = calculateDiagnostics(time, used, max);
    diagnostics = diag;
    // Must run before lastGcCount and lastGcTime are updated below, since the score uses deltas
    // since the previous sample.
    int score = calculateScore(diag, used, max, gcCount, gcTime);
    String leakState = state(score, diag.confirmedLeak());
    latest = new LeakSnapshot(time, used, max, gcCount, gcTime, postGcSample, rawGrowth, score, leakState);
    // Only post-GC samples are logged, so the CSV gets one row per interval in which a collection
    // was detected.
    if (postGcSample) appendCsv(latest, diag);
    lastGcCount = gcCount;
    lastGcTime = gcTime;
    return latest;
  }

  public LeakSnapshot latest() { return latest; }
  public LeakDiagnostics diagnostics() { return diagnostics; }

  /**
   * Copy of retained heap bytes, oldest first, taken under the lock so callers never iterate the
   * live deque.
   */
  public synchronized List<Long> retainedHeapHistoryBytes() {
    List<Long> out = new ArrayList<>(postGc.size());
    for (Point p : postGc) out.add(p.usedBytes);
    return out;
  }

  public boolean isJfrAvailable() {
    try {
      // Loads without initializing; any failure, including linkage errors, reports JFR as absent.
      Class.forName("jdk.jfr.Recording", false, LeakGuardian.class.getClassLoader());
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  private LeakDiagnostics calculateDiagnostics(long time, long used, long max) {
    // Copy into an indexable list so the sublist windows below can slice it.
    List<Point> samples = new ArrayList<>(postGc);
    double heapRatio = max <= 0 ? 0.0 : (double) used / max;
    if (samples.size() < 2) {
      return new LeakDiagnostics(time, 0.0, samples.size(), heapRatio, 0.0, 0.0,
          averageRecentRecovery(), 0, false, "LOW", "Waiting for several post-GC samples");
    }

    Point first = samples.get(0);
    double elapsedMinutes = Math.max(0.0, (samples.get(samples.size() - 1).timeMillis - first.timeMillis) / 60000.0);
    double robustGrowth = robustSlopeMbPerMinute(samples);
    double retainedGrowthMb = robustRetainedGrowthMb(samples);
    double averageRecovery = averageRecentRecovery();

    // Each true check adds one point, so evidence ranges from 0 to 8.
    int evidence = 0;
    if (elapsedMinutes >= 10.0) evidence++;
    if (samples.size() >= 6) evidence++;
    if (robustGrowth >= 8.0) evidence++;
    if (retainedGrowthMb >= 256.0) evidence++;
    if (heapRatio >= 0.72) evidence++;
    if (heapRatio >= 0.86) evidence++;
    if (gcRecoveryPercent.size() >= 3 && averageRecovery < 10.0) evidence++;
    if (elapsedMinutes >= 20.0 && robustGrowth >= 5.0) evidence++;

    // Example: 20 minutes, 8 samples, pressure 0.80, growth 10 MB/min and 400 MB retained give
    // evidence of at least 6 and confirm; pressure below 0.88 makes confidence HIGH rather than
    // VERY_HIGH.
    boolean confirmed = elapsedMinutes >= 15.0
        && samples.size() >= 6
        && heapRatio >= 0.75
        && robustGrowth >= 8.0
        && retainedGrowthMb >= 320.0
        && evidence >= 4;

    String confidence;
    if (confirmed && evidence >= 6 && heapRatio >= 0.88) {
      confidence = "VERY_HIGH";
    } else if (confirmed) {
      confidence = "HIGH";
    } else if (evidence >= 4) {
      confidence = "MEDIUM";
    } else {
      confidence = "LOW";
    }

    String reason;
    // The first matching branch wins, so a short window is reported before low pressure or a flat
    // trend.
    if (confirmed) {
      reason = "Retained heap keeps growing across multiple GCs";
    } else if (elapsedMinutes < 10.0) {
      reason = "Observation window is still too short";
    } else if (heapRatio < 0.65) {
      reason = "Heap pressure is low; growth is likely normal cache/world activity";
    } else if (robustGrowth < 5.0) {
      reason = "Retained heap trend is stable";
    } else if (averageRecovery >= 15.0) {
      reason = "Recent GCs are still reclaiming substantial memory";
    } else {
      reason = "Suspicious growth is being watched for confirmation";
    }

    return new LeakDiagnostics(time, elapsedMinutes, samples.size(), heapRatio, retainedGrowthMb,
        robustGrowth, averageRecovery, evidence, confirmed, confidence, reason);
  }

  private int calculateScore(LeakDiagnostics d, long used, long max, long gcCount, long gcTime) {
    long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
    // Early on the score reflects only sample count: 3 samples give 6, and during warmup 5 or more
    // give 10.
    if (uptime < WARMUP_MS || d.postGcSamples() < 4) return Math.min(10, d.postGcSamples() * 2);

    int score = 0;
    if (d.observationMinutes() >= 8.0) score += 5;
    if (d.observationMinutes() >= 15.0) score += 8;
    if (d.robustGrowthMbPerMinute() >= 5.0) score += 7;
    if (d.robustGrowthMbPerMinute() >= 12.0) score += 8;
    if (d.robustGrowthMbPerMinute() >= 30.0) score += 8;
    if (d.retainedGrowthMb() >= 256.0) score += 8;
    if (d.retainedGrowthMb() >= 512.0) score += 10;
    if (d.retainedGrowthMb() >= 1024.0) score += 8;

    if (d.heapPressure() >= 0.72) score += 6;
    if (d.heapPressure() >= 0.84) score += 10;
    if (d.heapPressure() >= 0.92) score += 12;
    if (d.heapPressure() >= 0.97) score += 8;

    if (gcRecoveryPercent.size() >= 3 && d.recentGcRecoveryPercent() < 10.0) score += 8;
    if (gcRecoveryPercent.size() >= 3 && d.recentGcRecoveryPercent() < 4.0) score += 8;

    // Deltas are zero on the first sample because the previous counters are still -1.
    long gcDelta = lastGcCount < 0 ? 0 : Math.max(0, gcCount - lastGcCount);
    long gcTimeDelta = lastGcTime < 0 ? 0 : Math.max(0, gcTime - lastGcTime);
    if (gcDelta >= 2 && d.heapPressure() > 0.82) score += 4;
    if (gcTimeDelta >= 750 && d.heapPressure() > 0.82) score += 4;

    // Negative evidence lowers the score.
    if (d.robustGrowthMbPerMinute() < 1.0) score -= 15;
    if (d.retainedGrowthMb() < 96.0) score -= 10;
    if (d.recentGcRecoveryPercent() >= 20.0) score -= 8;
    if (d.heapPressure() < 0.60) score -= 10;

    // Clamp before the caps so negative totals become 0.
    score = Math.max(0, Math.min(100, score));

    // Hard caps limit the score by observation time, heap pressure and confirmation.
    if (d.observationMinutes() < 8.0) score = Math.min(score, 19);
    if (d.observationMinutes() < 15.0) score = Math.min(score, 39);
    if (d.heapPressure() < 0.70) score = Math.min(score, 29);
    // An unconfirmed leak never exceeds 59, so it can reach WATCHING but not PROBABLE_LEAK or
    // CRITICAL, which both require confirmation.
    if (!d.confirmedLeak()) score = Math.min(score, 59);
    if (d.confirmedLeak() && d.heapPressure() < 0.82) score = Math.min(score, 69);
    // A score of 80 or more, which state maps to CRITICAL, survives only with confirmation, a
    // 20-minute window, pressure of at least 0.88 and five evidence points.
    if (score >= 80 && (!d.confirmedLeak() || d.observationMinutes() < 20.0 || d.heapPressure() < 0.88 || d.evidenceCount() < 5)) {
      score = 79;
    }
    return score;
  }

  private double robustSlopeMbPerMinute(List<Point> points) {
    // Under four points the median method has too little data and falls back to least squares,
    // which is 0 below three points.
    if (points.size() < 4) return calculateSlopeMbPerMinute();

    int windowSize = Math.min(points.size(), 30);
    List<Point> window = points.subList(points.size() - windowSize, points.size());
    // Example: 9 points give window 9 and segment 3, so the first and last three are compared; 4
    // points give segment 2 with no shared point; medians damp single outlier collections.
    int segment = Math.max(2, windowSize / 3);
    List<Point> early = window.subList(0, segment);
    List<Point> late = window.subList(windowSize - segment, windowSize);

    double earlyUsed = medianMb(early);
    double lateUsed = medianMb(late);
    double earlyTime = averageTime(early);
    double lateTime = averageTime(late);
    // The time gap is clamped to 0.001 minutes so equal timestamps cannot divide by zero.
    return (lateUsed - earlyUsed) / Math.max(0.001, (lateTime - earlyTime) / 60_000.0);
  }

  private double robustRetainedGrowthMb(List<Point> points) {
    // Callers pass at least two points; short histories use plain last-minus-first in MB.
    if (points.size() < 4) return (points.get(points.size() - 1).usedBytes - points.get(0).usedBytes) / 1024.0 / 1024.0;
    int windowSize = Math.min(points.size(), 30);
    List<Point> window = points.subList(points.size() - windowSize, points.size());
    int segment = Math.max(2, windowSize / 3);
    // Same window and segments as robustSlopeMbPerMinute, giving the late median minus the early
    // median in MB.
    return medianMb(window.subList(windowSize - segment, windowSize))
        - medianMb(window.subList(0, segment));
  }

  private static double medianMb(List<Point> points) {
    List<Long> values = new ArrayList<>(points.size());
    for (Point point : points) values.add(point.usedBytes);
    Collections.sort(values);
    if (values.isEmpty()) return 0.0;
    int middle = values.size() / 2;
    // Even counts average the two middle values, e.g. 100 MB and 200 MB give 150 MB.
    double bytes = values.size() % 2 == 1 ? values.get(middle) : ((values.get(middle - 1) / 2.0) + (values.get(middle) / 2.0));
    return bytes / 1024.0 / 1024.0;
  }

  private static double averageTime(List<Point> points) {
    if (points.isEmpty()) return 0.0;
    double sum = 0.0;
    for (Point point : points) sum += point.timeMillis;
    return sum / points.size();
  }

  private double averageRecentRecovery() {
    // With no recovery data the average is 100%, which scoring treats as strong reclaiming.
    if (gcRecoveryPercent.isEmpty()) return 100.0;
    int n = Math.min(6, gcRecoveryPercent.size());
    // Example: 8 entries give n 6 and skip 2, averaging the newest six.
    int skip = gcRecoveryPercent.size() - n;
    double sum = 0.0;
    int i = 0;
    int count = 0;
    for (Double value : gcRecoveryPercent) {
      if (i++ < skip) continue;
      sum += value;
      count++;
    }
    return count == 0 ? 100.0 : sum / count;
  }

  private double calculateSlopeMbPerMinute() {
    // Ordinary least-squares slope of MB against minutes since the first retained point.
    if (postGc.size() < 3) return 0.0;
    double sumX = 0.0;
    double sumY = 0.0;
    int n = 0;
    long first = postGc.peekFirst().timeMillis;
    for (Point p : postGc) {
      sumX += (p.timeMillis - first) / 60_000.0;
      sumY += p.usedBytes / 1024.0 / 1024.0;
      n++;
    }
    double avgX = sumX / n;
    double avgY = sumY / n;
    double numerator = 0.0;
    double denominator = 0.0;
    for (Point p : postGc) {
      double x = (p.timeMillis - first) / 60_000.0;
      double y = p.usedBytes / 1024.0 / 1024.0;
      numerator += (x - avgX) * (y - avgY);
      denominator += (x - avgX) * (x - avgX);
    }
    // A near-zero spread of x values, as when all points share a timestamp, yields 0.
    return denominator <= 0.000001 ? 0.0 : numerator / denominator;
  }

  private long totalGcCount() {
    long total = 0L;
    for (GarbageCollectorMXBean bean : gcBeans) {
      long value = bean.getCollectionCount();
      // Beans report -1 when the count is undefined; such values are skipped instead of lowering
      // the total.
      if (value >= 0) total += value;
    }
    return total;
  }

  private long totalGcTime() {
    long total = 0L;
    for (GarbageCollectorMXBean bean : gcBeans) {
      long value = bean.getCollectionTime();
      if (value >= 0) total += value;
    }
    return total;
  }

  private static String state(int score, boolean confirmed) {
    if (confirmed && score >= 80) return "CRITICAL";
    if (confirmed) return "PROBABLE_LEAK";
    if (score >= 30) return "WATCHING";
    return "HEALTHY";
  }

  private void appendCsv(LeakSnapshot s, LeakDiagnostics d) {
    Path dir = config.diagnosticsDirectory();
    Path file = dir.resolve("memory-history.csv");
    try {
      Files.createDirectories(dir);
      // The header goes only into a missing or empty file, and at most once per instance.
      boolean writeHeader = !Files.exists(file) || Files.size(file) == 0;
      try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        if (writeHeader && !csvHeaderWritten) {
          writer.write("timestamp,used_mb,max_mb,gc_count,gc_time_ms,raw_growth_mb_min,robust_growth_mb_min,retained_growth_mb,gc_recovery_pct,heap_pressure_pct,evidence,confirmed,leak_score,state");
          writer.newLine();
          csvHeaderWritten = true;
        }
        writer.write(s.timestampMillis() + "," + round(s.usedMb()) + "," + round(s.maxMb()) + ","
            + s.gcCount() + "," + s.gcTimeMillis() + "," + round(s.growthMbPerMinute()) + ","
            + round(d.robustGrowthMbPerMinute()) + "," + round(d.retainedGrowthMb()) + ","
            + round(d.recentGcRecoveryPercent()) + "," + round(d.heapPressurePercent()) + ","
            + d.evidenceCount() + "," + d.confirmedLeak() + "," + s.leakScore() + "," + s.state());
        writer.newLine();
      }
    } catch (IOException ignored) {
      // Write failures are ignored.
    }
  }

  /**
   * Locale.ROOT keeps a dot as the decimal separator, so values never add extra commas to CSV
   * rows.
   */
  private static String round(double value) { return String.format(Locale.ROOT, "%.2f", value); }

  private record Point(long timeMillis, long usedBytes) {}
}
