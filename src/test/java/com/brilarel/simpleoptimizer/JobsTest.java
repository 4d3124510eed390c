/*
 * Each test starts the game as its own process in a folder named for it, writes any settings lines
 * there first, then feeds console lines and checks what comes back. TestGame.await reads output in
 * order and resumes after the line it last returned, so a test's awaits must follow the order in
 * which the game prints those lines. A wait for a line that was already passed fails after the
 * timeout. screen() asks for a fresh frame and returns the ten video options first, then the drawn
 * HUD texts. Tests that stop a game and restart it reuse the same folder, so files the first run
 * wrote are still there for the second.
 */
package com.brilarel.simpleoptimizer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test per job: the stand-in game loads the built mod from a fresh game folder, and each test
 * drives it from the console and reads what the mod printed, drew, set or wrote.
 */
class JobsTest {
    @Test
    void loadsInSingleplayerAndOnADedicatedServer() throws Exception {
        try (TestGame game = TestGame.singleplayer("load")) {
            // This line is printed before the initialized line, so the two awaits have to come in
            // this order or the second one would skip past its line.
            game.await("Fast Boot early quality pass updated 10 option(s).");
            game.await("SimpleOptimizer 0.2.4 initialized. Profile=MEDIUM, JFR=true, ItemOptimizer=true, LeakMitigation=true");
            Properties settings = game.settingsFile();
            // The folder gets no settings file when no lines are passed, so every one of these 43
            // keys was written by the mod with its default value.
            assertEquals(43, settings.size());
            assertEquals("5000", settings.getProperty("pregenRadiusBlocks"));
            assertEquals("TOP_RIGHT", settings.getProperty("hudPosition"));
        }
        // This run has its own folder, so nothing the singleplayer run wrote carries over.
        try (TestGame server = TestGame.dedicated("load-dedicated")) {
            server.await("SimpleOptimizer 0.2.4 initialized. Profile=MEDIUM");
            server.await("Game started (dedicated server).");
        }
    }

    @Test
    void editedSettingsAreReadIntoRangeAndKeysWriteBack() throws Exception {
        // The radius of 100 is below the range and is raised to 256, and the unreadable
        // chunks-per-tick value ends up as 1, as the later asserts show.
        try (TestGame game = TestGame.singleplayer("settings", "pregenRadiusBlocks=100", "pregenChunksPerTick=many")) {
            game.send("/simpleoptimizer pregen start");
            // A radius of 256 blocks is 16 chunks, and a square of 2 * 16 + 1 = 33 chunks on a
            // side gives 33 * 33 = 1089.
            game.await("[Server] Pregeneration started: radius 256 blocks (~1089 chunks).");
            // F8 cycles MEDIUM to LOW, F9 hides the HUD, and F10 moves it from the default
            // TOP_RIGHT to BOTTOM_RIGHT, the next corner clockwise.
            game.send("key F8", "key F9", "key F10");
            game.await("HUD position changed to BOTTOM_RIGHT with F10.");
            // The file now holds both the values the keys changed and the range-corrected pregen
            // values, not the lines the test wrote.
            Properties settings = game.settingsFile();
            assertEquals("LOW", settings.getProperty("profile"));
            assertEquals("false", settings.getProperty("hud"));
            assertEquals("BOTTOM_RIGHT", settings.getProperty("hudPosition"));
            assertEquals("256", settings.getProperty("pregenRadiusBlocks"));
            assertEquals("1", settings.getProperty("pregenChunksPerTick"));
        }
    }

    @Test
    void eachRunLogsItsFirstTickAndAddsAClientAndAServerRow() throws Exception {
        // This run is not in a try block because its folder must outlive it. Closing its input
        // lets it end by itself and write its rows before the restart.
        TestGame first = TestGame.singleplayer("startup");
        first.await("Client reached first tick at JVM uptime ");
        first.stop(true);
        try (TestGame second = TestGame.restart(first, false)) {
            String line = second.await("Client reached first tick at JVM uptime ");
            // The fingerprint must be exactly 16 lowercase hex digits.
            assertTrue(line.matches(".*uptime \\d+ ms\\. Modpack fingerprint=[0-9a-f]{16}"), line);
            // Stopping before reading makes sure the second run's rows have been written.
            second.stop(true);
            List<String> rows = Files.readAllLines(second.file("diagnostics/startup-history.csv"));
            assertEquals("timestamp,side,jvm_uptime_ms,modpack_fingerprint", rows.get(0));
            // One header plus a client row and a server row from each of the two runs: 1 + 2 * 2 =
            // 5.
            assertEquals(5, rows.size(), rows.toString());
            assertEquals(2, rows.stream().filter(row -> row.contains(",CLIENT,")).count());
            assertEquals(2, rows.stream().filter(row -> row.contains(",SERVER,")).count());
        }
    }

