/*
 * Drives the leak-mitigation manager through a whole incident on one server. A confirmed diagnosis
 * starts the allocation profiler, pauses pregeneration and writes incident reports; a later tick
 * compacts dropped items, and stable memory ends mitigation. Private timestamps are set by
 * reflection so no test waits in real time. The diagnostics, snapshot and field-setting helpers
 * are reused by the other server tests.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.JfrAllocationProfiler;
import com.brilarel.simpleoptimizer.monitor.LeakDiagnostics;
import com.brilarel.simpleoptimizer.monitor.LeakGuardian;
import com.brilarel.simpleoptimizer.monitor.LeakSnapshot;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 14's decisions, on the mod's own records; the minutes of real heap growth and of waiting
 * are left out.
 */
class LeakMitigationManagerTest {
    /**
     * Only the confirmed flag, heap, growth and recovery vary; confirmed also chooses the HIGH or
     * LOW label, and every other value is fixed.
     */
    static LeakDiagnostics diagnostics(boolean confirmed, double heap, double growth, double recovery) {
        return new LeakDiagnostics(System.currentTimeMillis(), 20.0, 12, heap, 400.0, growth, recovery, 6, confirmed,
                confirmed ? "HIGH" : "LOW", "test");
    }

    static LeakSnapshot snapshot(int score, double heap) {
        // A heap of 1000 MiB, 1,048,576,000 bytes; heap is the used fraction, so 0.9 gives
        // 943,718,400 bytes used.
        long max = 1000L * 1024 * 1024;
        return new LeakSnapshot(System.currentTimeMillis(), (long) (max * heap), max, 10, 100, true, 10.0, score, "PROBABLE_LEAK");
    }

    static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the target's own runtime class, so a field declared in a
        // superclass fails with NoSuchFieldException.
        Field declared = target.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(target, value);
    }

    @Test
    void aConfirmedLeakIsAnalysedAndMitigatedUntilMemoryStaysStable() throws Exception {
        SimpleOptimizerConfig config = settings("itemMinEntitiesBeforeSweep=4");
        DedicatedServer server = new DedicatedServer();
        for (int i = 0; i < 4; i++) server.overworld().addFreshEntity(new ItemEntity(0.5, 64, 0.5, new ItemStack(Item.byName("stone"), 10, null)));
        // 5.5 blocks off: only the critical radius of 6 that compaction forces reaches it.
        server.overworld().addFreshEntity(new ItemEntity(6.0, 64, 0.5, new ItemStack(Item.byName("stone"), 10, null)));
        LeakGuardian guardian = new LeakGuardian(config);
        JfrAllocationProfiler profiler = new JfrAllocationProfiler(config.diagnosticsDirectory());
        PregenManager pregen = new PregenManager(config);
        pregen.start(server, 256);
        DroppedItemOptimizer items = new DroppedItemOptimizer(config);
        LeakMitigationManager mitigation = new LeakMitigationManager(config, guardian, profiler, pregen, items);

        set(guardian, "diagnostics", diagnostics(true, 0.9, 10.0, 5.0));
        // A confirmed diagnosis with a score of 70 and 90% of the heap used starts analysis and
        // mitigation on this first tick.
        mitigation.tick(server, snapshot(70, 0.9), 20.0, 10.0);
        assertTrue(profiler.running());
        assertTrue(pregen.status().endsWith("[PAUSED: memory guard]"), pregen.status());
        assertEquals("Paused pregeneration to reduce memory pressure", mitigation.lastAction());
        assertEquals(List.of("ANALYSIS_STARTED", "MITIGATION_ACTIVE", "MITIGATION_ENTER"), incidentPhases(config));

        // Items are compacted once the action cooldown after the analysis has passed.
        set(mitigation, "lastAction", System.currentTimeMillis() - 31_000L);
        mitigation.tick(server, snapshot(70, 0.9), 20.0, 10.0);
        // All five stone stacks merge into one, which counts as 4 merged entities.
        assertEquals(4, items.lastMergedEntities());
        assertEquals("Paused pregeneration and compacted dropped items", mitigation.lastAction());

        set(guardian, "diagnostics", diagnostics(false, 0.5, 1.0, 30.0));
        // Unconfirmed diagnostics at 50% heap do not end mitigation by themselves; memory must
        // first stay stable for a while.
        mitigation.tick(server, snapshot(10, 0.5), 20.0, 10.0);
        assertTrue(mitigation.mitigating());
        set(mitigation, "stableSince", System.currentTimeMillis() - 3 * 60_000L);
        mitigation.tick(server, snapshot(10, 0.5), 20.0, 10.0);
        assertFalse(mitigation.mitigating());
        assertFalse(pregen.memoryGuardPaused());
        assertEquals("Memory recovered; optional work resumed", mitigation.lastAction());
        assertTrue(incidentPhases(config).contains("MITIGATION_EXIT"));
    }

    /**
     * The phase of every incident report written, sorted.
     */
    private static List<String> incidentPhases(SimpleOptimizerConfig config) throws Exception {
        List<String> phases = new ArrayList<>();
        // Files.list holds the directory open until closed, hence try-with-resources; the text
        // after each 7-character "Phase: " prefix is one phase.
        try (Stream<Path> files = Files.list(config.diagnosticsDirectory())) {
            for (Path file : files.filter(path -> path.getFileName().toString().startsWith("leak-incident-")).toList()) {
                Files.readAllLines(file).stream().filter(line -> line.startsWith("Phase: ")).forEach(line -> phases.add(line.substring(7)));
            }
        }
        // Files.list promises no order, so sorting lets the result be compared with a fixed
        // expected list.
        phases.sort(null);
        return phases;
    }
}
