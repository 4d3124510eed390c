/*
 * Loads and saves the mod's settings as a properties file under config/simpleoptimizer. load reads
 * whatever file exists and fills every field, falling back to a default for each missing or
 * unparsable key and clamping numbers into fixed ranges. It writes a complete default file only
 * when none existed. Afterwards, only the profile, HUD visibility and HUD position change: their
 * mutators update the field and rewrite the whole file under the instance lock. All other settings
 * are read-only for the rest of the run.
 */
package com.brilarel.simpleoptimizer.config;

import com.brilarel.simpleoptimizer.client.HudPosition;
import com.brilarel.simpleoptimizer.profile.QualityProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class SimpleOptimizerConfig
{
    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path DIRECTORY = Paths.get("config", "simpleoptimizer");
    private static final Path FILE = DIRECTORY.resolve("simpleoptimizer.properties");

    /**
     * Along with hudPosition and hudEnabled, this is the only field changed after load, through
     * the synchronized mutators further down.
     */
    private QualityProfile profile;
    private HudPosition hudPosition;
    private boolean hudEnabled;
    private boolean leakGuardianEnabled;
    private boolean startupMonitorEnabled;
    private boolean applyQualityProfile;
    private boolean jfrProfilerEnabled;
    private boolean autoLeakAnalysis;
    private boolean pregenPauseOnLag;
    private boolean autoCriticalVote;
    private boolean emergencyShutdown;
    private boolean itemOptimizerEnabled;
    private boolean chunkSmoothingEnabled;
    private boolean leakMitigationEnabled;
    private boolean leakPausePregen;
    private boolean leakCompactItems;
    private boolean dedicatedAutoRestartOnly;
    /**
     * Each int setting is held inside the range load clamps it to; for example, leakSampleSeconds
     * always ends between 1 and 30.
     */
    private int leakSampleSeconds;
    private int pregenChunksPerTick;
    private int pregenRadiusBlocks;
    private int voteSeconds;
    private int restartCountdownSeconds;
    private int leakAutoAnalyzeScore;
    private int leakMitigateScore;
    private int itemSweepTicks;
    private int itemMinEntitiesBeforeSweep;
    private int itemHeavyThreshold;
    private int itemCriticalThreshold;
    private int itemMaxMergesPerSweep;
    private int hudOffsetX;
    private int hudOffsetY;
    private int chunkRampStartDistance;
    /**
     * Both ramp timings are milliseconds, clamped to 500-10000 and 1000-20000 respectively.
     */
    private long chunkRampIntervalMs;
    private long chunkRampMaxHoldMs;
    private double pregenPauseBelowTps;
    private double warningHeapRatio;
    private double criticalHeapRatio;
    private double emergencyHeapRatio;
    private double itemMergeRadius;
    private double itemHeavyMergeRadius;
    private double chunkRampLoadedFraction;
    /**
     * Minutes and seconds respectively; both are read as longs and clamped in load.
     */
    private long restartCooldownMinutes;
    private long leakActionCooldownSeconds;

    /**
     * Instances come only from load, which assigns every field before returning one.
     */
    private SimpleOptimizerConfig()
    {
    }

    /**
     * Builds a config from the file on disk, or from defaults when it is absent. Each setting is
     * read with its own default and range, so one bad key affects only that setting.
     */
    public static SimpleOptimizerConfig load()
    {
        SimpleOptimizerConfig config = new SimpleOptimizerConfig();
        Properties properties = new Properties();
        // Recorded before reading, because it decides at the end whether a default file must be
        // written.
        boolean existed = Files.isRegularFile(FILE);
        if (existed)
        {
            try (InputStream input = Files.newInputStream(FILE))
            {
                // A read failure is swallowed, and any key not loaded falls back to its default
                // below. The file is not rewritten in that case, because existed is already true.
                properties.load(input);
            }
            catch (IOException ignored)
            {
            }
        }

        // The default profile name is passed to QualityProfile.parse like any value read from the
        // file.
        config.profile = QualityProfile.parse(properties.getProperty("profile", "MEDIUM"));
        config.hudEnabled = bool(properties, "hud", true);
        config.hudPosition = HudPosition.parse(properties.getProperty("hudPosition", "TOP_RIGHT"));
        // Offsets outside 0-300 are pulled to the nearest bound: 500 becomes 300 and -4 becomes 0.
        config.hudOffsetX = clamp(integer(properties, "hudOffsetX", 6), 0, 300);
        config.hudOffsetY = clamp(integer(properties, "hudOffsetY", 6), 0, 300);

        config.leakGuardianEnabled = bool(properties, "leakGuardian", true);
        config.startupMonitorEnabled = bool(properties, "startupMonitor", true);
        config.applyQualityProfile = bool(properties, "applyQualityProfile", true);
        config.jfrProfilerEnabled = bool(properties, "jfrProfiler", true);
        config.autoLeakAnalysis = bool(properties, "autoLeakAnalysis", true);
        // A sample interval of 0 becomes 1 second and 45 becomes 30.
        config.leakSampleSeconds = clamp(integer(properties, "leakSampleSeconds", 2), 1, 30);
        config.leakMitigationEnabled = bool(properties, "leakMitigation", true);
        config.leakPausePregen = bool(properties, "leakPausePregen", true);
        config.leakCompactItems = bool(properties, "leakCompactItems", true);
        config.dedicatedAutoRestartOnly = bool(properties, "dedicatedAutoRestartOnly", true);
        // The two thresholds are clamped on separate ranges, 20-80 and 30-90, each on its own.
        config.leakAutoAnalyzeScore = clamp(integer(properties, "leakAutoAnalyzeScore", 40), 20, 80);
        config.leakMitigateScore = clamp(integer(properties, "leakMitigateScore", 55), 30, 90);
        // A cooldown of 5 seconds becomes 10, and 3600 becomes 600.
        config.leakActionCooldownSeconds = clampLong(longVal(properties, "leakActionCooldownSeconds", 30L), 10L, 600L);

        config.chunkSmoothingEnabled = bool(properties, "chunkSmoothing", true);
        config.chunkRampStartDistance = clamp(integer(properties, "chunkRampStartDistance", 6), 4, 12);
        config.chunkRampIntervalMs = clampLong(longVal(properties, "chunkRampIntervalMs", 1400L), 500L, 10000L);
        config.chunkRampMaxHoldMs = clampLong(longVal(properties, "chunkRampMaxHoldMs", 4500L), 1000L, 20000L);
        // The loaded fraction is clamped inside dbl: 1.2 becomes 0.95, 0.1 becomes 0.25, and a
        // non-number such as "abc" yields the default 0.60.
        config.chunkRampLoadedFraction = dbl(properties, "chunkRampLoadedFraction", 0.60D, 0.25D, 0.95D);

        config.pregenChunksPerTick = clamp(integer(properties, "pregenChunksPerTick", 1), 1, 8);
        // The radius is kept between 256 and 100000 blocks; 100 becomes 256.
        config.pregenRadiusBlocks = clamp(integer(properties, "pregenRadiusBlocks", 5000), 256, 100000);
        config.pregenPauseOnLag = bool(properties, "pregenPauseOnLag", true);
        config.pregenPauseBelowTps = dbl(properties, "pregenPauseBelowTps", 18.0D, 5.0D, 20.0D);

        config.autoCriticalVote = bool(properties, "autoCriticalVote", true);
        config.emergencyShutdown = bool(properties, "emergencyShutdown", true);
        config.voteSeconds = clamp(integer(properties, "voteSeconds", 60), 15, 300);
        config.restartCountdownSeconds = clamp(integer(properties, "restartCountdownSeconds", 60), 15, 300);
        // Each heap ratio is a fraction below 1 with its own bounds: warning 0.50-0.98, critical
        // 0.70-0.99, emergency 0.80-0.999.
        config.warningHeapRatio = dbl(properties, "warningHeapRatio", 0.82D, 0.50D, 0.98D);
        config.criticalHeapRatio = dbl(properties, "criticalHeapRatio", 0.92D, 0.70D, 0.99D);
        config.emergencyHeapRatio = dbl(properties, "emergencyHeapRatio", 0.975D, 0.80D, 0.999D);
        config.restartCooldownMinutes = clampLong(longVal(properties, "restartCooldownMinutes", 60L), 10L, 1440L);

        config.itemOptimizerEnabled = bool(properties, "itemOptimizer", true);
        config.itemSweepTicks = clamp(integer(properties, "itemSweepTicks", 40), 10, 200);
        // Item counts get wide ranges; for example, the minimum entity count before a sweep stays
        // between 4 and 5000.
        config.itemMinEntitiesBeforeSweep = clamp(integer(properties, "itemMinEntitiesBeforeSweep", 24), 4, 5000);
        config.itemHeavyThreshold = clamp(integer(properties, "itemHeavyThreshold", 150), 20, 10000);
        config.itemCriticalThreshold = clamp(integer(properties, "itemCriticalThreshold", 600), 50, 50000);
        config.itemMaxMergesPerSweep = clamp(integer(properties, "itemMaxMergesPerSweep", 512), 16, 10000);
        config.itemMergeRadius = dbl(properties, "itemMergeRadius", 3.5D, 1.0D, 8.0D);
        config.itemHeavyMergeRadius = dbl(properties, "itemHeavyMergeRadius", 5.0D, 1.5D, 12.0D);

        // Only a missing file triggers a write. An existing file keeps any out-of-range values it
        // holds, while this object carries the clamped ones until a mutator saves.
        if (!existed)
        {
            config.save();
        }

        return config;
    }

    /**
     * Writes every setting, overwriting the whole file, so the current in-memory values replace
     * anything on disk. IO errors are swallowed and the in-memory values stay in effect.
     */
    public synchronized void save()
    {
        try
        {
            // Creating the directory does nothing when it already exists, so save also works on
            // first run.
            Files.createDirectories(DIRECTORY);
            Properties properties = new Properties();
            properties.setProperty("profile", profile.name());
            properties.setProperty("hud", String.valueOf(hudEnabled));
            properties.setProperty("hudPosition", hudPosition.name());
            properties.setProperty("hudOffsetX", String.valueOf(hudOffsetX));
            properties.setProperty("hudOffsetY", String.valueOf(hudOffsetY));
            properties.setProperty("leakGuardian", String.valueOf(leakGuardianEnabled));
            properties.setProperty("startupMonitor", String.valueOf(startupMonitorEnabled));
            properties.setProperty("applyQualityProfile", String.valueOf(applyQualityProfile));
            properties.setProperty("jfrProfiler", String.valueOf(jfrProfilerEnabled));
            properties.setProperty("autoLeakAnalysis", String.valueOf(autoLeakAnalysis));
            properties.setProperty("leakSampleSeconds", String.valueOf(leakSampleSeconds));
            properties.setProperty("leakMitigation", String.valueOf(leakMitigationEnabled));
            properties.setProperty("leakPausePregen", String.valueOf(leakPausePregen));
            properties.setProperty("leakCompactItems", String.valueOf(leakCompactItems));
            properties.setProperty("dedicatedAutoRestartOnly", String.valueOf(dedicatedAutoRestartOnly));
            properties.setProperty("leakAutoAnalyzeScore", String.valueOf(leakAutoAnalyzeScore));
            properties.setProperty("leakMitigateScore", String.valueOf(leakMitigateScore));
            properties.setProperty("leakActionCooldownSeconds", String.valueOf(leakActionCooldownSeconds));
            properties.setProperty("chunkSmoothing", String.valueOf(chunkSmoothingEnabled));
            properties.setProperty("chunkRampStartDistance", String.valueOf(chunkRampStartDistance));
            properties.setProperty("chunkRampIntervalMs", String.valueOf(chunkRampIntervalMs));
            properties.setProperty("chunkRampMaxHoldMs", String.valueOf(chunkRampMaxHoldMs));
            properties.setProperty("chunkRampLoadedFraction", String.valueOf(chunkRampLoadedFraction));
            properties.setProperty("pregenRadiusBlocks", String.valueOf(pregenRadiusBlocks));
            properties.setProperty("pregenChunksPerTick", String.valueOf(pregenChunksPerTick));
            properties.setProperty("pregenPauseOnLag", String.valueOf(pregenPauseOnLag));
            properties.setProperty("pregenPauseBelowTps", String.valueOf(pregenPauseBelowTps));
            properties.setProperty("autoCriticalVote", String.valueOf(autoCriticalVote));
            properties.setProperty("emergencyShutdown", String.valueOf(emergencyShutdown));
            properties.setProperty("voteSeconds", String.valueOf(voteSeconds));
            properties.setProperty("restartCountdownSeconds", String.valueOf(restartCountdownSeconds));
            properties.setProperty("warningHeapRatio", String.valueOf(warningHeapRatio));
            properties.setProperty("criticalHeapRatio", String.valueOf(criticalHeapRatio));
            properties.setProperty("emergencyHeapRatio", String.valueOf(emergencyHeapRatio));
            properties.setProperty("restartCooldownMinutes", String.valueOf(restartCooldownMinutes));
            properties.setProperty("itemOptimizer", String.valueOf(itemOptimizerEnabled));
            properties.setProperty("itemSweepTicks", String.valueOf(itemSweepTicks));
            properties.setProperty("itemMinEntitiesBeforeSweep", String.valueOf(itemMinEntitiesBeforeSweep));
            properties.setProperty("itemHeavyThreshold", String.valueOf(itemHeavyThreshold));
            properties.setProperty("itemCriticalThreshold", String.valueOf(itemCriticalThreshold));
            properties.setProperty("itemMaxMergesPerSweep", String.valueOf(itemMaxMergesPerSweep));
            properties.setProperty("itemMergeRadius", String.valueOf(itemMergeRadius));
            properties.setProperty("itemHeavyMergeRadius", String.valueOf(itemHeavyMergeRadius));
            // newOutputStream with no options truncates an existing file before writing.
            try (OutputStream output = Files.newOutputStream(FILE))
            {
                // Properties.store writes this header as a comment line, then a timestamp comment,
                // then the key=value pairs.
                properties.store(output, "SimpleOptimizer 0.2.4 - leak mitigation, conservative retained-heap detection, MEDIUM default.");
            }
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Advancing and saving happen under the same lock, so save never sees a half-updated state
     * from another mutator.
     */
    public synchronized QualityProfile cycleProfile()
    {
        profile = profile.next();
        save();
        return profile;
    }

    /**
     * Flips HUD visibility and writes the file before returning the new state.
     */
    public synchronized boolean toggleHud()
    {
        hudEnabled = !hudEnabled;
        save();
        return hudEnabled;
    }

    /**
     * Moves to the next HUD corner and persists it before returning.
     */
    public synchronized HudPosition cycleHudPosition()
    {
        hudPosition = hudPosition.next();
        save();
        return hudPosition;
    }

    /**
     * A null profile is ignored: the field keeps its value and nothing is written.
     */
    public synchronized void setProfile(QualityProfile profile)
    {
        if (profile != null)
        {
            this.profile = profile;
            save();
        }
    }

    /**
     * Synchronized so readers see the value set by cycleProfile or setProfile on another thread.
     */
    public synchronized QualityProfile profile()
    {
        return profile;
    }

    public synchronized HudPosition hudPosition()
    {
        return hudPosition;
    }

    /**
     * Read by the client on every frame to decide whether to build the HUD.
     */
    public boolean hudEnabled()
    {
        return hudEnabled;
    }

    /**
     * Both offsets are pixel margins from the chosen corner, clamped to 0-300 in load.
     */
    public int hudOffsetX()
    {
        return hudOffsetX;
    }

    public int hudOffsetY()
    {
        return hudOffsetY;
    }

    public boolean leakGuardianEnabled()
    {
        return leakGuardianEnabled;
    }

    public boolean startupMonitorEnabled()
    {
        return startupMonitorEnabled;
    }

    public boolean applyQualityProfile()
    {
        return applyQualityProfile;
    }

    public boolean jfrProfilerEnabled()
    {
        return jfrProfilerEnabled;
    }

    public boolean autoLeakAnalysis()
    {
        return autoLeakAnalysis;
    }

    /**
     * Seconds, always 1-30 after load.
     */
    public int leakSampleSeconds()
    {
        return leakSampleSeconds;
    }

    public boolean leakMitigationEnabled()
    {
        return leakMitigationEnabled;
    }

    public boolean leakPausePregen()
    {
        return leakPausePregen;
    }

    public boolean leakCompactItems()
    {
        return leakCompactItems;
    }

    public boolean dedicatedAutoRestartOnly()
    {
        return dedicatedAutoRestartOnly;
    }

    public int leakAutoAnalyzeScore()
    {
        return leakAutoAnalyzeScore;
    }

    public int leakMitigateScore()
    {
        return leakMitigateScore;
    }

    public long leakActionCooldownSeconds()
    {
        return leakActionCooldownSeconds;
    }

    public boolean chunkSmoothingEnabled()
    {
        return chunkSmoothingEnabled;
    }

    public int chunkRampStartDistance()
    {
        return chunkRampStartDistance;
    }

    public long chunkRampIntervalMs()
    {
        return chunkRampIntervalMs;
    }

    public long chunkRampMaxHoldMs()
    {
        return chunkRampMaxHoldMs;
    }

    public double chunkRampLoadedFraction()
    {
        return chunkRampLoadedFraction;
    }

    public int pregenChunksPerTick()
    {
        return pregenChunksPerTick;
    }

    public int pregenRadiusBlocks()
    {
        return pregenRadiusBlocks;
    }

    public boolean pregenPauseOnLag()
    {
        return pregenPauseOnLag;
    }

    public double pregenPauseBelowTps()
    {
        return pregenPauseBelowTps;
    }

    public boolean autoCriticalVote()
    {
        return autoCriticalVote;
    }

    public boolean emergencyShutdown()
    {
        return emergencyShutdown;
    }

    public int voteSeconds()
    {
        return voteSeconds;
    }

    public int restartCountdownSeconds()
    {
        return restartCountdownSeconds;
    }

    /**
     * The three heap ratios are fractions of the limit rather than percentages.
     */
    public double warningHeapRatio()
    {
        return warningHeapRatio;
    }

    public double criticalHeapRatio()
    {
        return criticalHeapRatio;
    }

    public double emergencyHeapRatio()
    {
        return emergencyHeapRatio;
    }

    public long restartCooldownMinutes()
    {
        return restartCooldownMinutes;
    }

    public boolean itemOptimizerEnabled()
    {
        return itemOptimizerEnabled;
    }

    /**
     * Ticks between sweeps, always 10-200 after load.
     */
    public int itemSweepTicks()
    {
        return itemSweepTicks;
    }

    public int itemMinEntitiesBeforeSweep()
    {
        return itemMinEntitiesBeforeSweep;
    }

    public int itemHeavyThreshold()
    {
        return itemHeavyThreshold;
    }

    public int itemCriticalThreshold()
    {
        return itemCriticalThreshold;
    }

    /**
     * Always 16-10000 after load.
     */
    public int itemMaxMergesPerSweep()
    {
        return itemMaxMergesPerSweep;
    }

    /**
     * Normal and heavy merge radii are clamped to 1.0-8.0 and 1.5-12.0.
     */
    public double itemMergeRadius()
    {
        return itemMergeRadius;
    }

    public double itemHeavyMergeRadius()
    {
        return itemHeavyMergeRadius;
    }

    /**
     * Returns config/simpleoptimizer/diagnostics without creating it.
     */
    public Path diagnosticsDirectory()
    {
        return DIRECTORY.resolve("diagnostics");
    }

    /**
     * The same relative directory that holds the properties file.
     */
    public Path directory()
    {
        return DIRECTORY;
    }

    /**
     * A missing key returns the fallback. Any present value other than "true" (any case, trimmed)
     * is false, so "yes" or "1" reads as false.
     */
    private static boolean bool(Properties properties, String key, boolean fallback)
    {
        String value = properties.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * A missing key parses the fallback's own text. A bad or overflowing value such as
     * "3000000000" throws and returns the fallback, which the caller then clamps.
     */
    private static int integer(Properties properties, String key, int fallback)
    {
        try
        {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)).trim());
        }
        catch (Exception exception)
        {
            return fallback;
        }
    }

    /**
     * Same as integer but with long parsing; for example, "abc" for chunkRampIntervalMs yields
     * 1400.
     */
    private static long longVal(Properties properties, String key, long fallback)
    {
        try
        {
            return Long.parseLong(properties.getProperty(key, String.valueOf(fallback)).trim());
        }
        catch (Exception exception)
        {
            return fallback;
        }
    }

    /**
     * Unlike integer and longVal, this clamps by itself. The fallback is returned unclamped only
     * when parsing fails, and every caller's fallback already lies inside its range.
     */
    private static double dbl(Properties properties, String key, double fallback, double min, double max)
    {
        try
        {
            double value = Double.parseDouble(properties.getProperty(key, String.valueOf(fallback)).trim());
            return Math.max(min, Math.min(max, value));
        }
        catch (Exception exception)
        {
            return fallback;
        }
    }

    /**
     * Expects min <= max, which holds for every call in load; a value below min returns min and
     * one above max returns max.
     */
    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Long variant of clamp with the same rule: 20 minutes clamped to 10-1440 stays 20, and 5
     * becomes 10.
     */
    private static long clampLong(long value, long min, long max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