    @Test
    void theConfiguredProfileSetsTheTenVideoOptionsAtStart() throws Exception {
        // The lowercase value is accepted. Options come first in screen(), so the first ten lines
        // are the video options the LOW profile set.
        try (TestGame game = TestGame.singleplayer("profile", "profile=low")) {
            game.await("Client reached first tick");
            assertEquals(List.of("options.renderDistance=7", "options.simulationDistance=5", "options.mipmapLevels=2",
                    "options.biomeBlendRadius=0", "options.entityDistanceScaling=0.6", "options.graphics=FAST",
                    "options.particles=MINIMAL", "options.renderClouds=OFF", "options.entityShadows=false",
                    "options.viewBobbing=false"), game.screen().subList(0, 10));
        }
    }

    @Test
    void keysCycleTheProfileHideTheHudAndMoveIt() throws Exception {
        try (TestGame game = TestGame.singleplayer("keys")) {
            game.await("Client reached first tick");
            game.send("key F8");
            // One F8 press from the default MEDIUM gives LOW.
            game.await("Quality profile changed to LOW (10 options updated).");
            List<String> screen = game.screen();
            assertTrue(screen.contains("options.renderDistance=7") && screen.contains("options.graphics=FAST"), screen.toString());
            // The title line is drawn at x 295, y 6 in white, which is the default top-right
            // corner.
            assertTrue(screen.contains("[295, 6 #FFFFFF] SimpleOptimizer [LOW]"), screen.toString());
            game.send("key F8");
            game.await("Quality profile changed to ULTRA_LOW");
            game.send("key F9");
            game.await("HUD disabled with F9.");
            // With the HUD off, the frame holds only the ten option lines.
            assertEquals(10, game.screen().size());
            // The second F9 turns the HUD back on, and F10 moves it to BOTTOM_RIGHT, where the key
            // hint line is drawn at x 241, y 224.
            game.send("key F9", "key F10");
            game.await("HUD position changed to BOTTOM_RIGHT with F10.");
            assertTrue(game.screen().contains("[241, 224 #AAAAAA] F8 profile | F9 HUD | F10 move"));
        }
    }

    @Test
    void theHudDrawsFiveLinesAtTheConfiguredCornerAndOffsets() throws Exception {
        // The loose corner value bottom-left is parsed to BOTTOM_LEFT.
        try (TestGame game = TestGame.singleplayer("hud", "hudPosition=bottom-left", "hudOffsetX=10", "hudOffsetY=20")) {
            game.await("Client reached first tick");
            List<String> hud = game.screen().subList(10, 15);
            // x is the offset of 10. The five lines are 10 apart, from y 170 for the title down to
            // y 210 for the hint line.
            assertEquals("[10, 170 #FFFFFF] SimpleOptimizer [MEDIUM]", hud.get(0));
            assertTrue(hud.get(1).matches("\\[10, 180 #E0E0E0] FPS \\d+ \\| RAM \\d+\\.\\d/\\d+\\.\\d GB"), hud.get(1));
            assertTrue(hud.get(2).matches("\\[10, 190 #66FF99] Leak \\d+/100 HEALTHY"), hud.get(2));
            // RD 6>10 shows the current render distance of 6 climbing toward MEDIUM's 10.
            assertTrue(hud.get(3).matches("\\[10, 200 #8FD3FF] Chunks \\d+ \\| RD 6>10 \\| ~\\d+ pending"), hud.get(3));
            assertEquals("[10, 210 #AAAAAA] F8 profile | F9 HUD | F10 move", hud.get(4));
        }
    }

