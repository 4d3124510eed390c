// Stand-in for the game's item stack (Minecraft cannot be had here; see README).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    /**
     * The first int field, as in the game.
     */
    private int count;
    private final Item item;
    private final CompoundTag tag;

    public ItemStack(Item item, int count, CompoundTag tag) {
        this.count = count;
        this.item = item;
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public int getMaxStackSize() {
        return item.getMaxStackSize();
    }

    public boolean isEmpty() {
        return count <= 0;
    }
}
