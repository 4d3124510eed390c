// Stand-in for the game's server world: entities, a fixed spawn and generated chunks (Minecraft
// cannot be had here; see README).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(100, 64, -40);
    }

    /**
     * Generates the chunk the first time its position is asked for and keeps it.
     */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), key -> new LevelChunk());
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    /**
     * Item entities whose stack is empty leave the world, as in the game.
     */
    public void tick() {
        entities.removeIf(entity -> entity instanceof ItemEntity item && item.getItem().isEmpty());
    }

    public int chunkCount() {
        return chunks.size();
    }

    public long itemEntityCount() {
        return entities.stream().filter(ItemEntity.class::isInstance).count();
    }
}