    @Test
    void theRenderDistanceStepsUpAsChunksLoadOnJoiningAndOnARaise() throws Exception {
        // A 500 ms ramp interval keeps the climb from 6 to 10 short enough to watch.
        try (TestGame game = TestGame.singleplayer("chunks", "chunkRampIntervalMs=500")) {
            game.await("Client reached first tick");
            assertTrue(game.screen().contains("options.renderDistance=6"));
            // The distance rises one step at a time, and every value from 6 to 10 is seen once.
            assertEquals(List.of(6, 7, 8, 9, 10), distancesUntil(game, 10));
            // Three presses from MEDIUM go to LOW, then ULTRA_LOW, then wrap to HIGH.
            game.send("key F8", "key F8", "key F8");
            game.await("Quality profile changed to HIGH");
            List<String> screen = game.screen();
            // After the raise, the ramp restarts from 8 toward HIGH's 12. The pending part may or
            // may not be drawn yet.
            assertTrue(screen.stream().anyMatch(line -> line.matches(".*Chunks \\d+ \\| RD 8>12( \\| ~\\d+ pending)?")), screen.toString());
            assertEquals(List.of(8, 9, 10, 11, 12), distancesUntil(game, 12));
        }
    }

    /**
     * The render distances the HUD shows, each once, until it reaches the target.
     */
    private static List<Integer> distancesUntil(TestGame game, int target) throws Exception {
        // Polls the screen at most 100 times and stops once the last recorded value equals the
        // target. If the target is never reached, whatever was seen is returned and the caller's
        // assert fails.
        List<Integer> seen = new ArrayList<>();
        Pattern rd = Pattern.compile("\\| RD (\\d+)");
        for (int i = 0; i < 100 && (seen.isEmpty() || seen.get(seen.size() - 1) != target); i++) {
            for (String line : game.screen()) {
                Matcher matcher = rd.matcher(line);
                // A value is recorded only when it differs from the last recorded one, so the same
                // distance drawn on many frames counts once.
                if (matcher.find() && (seen.isEmpty() || seen.get(seen.size() - 1) != Integer.parseInt(matcher.group(1)))) {
                    seen.add(Integer.parseInt(matcher.group(1)));
                }
            }
        }
        return seen;
    }

    @Test
    void theLeakGuardianWritesARowAfterEachGcAndReportsItsState() throws Exception {
        // A one-second sample interval keeps the wait for a post-GC row short.
        try (TestGame game = TestGame.singleplayer("leak", "leakSampleSeconds=1")) {
            game.await("Client reached first tick");
            Path csv = game.file("diagnostics/memory-history.csv");
            // Forces a GC in the game's process with jcmd up to 50 times, 300 ms apart, until the
            // CSV holds a header and at least one row.
            for (int i = 0; i < 50 && (!Files.exists(csv) || Files.readAllLines(csv).size() < 2); i++) {
                String jcmd = Path.of(System.getProperty("java.home"), "bin", "jcmd").toString();
                new ProcessBuilder(jcmd, String.valueOf(game.pid()), "GC.run").start().waitFor();
                Thread.sleep(300);
            }
            List<String> rows = Files.readAllLines(csv);
            assertTrue(rows.get(0).startsWith("timestamp,used_mb,max_mb,gc_count,"), rows.get(0));
            // The row shows the leak as not confirmed and the state as HEALTHY.
            assertTrue(rows.get(1).matches("\\d+,[\\d.]+,[\\d.]+,\\d+,\\d+,.*,\\d+,false,\\d+,HEALTHY"), rows.get(1));
            game.send("/simpleoptimizer leak");
            String leak = game.await("[Server] Leak Guardian | ");
            // With no leak, the report shows LOW confidence, no suspect with 0 old objects, and no
            // action.
            assertTrue(leak.matches(".*\\| \\d+/100 HEALTHY \\| confirmed=false confidence=LOW \\| window=[\\d.]+ min samples=[1-9]\\d* evidence=\\d+"
                    + " \\| retained=[+-]\\d+ MB trend=[+-][\\d.]+ MB/min \\| GC recovery=[\\d.]+% \\| suspect=none\\(old=0\\) \\| .+ \\| action: None"), leak);
        }
    }

