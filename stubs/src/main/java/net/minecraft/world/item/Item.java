// Stand-in for the game's item registry entries (Minecraft cannot be had here; see README).
package net.minecraft.world.item;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Item {
    private static final Map<String, Item> REGISTRY = new ConcurrentHashMap<>();
    private static final Set<String> STACKS_TO_16 = Set.of("ender_pearl", "snowball", "egg", "bucket", "oak_sign");

    private final int maxStackSize;

    private Item(String name) {
        // Tools, weapons and armour do not stack; a few items stack to 16; the rest to 64.
        if (name.matches(".*_(sword|pickaxe|axe|shovel|hoe|helmet|chestplate|leggings|boots)|bow|shield")) maxStackSize = 1;
        else maxStackSize = STACKS_TO_16.contains(name) ? 16 : 64;
    }

    /**
     * One instance per name, so items compare by identity as in the game.
     */
    public static Item byName(String name) {
        return REGISTRY.computeIfAbsent(name, Item::new);
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
