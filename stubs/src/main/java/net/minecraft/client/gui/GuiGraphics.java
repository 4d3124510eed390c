// Stand-in for the game's 2D drawing context: a 427 x 240 scaled screen that records each text
// drawn (Minecraft cannot be had here; see README).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();

    public int guiWidth() {
        return 427;
    }

    public int guiHeight() {
        return 240;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.add(String.format("[%d, %d #%06X] %s", x, y, color, text));
        return x + font.width(text);
    }

    public List<String> drawn() {
        return drawn;
    }
}