    @Test
    void statusShowsTheServerModeAndTpsWorseningUnderLag() throws Exception {
        // The mode is detected even with leak mitigation off.
        try (TestGame server = TestGame.dedicated("status", "leakMitigation=false")) {
            server.send("/simpleoptimizer status");
            String status = server.await("[Server] SimpleOptimizer | ");
            // Before any lag, the status line shows the dedicated mode and a full 20.0 TPS.
            assertTrue(status.matches(".*\\| Dedicated server \\| TPS 20\\.0 \\| MSPT [\\d.]+ \\| Heap \\d+/\\d+ MB \\(\\d+%\\) \\| Leak \\d+/100 HEALTHY confirmed=false \\| Items 0 \\| Merged last 0"), status);
            server.send("lag 100");
            // Waits 3 s after the lag line so the slower ticks show up in the measured TPS and
            // MSPT.
            Thread.sleep(3000);
            server.send("/simpleoptimizer status");
            Matcher tps = Pattern.compile("TPS ([\\d.]+) \\| MSPT ([\\d.]+)").matcher(server.await("[Server] SimpleOptimizer | "));
            assertTrue(tps.find());
            // TPS must be under 12 and MSPT over 80.
            assertTrue(Double.parseDouble(tps.group(1)) < 12.0 && Double.parseDouble(tps.group(2)) > 80.0, tps.group());
        }
    }

    @Test
    void droppedStacksOfOneKindMergeIntoFullStacksNearEachOther() throws Exception {
        try (TestGame server = TestGame.dedicated("items", "itemSweepTicks=10")) {
            // 20 drops of 10 stone spread over x 0, 1 and 2 give 200 stone in 20 entities.
            for (int i = 0; i < 20; i++) server.send("drop stone 10 " + (i % 3) + " 0");
            for (int i = 0; i < 14; i++) server.send("drop diamond_sword 1 0 0");
            // Before merging there are 20 + 14 + 3 + 1 + 2 = 40 item entities.
            server.send("drop dirt 40 0 0", "drop dirt 40 1 0", "drop dirt 40 0 1 {Damage:1}", "drop stone 10 40 40",
                    "drop ender_pearl 10 0 0", "drop ender_pearl 10 1 1");
            // 200 stone make 64, 64, 64 and 8; dirt 64 and 16 beside the tagged 40; pearls 16 and 4;
            // the far stone and the swords stay as they are.
            server.send("/save-all");
            // Resaves up to 50 times until the save line reports 24 dropped items: 4 stone stacks,
            // the far stone, 14 swords, 3 dirt and 2 pearls. That is 40 - 24 = 16 merged.
            for (int i = 0; i < 50 && !server.await("[Server] Saved the game").endsWith(" 24 dropped item entities)"); i++) {
                Thread.sleep(100);
                server.send("/save-all");
            }
            // The next sweep, a little over 10 ticks later, counts what is left.
            Thread.sleep(1000);
            server.send("/simpleoptimizer items");
            String items = server.await("[Server] Item Optimizer | ");
            // Nothing was left to merge on the last sweep, so merged last is 0, while the total
            // stays 16.
            assertTrue(items.matches(".*\\| loaded=24 \\| merged last=0 \\| total merged=16 \\| radius=3\\.5 \\| sweep=[\\d.]+ ms"), items);
        }
    }

    @Test
    void analyzeWritesAnAllocationReportPerModAndNamesTheTopSuspect() throws Exception {
        try (TestGame game = TestGame.singleplayer("analyze")) {
            // The second analyze comes while the first 30-second run is still active, so it is
            // refused.
            game.send("/simpleoptimizer analyze", "/simpleoptimizer analyze");
            game.await("[Server] SimpleOptimizer: JFR allocation analysis started for 30 seconds.");
            game.await("[Server] SimpleOptimizer: profiler unavailable or already running.");
            Path diagnostics = game.file("diagnostics");
            Path report = null;
            // Polls every 100 ms for up to 45 s, which covers the 30-second analysis and the time
            // to write the report.
            for (int i = 0; i < 450 && report == null; i++) {
                Thread.sleep(100);
                try (Stream<Path> files = Files.list(diagnostics)) {
                    report = files.filter(file -> file.getFileName().toString().startsWith("leak-allocation-report-")).findFirst().orElse(null);
                }
            }
            assertTrue(report != null, "no report");
            String text = Files.readString(report);
            // The report has a line for the game and Java and a line for this mod.
            assertTrue(text.contains("\nMinecraft/Java ") && text.contains("\nsimpleoptimizer "), text);
            assertTrue(text.contains("old-object samples") && text.contains("CPU activity"), text);
            game.send("/simpleoptimizer leak");
            // Once the analysis has run, the leak report names a suspect instead of none.
            assertFalse(game.await("[Server] Leak Guardian | ").contains("suspect=none"));
        }
    }

