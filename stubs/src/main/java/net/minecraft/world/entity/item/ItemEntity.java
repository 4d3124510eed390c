// Stand-in for the game's dropped item entity (Minecraft cannot be had here; see README).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(double x, double y, double z, ItemStack item) {
        super(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
