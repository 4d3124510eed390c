// Stand-in for Forge's side marker (Forge cannot be had here; see README).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
