/*
 * Each test builds a DedicatedServer with a set number of players and drives a
 * CriticalRestartManager through tick, startVote and vote. The outcome is read from the replies
 * and from the restart-request.flag file in the config directory. Both tests load fresh settings
 * first, so no earlier restart time is on disk when each starts.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.LeakDiagnostics;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static com.brilarel.simpleoptimizer.server.LeakMitigationManagerTest.diagnostics;
import static com.brilarel.simpleoptimizer.server.LeakMitigationManagerTest.set;
import static com.brilarel.simpleoptimizer.server.LeakMitigationManagerTest.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CriticalRestartManagerTest {
    private static final String NO_VOTE = "There is no active restart vote.";

    /**
     * Job 15's decisions; the two minutes at critical heap and the 90 s of emergency pressure are
     * set as already past instead of waited for.
     */
    @Test
    void aDedicatedServerVotesOnACriticalLeakAndRestartsOnEmergencyOutsideTheCooldown() throws Exception {
        SimpleOptimizerConfig config = settings();
        // With one player, a single YES is a strict majority.
        DedicatedServer server = server(1);
        UUID player = server.getPlayerList().getPlayers().get(0).getUUID();
        LeakDiagnostics critical = diagnostics(true, 0.95, 10.0, 20.0);

        CriticalRestartManager restart = new CriticalRestartManager(config);
        set(restart, "criticalSince", System.currentTimeMillis() - 121_000L);
        // An integrated game starts no vote, even when the critical heap has lasted long enough.
        restart.tick(server, snapshot(80, 0.95), 20.0, critical, ServerMode.INTEGRATED);
        assertEquals(NO_VOTE, restart.vote(server, player, true));
        // This dedicated tick starts no vote either, so the critical start is set back again
        // before the tick that does.
        restart.tick(server, snapshot(80, 0.95), 20.0, critical, ServerMode.DEDICATED);
        assertEquals(NO_VOTE, restart.vote(server, player, true));
        set(restart, "criticalSince", System.currentTimeMillis() - 121_000L);
        restart.tick(server, snapshot(80, 0.95), 20.0, critical, ServerMode.DEDICATED);
        // The single YES passes the vote at once, and the flag is written with the vote's reason.
        assertEquals("Vote registered: YES (1 YES / 1 required).", restart.vote(server, player, true));
        assertEquals("approved memory-protection vote", Files.readString(config.directory().resolve("restart-request.flag")));

        // The restart just scheduled starts the cooldown, so emergency pressure waits for it.
        CriticalRestartManager emergency = new CriticalRestartManager(config);
        set(emergency, "emergencySince", System.currentTimeMillis() - 91_000L);
        emergency.tick(server, snapshot(90, 0.98), 20.0, diagnostics(true, 0.98, 10.0, 5.0), ServerMode.DEDICATED);
        // The restart just scheduled holds the flag at the vote's reason, because emergency
        // pressure waits out the cooldown.
        assertEquals("approved memory-protection vote", Files.readString(config.directory().resolve("restart-request.flag")));
        // A last restart 61 minutes ago is outside the default 60-minute cooldown.
        Files.writeString(config.directory().resolve("last-critical-restart.txt"), String.valueOf(System.currentTimeMillis() - 61 * 60_000L));
        emergency.tick(server, snapshot(90, 0.98), 20.0, diagnostics(true, 0.98, 10.0, 5.0), ServerMode.DEDICATED);
        // The emergency restart now replaces the flag with its own reason without any vote.
        assertEquals("confirmed emergency memory leak protection", Files.readString(config.directory().resolve("restart-request.flag")));
        assertEquals(NO_VOTE, emergency.vote(server, player, true));
    }

    @Test
    void aVoteNeedsAStrictMajorityAndEachPlayerCountsOnceOnTheirLatestSide() throws Exception {
        SimpleOptimizerConfig config = settings();
        // Four players need a strict majority of 3.
        DedicatedServer server = server(4);
        UUID a = server.getPlayerList().getPlayers().get(0).getUUID();
        UUID b = server.getPlayerList().getPlayers().get(1).getUUID();
        UUID c = server.getPlayerList().getPlayers().get(2).getUUID();
        CriticalRestartManager restart = new CriticalRestartManager(config);
        assertEquals(NO_VOTE, restart.vote(server, a, true));
        assertEquals("Vote started.", restart.startVote(server, "test"));
        assertEquals("A restart vote is already active.", restart.startVote(server, "test"));
        assertEquals("Vote registered: YES (1 YES / 3 required).", restart.vote(server, a, true));
        // A repeat YES from the same player still counts once.
        assertEquals("Vote registered: YES (1 YES / 3 required).", restart.vote(server, a, true));
        assertEquals("Vote registered: YES (2 YES / 3 required).", restart.vote(server, b, true));
        // Switching b to NO takes their YES away, so the count drops to 1.
        assertEquals("Vote registered: NO (1 YES / 3 required).", restart.vote(server, b, false));
        assertEquals("Vote registered: YES (2 YES / 3 required).", restart.vote(server, b, true));
        assertEquals("Vote registered: YES (3 YES / 3 required).", restart.vote(server, c, true));
        // The third YES passes and closes the vote, so any later vote finds none active.
        assertEquals(NO_VOTE, restart.vote(server, c, true));
        assertEquals("approved memory-protection vote", Files.readString(config.directory().resolve("restart-request.flag")));
    }

    private static DedicatedServer server(int players) {
        DedicatedServer server = new DedicatedServer();
        // Builds a server with players named P0 upward, one for each requested player.
        for (int i = 0; i < players; i++) server.getPlayerList().getPlayers().add(new ServerPlayer("P" + i));
        return server;
    }
}
