// Stand-in for the game's command source: the console or a player (Minecraft cannot be had here;
// see README).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.Game;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToOps is ignored here; in the game a true flag also relays the message to online
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Game.print(name(), message.get());
    }

    public void sendFailure(Component message) {
        Game.print(name(), message);
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Null for the console.
     */
    public ServerPlayer getPlayer() {
        return player;
    }

    private String name() {
        return player == null ? "Server" : player.getScoreboardName();
    }
}
