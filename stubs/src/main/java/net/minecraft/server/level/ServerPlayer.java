// Stand-in for the game's online player (Minecraft cannot be had here; see README).
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import standin.Game;

public class ServerPlayer {
    private final String name;
    private final UUID uuid;

    public ServerPlayer(String name) {
        this.name = name;
        // Offline-mode id, derived from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return name;
    }

    public void sendSystemMessage(Component message) {
        Game.print(name, message);
    }
}
