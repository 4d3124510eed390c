// Stand-in for the game's generated chunk (Minecraft cannot be had here; see README).
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final int x;
    private final int z;

    public LevelChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public String toString() {
        return "chunk " + x + ", " + z;
    }
}
