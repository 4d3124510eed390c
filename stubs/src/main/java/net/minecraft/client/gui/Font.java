// Stand-in for the game's font: every character 6 pixels wide (Minecraft cannot be had here; see
// README).
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
