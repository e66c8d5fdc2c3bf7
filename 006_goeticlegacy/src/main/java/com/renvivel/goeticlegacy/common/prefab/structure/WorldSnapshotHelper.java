/*
 * Captures a box of world blocks and entities between two corners into a snapshot CompoundTag, and
 * empties block entities on request. snapshotArea first checks that the box has a positive size
 * and that all chunks it touches are loaded, then walks each (x,z) column to gather non-air,
 * breakable blocks into a palette-indexed list. It then gathers config-listed entities with
 * positions relative to the minimum corner and writes size, snapshotMin, palette, blocks and, if
 * any, entities into one tag. It returns null on a bad size, an unloaded chunk, or when nothing
 * was captured. quarantineBlockEntity extracts a block entity's item-handler slots and clears it.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures live world blocks and entities into a snapshot NBT.
 */
public class WorldSnapshotHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorldSnapshotHelper.class);

    /**
     * Entity NBT keys stripped from captured entities.
     */
    private static final Set<String> ENTITY_STRIP_TAGS = Set.of(
        "Pos", "UUID", "Motion", "FallDistance", "Fire", "OnGround",
        "Passengers", "Leash", "HurtByTimestamp", "HurtTime", "DeathTime",
        "AbsorptionAmount", "Attributes", "ActiveEffects", "Brain"
    );

    /**
     * Returns {@code true} if the entity should be included in a snapshot,
     * i.e. its type is listed in the capturable entities config.
     */
    private static boolean isCapturable(Entity entity) {
        // The entity type's registry key string must exactly match an entry in the
        // capturable-entities config list; there is no pattern matching.
        String key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
        return Config.PREFAB_ENTITY.capturableEntities.get().contains(key);
    }

    /**
     * The result of a snapshot operation.
     *
     * @param positions block positions captured (non-air, breakable blocks)
     * @param structureNBT the snapshot NBT
     */
    public record SnapshotResult(List<BlockPos> positions, CompoundTag structureNBT) {}

    /**
     * Precondition: corner1 must hold the smaller coordinate on every axis, because min and max
     * are taken straight from corner1 and corner2 without sorting. For example, (0,64,0) and
     * (2,65,3) give a 3×2×4 box.
     */
    public static SnapshotResult snapshotArea(Level level, BlockPos corner1, BlockPos corner2) {
        int minX = corner1.m_123341_(), maxX = corner2.m_123341_();
        int minY = corner1.m_123342_(), maxY = corner2.m_123342_();
        int minZ = corner1.m_123343_(), maxZ = corner2.m_123343_();

        // The +1 is there because both corners are inclusive, so minX=5 and maxX=5 give width 1.
        int width  = maxX - minX + 1;
        int height = maxY - minY + 1;
        int length = maxZ - minZ + 1;

        // A corner pair reversed on any axis makes its size zero or negative; the method logs a
        // warning and returns null before reading the world.
        if (width <= 0 || height <= 0 || length <= 0) {
            LOGGER.warn("[Snapshot] Invalid area size: {}×{}×{}", width, height, length);
            return null;
        }

        // Abort if any chunk intersecting the area is not loaded.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            // The >> 4 turns a block coordinate into a chunk coordinate and floors negatives, so
            // minX=-1 and maxX=17 check chunk columns -1 through 1.
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                if (!level.m_7232_(cx, cz)) {
                    LOGGER.warn("[Snapshot] Area spans unloaded chunk ({}, {}), aborting capture", cx, cz);
                    return null;
                }
            }
        }

        // ── Collect blocks ───────────────────────────────────────────────────
        // Iterate X -> Z -> Y.  For each column (x,z), find the first non-air
        // block from minY, then record every non-air, breakable block from
        // there up to maxY.
        Map<BlockState, Integer> paletteMap = new LinkedHashMap<>();
        List<BlockInfo> blockInfos = new ArrayList<>();
        List<BlockPos> soldPositions = new ArrayList<>();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The first scan only finds the lowest non-air block in the column. Columns that
                // are air from minY to maxY are skipped, and air gaps above startY are still
                // skipped by the check inside the second loop.
                boolean foundFirst = false;
                int startY = minY;
                for (int y = minY; y <= maxY && !foundFirst; y++) {
                    if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                        foundFirst = true;
                        startY = y;
                    }
                }
                if (!foundFirst) continue;

                for (int y = startY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (state.m_60800_(level, pos) < 0) continue; // skip unbreakable blocks

                    // Stored positions are offsets from the minimum corner; x=12 with minX=10
                    // gives rx=2.
                    int rx = x - minX;
                    int ry = y - minY;
                    int rz = z - minZ;

                    CompoundTag nbt = null;
                    BlockEntity be = level.m_7702_(pos);
                    if (be != null) {
                        // The x, y and z keys are removed so that block-entity data carries no
                        // absolute location; the relative pos is written beside it later.
                        nbt = be.m_187481_();
                        nbt.m_128473_("x");
                        nbt.m_128473_("y");
                        nbt.m_128473_("z");
                    }

                    final BlockState s = state;
                    // computeIfAbsent reads the size before inserting, so new states get indices
                    // 0, 1, 2 in the order first seen. The LinkedHashMap keeps that order, so the
                    // palette written later lines up with these indices.
                    int stateIdx = paletteMap.computeIfAbsent(s, k -> paletteMap.size());
                    blockInfos.add(new BlockInfo(rx, ry, rz, stateIdx, nbt));
                    soldPositions.add(pos);
                }
            }
        }

        // ── Collect entities ─────────────────────────────────────────────────
        // AABB with maxX/Y/Z being exclusive, so extend by 1
        AABB aabb = new AABB(corner1, corner2.m_7918_(1, 1, 1));
        // The box is extended by one on each max side so that entities standing in the top and far
        // block layers are included. No entity is excluded except by the isCapturable filter.
        List<Entity> entities = level.m_6249_((Entity) null, aabb, e -> isCapturable(e));

        ListTag entitiesNBT = new ListTag();
        int capturedEntityCount = 0;
        for (Entity entity : entities) {
            CompoundTag eTag = entity.m_20240_(new CompoundTag());
            ResourceLocation entityKey = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            // The id key is set explicitly from the registry. Afterwards, removing Pos and UUID
            // keeps absolute placement and identity out of the stored entity tag.
            eTag.m_128359_("id", entityKey.toString());
            // Strip the tags listed in ENTITY_STRIP_TAGS
            for (String tag : ENTITY_STRIP_TAGS) eTag.m_128473_(tag);

            // Store relative position: "pos" as List<Double> 3 entries.
            ListTag posTag = new ListTag();
            // Doubles keep the fractional part, so an entity at x=12.5 with minX=10 is stored at
            // 2.5.
            posTag.add(DoubleTag.m_128500_(entity.m_20185_() - minX));
            posTag.add(DoubleTag.m_128500_(entity.m_20186_() - minY));
            posTag.add(DoubleTag.m_128500_(entity.m_20189_() - minZ));

            // Each entry holds the relative pos, the entity NBT and the source entity's UUID.
            CompoundTag entityEntry = new CompoundTag();
            entityEntry.m_128365_("pos", posTag);
            entityEntry.m_128365_("nbt", eTag);
            // The UUID key was stripped from eTag, so the source entity's identity survives only
            // under this entry key.
            entityEntry.m_128362_("GoeticLegacySourceUUID", entity.m_20148_());
            entitiesNBT.add(entityEntry);
            capturedEntityCount++;
        }

        // A snapshot is still produced when only entities were found; its blocks list is then
        // empty.
        if (soldPositions.isEmpty() && capturedEntityCount == 0) {
            LOGGER.info("[Snapshot] Nothing captured in area {}-{}", corner1, corner2);
            return null;
        }

        // ── Build NBT ────────────────────────────────────────────────────────
        CompoundTag tag = new CompoundTag();
        // Size is written as width, height, length. snapshotMin comes from corner1, which equals
        // minX, minY and minZ under the corner precondition.
        tag.m_128365_("size", newIntList(width, height, length));
        // Store the absolute world origin of the capture.
        tag.m_128365_("snapshotMin", newIntList(corner1.m_123341_(), corner1.m_123342_(), corner1.m_123343_()));

        // Palette
        ListTag palette = new ListTag();
        for (BlockState s : paletteMap.keySet()) {
            palette.add(NbtUtils.m_129202_(s));
        }
        tag.m_128365_("palette", palette);

        // Blocks
        ListTag blocksNBT = new ListTag();
        for (BlockInfo info : blockInfos) {
            CompoundTag bTag = new CompoundTag();
            bTag.m_128365_("pos", newIntList(info.rx, info.ry, info.rz));
            bTag.m_128405_("state", info.paletteIndex);
            // Blocks without a block entity, or whose block-entity tag ended up empty, get no nbt
            // key.
            if (info.nbt != null && !info.nbt.m_128456_()) {
                bTag.m_128365_("nbt", info.nbt);
            }
            blocksNBT.add(bTag);
        }
        tag.m_128365_("blocks", blocksNBT);

        // Entities (only include key when non-empty)
        if (capturedEntityCount > 0) tag.m_128365_("entities", entitiesNBT);

        LOGGER.info("[Snapshot] Captured {} blocks + {} entities ({}×{}×{})",
                soldPositions.size(), capturedEntityCount, width, height, length);
        // The positions list is absolute and in the same X→Z→Y order as the relative entries in
        // blocks, so index i of each refers to the same block.
        return new SnapshotResult(soldPositions, tag);
    }

    /**
     * Extracts every item from each slot of the block entity's {@link IItemHandler}
     * capability, if present.
     */
    private static void clearItemHandlerCaps(BlockEntity be) {
        // When the block entity exposes no item-handler capability, nothing happens here.
        be.getCapability(ForgeCapabilities.ITEM_HANDLER)
          .ifPresent(h -> {
              for (int i = 0; i < h.getSlots(); i++) {
                  // Simulate is false and the returned stacks are discarded, so the items are
                  // removed rather than dropped.
                  h.extractItem(i, Integer.MAX_VALUE, false);
              }
          });
    }

    /**
     * Does nothing when there is no block entity at pos. Otherwise it extracts the item-handler
     * slots first, then passes the block entity to Clearable.m_18908_, and finally calls m_6596_
     * on it.
     */
    public static void quarantineBlockEntity(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return;
        clearItemHandlerCaps(be);
        Clearable.m_18908_(be);
        be.m_6596_();
    }

    /**
     * Each value becomes an IntTag in argument order; size, snapshotMin and each block's pos use
     * this layout.
     */
    private static ListTag newIntList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }

    /**
     * This is the double counterpart of newIntList and also keeps argument order.
     */
    public static ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    // ── Inner types ──────────────────────────────────────────────────────────

    private record BlockInfo(int rx, int ry, int rz, int paletteIndex, CompoundTag nbt) {}
}
