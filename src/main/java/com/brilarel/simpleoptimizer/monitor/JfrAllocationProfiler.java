/*
 * Measures, over a bounded window, which mod is behind memory allocation, long-lived objects and
 * thread activity, and writes a per-mod text report. On the first start it scans jars in the
 * "mods" directory and maps each jar's most common package prefixes to a mod id. Each start clears
 * the counters and launches two daemon threads that share the stopAt deadline: one feeds a JFR
 * recording stream into allocation-byte and old-object counters, the other samples every thread's
 * stack. When the stream closes, the recording thread clears running, which also stops the
 * sampler, and then writes the report built by results().
 */
package com.brilarel.simpleoptimizer.monitor;

import com.brilarel.simpleoptimizer.SimpleOptimizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedMethod;
import jdk.jfr.consumer.RecordedStackTrace;
import jdk.jfr.consumer.RecordingStream;

public final class JfrAllocationProfiler implements AutoCloseable {
    private final Path reportDir;
    /**
     * Maps a dotted package prefix such as "com.example.foo." to a mod id; filled once by
     * indexMods and read by resolveMod, and putIfAbsent keeps the first jar that claimed a prefix.
     */
    private final Map<String, String> classPrefixToMod = new ConcurrentHashMap<>();
    /**
     * Per-mod counters keyed by resolved mod id; all four are cleared at each start so a report
     * covers one window only.
     */
    private final ConcurrentHashMap<String, LongAdder> bytes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> samples = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> cpuSamples = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> oldObjectSamples = new ConcurrentHashMap<>();
    private volatile RecordingStream stream;
    /**
     * Wall-clock deadline in milliseconds, checked by the event handlers and by the sampler loop.
     */
    private volatile long stopAt;
    private volatile String lastTopSuspect = "none";
    private volatile long lastTopOldSamples;
    private volatile Path lastReport;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean indexed;

    public JfrAllocationProfiler(Path reportDir) { this.reportDir = reportDir; }
    public boolean available() { try { Class.forName("jdk.jfr.consumer.RecordingStream"); return true; } catch (Throwable t) { return false; } }

    public synchronized boolean start(int seconds) {
        // Refuses when JFR classes are missing or a run is still in progress; running only returns
        // to false in the recording thread's finally block.
        if (!available() || !running.compareAndSet(false, true)) return false;
        if (!indexed) {
            synchronized (this) { if (!indexed) { indexMods(); indexed = true; } }
        }
        bytes.clear(); samples.clear(); cpuSamples.clear(); oldObjectSamples.clear();
        // Duration is clamped to 5 to 120 seconds, e.g. seconds=200 gives a 120000 ms window and
        // seconds=1 gives 5000 ms.
        stopAt = System.currentTimeMillis() + Math.max(5, Math.min(120, seconds)) * 1000L;
        Thread t = new Thread(this::run, "SimpleOptimizer-JFR"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); t.start();
        Thread cpuThread = new Thread(this::runCpuSampler, "SimpleOptimizer-CPU-Sampler"); cpuThread.setDaemon(true); cpuThread.setPriority(Thread.MIN_PRIORITY); cpuThread.start();
        return true;
    }

    private void run() {
        try (RecordingStream rs = new RecordingStream()) {
            this.stream = rs;
            // Bármely Java objektum allokáció mintavételezése
            rs.enable("jdk.ObjectAllocationSample").withPeriod(Duration.ofMillis(20)).withStackTrace();
            // Régi, tartósan életben maradt objektumok (Retained / Memóriaszivárgás JFR szintű detektálása)
            rs.enable("jdk.OldObjectSample").withStackTrace();
            
            rs.onEvent("jdk.ObjectAllocationSample", this::onAllocation);
            rs.onEvent("jdk.OldObjectSample", this::onOldObject);
            // The catch-all handler checks the deadline on every event because the stream has no
            // end of its own; closing it makes rs.start() return.
            rs.onEvent(e -> { if (System.currentTimeMillis() >= stopAt) rs.close(); });
            // start() blocks this thread until the stream closes; afterwards, or after a failure,
            // the finally block clears the stream reference, resets running and writes the report
            // from whatever was counted.
            rs.start();
        } catch (Throwable t) {
            SimpleOptimizer.LOGGER.fine("JFR allocation sampling unavailable: " + t);
        } finally { this.stream = null; running.set(false); writeReport(); }
    }