    @Test
    void pregenerationRunsPausesUnderLagStopsAndResumesAfterARestart() throws Exception {
        // The game is stopped and restarted in the same folder, so it is not opened in a try
        // block. The radius is the default 5000 blocks.
        TestGame server = TestGame.dedicated("pregen", "pregenChunksPerTick=2");
        server.send("/simpleoptimizer pregen start");
        // 5000 blocks is 312.5 chunks, rounded up to 313, and 627 * 627 = 393129 chunks.
        server.await("[Server] Pregeneration started: radius 5000 blocks (~393129 chunks).");
        Thread.sleep(5500);
        server.send("lag 150");
        Thread.sleep(2500);
        server.send("/simpleoptimizer pregen status");
        // Under lag, the status shows the generation paused for low TPS.
        assertTrue(server.await("[Server] Pregeneration ").matches(".*\\(\\d+/393129 chunks\\) \\[PAUSED: low TPS]"));
        // Closing the input stops the game, which leaves pregen.state behind.
        server.stop(true);
        Properties state = new Properties();
        try (var in = Files.newInputStream(server.file("pregen.state"))) {
            state.load(in);
        }
        int saved = Integer.parseInt(state.getProperty("index"));
        // The saved state must show progress past the first chunk and the job still active.
        assertTrue(saved > 0 && state.getProperty("active").equals("true"), state.toString());
        try (TestGame again = TestGame.restart(server, true)) {
            again.send("/simpleoptimizer pregen stop");
            Matcher stopped = Pattern.compile("stopped at (\\d+)/393129 chunks").matcher(again.await("[Server] Pregeneration "));
            // After the restart the job picks up at or beyond the saved index, not from zero.
            assertTrue(stopped.find() && Integer.parseInt(stopped.group(1)) >= saved);
            again.send("/simpleoptimizer pregen status");
            // Stopping the job leaves the generator idle.
            again.await("[Server] Pregeneration idle.");
        }
    }

    @Test
    void aRestartVoteThatEndsShortSaysSoAndAMajorityRestarts() throws Exception {
        TestGame game = TestGame.singleplayer("vote", "voteSeconds=15", "restartCountdownSeconds=15");
        // The game is opened in a try block only here because it is created before the try.
        try (game) {
            // With Bob joined there are two players, and a strict majority of 2 needs both.
            game.send("join Bob", "/simpleoptimizer restartvote", "@Bob /simpleoptimizer vote yes");
            game.await("[Bob] [SimpleOptimizer] Memory is critically high. Vote to safely restart the server: /simpleoptimizer vote yes or /simpleoptimizer vote no. Required YES: 2/2.");
            game.await("[Bob] Vote registered: YES (1 YES / 2 required).");
            // The vote lasts 15 s, so this wait allows 25 s instead of the default 20.
            game.await("[Player] [SimpleOptimizer] Restart vote did not pass (1/2 YES).", 25);
            // Bob's switch to NO and back to YES counts only his latest side, so the vote ends at
            // 2 YES.
            game.send("/simpleoptimizer restartvote", "@Player /simpleoptimizer vote yes", "@Bob /simpleoptimizer vote no",
                    "@Bob /simpleoptimizer vote yes");
            game.await("[Player] Vote registered: YES (1 YES / 2 required).");
            game.await("[Bob] Vote registered: NO (1 YES / 2 required).");
            game.await("[Bob] [SimpleOptimizer] Restart vote passed (2 YES). Saving and restarting soon.");
            game.await("[Bob] [SimpleOptimizer] Server restart in 10s. Reason: approved memory-protection vote");
            // The countdown needs more time to reach 1 s, so this wait gets 15 s.
            game.await("[Bob] [SimpleOptimizer] Server restart in 1s.", 15);
            game.await("[Bob] [SimpleOptimizer] Saving world and stopping server now...");
            game.await("[Server] Saved the game (0 chunks, 0 dropped item entities)");
            game.await("[Server] Stopping the server");
            // The game stops by itself after the restart, so its input is left open.
            game.stop(false);
            assertEquals("approved memory-protection vote", Files.readString(game.file("restart-request.flag")));
            // The last-restart time is stored as 13 digits of epoch milliseconds.
            assertTrue(Files.readString(game.file("last-critical-restart.txt")).matches("\\d{13}"));
        }
    }
}
