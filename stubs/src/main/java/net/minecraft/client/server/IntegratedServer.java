// Stand-in for the game's singleplayer server (Minecraft cannot be had here; see README).
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
