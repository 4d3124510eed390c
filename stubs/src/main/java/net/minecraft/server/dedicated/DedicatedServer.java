// Stand-in for the game's dedicated server (Minecraft cannot be had here; see README).
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
}