    /** Leichtgewichtiges Thread-Activity Sampling über die Stacktraces aller Threads */
    private void runCpuSampler() {
        // Also ends early when the recording thread resets running, so a failed JFR start stops
        // CPU sampling too.
        while (running.get() && System.currentTimeMillis() < stopAt) {
            try {
                for (var entry : Thread.getAllStackTraces().entrySet()) {
                    Thread t = entry.getKey();
                    // Skips the sampler itself and the profiler's own threads so they do not count
                    // as activity.
                    if (t == Thread.currentThread() || t.getName().startsWith("SimpleOptimizer")) continue;
                    
                    StackTraceElement[] elements = entry.getValue();
                    if (elements.length == 0) continue;
                    
                    // Der oberste Frame, der einer Mod zugeordnet werden kann, bestimmt die Zuordnung
                    String modId = "Minecraft/Java";
                    // Walks from the innermost frame outward, and the first class that maps to a
                    // mod decides; otherwise the thread counts as "Minecraft/Java".
                    for (StackTraceElement el : elements) {
                        String resolved = resolveMod(el.getClassName());
                        if (!"Minecraft/Java".equals(resolved)) {
                            modId = resolved;
                            break;
                        }
                    }
                    cpuSamples.computeIfAbsent(modId, k -> new LongAdder()).increment();
                }
                // Any exception, an interrupt included, is swallowed and the loop keeps going
                // until the deadline.
                Thread.sleep(100); // 100ms Sampling Intervall
            } catch (Throwable ignored) {}
        }
    }

    private void onAllocation(RecordedEvent e) {
        long weight = 1L;
        // Weight is the sampled byte estimate; if it cannot be read it stays 1, and Math.max keeps
        // every sample adding at least one byte.
        try { weight = e.getLong("weight"); } catch (Throwable ignored) {}
        // Attribution uses the allocated object's class, not the allocating stack; an unreadable
        // class becomes "unknown", which matches no dotted prefix.
        String cls = "unknown"; try { RecordedClass c = e.getClass("objectClass"); if (c != null) cls = c.getName(); } catch (Throwable ignored) {}
        String modId = resolveMod(cls);
        bytes.computeIfAbsent(modId, k -> new LongAdder()).add(Math.max(1, weight));
        samples.computeIfAbsent(modId, k -> new LongAdder()).increment();
        // A second deadline check, so the window still ends when only allocation events arrive.
        if (System.currentTimeMillis() >= stopAt) { RecordingStream rs = stream; if (rs != null) rs.close(); }
    }

    private void onOldObject(RecordedEvent e) {
        // Old objects are attributed through the stack trace, not the object's class.
        String modId = resolveModFromStack(e);
        oldObjectSamples.computeIfAbsent(modId, k -> new LongAdder()).increment();
    }

