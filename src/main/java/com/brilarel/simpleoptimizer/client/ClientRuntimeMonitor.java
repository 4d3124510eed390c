/*
 * Drives client-side runtime monitoring from two hooks. The tick hook logs startup timing once and
 * retries applying the configured quality profile until an option actually changes. It also
 * advances chunk smoothing and limits leak sampling to once per wall-clock second. The frame hook
 * counts frames into a one-second FPS window and, while the HUD is enabled, builds five colored
 * text lines and draws them at the configured corner. The key handlers cycle the profile, toggle
 * the HUD or move it through the shared config, which persists each change.
 */
package com.brilarel.simpleoptimizer.client;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.monitor.LeakSnapshot;
import com.brilarel.simpleoptimizer.profile.QualityProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ClientRuntimeMonitor
{
    private ClientRuntimeMonitor()
    {
    }

    /**
     * Start of the current FPS counting window in nanoseconds; onFrame moves it forward each time
     * a full second has passed.
     */
    private static long frameWindowStart = System.nanoTime();
    private static int frames;
    /**
     * Frame count of the last completed window, so the HUD value lags by up to a second and reads
     * 0 until the first window closes.
     */
    private static int fps;
    /**
     * -1 marks that no client tick has run yet; the first tick replaces it with wall-clock
     * milliseconds, so the startup block runs once.
     */
    private static long firstTick = -1L;
    /**
     * Starts at 0, so the very first tick samples, because the current time minus 0 is far above
     * one second.
     */
    private static long lastLeakSampleMs;
    /**
     * Set only when applying a profile changed at least one option; until then every tick tries
     * again.
     */
    private static boolean profileApplied;

    private record HudLine(String text, int color)
    {
    }

    static void onClientTick()
    {
        if (firstTick < 0L)
        {
            firstTick = System.currentTimeMillis();
            long jvmMs = SimpleOptimizer.STARTUP.markFirstClientTick();
            SimpleOptimizer.LOGGER.info("Client reached first tick at JVM uptime " + jvmMs + " ms. Modpack fingerprint=" + SimpleOptimizer.STARTUP.modpackFingerprint());
        }

        // A profile application that changes nothing leaves profileApplied false, so the next tick
        // retries; once one succeeds, later ticks skip this.
        if (!profileApplied && SimpleOptimizer.CONFIG.applyQualityProfile())
        {
            profileApplied = ClientReflection.applyProfile(SimpleOptimizer.CONFIG.profile()) > 0;
        }

        ChunkLoadSmoother.tick(SimpleOptimizer.CONFIG.profile());

        long now = System.currentTimeMillis();
        // Sampling runs at most once per second here, whatever the tick rate.
        if (now - lastLeakSampleMs >= 1_000L)
        {
            lastLeakSampleMs = now;
            SimpleOptimizer.LEAK_GUARDIAN.sampleIfDue();
        }
    }

    static void onFrame(Object event)
    {
        frames++;
        long now = System.nanoTime();
        // Example: if 58 frames are counted by the time 1.0 s has elapsed, fps becomes 58 and
        // counting restarts from 0 at this frame.
        if (now - frameWindowStart >= 1_000_000_000L)
        {
            fps = frames;
            frames = 0;
            frameWindowStart = now;
        }

        // Frames are counted before this check, so the FPS value stays current while the HUD is
        // hidden.
        if (!SimpleOptimizer.CONFIG.hudEnabled())
        {
            return;
        }

        LeakSnapshot snapshot = SimpleOptimizer.LEAK_GUARDIAN.latest();
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free bytes; dividing by 1073741824 (2^30) gives GiB.
        double usedGb = (runtime.totalMemory() - runtime.freeMemory()) / 1073741824.0D;
        double maxGb = runtime.maxMemory() / 1073741824.0D;
        QualityProfile profile = SimpleOptimizer.CONFIG.profile();

        List<HudLine> lines = new ArrayList<>();
        lines.add(new HudLine("SimpleOptimizer [" + profile.name().replace('_', ' ') + "]", 0xFFFFFF));
        lines.add(new HudLine("FPS " + fps + " | RAM " + one(usedGb) + "/" + one(maxGb) + " GB", 0xE0E0E0));
        // Color steps by score: 60 or more is red, 30 to 59 amber, below 30 green; a score of 45
        // shows amber.
        lines.add(new HudLine("Leak " + snapshot.leakScore() + "/100 " + snapshot.state(), snapshot.leakScore() >= 60 ? 0xFF6666 : (snapshot.leakScore() >= 30 ? 0xFFCC66 : 0x66FF99)));

        int loaded = ChunkLoadSmoother.loadedChunks();
        int effective = ChunkLoadSmoother.effectiveDistance();
        int target = ChunkLoadSmoother.targetDistance();
        int pending = ChunkLoadSmoother.estimatedPendingChunks();
        // A negative loaded count prints "?". A ramping case with pending work reads like "Chunks
        // 312 | RD 6>12 | ~40 pending".
        String chunkLine = "Chunks " + (loaded >= 0 ? loaded : "?") + " | RD " + effective;
        if (ChunkLoadSmoother.ramping())
        {
            chunkLine += ">" + target;
        }
        if (pending > 0)
        {
            chunkLine += " | ~" + pending + " pending";
        }
        lines.add(new HudLine(chunkLine, ChunkLoadSmoother.ramping() ? 0x8FD3FF : 0xC8E6FF));
        lines.add(new HudLine("F8 profile | F9 HUD | F10 move", 0xAAAAAA));

        drawHud(event, lines);
    }

    private static void drawHud(Object event, List<HudLine> lines)
    {
        // The first two array elements are used as the GUI width and height.
        int[] size = ClientReflection.guiSize(event);
        int width = size[0];
        int height = size[1];
        int marginX = SimpleOptimizer.CONFIG.hudOffsetX();
        int marginY = SimpleOptimizer.CONFIG.hudOffsetY();
        HudPosition position = SimpleOptimizer.CONFIG.hudPosition();
        boolean right = position == HudPosition.TOP_RIGHT || position == HudPosition.BOTTOM_RIGHT;
        boolean bottom = position == HudPosition.BOTTOM_RIGHT || position == HudPosition.BOTTOM_LEFT;

        int lineHeight = 10;
        int totalHeight = lines.size() * lineHeight;
        // Bottom corners anchor the whole block: with height 240, marginY 6 and five 10-pixel
        // lines, y starts at 240 - 6 - 50 = 184; Math.max keeps it at least 2 on tiny screens.
        int y = bottom ? Math.max(2, height - marginY - totalHeight) : marginY;

        for (HudLine line : lines)
        {
            int textWidth = ClientReflection.textWidth(line.text());
            // Each line is right-aligned on its own width, and Math.max stops a long line from
            // starting left of x = 2.
            int x = right ? Math.max(2, width - marginX - textWidth) : marginX;
            ClientReflection.drawText(event, line.text(), x, y, line.color());
            y += lineHeight;
        }
    }

    static QualityProfile cycleProfile()
    {
        // The config advances and saves the profile first; it is then applied to options and
        // passed to the chunk smoother so both follow the new value.
        QualityProfile profile = SimpleOptimizer.CONFIG.cycleProfile();
        int changed = ClientReflection.applyProfile(profile);
        ChunkLoadSmoother.onProfileChanged(profile);
        SimpleOptimizer.LOGGER.info("Quality profile changed to " + profile + " (" + changed + " options updated). F8 cycles profiles.");
        return profile;
    }

    static boolean toggleHud()
    {
        boolean enabled = SimpleOptimizer.CONFIG.toggleHud();
        SimpleOptimizer.LOGGER.info("HUD " + (enabled ? "enabled" : "disabled") + " with F9.");
        return enabled;
    }

    static HudPosition cycleHudPosition()
    {
        HudPosition position = SimpleOptimizer.CONFIG.cycleHudPosition();
        SimpleOptimizer.LOGGER.info("HUD position changed to " + position + " with F10.");
        return position;
    }

    /**
     * Returns 0 without touching anything when profile application is disabled. A positive result
     * also sets profileApplied, which stops the tick hook's retries.
     */
    public static int applyConfiguredProfile()
    {
        if (!SimpleOptimizer.CONFIG.applyQualityProfile())
        {
            return 0;
        }

        int changed = ClientReflection.applyProfile(SimpleOptimizer.CONFIG.profile());
        if (changed > 0)
        {
            profileApplied = true;
        }
        return changed;
    }

    private static String one(double value)
    {
        // Locale.ROOT keeps a dot as the decimal separator in every user locale; 3.46 formats as
        // "3.5".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
