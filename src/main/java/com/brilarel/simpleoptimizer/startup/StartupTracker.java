/*
 * Records JVM uptime at the first client tick and the first server tick, once each, and appends a
 * CSV row per event to startup-history.csv in the diagnostics directory when startup monitoring is
 * on. Each row carries a mods-folder fingerprint computed once in the constructor. The mark
 * methods are synchronized so that racing callers all get the same value and only one row is
 * written per side. The getters read volatile fields and return -1 until marked.
 */
package com.brilarel.simpleoptimizer.startup;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class StartupTracker {
    private final SimpleOptimizerConfig config;
    /**
     * -1 means not yet recorded; the mark methods use the sign as their only first-time check.
     */
    private volatile long firstClientTickUptimeMs = -1L;
    private volatile long firstServerTickUptimeMs = -1L;
    private final String modpackFingerprint;

    public StartupTracker(SimpleOptimizerConfig config) {
        this.config = config;
        // Computed once here, so mod changes after construction do not change the fingerprint.
        this.modpackFingerprint = fingerprintModsFolder();
    }

    public synchronized long markFirstClientTick() {
        if (firstClientTickUptimeMs < 0) {
            firstClientTickUptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
            append("CLIENT", firstClientTickUptimeMs);
        }
        return firstClientTickUptimeMs;
    }

    public synchronized long markFirstServerTick() {
        if (firstServerTickUptimeMs < 0) {
            firstServerTickUptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
            append("SERVER", firstServerTickUptimeMs);
        }
        return firstServerTickUptimeMs;
    }

    public long firstClientTickUptimeMs() {
        return firstClientTickUptimeMs;
    }

    public long firstServerTickUptimeMs() {
        return firstServerTickUptimeMs;
    }

    public String modpackFingerprint() {
        return modpackFingerprint;
    }

    private void append(String side, long uptimeMs) {
        if (!this.config.startupMonitorEnabled()) {
            return;
        }

        Path csv = this.config.diagnosticsDirectory().resolve("startup-history.csv");
        try {
            Files.createDirectories(csv.getParent());
            // The header goes in only when the file is absent or empty, so rows from many launches
            // pile up under one header.
            boolean writeHeader = !Files.exists(csv) || Files.size(csv) == 0;
            // The first column is wall-clock epoch millis; the third is uptime since JVM start,
            // not since the epoch.
            String row = System.currentTimeMillis() + "," + side + "," + uptimeMs + "," + this.modpackFingerprint + System.lineSeparator();
            if (writeHeader) {
                Files.writeString(csv, "timestamp,side,jvm_uptime_ms,modpack_fingerprint" + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            Files.writeString(csv, row, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    private static String fingerprintModsFolder() {
        // This path is relative to the working directory.
        Path mods = Paths.get("mods");
        if (!Files.isDirectory(mods)) {
            return "no-mods-folder";
        }

        try {
            List<Path> jars = new ArrayList<>();
            try (var stream = Files.list(mods)) {
                // Sorting by name keeps the hash stable regardless of listing order.
                stream.filter(Files::isRegularFile)
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .forEach(jars::add);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Path jar : jars) {
                // For example, a.jar of 1024 bytes modified at 5000 ms feeds "a.jar:1024:5000\n",
                // so any rename, resize or touch changes the hash.
                String part = jar.getFileName() + ":" + Files.size(jar) + ":" + Files.getLastModifiedTime(jar).toMillis() + "\n";
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            // first 8 bytes of the digest as 16 hex chars
            StringBuilder builder = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                builder.append(String.format("%02x", hash[i]));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            // Any I/O or digest failure yields this marker instead of a hash.
            return "unavailable";
        }
    }
}
