/*
 * Generates chunks around the Overworld spawn along a square spiral and stores progress in a
 * pregen.state properties file, so a run resumes after a restart. start locates the level and
 * spawn through reflection and resets the spiral. tick loads up to the configured number of chunks
 * per call unless a memory-guard or low-TPS pause applies, and it saves at most every 5 seconds.
 * The public methods are synchronized, so tick calls and command calls never interleave their
 * changes to the shared spiral state.
 */
package com.brilarel.simpleoptimizer.server;

import com.brilarel.simpleoptimizer.SimpleOptimizer;
import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class PregenManager {
    private final SimpleOptimizerConfig config;
    private final Path state;
    private boolean active;
    private boolean paused;
    /**
     * Set only through setMemoryGuardPaused, separately from paused, which tick recomputes and
     * which also covers low TPS.
     */
    private boolean memoryGuardPaused;
    /**
     * Not persisted, so after load it stays null until tick looks the level up again.
     */
    private Object level;
    /**
     * cx and cz are chunk coordinates of the spiral center; x and z are offsets from that center
     * in chunks.
     */
    private int cx;
    private int cz;
    private int radiusChunks;
    private int x;
    private int z;
    /**
     * Current step direction of the spiral, starting at (0,-1) so the first turn heads to +x.
     */
    private int dx = 0;
    private int dz = -1;
    /**
     * index counts chunks processed inside the square; total is the square's area.
     */
    private int index;
    private int total;
    private long lastSave;

    public PregenManager(SimpleOptimizerConfig config) {
        this.config = config;
        this.state = config.directory().resolve("pregen.state");
        load();
    }

    public synchronized String start(Object server, int radiusBlocks) {
        if (active) return "Pregeneration is already running.";
        level = findNoArgReturnSuffix(server, "ServerLevel");
        if (level == null) return "Could not access the Overworld.";
        int[] spawn = spawnXZ(level);
        // floorDiv maps a negative block such as -1 to chunk -1, where plain division would give
        // 0.
        cx = Math.floorDiv(spawn[0], 16);
        cz = Math.floorDiv(spawn[1], 16);
        // Rounds up to whole chunks with a minimum of 1: 100 blocks gives (100+15)/16 = 7, and 0
        // or a negative radius gives 1.
        radiusChunks = Math.max(1, (radiusBlocks + 15) / 16);
        x = 0; z = 0; dx = 0; dz = -1; index = 0;
        // The side is 2r+1 chunks, so r=7 gives 15*15 = 225 chunks.
        total = (radiusChunks * 2 + 1) * (radiusChunks * 2 + 1);
        active = true;
        paused = false;
        // Saving at once means a crash right after start still resumes the new run.
        save();
        return "Pregeneration started: radius " + radiusBlocks + " blocks (~" + total + " chunks).";
    }

    public synchronized void tick(Object server, double tps) {
        if (!active) return;
        if (level == null) level = findNoArgReturnSuffix(server, "ServerLevel");
        if (level == null) return;
        // && binds before ||, so the manager pauses if the memory guard is set, or if pause-on-lag
        // is enabled and TPS is under the threshold.
        paused = memoryGuardPaused || config.pregenPauseOnLag() && tps < config.pregenPauseBelowTps();
        if (paused) return;
        int chunksPerTick = config.pregenChunksPerTick();
        // The loop stops early when generateOne clears active at completion.
        for (int i = 0; i < chunksPerTick && active; i++) generateOne();
        if (System.currentTimeMillis() - lastSave > 5000L) save();
    }

    /**
     * Steps along the spiral until it reaches a position inside the square, loads that chunk,
     * counts it and advances past it. Positions outside are skipped, and the loop is capped at
     * 100000 steps per call.
     */
    private void generateOne() {
        int guard = 0;
        while (guard++ < 100000) {
            if (Math.abs(x) <= radiusChunks && Math.abs(z) <= radiusChunks) {
                // A failed load is logged at fine level and still counted, so one bad chunk does
                // not stall progress.
                try { loadChunk(level, cx + x, cz + z); }
                catch (Throwable t) { SimpleOptimizer.LOGGER.fine("Chunk pregeneration failed at " + (cx + x) + "," + (cz + z) + ": " + t); }
                index++;
                advance();
                // On completion the run is marked inactive and saved, so a restart does not resume
                // it.
                if (index >= total) { active = false; paused = false; save(); }
                return;
            }
            advance();
        }
    }

    // Steps outward along a square spiral around the center chunk.
    private void advance() {
        // Rotates the direction a quarter turn, (dx,dz) -> (-dz,dx), at the corners. From (0,0)
        // this gives (1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1),(0,-1),(1,-1),(2,-1). The x == 1-z
        // case shifts one corner outward so that each ring grows by one.
        if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) { int t = dx; dx = -dz; dz = t; }
        x += dx; z += dz;
    }

    public synchronized String status() {
        if (!active) return "Pregeneration idle.";
        // The zero guard covers a state loaded with total 0. When both pauses apply, the
        // memory-guard reason is shown.
        double pct = total == 0 ? 0 : 100.0 * index / total;
        return String.format(Locale.ROOT, "Pregeneration %.1f%% (%d/%d chunks)%s", pct, index, total, paused ? (memoryGuardPaused ? " [PAUSED: memory guard]" : " [PAUSED: low TPS]") : "");
    }


    public synchronized void setMemoryGuardPaused(boolean paused) {
        this.memoryGuardPaused = paused;
        // While active, paused turns on with the guard. When the guard clears, an earlier pause is
        // kept only if pause-on-lag is enabled, and tick recomputes the flag on its next call.
        if (active) this.paused = paused || config.pregenPauseOnLag() && this.paused;
    }

    public synchronized boolean memoryGuardPaused() { return memoryGuardPaused; }
    /**
     * Clears the memory guard too. The saved index and total remain in the file, but active=false
     * stops load from resuming the run.
     */
    public synchronized String stop() { if (!active) return "Pregeneration is not running."; active = false; paused = false; memoryGuardPaused = false; save(); return "Pregeneration stopped at " + index + "/" + total + " chunks."; }

    /**
     * Invokes each public zero-argument method whose return type name ends with suffix and returns
     * the first non-null result. Any exception abandons the whole scan and yields null, and the
     * order of getMethods decides which match wins.
     */
    private static Object findNoArgReturnSuffix(Object instance, String suffix) {
        if (instance == null) return null;
        try { for (Method m : instance.getClass().getMethods()) if (m.getParameterCount() == 0 && m.getReturnType().getName().endsWith(suffix)) { Object v = m.invoke(instance); if (v != null) return v; } }
        catch (Throwable ignored) {}
        return null;
    }

    // Reads the spawn position's x and z from the first and third int fields of the BlockPos.
    private static int[] spawnXZ(Object level) {
        try {
            Object spawn = findNoArgReturnSuffix(level, "BlockPos");
            if (spawn == null) return new int[] { 0, 0 };
            List<Field> fields = new ArrayList<>();
            // Collects non-static int fields in getDeclaredFields order, starting with the runtime
            // class and moving up through its superclasses. Fewer than three fields, or any
            // failure, falls back to (0,0).
            for (Class<?> c = spawn.getClass(); c != null; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) { f.setAccessible(true); fields.add(f); }
            if (fields.size() >= 3) return new int[] { fields.get(0).getInt(spawn), fields.get(2).getInt(spawn) };
        } catch (Throwable ignored) {}
        return new int[] { 0, 0 };
    }

    private static void loadChunk(Object serverLevel, int x, int z) throws Exception {
        for (Method m : serverLevel.getClass().getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Calls the first public method that takes two ints and whose return type name
            // contains "chunk". If there is none, it throws, and generateOne logs and counts the
            // chunk.
            if (p.length == 2 && p[0] == int.class && p[1] == int.class && m.getReturnType().getName().toLowerCase(Locale.ROOT).contains("chunk")) { m.invoke(serverLevel, x, z); return; }
        }
        throw new NoSuchMethodException("two-int chunk getter");
    }

    private void load() {
        try {
            // A missing file leaves the defaults, and any read or parse error clears active so
            // nothing resumes.
            if (!Files.isRegularFile(state)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(state)) { p.load(in); }
            active = Boolean.parseBoolean(p.getProperty("active", "false"));
            index = Integer.parseInt(p.getProperty("index", "0"));
            total = Integer.parseInt(p.getProperty("total", "0"));
            radiusChunks = Integer.parseInt(p.getProperty("radiusChunks", "0"));
            cx = Integer.parseInt(p.getProperty("centerX", "0"));
            cz = Integer.parseInt(p.getProperty("centerZ", "0"));
            x = Integer.parseInt(p.getProperty("x", "0"));
            z = Integer.parseInt(p.getProperty("z", "0"));
            dx = Integer.parseInt(p.getProperty("dx", "0"));
            dz = Integer.parseInt(p.getProperty("dz", "-1"));
        } catch (Exception ignored) { active = false; }
    }

    private void save() {
        // Set before the write, so a failed write also waits 5 seconds before tick retries it.
        lastSave = System.currentTimeMillis();
        try {
            Files.createDirectories(state.getParent());
            Properties p = new Properties();
            p.setProperty("active", String.valueOf(active));
            p.setProperty("index", String.valueOf(index));
            p.setProperty("total", String.valueOf(total));
            p.setProperty("radiusChunks", String.valueOf(radiusChunks));
            p.setProperty("centerX", String.valueOf(cx));
            p.setProperty("centerZ", String.valueOf(cz));
            p.setProperty("x", String.valueOf(x));
            p.setProperty("z", String.valueOf(z));
            p.setProperty("dx", String.valueOf(dx));
            p.setProperty("dz", String.valueOf(dz));
            try (OutputStream out = Files.newOutputStream(state)) { p.store(out, "SimpleOptimizer pregeneration progress"); }
        } catch (IOException ignored) {}
    }
}