    private String resolveModFromStack(RecordedEvent e) {
        try {
            RecordedStackTrace stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                for (RecordedFrame frame : stackTrace.getFrames()) {
                    RecordedMethod method = frame.getMethod();
                    if (method != null && method.getType() != null) {
                        String resolved = resolveMod(method.getType().getName());
                        if (!"Minecraft/Java".equals(resolved)) return resolved;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "Minecraft/Java";
    }

    public boolean running() { return running.get(); }
    public String lastTopSuspect() { return lastTopSuspect; }
    public long lastTopOldSamples() { return lastTopOldSamples; }
    public Path lastReport() { return lastReport; }

    /**
     * Merges every mod seen by any counter; shares are against the totals, e.g. 300 of 1200
     * sampled bytes gives 25.0 percent.
     */
    public List<Result> results() {
        List<Result> out = new ArrayList<>();
        long total = bytes.values().stream().mapToLong(LongAdder::sum).sum();
        Set<String> allKeys = new HashSet<>();
        allKeys.addAll(bytes.keySet());
        allKeys.addAll(cpuSamples.keySet());
        allKeys.addAll(oldObjectSamples.keySet());
        
        long totalCpu = cpuSamples.values().stream().mapToLong(LongAdder::sum).sum();
        
        for (String k : allKeys) {
            // A fresh LongAdder as default yields 0 for a mod missing from a map without inserting
            // it.
            long v = bytes.getOrDefault(k, new LongAdder()).sum();
            long cpu = cpuSamples.getOrDefault(k, new LongAdder()).sum();
            long oldObj = oldObjectSamples.getOrDefault(k, new LongAdder()).sum();
            
            out.add(new Result(k, v, samples.getOrDefault(k, new LongAdder()).sum(), total == 0 ? 0.0 : (100.0 * v / total),
                cpu, totalCpu == 0 ? 0.0 : (100.0 * cpu / totalCpu), oldObj));
        }
        // Sortierung zuerst nach Old-Object Samples, dann nach gesampelten Allokations-Bytes
        out.sort(Comparator.comparingLong(Result::oldObjectSamples).reversed().thenComparing(Comparator.comparingLong(Result::sampledBytes).reversed()));
        return out;
    }

    private String resolveMod(String className) {
        String best = "Minecraft/Java"; int len = 0;
        // Longest matching prefix wins: for "com.example.foo.Bar", "com.example.foo." beats
        // "com.example.".
        for (var entry : classPrefixToMod.entrySet()) if (className.startsWith(entry.getKey()) && entry.getKey().length() > len) { best = entry.getValue(); len = entry.getKey().length(); }
        return best;
    }

    private void indexMods() {
        // Relative path, resolved against the working directory; if it is missing the map stays
        // empty and everything counts as "Minecraft/Java".
        Path modsDir = Paths.get("mods"); if (!Files.isDirectory(modsDir)) return;
        try (Stream<Path> s = Files.list(modsDir)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(this::indexJar); } catch (IOException ignored) {}
    }

    private void indexJar(Path jar) {
        // The file name minus a case-insensitive ".jar" is the id unless mods.toml supplies one.
        String defaultId = jar.getFileName().toString().replaceAll("(?i)\\.jar$", "");
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            ZipEntry meta = zf.getEntry("META-INF/mods.toml");
            if (meta != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(meta), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        String t = line.trim();
                        // Only the first modId line with a quoted value is used, so a jar
                        // declaring several mods maps to the first.
                        if (t.startsWith("modId")) {
                            int q1 = t.indexOf('"'), q2 = t.indexOf('"', q1 + 1);
                            if (q1 >= 0 && q2 > q1) { defaultId = t.substring(q1 + 1, q2); break; }
                        }
                    }
                }
            }
            Map<String, Integer> hits = new HashMap<>();
            var en = zf.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (!n.endsWith(".class") || n.startsWith("META-INF/")) continue;
                String[] p = n.split("/");
                // Up to three package segments become the prefix, e.g. com/example/foo/Bar.class
                // gives "com.example.foo." and com/example/Bar.class gives "com.example."; classes
                // in fewer than two package levels are ignored.
                if (p.length >= 3) hits.merge(String.join(".", List.of(p).subList(0, Math.min(3, p.length - 1))) + ".", 1, Integer::sum);
            }
            String id = defaultId;
            // Only the eight prefixes with the most classes are registered; order among equal
            // counts is unspecified.
            hits.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(8)
                    .forEach(e -> classPrefixToMod.putIfAbsent(e.getKey(), id));
        } catch (Throwable ignored) {}
    }

    private void writeReport() {
        try {
            Files.createDirectories(reportDir);
            // The millisecond timestamp in the name gives each run its own file.
            Path p = reportDir.resolve("leak-allocation-report-" + System.currentTimeMillis() + ".txt");
            List<Result> res = results();
            // With no results the previous top suspect and count are kept.
            if (!res.isEmpty()) { 
                lastTopSuspect = res.get(0).modId(); 
                lastTopOldSamples = res.get(0).oldObjectSamples();
            }
            StringBuilder sb = new StringBuilder("SimpleOptimizer JFR allocation + old-object sample\nIMPORTANT: allocations are not exact retained heap ownership. Old-object samples are stronger leak evidence but still require correlation with retained-heap growth.\n\n");
            for (Result r : res) {
                // Sampled bytes are shown in MiB, e.g. 5242880 bytes prints as 5.0.
                sb.append(String.format(Locale.ROOT, "%-32s old-object samples %5d | alloc %6.2f%% (%7.1f MB sampled) | CPU activity %6.2f%% | alloc samples %d | CPU samples %d%n",
                        r.modId, r.oldObjectSamples, r.percent, r.sampledBytes / (1024.0 * 1024.0), r.cpuPercent, r.samples, r.cpuSamples));
            }
            Files.writeString(p, sb, StandardCharsets.UTF_8);
            lastReport = p;
        } catch (IOException ignored) {}
    }

    /**
     * Only stops the stream early; the recording thread's finally block still resets running and
     * writes the report.
     */
    @Override public void close() { RecordingStream rs = stream; if (rs != null) try { rs.close(); } catch (Throwable ignored) {} }
    public record Result(String modId, long sampledBytes, long samples, double percent, long cpuSamples, double cpuPercent, long oldObjectSamples) {}
}
