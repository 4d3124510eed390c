// Stand-in for the game's generated chunk (Minecraft cannot be had here; see README).
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
