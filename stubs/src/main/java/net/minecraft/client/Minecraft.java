// Stand-in for the game client: its options, font and the world it shows (Minecraft cannot be had
// here; see README).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;

    public Minecraft() {
        instance = this;
    }

    /**
     * Null where no client runs, as on a dedicated server.
     */
    public static Minecraft getInstance() {
        return instance;
    }
}
