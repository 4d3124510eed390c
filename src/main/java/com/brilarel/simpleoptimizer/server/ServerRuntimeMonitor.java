/*
 * Times each server tick and drives the per-tick subsystems with the results. The START phase
 * stores a timestamp; the END phase updates a smoothed MSPT and the TPS derived from it, samples
 * the leak guardian, logs a warning at most once a minute, then ticks items, mitigation, pregen
 * and restart in that order. tps(), mspt() and mitigation() expose these values for the status
 * commands.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.JfrAllocationProfiler;
import com.brilarel.simpleoptimizer.monitor.LeakDiagnostics;
import com.brilarel.simpleoptimizer.monitor.LeakGuardian;
import com.brilarel.simpleoptimizer.monitor.LeakSnapshot;
import com.brilarel.simpleoptimizer.startup.StartupTracker;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerRuntimeMonitor {
    private final LeakGuardian leak;
    private final StartupTracker startup;
    private final SimpleOptimizerConfig config;
    private final PregenManager pregen;
    private final CriticalRestartManager restart;
    private final JfrAllocationProfiler profiler;
    private final DroppedItemOptimizer items;
    private final LeakMitigationManager mitigation;
    private long tickStart;
    private long lastWarning;
    private double tps = 20.0;
    private double mspt;

    public ServerRuntimeMonitor(LeakGuardian leak, StartupTracker startup, SimpleOptimizerConfig config, PregenManager pregen,
                                CriticalRestartManager restart, JfrAllocationProfiler profiler, DroppedItemOptimizer items,
                                LeakMitigationManager mitigation) {
        this.leak = leak;
        this.startup = startup;
        this.config = config;
        this.pregen = pregen;
        this.restart = restart;
        this.profiler = profiler;
        this.items = items;
        this.mitigation = mitigation;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Both phases arrive through this handler; START only stamps the time and returns.
        if (event.phase == TickEvent.Phase.START) { tickStart = System.nanoTime(); return; }
        startup.markFirstServerTick();
        // Skipped until a START stamp exists, so an END seen first does not measure from time
        // zero.
        if (tickStart != 0L) {
            double ms = (System.nanoTime() - tickStart) / 1_000_000.0;
            // Exponential moving average of tick duration.
            mspt = mspt == 0.0 ? ms : mspt * 0.9 + ms * 0.1;
            // TPS is capped at 20 while mspt is at most 50 ms; otherwise it is 1000/mspt, so 80 ms
            // gives 12.5, with a floor of 1.0.
            tps = mspt <= 50.0 ? 20.0 : Math.max(1.0, 1000.0 / mspt);
        }
        LeakSnapshot snapshot = leak.sampleIfDue();
        LeakDiagnostics diagnostics = leak.diagnostics();
        long now = System.currentTimeMillis();
        // Warns only at a score of 40 or more, and at most once per 60 seconds.
        if (snapshot.leakScore() >= 40 && now - lastWarning > 60_000L) {
            lastWarning = now;
            SimpleOptimizer.LOGGER.warning(String.format(Locale.ROOT,
                    "Leak Guardian: %s score=%d confirmed=%s evidence=%d robustTrend=%+.1f MB/min heap=%.0f/%.0f MB GC-recovery=%.1f%%",
                    snapshot.state(), snapshot.leakScore(), diagnostics.confirmedLeak(), diagnostics.evidenceCount(),
                    diagnostics.robustGrowthMbPerMinute(), snapshot.usedMb(), snapshot.maxMb(),
                    diagnostics.recentGcRecoveryPercent()));
        }
        MinecraftServer server = event.getServer();
        // The restart manager runs last and receives the mode that mitigation set during this same
        // tick, together with the same TPS that pregen used.
        items.tick(server, mspt);
        mitigation.tick(server, snapshot, tps, mspt);
        pregen.tick(server, tps);
        restart.tick(server, snapshot, tps, diagnostics, mitigation.mode());
    }

    public double tps() { return tps; }
    public double mspt() { return mspt; }
    public LeakMitigationManager mitigation() { return mitigation; }
}
