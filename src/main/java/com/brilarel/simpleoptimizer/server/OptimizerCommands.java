/*
 * Registers a Brigadier command tree under "simpleoptimizer" that reports state from the runtime
 * monitor, item optimizer, leak guardian and allocation profiler, and forwards control actions to
 * the pregeneration and restart managers. register has to be subscribed to the event bus so the
 * tree is added when commands are registered. Each executes lambda builds its reply text and sends
 * it through CommandCompat.success. The analyze, pregen start/stop and restartvote subcommands
 * require permission level 2, while the status views and voting are open to any source. Returning
 * 1 tells Brigadier the command succeeded and 0 that it failed.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.monitor.JfrAllocationProfiler;
import com.brilarel.simpleoptimizer.monitor.LeakDiagnostics;
import com.brilarel.simpleoptimizer.monitor.LeakSnapshot;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class OptimizerCommands {
    /**
     * Collaborators are supplied by the caller and never reassigned; every command either reads
     * from them or delegates an action to them.
     */
    private final PregenManager pregen;
    private final CriticalRestartManager restart;
    private final ServerRuntimeMonitor monitor;
    private final JfrAllocationProfiler profiler;
    private final DroppedItemOptimizer items;

    public OptimizerCommands(PregenManager pregen, CriticalRestartManager restart, ServerRuntimeMonitor monitor, JfrAllocationProfiler profiler, DroppedItemOptimizer items) {
        this.pregen = pregen;
        this.restart = restart;
        this.monitor = monitor;
        this.profiler = profiler;
        this.items = items;
    }

    /**
     * Fixes the generic source type to CommandSourceStack, so chained then/requires calls
     * type-check without repeating the type argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> lit(String name) { return LiteralArgumentBuilder.literal(name); }

    @SubscribeEvent
    public void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(lit("simpleoptimizer")
                .then(lit("status").executes(ctx -> {
                    // Used and max heap come from the latest snapshot, while heap pressure comes
                    // from the diagnostics; both are read from the static LEAK_GUARDIAN rather
                    // than from an injected field.
                    LeakSnapshot s = SimpleOptimizer.LEAK_GUARDIAN.latest();
                    LeakDiagnostics d = SimpleOptimizer.LEAK_GUARDIAN.diagnostics();
                    CommandCompat.success(ctx.getSource(), String.format(Locale.ROOT,
                            "SimpleOptimizer | %s | TPS %.1f | MSPT %.1f | Heap %.0f/%.0f MB (%.0f%%) | Leak %d/100 %s confirmed=%s | Items %d | Merged last %d",
                            monitor.mitigation().mode().label(),
                            monitor.tps(),
                            monitor.mspt(),
                            s.usedMb(),
                            s.maxMb(),
                            d.heapPressurePercent(),
                            s.leakScore(),
                            s.state(),
                            d.confirmedLeak(),
                            items.lastLoadedItems(),
                            items.lastMergedEntities()));
                    return 1;
                }))
                .then(lit("items").executes(ctx -> {
                    // Radius is printed with one decimal and sweep time with two, so 1.5 and 0.123
                    // appear as "1.5" and "0.12".
                    CommandCompat.success(ctx.getSource(), String.format(Locale.ROOT,
                            "Item Optimizer | loaded=%d | merged last=%d | total merged=%d | radius=%.1f | sweep=%.2f ms",
                            items.lastLoadedItems(), items.lastMergedEntities(), items.totalMergedEntities(), items.lastRadius(), items.lastSweepMillis()));
                    return 1;
                }))
                .then(lit("leak").executes(ctx -> {
                    LeakSnapshot s = SimpleOptimizer.LEAK_GUARDIAN.latest();
                    LeakDiagnostics d = SimpleOptimizer.LEAK_GUARDIAN.diagnostics();
                    // The %+ formats force a sign, so 12 MB of retained growth prints "+12" and a
                    // shrinking trend prints, for example, "-3.5".
                    CommandCompat.success(ctx.getSource(), String.format(Locale.ROOT,
                            "Leak Guardian | %d/100 %s | confirmed=%s confidence=%s | window=%.1f min samples=%d evidence=%d | retained=%+.0f MB trend=%+.1f MB/min | GC recovery=%.1f%% | suspect=%s(old=%d) | %s | action: %s",
                            s.leakScore(),
                            s.state(),
                            d.confirmedLeak(),
                            d.confidence(),
                            d.observationMinutes(),
                            d.postGcSamples(),
                            d.evidenceCount(),
                            d.retainedGrowthMb(),
                            d.robustGrowthMbPerMinute(),
                            d.recentGcRecoveryPercent(),
                            profiler.lastTopSuspect(),
                            profiler.lastTopOldSamples(),
                            d.reason(),
                            monitor.mitigation().lastAction()));
                    return 1;
                }))
                .then(lit("analyze").requires(s -> CommandCompat.hasPermission(s, 2)).executes(ctx -> {
                    // The analysis window is fixed at 30 seconds. When start returns false the
                    // command returns 0, but the explanatory text is still sent as a success
                    // message.
                    boolean started = profiler.start(30);
                    CommandCompat.success(ctx.getSource(), started
                            ? "SimpleOptimizer: JFR allocation analysis started for 30 seconds."
                            : "SimpleOptimizer: profiler unavailable or already running.");
                    return started ? 1 : 0;
                }))
                .then(lit("pregen")
                        .then(lit("start").requires(s -> CommandCompat.hasPermission(s, 2)).executes(ctx -> {
                            // The radius comes from the config rather than from a command
                            // argument, and the manager returns the text to display.
                            CommandCompat.success(ctx.getSource(), pregen.start(CommandCompat.server(ctx.getSource()), SimpleOptimizer.CONFIG.pregenRadiusBlocks()));
                            return 1;
                        }))
                        .then(lit("stop").requires(s -> CommandCompat.hasPermission(s, 2)).executes(ctx -> {
                            CommandCompat.success(ctx.getSource(), pregen.stop());
                            return 1;
                        }))
                        .then(lit("status").executes(ctx -> {
                            CommandCompat.success(ctx.getSource(), pregen.status());
                            return 1;
                        })))
                .then(lit("vote").then(lit("yes").executes(ctx -> vote(ctx.getSource(), true))).then(lit("no").executes(ctx -> vote(ctx.getSource(), false))))
                .then(lit("restartvote").requires(s -> CommandCompat.hasPermission(s, 2)).executes(ctx -> {
                    // The vote is opened with a fixed reason string, and the text returned by the
                    // restart manager becomes the reply.
                    CommandCompat.success(ctx.getSource(), restart.startVote(CommandCompat.server(ctx.getSource()), "administrator request"));
                    return 1;
                })));
    }

    /**
     * When no player UUID can be resolved from the source, the vote is refused with a failure
     * message and returns 0. Otherwise the restart manager records the yes/no vote under that UUID
     * and returns the text to show.
     */
    private int vote(CommandSourceStack source, boolean yes) {
        UUID id = CommandCompat.uuid(CommandCompat.player(source));
        if (id == null) {
            CommandCompat.failure(source, "Only players can vote.");
            return 0;
        }
        CommandCompat.success(source, restart.vote(CommandCompat.server(source), id, yes));
        return 1;
    }
}
