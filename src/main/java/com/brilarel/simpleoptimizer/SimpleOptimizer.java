/*
 * Mod entry point that builds one shared set of optimizer services from a single loaded config and
 * wires them onto the Forge event bus. The static fields are initialized in declaration order, so
 * CONFIG exists before every component that takes it, and LEAK_MITIGATION comes last because it
 * takes the guardian, profiler, pregen and item components. The constructor applies early boot
 * tweaks first, then registers a runtime monitor and a command handler that share those same
 * static instances, and finally logs the active settings.
 */
package com.brilarel.simpleoptimizer;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;
import com.brilarel.simpleoptimizer.monitor.JfrAllocationProfiler;
import com.brilarel.simpleoptimizer.monitor.LeakGuardian;
import com.brilarel.simpleoptimizer.server.CriticalRestartManager;
import com.brilarel.simpleoptimizer.server.DroppedItemOptimizer;
import com.brilarel.simpleoptimizer.server.LeakMitigationManager;
import com.brilarel.simpleoptimizer.server.OptimizerCommands;
import com.brilarel.simpleoptimizer.server.PregenManager;
import com.brilarel.simpleoptimizer.server.ServerRuntimeMonitor;
import com.brilarel.simpleoptimizer.startup.EarlyBootOptimizer;
import com.brilarel.simpleoptimizer.startup.StartupTracker;

import java.util.logging.Logger;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(SimpleOptimizer.MOD_ID)
public final class SimpleOptimizer {
    public static final String MOD_ID = "simpleoptimizer";
    public static final String VERSION = "0.2.4";
    public static final Logger LOGGER = Logger.getLogger("SimpleOptimizer");

    public static final SimpleOptimizerConfig CONFIG = SimpleOptimizerConfig.load();
    public static final LeakGuardian LEAK_GUARDIAN = new LeakGuardian(CONFIG);
    public static final StartupTracker STARTUP = new StartupTracker(CONFIG);
    public static final JfrAllocationProfiler JFR = new JfrAllocationProfiler(CONFIG.diagnosticsDirectory());
    public static final PregenManager PREGEN = new PregenManager(CONFIG);
    public static final CriticalRestartManager RESTART = new CriticalRestartManager(CONFIG);
    public static final DroppedItemOptimizer ITEMS = new DroppedItemOptimizer(CONFIG);
    public static final LeakMitigationManager LEAK_MITIGATION = new LeakMitigationManager(CONFIG, LEAK_GUARDIAN, JFR, PREGEN, ITEMS);

    public SimpleOptimizer() {
        EarlyBootOptimizer.tryApply();
        // The monitor is a local instance rather than a static one; the command handler receives
        // this same object, so commands act on the monitor that also receives bus events.
        ServerRuntimeMonitor monitor = new ServerRuntimeMonitor(LEAK_GUARDIAN, STARTUP, CONFIG, PREGEN, RESTART, JFR, ITEMS, LEAK_MITIGATION);
        MinecraftForge.EVENT_BUS.register(monitor);
        MinecraftForge.EVENT_BUS.register(new OptimizerCommands(PREGEN, RESTART, monitor, JFR, ITEMS));
        LOGGER.info("SimpleOptimizer " + VERSION + " initialized. Profile=" + CONFIG.profile()
                + ", JFR=" + JFR.available()
                + ", ItemOptimizer=" + CONFIG.itemOptimizerEnabled()
                + ", LeakMitigation=" + CONFIG.leakMitigationEnabled());
    }
}
