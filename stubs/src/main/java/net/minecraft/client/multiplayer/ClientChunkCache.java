// Stand-in for the client's chunk cache: chunks arrive a fixed number per tick (Minecraft cannot be
// had here; see README).
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private static final int CHUNKS_PER_TICK = 8;

    private int loaded;

    public int getLoadedChunksCount() {
        return loaded;
    }

    /**
     * Climbs toward the square the render distance covers, and falls to it at once when the
     * distance falls.
     */
    public void tick(int renderDistance) {
        int visible = (2 * renderDistance + 1) * (2 * renderDistance + 1);
        loaded = Math.min(visible, loaded + CHUNKS_PER_TICK);
    }
}
