/*
 * Reacts to memory-leak signals each tick: it reads the guardian's diagnostics, may start a
 * 30-second allocation recording, enters a mitigation state that pauses pregeneration and forces
 * item compaction, and leaves it after memory has stayed stable for three minutes. lastAction is
 * shared between the profiler start and item compaction, so either one delays the other by a
 * cooldown. Each transition writes a plain-text incident report to the diagnostics directory, and
 * the accessors read state under the same lock as tick.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.JfrAllocationProfiler;
import com.brilarel.simpleoptimizer.monitor.LeakDiagnostics;
import com.brilarel.simpleoptimizer.monitor.LeakGuardian;
import com.brilarel.simpleoptimizer.monitor.LeakSnapshot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class LeakMitigationManager {
    private final LeakGuardian guardian;
    private final JfrAllocationProfiler profiler;
    private final PregenManager pregen;
    private final DroppedItemOptimizer items;
    private final SimpleOptimizerConfig config;
    private long lastAction;
    private long lastReport;
    /**
     * Time when the stable condition first held in the current run; 0 means no run is being timed.
     */
    private long stableSince;
    private boolean mitigating;
    private String lastActionText = "None";
    private ServerMode mode = ServerMode.UNKNOWN;

    public LeakMitigationManager(SimpleOptimizerConfig config, LeakGuardian guardian, JfrAllocationProfiler profiler,
                                 PregenManager pregen, DroppedItemOptimizer items) {
        this.config = config;
        this.guardian = guardian;
        this.profiler = profiler;
        this.pregen = pregen;
        this.items = items;
    }

    public synchronized void tick(Object server, LeakSnapshot leak, double tps, double mspt) {
        // Detected again on every tick, also with mitigation off.
        mode = ServerMode.detect(server);
        if (!config.leakMitigationEnabled()) return;
        LeakDiagnostics d = guardian.diagnostics();
        long now = System.currentTimeMillis();
        // Besides the score, it needs 8 minutes of observation and 4 post-GC samples, so a freshly
        // started server cannot trigger analysis at once.
        boolean pressure = leak.leakScore() >= config.leakAutoAnalyzeScore()
                && d.observationMinutes() >= 8.0
                && d.postGcSamples() >= 4;
        boolean severe = d.heapPressure() >= 0.82;
        // Confirmed leaks always get protected. Strong evidence can also protect earlier.
        boolean protect = d.confirmedLeak() || (leak.leakScore() >= config.leakMitigateScore() && severe && d.evidenceCount() >= 3);

        // The cooldown here is at least 120 seconds whatever the configuration, so a configured 60
        // gives 120000 ms; profiler.start comes last and runs only when every other condition
        // holds.
        if (pressure && config.autoLeakAnalysis() && config.jfrProfilerEnabled() && !profiler.running() &&
                actionReady(now, Math.max(120L, config.leakActionCooldownSeconds()) * 1000L)
                && profiler.start(30)) {
            lastAction = now;
            lastActionText = "Started 30s JFR leak analysis";
            writeIncident("ANALYSIS_STARTED", leak, d, tps, mspt);
        }

        if (protect) {
            // Any protective tick resets the stability timer, so the three-minute recovery window
            // must pass without a break.
            stableSince = 0L;
            if (!mitigating) {
                mitigating = true;
                writeIncident("MITIGATION_ENTER", leak, d, tps, mspt);
            }
            if (config.leakPausePregen()) pregen.setMemoryGuardPaused(true);
            if (config.leakCompactItems() && now - lastAction >= config.leakActionCooldownSeconds() * 1000L) {
                // Passing at least 80 mspt makes sweep use its critical radius even when ticks are
                // fast.
                items.sweep(server, Math.max(mspt, 80.0));
                lastAction = now;
                lastActionText = "Paused pregeneration and compacted dropped items";
            } else if (config.leakPausePregen()) {
                lastActionText = "Paused pregeneration to reduce memory pressure";
            }
            // Active reports are limited to one per five minutes; since lastReport starts at 0,
            // the first protective tick also writes one.
            if (now - lastReport >= 5 * 60_000L) {
                lastReport = now;
                writeIncident("MITIGATION_ACTIVE", leak, d, tps, mspt);
            }
        } else if (mitigating) {
            // Stability requires a score below 25, heap pressure under 70 percent and a retained
            // growth trend under 3 MB per minute.
            boolean stable = leak.leakScore() < 25 && d.heapPressure() < 0.70 && d.robustGrowthMbPerMinute() < 3.0;
            if (stable) {
                if (stableSince == 0L) stableSince = now;
                // Only after three minutes of continuous stability is pregeneration resumed and
                // mitigation ended.
                if (now - stableSince >= 3 * 60_000L) {
                    mitigating = false;
                    stableSince = 0L;
                    pregen.setMemoryGuardPaused(false);
                    lastActionText = "Memory recovered; optional work resumed";
                    writeIncident("MITIGATION_EXIT", leak, d, tps, mspt);
                }
            } else {
                stableSince = 0L;
            }
        }
    }

    public synchronized boolean mitigating() { return mitigating; }
    public synchronized String lastAction() { return lastActionText; }
    public synchronized ServerMode mode() { return mode; }

    public synchronized String statusLine() {
        LeakDiagnostics d = guardian.diagnostics();
        return String.format(Locale.ROOT,
                "mode=%s | confirmed=%s | evidence=%d | window=%.1f min | robustTrend=%+.1f MB/min | GC recovery=%.1f%% | action=%s",
                mode.label(), d.confirmedLeak(), d.evidenceCount(), d.observationMinutes(),
                d.robustGrowthMbPerMinute(), d.recentGcRecoveryPercent(), lastActionText);
    }

    private boolean actionReady(long now, long cooldownMs) { return now - lastAction >= cooldownMs; }

    private void writeIncident(String phase, LeakSnapshot leak, LeakDiagnostics d, double tps, double mspt) {
        try {
            Files.createDirectories(config.diagnosticsDirectory());
            // File names combine the current millisecond time and the phase, so a report only
            // shares a name with another of the same phase written in the same millisecond.
            Path path = config.diagnosticsDirectory().resolve("leak-incident-" + System.currentTimeMillis() + "-" + phase + ".txt");
            String text = "SimpleOptimizer Leak Guardian incident\n"
                    + "Phase: " + phase + "\n"
                    + "Server mode: " + mode.label() + "\n"
                    + "Important: in singleplayer/integrated mode the JVM heap includes BOTH client and integrated server.\n\n"
                    + String.format(Locale.ROOT, "Heap: %.1f / %.1f MB (%.1f%%)\n", leak.usedMb(), leak.maxMb(), d.heapPressurePercent())
                    + "Leak score/state: " + leak.leakScore() + "/100 " + leak.state() + "\n"
                    + "Confirmed leak: " + d.confirmedLeak() + " | confidence: " + d.confidence() + "\n"
                    + "Evidence signals: " + d.evidenceCount() + "\n"
                    + String.format(Locale.ROOT, "Observation: %.1f min | post-GC samples: %d\n", d.observationMinutes(), d.postGcSamples())
                    + String.format(Locale.ROOT, "Robust retained trend: %+.2f MB/min | retained growth: %+.1f MB\n", d.robustGrowthMbPerMinute(), d.retainedGrowthMb())
                    + String.format(Locale.ROOT, "Recent GC recovery: %.1f%%\n", d.recentGcRecoveryPercent())
                    + String.format(Locale.ROOT, "Server: TPS %.1f | MSPT %.1f\n", tps, mspt)
                    + "Reason: " + d.reason() + "\n"
                    + "Action: " + lastActionText + "\n";
            Files.writeString(path, text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Failures are logged at fine level and never interrupt tick.
            SimpleOptimizer.LOGGER.fine("Could not write Leak Guardian incident report: " + e);
        }
    }
}
