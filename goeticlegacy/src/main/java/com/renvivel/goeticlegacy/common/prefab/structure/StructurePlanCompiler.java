/*
 * Turns a saved structure compound into a PlacementPlan of world-space blocks, entities and
 * bounds. compile checks the declared size against the StructureTransform's source size, resolves
 * the palette into block states, then maps each block and entity through the transform. Blocks are
 * checked against the declared size and sorted by world Y. Entity NBT is rewritten so facing, yaw
 * and hanging-block coordinates match the transformed placement. The read helpers accept positions
 * as int arrays or int lists; the required ones throw on bad input, and the optional ones return
 * null.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class StructurePlanCompiler {
    private StructurePlanCompiler() {
    }

    public static PlacementPlan compile(CompoundTag structure,
                                        HolderGetter<Block> blockLookup,
                                        StructureTransform transform) {
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(blockLookup, "blockLookup");
        Objects.requireNonNull(transform, "transform");

        Vec3i declaredSize = readSize(structure);
        // The bounds below are built from the transform's size, not the tag's, so the two must
        // agree before any block is read.
        if (!declaredSize.equals(transform.sourceSize())) {
            throw new IllegalArgumentException(
                "Structure size " + declaredSize + " does not match transform size " + transform.sourceSize());
        }

        ListTag paletteTag = structure.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        // Each palette entry passes through AmethystRuinBlockMigration before blockLookup resolves
        // it, so palette index i in the blocks list refers to the migrated state.
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                blockLookup,
                AmethystRuinBlockMigration.remapBlockStateTag(paletteTag.m_128728_(i))));
        }

        ListTag blocksTag = structure.m_128437_("blocks", 10);
        List<PlannedBlock> blocks = new ArrayList<>(blocksTag.size());
        for (int sourceIndex = 0; sourceIndex < blocksTag.size(); sourceIndex++) {
            CompoundTag entry = blocksTag.m_128728_(sourceIndex);
            BlockPos local = readBlockPos(entry, "pos");
            requireInside(local, declaredSize, "block", sourceIndex);
            // The state index must address the palette built above: with 4 palette entries,
            // indices 0 to 3 are valid and 4 throws.
            int paletteIndex = entry.m_128451_("state");
            if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                throw new IllegalArgumentException("Invalid palette index " + paletteIndex + " for block " + sourceIndex);
            }

            // Block-entity data is optional; entries without a compound "nbt" get null.
            CompoundTag blockEntity = entry.m_128425_("nbt", 10) ? entry.m_128469_("nbt") : null;
            blocks.add(new PlannedBlock(
                sourceIndex,
                transform.transformBlock(local),
                transform.transformState(palette.get(paletteIndex)),
                blockEntity));
        }
        // Sorts by transformed Y, lowest first. List.sort is stable, so blocks on the same Y keep
        // their source order, and each PlannedBlock still carries its original sourceIndex.
        blocks.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));

        // Only needed for entities that lack a blockPos but carry absolute TileX/TileY/TileZ; when
        // it is absent, those entities get no attachment.
        BlockPos legacySnapshotMin = readOptionalBlockPos(structure, "snapshotMin");
        ListTag entitiesTag = structure.m_128437_("entities", 10);
        List<PlannedEntity> entities = new ArrayList<>(entitiesTag.size());
        for (int sourceIndex = 0; sourceIndex < entitiesTag.size(); sourceIndex++) {
            CompoundTag entry = entitiesTag.m_128728_(sourceIndex);
            Vec3 local = readVec3(entry, "pos");
            CompoundTag tag = entry.m_128469_("nbt").m_6426_();
            // The attachment is read before normalizeEntityNbt, which overwrites TileX/TileY/TileZ
            // with the world position.
            BlockPos attachment = readAttachment(entry, tag, legacySnapshotMin);
            BlockPos worldAttachment = attachment == null ? null : transform.transformBlock(attachment);
            normalizeEntityNbt(tag, transform, worldAttachment);
            // The entity position is transformed as a fractional point, unlike the attachment,
            // which goes through transformBlock.
            entities.add(new PlannedEntity(sourceIndex, transform.transformPoint(local), worldAttachment, tag));
        }

        // Bounds come from the transform alone, not from the blocks present, so a sparse structure
        // still gets the full declared box.
        return new PlacementPlan(blocks, entities, transformedBounds(transform));
    }

    /**
     * Rejects any zero or negative axis, so [3, 0, 5] throws. The check also keeps the size - 1
     * corners in transformedBounds at 0 or above.
     */
    public static Vec3i readSize(CompoundTag structure) {
        BlockPos size = readBlockPos(structure, "size");
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
            throw new IllegalArgumentException("Structure size must be positive: " + size);
        }
        return new Vec3i(size.m_123341_(), size.m_123342_(), size.m_123343_());
    }

    /**
     * Maps the eight corner cells of the source box, 0 and size - 1 on each axis, and keeps the
     * min and max of each coordinate. For size 3x2x4 it uses x in {0,2}, y in {0,1} and z in
     * {0,3}. On an axis of size 1 both values are 0, so corners simply repeat.
     */
    private static BoundingBox transformedBounds(StructureTransform transform) {
        Vec3i size = transform.sourceSize();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (int x : new int[] {0, size.m_123341_() - 1}) {
            for (int y : new int[] {0, size.m_123342_() - 1}) {
                for (int z : new int[] {0, size.m_123343_() - 1}) {
                    BlockPos pos = transform.transformBlock(new BlockPos(x, y, z));
                    minX = Math.min(minX, pos.m_123341_());
                    maxX = Math.max(maxX, pos.m_123341_());
                    minY = Math.min(minY, pos.m_123342_());
                    maxY = Math.max(maxY, pos.m_123342_());
                    minZ = Math.min(minZ, pos.m_123343_());
                    maxZ = Math.max(maxZ, pos.m_123343_());
                }
            }
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Rewrites one entity's NBT in place, then recurses into Passengers with no attachment, so
     * riders never get TileX/TileY/TileZ written.
     */
    static void normalizeEntityNbt(CompoundTag nbt,
                                   StructureTransform transform,
                                   @Nullable BlockPos worldAttachment) {
        // Both spellings of the facing key are handled, and the value is written back under the
        // key that was found.
        String facingKey = nbt.m_128425_("Facing", 1) ? "Facing" : nbt.m_128425_("facing", 1) ? "facing" : null;
        if (facingKey != null) {
            int facing = Byte.toUnsignedInt(nbt.m_128445_(facingKey));
            String entityId = nbt.m_128461_("id");
            // Item frames use a six-value facing (0 to 5) that includes up and down; other
            // entities use a four-value horizontal facing (0 to 3). Values outside those ranges
            // are left untouched.
            if ((entityId.equals("minecraft:item_frame") || entityId.equals("minecraft:glow_item_frame")) && facing <= 5) {
                nbt.m_128344_(facingKey, (byte) transform.transformDirection(Direction.m_122376_(facing)).m_122411_());
            } else if (facing <= 3) {
                nbt.m_128344_(facingKey, (byte) transform.transformDirection(Direction.m_122407_(facing)).m_122416_());
            }
        }

        if (nbt.m_128425_("Rotation", 9)) {
            ListTag rotation = nbt.m_128437_("Rotation", 5);
            if (!rotation.isEmpty()) {
                // Only the first element, the yaw, is transformed; any later elements stay as
                // stored.
                rotation.set(0, FloatTag.m_128566_(transform.transformYaw(rotation.m_128775_(0))));
            }
        }

        // Hanging-block coordinates become the transformed world position, replacing the
        // source-world TileX/TileY/TileZ.
        if (worldAttachment != null) {
            nbt.m_128405_("TileX", worldAttachment.m_123341_());
            nbt.m_128405_("TileY", worldAttachment.m_123342_());
            nbt.m_128405_("TileZ", worldAttachment.m_123343_());
        }
        // UUID and Pos are dropped; PlannedEntity carries the transformed position separately.
        nbt.m_128473_("UUID");
        nbt.m_128473_("Pos");

        if (nbt.m_128425_("Passengers", 9)) {
            ListTag passengers = nbt.m_128437_("Passengers", 10);
            for (int i = 0; i < passengers.size(); i++) {
                normalizeEntityNbt(passengers.m_128728_(i), transform, null);
            }
        }
    }

    @Nullable
    private static BlockPos readAttachment(CompoundTag entry, CompoundTag nbt, @Nullable BlockPos snapshotMin) {
        BlockPos standard = readOptionalBlockPos(entry, "blockPos");
        if (standard != null) {
            return standard;
        }
        if (snapshotMin != null && nbt.m_128425_("TileX", 3)
            && nbt.m_128425_("TileY", 3)
            && nbt.m_128425_("TileZ", 3)) {
            return new BlockPos(
                nbt.m_128451_("TileX") - snapshotMin.m_123341_(),
                nbt.m_128451_("TileY") - snapshotMin.m_123342_(),
                nbt.m_128451_("TileZ") - snapshotMin.m_123343_());
        }
        return null;
    }

    /**
     * Accepts 0 <= coordinate < size on each axis; with size 3x2x4, (2,1,3) passes and (3,0,0)
     * throws.
     */
    private static void requireInside(BlockPos pos, Vec3i size, String kind, int index) {
        if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
            || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_() || pos.m_123343_() >= size.m_123343_()) {
            throw new IllegalArgumentException(kind + " " + index + " is outside structure: " + pos);
        }
    }

    // Accepts a position stored either as an int array or as a list of ints.
    private static BlockPos readBlockPos(CompoundTag owner, String key) {
        // An int array of the wrong length is not rejected here; it falls through to the list read
        // below, which throws unless it finds exactly three ints.
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) {
                return new BlockPos(values[0], values[1], values[2]);
            }
        }
        ListTag list = owner.m_128437_(key, 3);
        if (list.size() != 3) {
            throw new IllegalArgumentException("Missing/invalid " + key);
        }
        return new BlockPos(list.m_128763_(0), list.m_128763_(1), list.m_128763_(2));
    }

    @Nullable
    private static BlockPos readOptionalBlockPos(CompoundTag owner, String key) {
        // Unlike readBlockPos, an absent or malformed value yields null instead of throwing.
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            return values.length == 3 ? new BlockPos(values[0], values[1], values[2]) : null;
        }
        if (!owner.m_128425_(key, 9)) {
            return null;
        }
        ListTag list = owner.m_128437_(key, 3);
        return list.size() == 3 ? new BlockPos(list.m_128763_(0), list.m_128763_(1), list.m_128763_(2)) : null;
    }

    /**
     * Entity positions are fractional, so only a list of exactly three doubles is accepted.
     */
    private static Vec3 readVec3(CompoundTag owner, String key) {
        ListTag list = owner.m_128437_(key, 6);
        if (list.size() != 3) {
            throw new IllegalArgumentException("Missing/invalid entity " + key);
        }
        return new Vec3(list.m_128772_(0), list.m_128772_(1), list.m_128772_(2));
    }
}
