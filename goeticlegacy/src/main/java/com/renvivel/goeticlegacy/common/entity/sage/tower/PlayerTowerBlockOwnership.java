/*
 * Keeps a per-chunk map from packed block positions to the tower id that owns each block. The map
 * is attached as a Forge capability to every LevelChunk. owns() and set() touch it only in chunks
 * that are already loaded, and set() marks the chunk unsaved so the change is written with it. The
 * Provider stores the map as a versioned list of position and tower pairs. On load it drops
 * entries that are malformed or lie outside the chunk.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// Chunk capability recording which player Arcane Tower owns each placed block.
@AutoRegisterCapability
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerTowerBlockOwnership {
    /**
     * Resolved through a CapabilityToken; the provider compares requested capabilities against it.
     */
    private static final Capability<PlayerTowerBlockOwnership> CAP =
            CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * Keyed by BlockPos.asLong(); insertion order is kept, so saved lists follow the order in
     * which records were made.
     */
    private final Map<Long, UUID> blocks = new LinkedHashMap<>();

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<LevelChunk> event) {
        // Each chunk gets its own provider and map; the listener invalidates the LazyOptional when
        // the chunk's capabilities are invalidated.
        Provider provider = new Provider(event.getObject());
        event.addCapability(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "player_tower_blocks_v1"), provider);
        event.addListener(provider.value::invalidate);
    }

    /// Returns whether the chunk capability records `tower` as the owner of `position`.
    public static boolean owns(ServerLevel level, BlockPos position, UUID tower) {
        // An unloaded chunk answers false instead of being fetched; tower must be non-null.
        if (!level.hasChunkAt(position)) return false;
        return level.getChunkAt(position).getCapability(CAP)
                .map(data -> tower.equals(data.blocks.get(position.asLong())))
                .orElse(false);
    }

    /// Records the tower owning a block; a null tower clears the record.
    public static void set(ServerLevel level, BlockPos position, UUID tower) {
        // Writes to unloaded chunks are silently dropped.
        if (!level.hasChunkAt(position)) return;
        LevelChunk chunk = level.getChunkAt(position);
        chunk.getCapability(CAP).ifPresent(data -> {
            if (tower == null) data.blocks.remove(position.asLong());
            else data.blocks.put(position.asLong(), tower);
            // Marks the chunk dirty so the record is saved with it.
            chunk.setUnsaved(true);
        });
    }

    private static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final LevelChunk chunk;
        private final PlayerTowerBlockOwnership data = new PlayerTowerBlockOwnership();
        private final LazyOptional<PlayerTowerBlockOwnership> value = LazyOptional.of(() -> data);

        private Provider(LevelChunk chunk) { this.chunk = chunk; }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Returns the map only for CAP and an empty optional for any other capability.
            return CAP.orEmpty(cap, value);
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            ListTag blocks = new ListTag();
            data.blocks.forEach((position, tower) -> {
                CompoundTag block = new CompoundTag();
                block.putLong("Position", position);
                block.putUUID("Tower", tower);
                blocks.add(block);
            });
            tag.putInt("Version", 1);
            tag.put("Blocks", blocks);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            // Clears the map first so rejected data leaves it empty, not stale.
            data.blocks.clear();
            // Version 1 is the only ownership layout: ignore incompatible chunk data.
            if (tag.getInt("Version") != 1) return;
            // Type 10 is the compound tag type, so non-compound elements are not returned.
            ListTag entries = tag.getList("Blocks", 10);
            // Reject lists with more entries than the chunk has block positions.
            if (entries.size() > 256 * chunk.getHeight()) return;
            for (Tag raw : entries) {
                CompoundTag block = (CompoundTag) raw;
                BlockPos position = BlockPos.of(block.getLong("Position"));
                // An entry is kept only if both keys are present and the position lies in this
                // chunk and its build height. The shift by 4 gives the chunk coordinate: x = 35
                // maps to chunk 2, and x = -1 maps to chunk -1.
                if (!block.contains("Position", Tag.TAG_LONG) || !block.hasUUID("Tower")
                        || position.getX() >> 4 != chunk.getPos().x
                        || position.getZ() >> 4 != chunk.getPos().z
                        || position.getY() < chunk.getMinBuildHeight()
                        || position.getY() >= chunk.getMaxBuildHeight()) continue;
                data.blocks.put(position.asLong(), block.getUUID("Tower"));
            }
        }
    }
}
