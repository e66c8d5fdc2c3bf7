/*
 * Captures a box of a level into structure-style NBT and returns it with the absolute positions of
 * the captured blocks. The NBT holds size, origin, a block-state palette, relative block entries
 * with any block-entity data, and optional entity entries. Every snapshotArea overload ends in the
 * seven-argument one, which checks that each chunk is loaded, scans blocks column by column, then
 * saves entities. During that pass it re-checks state around each save and throws if anything
 * changed. snapshotAccessibleArea supplies callbacks that consult PrefabClaimProtection, and
 * quarantineBlockEntity empties a block entity's contents.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.prefab.request.PrefabClaimProtection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldSnapshotHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorldSnapshotHelper.class);

    /**
     * Snapshot a box area: capture all non-air, breakable blocks (including block entities) and capturable entities.
     *
     * @return SnapshotResult containing positions and structure NBT, or null if the area is invalid,
     *         not fully loaded, or empty
     */
    public static SnapshotResult snapshotArea(Level level, BlockPos min, BlockPos max) {
        // Entity capture stays on here, because the next overload passes true for it, while
        // isCapturable is told not to take all entities.
        return snapshotArea(level, min, max, false);
    }

    public static SnapshotResult snapshotArea(Level level, BlockPos min, BlockPos max, boolean captureAllEntities) {
        return snapshotArea(level, min, max, captureAllEntities, true);
    }

    public static SnapshotResult snapshotArea(Level level, BlockPos min, BlockPos max,
                                             boolean captureAllEntities,
                                             boolean captureDecorativeEntities) {
        // With no-op callbacks, no position or entity is access-checked and that step never
        // throws.
        return snapshotArea(level, min, max, captureAllEntities, captureDecorativeEntities, pos -> {}, entity -> {});
    }

    public static SnapshotResult snapshotAccessibleArea(
            ServerPlayer actor,
            BlockPos min,
            BlockPos max,
            boolean captureAllEntities
    ) {
        // The level is taken from the actor, and requireNonNull throws NullPointerException with
        // the message "actor" when the actor is null.
        ServerLevel level = Objects.requireNonNull(actor, "actor").m_284548_();
        // Runs before every block read, including air below a column's start. One refusal throws,
        // so the caller gets an exception and never a partial snapshot.
        Consumer<BlockPos> blockAccess = position -> {
            PrefabClaimProtection.Decision decision = PrefabClaimProtection.checkContainerAccess(actor, level, position);
            if (!decision.allowed()) {
                throw new IllegalStateException("Prefab capture access denied by " + decision.provider() + ": "
                        + decision.detail());
            }
        };
        Consumer<Entity> entityAccess = entity -> {
            // Walks the same list that the capture compares before and after saving. Each member
            // must be in the actor's level, and its position, plus m_31748_ for hanging entities,
            // goes through the block check.
            for (Entity passenger : entity.m_20199_().toList()) {
                if (passenger.m_9236_() != level || passenger.m_213877_()) {
                    throw new IllegalStateException("Prefab capture entity is unavailable in the operation dimension");
                }
                blockAccess.accept(passenger.m_20183_());
                if (passenger instanceof HangingEntity hanging) {
                    blockAccess.accept(hanging.m_31748_());
                }
            }
        };
        // Entity capture is passed as true so that captureAllEntities=true cannot trip the
        // argument check.
        return snapshotArea(
                level,
                min,
                max,
                captureAllEntities,
                true,
                blockAccess,
                entityAccess
        );
    }

    public static SnapshotResult snapshotArea(Level level, BlockPos min, BlockPos max,
                                             boolean captureAllEntities,
                                             boolean captureDecorativeEntities,
                                             Consumer<BlockPos> blockAccessBeforeRead,
                                             Consumer<Entity> entityAccessBeforePass) {
        // Asking for all entities while entity capture is off is rejected before anything is read.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        int minX = min.m_123341_();
        int maxX = max.m_123341_();
        int minY = min.m_123342_();
        int maxY = max.m_123342_();
        int minZ = min.m_123343_();
        int maxZ = max.m_123343_();

        // Bounds are inclusive: min (0,0,0) and max (2,0,1) give 3×1×2. A corner swapped on any
        // axis gives a size of zero or less.
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int depth = maxZ - minZ + 1;

        // Bad bounds return null, not an exception, so callers must treat null as "nothing
        // captured".
        if (width <= 0 || height <= 0 || depth <= 0) {
            LOGGER.warn("[Snapshot] Invalid area size: {}×{}×{}", width, height, depth);
            return null;
        }

        // ==================== Chunk preflight ====================
        // Verify all chunks are loaded before we start reading.
        int minChunkX = minX >> 4;
        // The arithmetic shift maps negative coordinates correctly: x=-1 gives chunk -1, x=15
        // gives 0, x=16 gives 1.
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // One unloaded chunk returns null before any block is read or any callback runs.
                if (!level.m_7232_(cx, cz)) {
                    LOGGER.warn("[Snapshot] Area spans unloaded chunk ({}, {}), aborting capture", cx, cz);
                    return null;
                }
            }
        }

        // Insertion order is kept, so the index given to each state matches its place in the
        // palette list written later.
        Map<BlockState, Integer> paletteMap = new LinkedHashMap<>();
        List<BlockInfo> blockInfos = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean started = false;
                BlockPos start = null;
                // The first pass stops at the lowest Y whose state is not air, so start is always
                // set whenever started is true.
                for (int y = minY; y <= maxY && !started; y++) {
                    blockAccessBeforeRead.accept(new BlockPos(x, y, z));
                    if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                        started = true;
                        start = new BlockPos(x, y, z);
                    }
                }
                // A column with no such block is skipped, and it has no entries.
                if (!started) {
                    continue;
                }

                // The second pass starts again at start, so that position is checked and read
                // twice. Positions above it that fail the tests, such as gaps, are skipped.
                for (int y = start.m_123342_(); y <= maxY; y++) {
                    blockAccessBeforeRead.accept(new BlockPos(x, y, z));
                    BlockState state = level.m_8055_(new BlockPos(x, y, z));
                    // A negative m_60800_ result excludes the block; the javadoc calls the blocks
                    // that remain breakable.
                    if (!state.m_60795_() && state.m_60800_(level, new BlockPos(x, y, z)) >= 0) {
                        // Coordinates are stored relative to min: min (10,64,-5) and block
                        // (12,66,-5) give (2,2,0).
                        int rx = x - minX;
                        int ry = y - minY;
                        int rz = z - minZ;
                        CompoundTag blockEntityNBT = null;
                        BlockEntity be = level.m_7702_(new BlockPos(x, y, z));
                        if (be != null) {
                            // Access is re-checked on both sides of the save. The entity at the
                            // position must still be the same instance by reference, so data from
                            // a replaced block entity is never stored.
                            blockAccessBeforeRead.accept(new BlockPos(x, y, z));
                            CompoundTag saved = be.m_187481_();
                            blockAccessBeforeRead.accept(new BlockPos(x, y, z));
                            if (level.m_7702_(new BlockPos(x, y, z)) != be) {
                                throw new IllegalStateException("Block entity changed during snapshot");
                            }
                            // The absolute coordinate keys are dropped because the entry carries
                            // its relative position.
                            saved.m_128473_("x");
                            saved.m_128473_("y");
                            saved.m_128473_("z");
                            blockEntityNBT = saved;
                        }

                        // A new state gets the map size before insertion, so the first distinct
                        // state gets 0 and the next gets 1, while a repeated state keeps its
                        // index.
                        int paletteIndex = paletteMap.computeIfAbsent(state, s -> paletteMap.size());
                        blockInfos.add(new BlockInfo(rx, ry, rz, paletteIndex, blockEntityNBT));
                        positions.add(new BlockPos(x, y, z));
                    }
                }
            }
        }

        // The upper corner is pushed out by one so the max block lies inside: max (2,0,1) gives
        // (3,1,2).
        AABB box = new AABB(min, max.m_7918_(1, 1, 1));

        // Collect entities
        ListTag entitiesTag = new ListTag();
        int entityCount = 0;
        if (captureDecorativeEntities) {
            List<Entity> candidates = level.m_6249_((Entity) null, box,
                    entity -> box.m_82390_(entity.m_20182_())
                    && PrefabEntityCapture.isCapturable(entity, captureAllEntities)
                    && PrefabEntityCapture.isRootInSelection(entity, box));
            for (Entity entity : candidates) {
                Vec3 capturePosition = entity.m_20182_();
                // The filter's position and root tests are repeated, since saves and callbacks for
                // earlier candidates run after the query. A failure throws rather than skipping.
                if (!box.m_82390_(capturePosition)
                        || !PrefabEntityCapture.isRootInSelection(entity, box)) {
                    throw new IllegalStateException("Entity moved outside snapshot selection");
                }
                // The tree and its positions are recorded so that the save and the callbacks can
                // be shown not to have changed them.
                List<Entity> captureTree = entity.m_20199_().toList();
                List<Vec3> treePositions = captureTree.stream().map(Entity::m_20182_).toList();
                // The callback runs both before and after the save, so access is checked against
                // the state on both sides of it.
                entityAccessBeforePass.accept(entity);
                CompoundTag nbt = PrefabEntityCapture.save(entity);
                if (!captureTree.equals(entity.m_20199_().toList())) {
                    throw new IllegalStateException("Entity passenger tree changed during snapshot save");
                }
                entityAccessBeforePass.accept(entity);
                if (!captureTree.equals(entity.m_20199_().toList())
                        || !treePositions.equals(captureTree.stream().map(Entity::m_20182_).toList())) {
                    throw new IllegalStateException("Entity tree moved during snapshot save");
                }
                if (!entity.m_20182_().equals(capturePosition)
                        || !box.m_82390_(entity.m_20182_())
                        || !PrefabEntityCapture.isRootInSelection(entity, box)) {
                    throw new IllegalStateException("Entity moved during snapshot save");
                }
                // A null save skips the entity only after all checks, so it is not counted.
                if (nbt == null) {
                    continue;
                }

                // The absolute position is replaced by one relative to min in the wrapper's "pos":
                // x=12.5 with min x 10 gives 2.5.
                nbt.m_128473_("Pos");
                ListTag pos = new ListTag();
                pos.add(DoubleTag.m_128500_(entity.m_20185_() - min.m_123341_()));
                pos.add(DoubleTag.m_128500_(entity.m_20186_() - min.m_123342_()));
                pos.add(DoubleTag.m_128500_(entity.m_20189_() - min.m_123343_()));

                CompoundTag entityData = new CompoundTag();
                entityData.m_128365_("pos", pos);

                // A relative blockPos is added only when TileX, TileY and TileZ are all int tags
                // (NBT type 3). The keys themselves stay unchanged inside nbt.
                if (nbt.m_128425_("TileX", 3) && nbt.m_128425_("TileY", 3) && nbt.m_128425_("TileZ", 3)) {
                    entityData.m_128365_("blockPos", newIntList(
                            nbt.m_128451_("TileX") - min.m_123341_(),
                            nbt.m_128451_("TileY") - min.m_123342_(),
                            nbt.m_128451_("TileZ") - min.m_123343_()
                    ));
                }
                entityData.m_128365_("nbt", nbt);
                entityData.m_128362_("GoeticLegacySourceUUID", entity.m_20148_());
                entitiesTag.add(entityData);
                entityCount++;
            }
        }

        // A box with only entities still yields a result, with empty blocks and positions.
        if (positions.isEmpty() && entityCount == 0) {
            LOGGER.info("[Snapshot] Nothing captured in area {}-{}", min, max);
            return null;
        }

        CompoundTag structureNBT = new CompoundTag();
        // Adding snapshotMin to any relative coordinate gives the absolute one.
        structureNBT.m_128365_("size", newIntList(width, height, depth));
        structureNBT.m_128365_("snapshotMin", newIntList(
                min.m_123341_(), min.m_123342_(), min.m_123343_()
        ));

        ListTag paletteTag = new ListTag();
        // The palette is written in insertion order, so every stored index points at its own
        // state.
        for (BlockState state : paletteMap.keySet()) {
            paletteTag.add(NbtUtils.m_129202_(state));
        }
        structureNBT.m_128365_("palette", paletteTag);

        ListTag blocksTag = new ListTag();
        for (BlockInfo block : blockInfos) {
            CompoundTag blockTag = new CompoundTag();
            blockTag.m_128365_("pos", newIntList(block.rx, block.ry, block.rz));
            blockTag.m_128405_("state", block.paletteIndex);
            // Block-entity data is written only when present and when its m_128456_ test is false.
            if (block.nbt != null && !block.nbt.m_128456_()) {
                blockTag.m_128365_("nbt", block.nbt);
            }
            blocksTag.add(blockTag);
        }
        structureNBT.m_128365_("blocks", blocksTag);

        // With no entities the "entities" key is absent, so readers must handle its absence.
        if (entityCount > 0) {
            structureNBT.m_128365_("entities", entitiesTag);
        }

        LOGGER.info("[Snapshot] Captured {} blocks + {} entities ({}×{}×{})",
                positions.size(), entityCount, width, height, depth);
        // Positions are absolute and in scan order (x, then z, then rising y), one for each entry
        // in blocks and in the same order.
        return new SnapshotResult(positions, structureNBT);
    }

    /**
     * Extract all items from the block entity's item-handler capability.
     */
    private static void clearItemHandlerCaps(BlockEntity be) {
        // Each slot is asked once for up to Integer.MAX_VALUE items with simulate false, so the
        // extraction is real. The extracted stacks are not kept.
        be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent((IItemHandler handler) -> {
            for (int i = 0; i < handler.getSlots(); i++) {
                handler.extractItem(i, Integer.MAX_VALUE, false);
            }
        });
    }

    /**
     * Empty the block entity at the given position (item handlers and clearable contents)
     * and mark it changed.
     */
    public static void quarantineBlockEntity(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        // Without a block entity there is nothing to empty and nothing is marked changed.
        if (be == null) {
            return;
        }
        // The item-handler contents are taken first, then the Clearable contents are cleared, and
        // only then is the entity marked changed.
        clearItemHandlerCaps(be);
        Clearable.m_18908_(be);
        be.m_6596_();
    }

    /**
     * positions holds absolute coordinates that run parallel to the "blocks" list in structureNBT.
     */
    public record SnapshotResult(List<BlockPos> positions, CompoundTag structureNBT) {}

    /**
     * nbt is null when the position has no block entity.
     */
    private record BlockInfo(int rx, int ry, int rz, int paletteIndex, CompoundTag nbt) {}

    /**
     * Writes each int as an IntTag in argument order; used for size, snapshotMin and the relative
     * positions.
     */
    private static ListTag newIntList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }

    /**
     * Like newIntList but with DoubleTag entries, kept in argument order.
     */
    public static ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }
}
