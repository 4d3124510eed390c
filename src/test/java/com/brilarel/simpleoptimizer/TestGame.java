package com.brilarel.simpleoptimizer;

import com.brilarel.simpleoptimizer.config.SimpleOptimizerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.Game;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in game in its own process, run in a scratch game folder under target/ whose mods/
 * holds the built mod jar, and driven through its console. Also loads settings for tests that
 * use the mod's classes in this process, whose working directory is under target/ too.
 */
public final class TestGame implements AutoCloseable {
    private final Path folder;
    private final Process process;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private int seen;

    private TestGame(Path folder, boolean dedicated) throws Exception {
        this.folder = folder;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String stubs = Paths.get(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        List<String> command = new ArrayList<>(List.of(java, "-cp", stubs, "standin.Game"));
        if (dedicated) command.add("--dedicated");
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = process.inputReader()) {
                lines.lines().forEach(output::add);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static TestGame singleplayer(String name, String... settings) throws Exception {
        return new TestGame(folder(name, settings), false);
    }

    public static TestGame dedicated(String name, String... settings) throws Exception {
        return new TestGame(folder(name, settings), true);
    }

    /**
     * Starts the game again in the folder of one that has stopped.
     */
    public static TestGame restart(TestGame stopped, boolean dedicated) throws Exception {
        return new TestGame(stopped.folder, dedicated);
    }

    /**
     * Writes the settings file that SimpleOptimizerConfig.load() reads in this process, after
     * clearing every file the mod wrote here before.
     */
    public static SimpleOptimizerConfig settings(String... lines) throws IOException {
        Path config = Paths.get("config");
        delete(config);
        writeSettings(config.resolve("simpleoptimizer"), lines);
        return SimpleOptimizerConfig.load();
    }

    private static Path folder(String name, String... settings) throws IOException {
        Path folder = Paths.get("games", name).toAbsolutePath();
        delete(folder);
        Files.createDirectories(folder.resolve("mods"));
        Files.copy(Paths.get(System.getProperty("modJar")), folder.resolve("mods").resolve("simpleoptimizer-0.2.4.jar"));
        if (settings.length > 0) writeSettings(folder.resolve("config").resolve("simpleoptimizer"), settings);
        return folder;
    }

    private static void writeSettings(Path directory, String... lines) throws IOException {
        Files.createDirectories(directory);
        Files.write(directory.resolve("simpleoptimizer.properties"), List.of(lines));
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path each : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(each);
        }
    }

    public void send(String... lines) throws IOException {
        OutputStream in = process.getOutputStream();
        for (String line : lines) in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public String await(String text) throws InterruptedException {
        return await(text, 20);
    }

    /**
     * Waits for the next output line holding the text, after the line the last wait returned.
     */
    public String await(String text, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        do {
            while (seen < output.size()) {
                String line = output.get(seen++);
                if (line.contains(text)) return line;
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        return fail("No line holding '" + text + "' in:\n" + String.join("\n", output));
    }

    /**
     * The video options, then the texts drawn on a frame after every line sent so far.
     */
    public List<String> screen() throws Exception {
        Thread.sleep(100);
        send("screen", "#");
        List<String> lines = new ArrayList<>();
        lines.add(await("options.renderDistance="));
        for (String line; !(line = await("")).equals("Unknown console line: #"); ) lines.add(line);
        return lines;
    }

    public Path file(String name) {
        return folder.resolve("config").resolve("simpleoptimizer").resolve(name);
    }

    public Properties settingsFile() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file("simpleoptimizer.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    public long pid() {
        return process.pid();
    }

    /**
     * Waits for the process to end, by itself or after the console's end of input.
     */
    public void stop(boolean closeInput) throws Exception {
        if (closeInput) process.getOutputStream().close();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the game did not stop:\n" + String.join("\n", output));
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
