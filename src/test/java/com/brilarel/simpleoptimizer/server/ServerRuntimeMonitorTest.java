/*
 * Checks that the runtime monitor limits its leak warning. With the guardian held on a score-40
 * snapshot, three end-of-tick events must log exactly one WARNING. The monitor and every
 * collaborator are built from one config. A java.util.logging handler on the mod logger collects
 * the warnings only while the ticks run.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.JfrAllocationProfiler;
import com.brilarel.simpleoptimizer.monitor.LeakGuardian;
import com.brilarel.simpleoptimizer.startup.StartupTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static com.brilarel.simpleoptimizer.server.LeakMitigationManagerTest.set;
import static com.brilarel.simpleoptimizer.server.LeakMitigationManagerTest.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerRuntimeMonitorTest {
    @Test
    void aLeakScoreOfFortyWarnsAtMostOnceAMinute() throws Exception {
        SimpleOptimizerConfig config = settings("leakSampleSeconds=30");
        LeakGuardian guardian = new LeakGuardian(config);
        PregenManager pregen = new PregenManager(config);
        DroppedItemOptimizer items = new DroppedItemOptimizer(config);
        JfrAllocationProfiler profiler = new JfrAllocationProfiler(config.diagnosticsDirectory());
        ServerRuntimeMonitor monitor = new ServerRuntimeMonitor(guardian, new StartupTracker(config), config, pregen,
                new CriticalRestartManager(config), profiler, items, new LeakMitigationManager(config, guardian, profiler, pregen, items));
        // The guardian is not due to sample again, so each tick reads this snapshot.
        set(guardian, "lastSampleNanos", System.nanoTime());
        set(guardian, "latest", snapshot(40, 0.5));
        // A copy-on-write list, so records published from any logging thread can be added while
        // the test reads it later.
        List<String> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            // Only records at exactly WARNING count; the identity check works because
            // Level.WARNING is a shared constant.
            @Override public void publish(LogRecord record) { if (record.getLevel() == Level.WARNING) warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        SimpleOptimizer.LOGGER.addHandler(handler);
        try {
            DedicatedServer server = new DedicatedServer();
            // The three ticks come well within one minute, so no more than one warning may appear.
            for (int i = 0; i < 3; i++) monitor.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        } finally {
            // The logger is static and shared, so the handler is removed even when a tick throws,
            // keeping it out of later tests.
            SimpleOptimizer.LOGGER.removeHandler(handler);
        }
        assertEquals(1, warnings.size(), warnings.toString());
        // getMessage gives the record's raw message, before any parameter substitution.
        assertTrue(warnings.get(0).startsWith("Leak Guardian: PROBABLE_LEAK score=40 "), warnings.get(0));
    }
}
