/*
 * Checks chunk pregeneration against the level's chunk count. Because getChunk on a chunk already
 * generated leaves that count unchanged, loading chosen chunks afterwards shows which ones the
 * manager made. The tests cover the start message, the ring-by-ring spiral, both pause reasons and
 * resuming from saved state.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static com.brilarel.simpleoptimizer.server.LeakMitigationManagerTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PregenManagerTest {
    /**
     * The stand-in's spawn, 100, 64, -40, lies in chunk 6, -3.
     */
    @Test
    void theSpiralCoversTheSquareAroundTheSpawnChunkRingByRingAndOnce() throws Exception {
        SimpleOptimizerConfig config = settings("pregenChunksPerTick=3");
        DedicatedServer server = new DedicatedServer();
        ServerLevel level = server.overworld();
        PregenManager pregen = new PregenManager(config);
        // 256 blocks is 16 chunks each way, a square 33 chunks on a side: 33 × 33 = 1089.
        assertEquals("Pregeneration started: radius 256 blocks (~1089 chunks).", pregen.start(server, 256));
        assertEquals("Pregeneration is already running.", pregen.start(server, 256));
        for (int i = 0; i < 3; i++) pregen.tick(server, 20.0);
        // After three ticks of three chunks, loading the 3 × 3 square around (6, -3) adds nothing,
        // so those nine were the first ring.
        for (int x = 5; x <= 7; x++) for (int z = -4; z <= -2; z++) level.getChunk(x, z);
        assertEquals(9, level.chunkCount());
        // At three chunks a tick, 1089 chunks need 363 ticks; the cap of 400 ends the loop if
        // pregeneration never goes idle.
        for (int i = 0; i < 400 && !pregen.status().equals("Pregeneration idle."); i++) pregen.tick(server, 20.0);
        assertEquals("Pregeneration idle.", pregen.status());
        // The far corners (-10, -19) and (22, 13) were already generated, so the count stays at
        // 1089.
        level.getChunk(6 - 16, -3 - 16);
        level.getChunk(6 + 16, -3 + 16);
        assertEquals(1089, level.chunkCount());
    }

    @Test
    void lowTpsPausesOnlyWithPauseOnLagAndTheMemoryGuardAlwaysPauses() throws Exception {
        DedicatedServer server = new DedicatedServer();
        PregenManager pregen = new PregenManager(settings());
        pregen.start(server, 256);
        pregen.tick(server, 17.9);
        assertTrue(pregen.status().endsWith("(0/1089 chunks) [PAUSED: low TPS]"), pregen.status());
        // At 18.0 no pause applies and the default settings make one chunk.
        pregen.tick(server, 18.0);
        pregen.setMemoryGuardPaused(true);
        pregen.tick(server, 20.0);
        assertTrue(pregen.status().endsWith("(1/1089 chunks) [PAUSED: memory guard]"), pregen.status());

        DedicatedServer other = new DedicatedServer();
        PregenManager unpaused = new PregenManager(settings("pregenPauseOnLag=false"));
        unpaused.start(other, 256);
        unpaused.tick(other, 5.0);
        assertEquals(1, other.overworld().chunkCount());
    }

    @Test
    void aRestartResumesTheSpiralWhereThePregenStateLeftIt() throws Exception {
        SimpleOptimizerConfig config = settings("pregenChunksPerTick=3");
        DedicatedServer server = new DedicatedServer();
        PregenManager pregen = new PregenManager(config);
        pregen.start(server, 256);
        pregen.tick(server, 20.0);
        pregen.tick(server, 20.0);
        // The state is written at most every five seconds; let this tick be one that writes it.
        set(pregen, "lastSave", 0L);
        pregen.tick(server, 20.0);

        DedicatedServer restarted = new DedicatedServer();
        PregenManager resumed = new PregenManager(config);
        // The new manager finds the saved state through the same config: 9 / 1089 is 0.83%, shown
        // as 0.8%.
        assertEquals("Pregeneration 0.8% (9/1089 chunks)", resumed.status());
        resumed.tick(restarted, 20.0);
        assertEquals(3, restarted.overworld().chunkCount());
        // The spawn chunk was not among the three new ones, so the count rises to 4: the spiral
        // went on past the first nine instead of starting over.
        restarted.overworld().getChunk(6, -3);
        assertEquals(4, restarted.overworld().chunkCount());
    }
}
