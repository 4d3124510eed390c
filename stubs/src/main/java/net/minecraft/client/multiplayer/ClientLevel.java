// Stand-in for the world the client shows (Minecraft cannot be had here; see README).
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
