/*
 * Watches heap use and leak diagnostics on each tick and escalates in two ways: a sustained
 * critical condition opens a player restart vote, and a sustained emergency condition schedules a
 * restart directly. Both paths reach scheduleRestart, which sets restartAt and writes a cooldown
 * timestamp and a request flag into the config directory. tick then counts down, announces the
 * time left, and finally issues save-all flush and stop through the server's command dispatcher,
 * found by reflection. The timers, the vote sets and the pending restart are shared state, and the
 * public methods synchronize on the instance.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.LeakDiagnostics;
import com.brilarel.simpleoptimizer.monitor.LeakSnapshot;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class CriticalRestartManager {
    private final SimpleOptimizerConfig config;
    /**
     * Time in ms at which the critical condition began holding without a break, or 0 while it does
     * not hold.
     */
    private long criticalSince;
    private long emergencySince;
    private boolean vote;
    private long voteEnd;
    private final Set<UUID> yesVotes = new HashSet<>();
    private final Set<UUID> noVotes = new HashSet<>();
    /**
     * Epoch ms at which the stop runs. A value of 0 means no restart is pending, and it must be 0
     * before a vote or an emergency restart can start.
     */
    private long restartAt;
    /**
     * Announcement time, used to space countdown messages at least 800 ms apart.
     */
    private long lastAnnounce;
    private String reason = "";

    public CriticalRestartManager(SimpleOptimizerConfig config) { this.config = config; }

    public synchronized void tick(Object server, LeakSnapshot snapshot, double tps, LeakDiagnostics leak, ServerMode mode) {
        // When the maximum is not positive, the ratio is set to 0 so no condition below can fire.
        double heap = snapshot.maxMb() <= 0 ? 0 : snapshot.usedMb() / snapshot.maxMb();
        long now = System.currentTimeMillis();
        // True on a dedicated server, or on any server when auto restart is not limited to
        // dedicated servers.
        boolean dedicatedMode = mode == ServerMode.DEDICATED || !config.dedicatedAutoRestartOnly();
        boolean confirmedLeak = leak != null && leak.confirmedLeak();
        // The first timestamp is kept while the condition holds and reset to 0 as soon as any part
        // fails, so the 120 s wait below measures an unbroken stretch.
        if (dedicatedMode && confirmedLeak && heap >= config.criticalHeapRatio() && snapshot.leakScore() >= 65) criticalSince = criticalSince == 0 ? now : criticalSince; else criticalSince = 0;
        // The emergency condition is stricter than the critical one: it needs a leak score of at
        // least 85 and GC recovery under 10%. It is set only when this tick's leak was non-null,
        // so the emergency branch can read leak safely.
        if (dedicatedMode && confirmedLeak && heap >= config.emergencyHeapRatio() && snapshot.leakScore() >= 85 && leak.recentGcRecoveryPercent() < 10.0) emergencySince = emergencySince == 0 ? now : emergencySince; else emergencySince = 0;
        if (dedicatedMode && config.autoCriticalVote() && !vote && restartAt == 0 && criticalSince > 0 && now - criticalSince >= 120_000L && cooldownPassed(now)) startVote(server, "confirmed memory leak with critical heap pressure");
        if (dedicatedMode && config.emergencyShutdown() && restartAt == 0 && emergencySince > 0 && now - emergencySince >= 90_000L && cooldownPassed(now)) {
            broadcast(server, "§c[SimpleOptimizer] Confirmed memory leak + emergency heap pressure. A safe server restart is scheduled. Heap " + fmt(heap * 100) + "%, Leak Score " + snapshot.leakScore() + "/100, GC recovery " + fmt(leak.recentGcRecoveryPercent()) + "%.");
            scheduleRestart(now, config.restartCountdownSeconds(), "confirmed emergency memory leak protection");
        }
        if (vote && now >= voteEnd) finishVote(server);
        if (restartAt > 0) {
            long remaining = restartAt - now;
            // Rounds up to whole seconds: 29,001 ms remaining gives (29001 + 999) / 1000 = 30.
            long seconds = (remaining + 999) / 1000;
            // Announces at 60 s, at 30 s and at each of the last 10 s. The 800 ms gap stops
            // repeats when several ticks fall in the same second.
            if (seconds <= 0) performStop(server); else if ((seconds <= 10 || seconds == 30 || seconds == 60) && now - lastAnnounce > 800) {
                lastAnnounce = now; broadcast(server, "§e[SimpleOptimizer] Server restart in " + seconds + "s. Reason: " + reason);
            }
        }
    }

    public synchronized String startVote(Object server, String reason) {
        if (vote) return "A restart vote is already active.";
        vote = true; yesVotes.clear(); noVotes.clear();
        voteEnd = System.currentTimeMillis() + config.voteSeconds() * 1000L;
        this.reason = reason;
        int players = playerCount(server);
        // A simple majority is required: with 5 players online, 5 / 2 + 1 = 3 YES votes.
        broadcast(server, "§6[SimpleOptimizer] Memory is critically high. Vote to safely restart the server: §a/simpleoptimizer vote yes §7or §c/simpleoptimizer vote no§7. Required YES: " + (players / 2 + 1) + "/" + players + ".");
        return "Vote started.";
    }

    public synchronized String vote(Object server, UUID uuid, boolean yes) {
        if (!vote) return "There is no active restart vote.";
        // Removing the UUID from both sets first lets a player switch sides without being counted
        // twice.
        yesVotes.remove(uuid); noVotes.remove(uuid);
        if (yes) yesVotes.add(uuid); else noVotes.add(uuid);
        // The count uses the players online now, so the threshold can change during the vote.
        int required = playerCount(server) / 2 + 1;
        if (yesVotes.size() >= required) { vote = false; scheduleRestart(System.currentTimeMillis(), config.restartCountdownSeconds(), "approved memory-protection vote"); broadcast(server, "§a[SimpleOptimizer] Restart vote passed (" + yesVotes.size() + " YES). Saving and restarting soon."); }
        return "Vote registered: " + (yes ? "YES" : "NO") + " (" + yesVotes.size() + " YES / " + required + " required).";
    }

    /**
     * At the deadline the threshold is recomputed from the current player count before the result
     * is decided.
     */
    private void finishVote(Object server) { vote = false; int required = playerCount(server)/2 + 1; if (yesVotes.size() >= required) { scheduleRestart(System.currentTimeMillis(), config.restartCountdownSeconds(), "approved memory-protection vote"); broadcast(server, "§a[SimpleOptimizer] Restart vote passed."); } else broadcast(server, "§7[SimpleOptimizer] Restart vote did not pass (" + yesVotes.size() + "/" + required + " YES)."); }
    /**
     * Seconds become epoch ms, and the cooldown is written at the same moment. File errors are
     * ignored, so the countdown still runs when the disk write fails.
     */
    private void scheduleRestart(long now, int seconds, String reason) { restartAt = now + seconds * 1000L; this.reason = reason; writeCooldown(now); try { Files.createDirectories(config.directory()); Files.writeString(config.directory().resolve("restart-request.flag"), reason); } catch (Exception ignored) {} }
    /**
     * restartAt is cleared first so later ticks do not start a second stop. The 500 ms sleep,
     * which blocks the calling thread, comes between the save and the stop.
     */
    private void performStop(Object server) { restartAt = 0; try { broadcast(server, "§c[SimpleOptimizer] Saving world and stopping server now..."); runCommand(server, "save-all flush"); try { Thread.sleep(500); } catch (InterruptedException ignored) {} if (!runCommand(server, "stop")) SimpleOptimizer.LOGGER.severe("Could not execute safe server stop command; server left running."); } catch (Throwable t) { SimpleOptimizer.LOGGER.severe("Safe restart failed: " + t); } }
    /**
     * Takes the server's command source and dispatcher from no-argument methods, then calls the
     * first (source, String) method returning an int. It returns true once that call is made,
     * whatever the command's result.
     */
    private static boolean runCommand(Object server, String command) { if (server == null) return false; try { Object src = null, cmds = null; for (Method m : server.getClass().getMethods()) if (m.getParameterCount()==0) { String name = m.getReturnType().getName(); if (name.endsWith("CommandSourceStack")) src = m.invoke(server); else if (name.equals("net.minecraft.commands.Commands")) cmds = m.invoke(server); } if (src == null || cmds == null) return false; for (Method m : cmds.getClass().getMethods()) { Class<?>[] p=m.getParameterTypes(); if (p.length==2 && p[0].isInstance(src) && p[1]==String.class && (m.getReturnType()==int.class || m.getReturnType()==Integer.class)) { m.invoke(cmds, src, command); return true; } } return false; } catch (Throwable ignored) { return false; } }
    /**
     * A missing or unparseable file counts as passed. Otherwise, with a 30-minute cooldown, at
     * least 1,800,000 ms must have passed since the stored time.
     */
    private boolean cooldownPassed(long now) { Path path = config.directory().resolve("last-critical-restart.txt"); try { if (!Files.isRegularFile(path)) return true; long last = Long.parseLong(Files.readString(path).trim()); return now - last >= config.restartCooldownMinutes() * 60_000L; } catch (Exception ignored) { return true; } }
    private void writeCooldown(long now) { try { Files.createDirectories(config.directory()); Files.writeString(config.directory().resolve("last-critical-restart.txt"), String.valueOf(now)); } catch (Exception ignored) {} }
    /**
     * Any reflective failure counts as 1 player, which makes the required YES votes 1 / 2 + 1 = 1.
     */
    private static int playerCount(Object server) { try { Object list = invoke(invoke(server, "getPlayerList"), "getPlayers"); return ((Collection<?>) list).size(); } catch (Throwable t) { return 1; } }
    /**
     * Falls back to the log when no chat component can be built or the call fails. Each player
     * lacking a one-argument sendSystemMessage also gets a log line.
     */
    private static void broadcast(Object server, String message) { try { Object players = invoke(invoke(server, "getPlayerList"), "getPlayers"); Object component = CommandCompat.component(message); if (component == null) { SimpleOptimizer.LOGGER.info(message); return; } for (Object player : (Collection<?>) players) { boolean sent = false; for (Method m : player.getClass().getMethods()) if (m.getName().equals("sendSystemMessage") && m.getParameterCount()==1) { m.invoke(player, component); sent = true; break; } if (!sent) SimpleOptimizer.LOGGER.info(message); } } catch (Throwable t) { SimpleOptimizer.LOGGER.info(message); } }
    /**
     * An IllegalArgumentException moves on to the next overload with the same name and argument
     * count. Any other exception propagates, and finding no match throws NoSuchMethodException.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception { for (Method m : target.getClass().getMethods()) if (m.getName().equals(name) && m.getParameterCount()==args.length) { try { return m.invoke(target, args); } catch (IllegalArgumentException ignored) {} } throw new NoSuchMethodException(name); }
    private static boolean tryInvoke(Object target, String name, Object... args) { try { invoke(target, name, args); return true; } catch (Throwable ignored) { return false; } }
    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale is.
     */
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }
}
