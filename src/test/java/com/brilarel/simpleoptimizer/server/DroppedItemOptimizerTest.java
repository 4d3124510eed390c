/*
 * Checks the dropped-item sweep by spawning item entities on a fresh DedicatedServer and reading
 * the optimizer's merge counters and radius after each sweep. A sweep merges nothing below the
 * configured entity minimum and never more than the per-sweep budget. It reaches farther when its
 * second argument is larger, and leaves apart stacks whose shapes or data cannot be matched.
 * Merged entities leave the world's count only after the level ticks.
 */
package com.brilarel.simpleoptimizer.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static com.brilarel.simpleoptimizer.TestGame.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DroppedItemOptimizerTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * empty server.
     */
    private final DedicatedServer server = new DedicatedServer();

    private void drop(String item, int count, double x, int times) {
        // Spawns times separate entities at (x, 64, 0.5), each holding a stack of count items with
        // no tag.
        for (int i = 0; i < times; i++) server.overworld().addFreshEntity(new ItemEntity(x, 64, 0.5, new ItemStack(Item.byName(item), count, null)));
    }

    @Test
    void nothingMergesBelowTheMinimumCountAndEachSweepStopsAtItsBudget() throws Exception {
        DroppedItemOptimizer items = new DroppedItemOptimizer(settings("itemMinEntitiesBeforeSweep=20", "itemMaxMergesPerSweep=16"));
        drop("stone", 1, 0.5, 19);
        items.sweep(server, 0.0);
        assertEquals(0, items.lastMergedEntities());
        // 19 + 21 = 40 entities is now above the minimum of 20, so this sweep merges until its
        // budget of 16 is spent.
        drop("stone", 1, 0.5, 21);
        items.sweep(server, 0.0);
        assertEquals(16, items.lastMergedEntities());
        // The level tick removes the merged entities: 40 - 16 = 24 remain.
        server.overworld().tick();
        assertEquals(24, server.overworld().itemEntityCount());
        // A second sweep spends another 16, leaving 24 - 16 = 8 entities and a running total of
        // 32.
        items.sweep(server, 0.0);
        server.overworld().tick();
        assertEquals(8, server.overworld().itemEntityCount());
        assertEquals(32, items.totalMergedEntities());
    }

    @Test
    void stacksBeyondTheMergeRadiusJoinOnlyUnderHeavyLoad() throws Exception {
        DroppedItemOptimizer items = new DroppedItemOptimizer(settings("itemMinEntitiesBeforeSweep=4"));
        drop("stone", 10, 0.5, 1);
        // The two stone stacks lie 4.5 blocks apart: beyond the 3.5 radius the smaller argument
        // gives, but within the 5.0 the larger one gives; the swords merge at neither.
        drop("stone", 10, 5.0, 1);
        drop("diamond_sword", 1, 0.5, 2);
        items.sweep(server, 20.0);
        assertEquals(0, items.lastMergedEntities());
        assertEquals(3.5, items.lastRadius());
        items.sweep(server, 50.0);
        assertEquals(1, items.lastMergedEntities());
        assertEquals(5.0, items.lastRadius());
    }

    /** Stack shapes other than the stand-in's, found by the same type names. */
    static final class Unstackable {
        /**
         * Four of these sit at one spot with one sword each; the test expects getUseDuration's 32
         * not to be taken as room to stack.
         */
        static final class ItemStack {
            int count = 1;
            final Item item = Item.byName("diamond_sword");
            final CompoundTag tag = null;
            public int getMaxStackSize() { return item.getMaxStackSize(); }
            /** Unrelated to stacking, between 2 and 64. */
            public int getUseDuration() { return 32; }
        }
        static final class ItemEntity extends Entity {
            final ItemStack stack = new ItemStack();
            ItemEntity() { super(0.5, 64, 0.5); }
            public ItemStack getItem() { return stack; }
        }
    }

    static final class Untagged {
        static final class ItemStack {
            int count = 10;
            final Item item = Item.byName("stone");
            /**
             * Holds a String where the data tag would be; the names A to D all differ, so no two
             * stacks carry matching data.
             */
            final String name;
            ItemStack(String name) { this.name = name; }
            public int getMaxStackSize() { return item.getMaxStackSize(); }
        }
        static final class ItemEntity extends Entity {
            final ItemStack stack;
            ItemEntity(String name) { super(0.5, 64, 0.5); stack = new ItemStack(name); }
            public ItemStack getItem() { return stack; }
        }
    }

    @Test
    void unrelatedIntGettersAndUncomparableDataKeepStacksApart() throws Exception {
        DroppedItemOptimizer items = new DroppedItemOptimizer(settings("itemMinEntitiesBeforeSweep=4"));
        // A second server keeps the two kinds of stack in separate worlds, so each sweep sees only
        // one kind.
        DedicatedServer named = new DedicatedServer();
        for (String name : new String[] {"A", "B", "C", "D"}) {
            server.overworld().addFreshEntity(new Unstackable.ItemEntity());
            named.overworld().addFreshEntity(new Untagged.ItemEntity(name));
        }
        items.sweep(server, 0.0);
        assertEquals(0, items.lastMergedEntities());
        items.sweep(named, 0.0);
        assertEquals(0, items.lastMergedEntities());
    }
}
