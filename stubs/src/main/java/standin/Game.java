// Stand-in for the game and its mod loader (Minecraft and Forge cannot be had here; see README).
// Run from a game folder: it loads every jar in mods/ as Forge does, then runs the server and, in
// singleplayer, the client, reading console lines from standard input between ticks.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

public final class Game {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 16_666_667L;
    private static final int GLFW_KEY_F1 = 290;
    private static final int GLFW_PRESS = 1;

    private final Minecraft client;
    private final MinecraftServer server;
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private long lagMillis;
    private GuiGraphics lastFrame;

    private Game(boolean dedicated) throws Exception {
        // The client exists before the mods are constructed, as in the game.
        client = dedicated ? null : new Minecraft();
        loadMods(dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        server = dedicated ? new DedicatedServer() : new IntegratedServer();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (!dedicated) {
            join("Player");
            client.level = new ClientLevel();
        }
        System.out.println("Game started (" + (dedicated ? "dedicated server" : "singleplayer") + ").");
    }

    public static void main(String[] args) throws Exception {
        new Game(Arrays.asList(args).contains("--dedicated")).run();
        System.exit(0);
    }

    /**
     * Prints a chat line: feedback to a command source or a message to a player, without the
     * game's formatting codes.
     */
    public static void print(String receiver, Object message) {
        System.out.println("[" + receiver + "] " + String.valueOf(message).replaceAll("§.", ""));
    }

    /**
     * Each jar gets its own class loader over the stand-ins. Its @Mod class is constructed once and
     * its FORGE-bus subscribers for this side are registered.
     */
    private static void loadMods(Dist side) throws Exception {
        Path mods = Paths.get("mods");
        if (!Files.isDirectory(mods)) return;
        List<Path> jars;
        try (Stream<Path> files = Files.list(mods)) {
            jars = files.filter(path -> path.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Game.class.getClassLoader());
            List<Class<?>> classes = new ArrayList<>();
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (!name.endsWith(".class") || name.startsWith("META-INF/") || name.endsWith("module-info.class")) continue;
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                }
            }
            // Unlike Forge, which reads each jar's mods.toml, this builds every class annotated
            // @Mod in the jar through its public no-argument constructor.
            for (Class<?> type : classes) {
                if (type.isAnnotationPresent(Mod.class)) type.getConstructor().newInstance();
            }
            for (Class<?> type : classes) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Subscribers on the MOD bus are dropped here, whereas Forge registers them on the
                // mod's own event bus.
                if (subscriber != null && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE && Arrays.asList(subscriber.value()).contains(side)) {
                    MinecraftForge.EVENT_BUS.register(type);
                }
            }
        }
    }

    private void run() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line);
            } catch (Exception ignored) {
            }
            // End of input stops the game as the stop command does.
            console.add("/stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        long nextFrame = nextTick;
        while (server.isRunning()) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                tickServer();
                if (client != null) tickClient();
                // A slow tick is not caught up: the next one simply follows at once.
                nextTick = Math.max(nextTick + TICK_NANOS, now);
            }
            if (client != null && now >= nextFrame) {
                // A fresh GuiGraphics is made for every frame and posted only as
                // RenderGuiEvent.Post; Forge also fires RenderGuiEvent.Pre, which this loop never
                // posts.
                lastFrame = new GuiGraphics();
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(lastFrame));
                nextFrame = Math.max(nextFrame + FRAME_NANOS, now);
            }
            long wait = Math.min(nextTick, client != null ? nextFrame : nextTick) - System.nanoTime();
            String line = console.poll(Math.max(0L, wait), TimeUnit.NANOSECONDS);
            if (line != null && server.isRunning()) runConsoleLine(line.trim());
        }
    }

    private void tickServer() throws InterruptedException {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.overworld().tick();
        // The lag console line has no counterpart in the game; it lengthens every server tick by
        // sleeping between the START and END posts.
        if (lagMillis > 0) Thread.sleep(lagMillis);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    }

    private void tickClient() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        client.level.getChunkSource().tick(client.options.renderDistance.get());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void runConsoleLine(String line) {
        String[] words = line.split("\\s+", 6);
        try {
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            } else if (line.startsWith("@")) {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[0].substring(1));
                if (player == null) System.out.println("No player " + words[0].substring(1) + " is online.");
                else server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player, 0), line.substring(words[0].length()).trim());
            } else if (words[0].equals("join")) {
                join(words[1]);
            } else if (words[0].equals("leave")) {
                server.getPlayerList().getPlayers().remove(server.getPlayerList().getPlayerByName(words[1]));
                System.out.println(words[1] + " left the game");
            } else if (words[0].equals("drop")) {
                ItemStack stack = new ItemStack(Item.byName(words[1]), Integer.parseInt(words[2]), words.length > 5 ? new CompoundTag(words[5]) : null);
                server.overworld().addFreshEntity(new ItemEntity(Integer.parseInt(words[3]) + 0.5, 64.0, Integer.parseInt(words[4]) + 0.5, stack));
            } else if (words[0].equals("key") && client != null) {
                // For "key F3" the code is 290 - 1 + 3 = 292, GLFW's F3; the event carries no scan
                // code or modifiers, which Forge's key event also has.
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW_KEY_F1 - 1 + Integer.parseInt(words[1].substring(1)), GLFW_PRESS));
            } else if (words[0].equals("lag")) {
                lagMillis = Long.parseLong(words[1]);
            } else if (words[0].equals("screen") && client != null) {
                for (Field field : Options.class.getFields()) {
                    if (field.get(client.options) instanceof OptionInstance<?> option) System.out.println(option);
                }
                if (lastFrame != null) lastFrame.drawn().forEach(System.out::println);
            } else if (!line.isEmpty()) {
                System.out.println("Unknown console line: " + line);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("Could not run '" + line + "': " + e);
        }
    }

    private void join(String name) {
        server.getPlayerList().getPlayers().add(new ServerPlayer(name));
        System.out.println(name + " joined the game");
    }
}
