/*
 * Turns a structure NBT compound into a PlacementPlan by reading its size, palette, blocks and
 * entities, and passing each local position, block state, facing and yaw through a
 * StructureTransform. The transform must have been built for the same size the NBT declares, and
 * compile checks this before anything else. Blocks are checked against the declared bounds and the
 * palette, then ordered by transformed Y. Each entity gets its attachment block resolved and its
 * NBT rewritten for the new orientation. The plan's bounding box comes from transforming the
 * corner blocks of the source volume, and malformed input is reported with
 * IllegalArgumentException.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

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
    private StructurePlanCompiler() {}

    /**
     * Order matters here. The palette is decoded before the blocks so each block's "state" index
     * can be range-checked. The optional "snapshotMin" is read before the entities because it is
     * the fallback origin for attachment coordinates.
     */
    public static PlacementPlan compile(CompoundTag structure, HolderGetter<Block> blockLookup,
                                        StructureTransform transform) {
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(blockLookup, "blockLookup");
        Objects.requireNonNull(transform, "transform");
        Vec3i declaredSize = readSize(structure);
        // A transform built for another size would place content and bounds inconsistently, so a
        // mismatch is rejected before any parsing.
        if (!declaredSize.equals(transform.sourceSize())) {
            throw new IllegalArgumentException("Structure size " + declaredSize
                + " does not match transform size " + transform.sourceSize());
        }

        // Palette entries are compound tags (NBT type 10), and a block's "state" value is a
        // position in this list.
        ListTag paletteTag = structure.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(blockLookup, paletteTag.m_128728_(i)));
        }

        ListTag blocksTag = structure.m_128437_("blocks", 10);
        List<PlannedBlock> blocks = new ArrayList<>(blocksTag.size());
        for (int sourceIndex = 0; sourceIndex < blocksTag.size(); sourceIndex++) {
            CompoundTag entry = blocksTag.m_128728_(sourceIndex);
            BlockPos local = readBlockPos(entry, "pos");
            // Block positions must satisfy 0 <= coordinate < size on every axis; entity positions
            // get no such check.
            requireInside(local, declaredSize, "block", sourceIndex);
            int paletteIndex = entry.m_128451_("state");
            // For example, with a three-entry palette, indices 0 to 2 are accepted and 3 or -1
            // throws.
            if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                throw new IllegalArgumentException("Invalid palette index " + paletteIndex
                    + " for block " + sourceIndex);
            }
            // Block-entity data is attached only when "nbt" is present as a compound; otherwise
            // the planned block carries null.
            CompoundTag blockEntity = entry.m_128425_("nbt", 10) ? entry.m_128469_("nbt") : null;
            blocks.add(new PlannedBlock(sourceIndex, transform.transformBlock(local),
                transform.transformState(palette.get(paletteIndex)), blockEntity));
        }
        // Blocks are ordered bottom to top by transformed Y. List.sort is stable, so blocks at the
        // same height keep their source order, and sourceIndex still records the original list
        // position.
        blocks.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));

        // An absent or malformed "snapshotMin" yields null, which turns off the TileX/TileY/TileZ
        // fallback in readAttachment.
        BlockPos legacySnapshotMin = readOptionalBlockPos(structure, "snapshotMin");
        ListTag entitiesTag = structure.m_128437_("entities", 10);
        List<PlannedEntity> entities = new ArrayList<>(entitiesTag.size());
        for (int sourceIndex = 0; sourceIndex < entitiesTag.size(); sourceIndex++) {
            CompoundTag entry = entitiesTag.m_128728_(sourceIndex);
            Vec3 local = readVec3(entry, "pos");
            CompoundTag nbt = entry.m_128469_("nbt").m_6426_();
            // The attachment is resolved in local coordinates and then transformed like a block,
            // so normalizeEntityNbt can write world coordinates back into the tile fields.
            BlockPos attachment = readAttachment(entry, nbt, legacySnapshotMin);
            BlockPos worldAttachment = attachment == null ? null : transform.transformBlock(attachment);
            normalizeEntityNbt(nbt, transform, worldAttachment);
            entities.add(new PlannedEntity(sourceIndex, transform.transformPoint(local),
                worldAttachment, nbt));
        }
        return new PlacementPlan(blocks, entities, transformedBounds(transform));
    }

    /**
     * Accepts the size as an int array or an int list. A zero or negative axis throws, so later
     * code can rely on size minus one being a valid index.
     */
    public static Vec3i readSize(CompoundTag structure) {
        BlockPos size = readBlockPos(structure, "size");
        if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
            throw new IllegalArgumentException("Structure size must be positive: " + size);
        }
        return new Vec3i(size.m_123341_(), size.m_123342_(), size.m_123343_());
    }

    /**
     * Transforms only the corner blocks and takes the per-axis min and max. For example, a 4x2x3
     * source visits x in {0,3}, y in {0,1} and z in {0,2}, while an axis of size 1 gives {0,0} and
     * repeats the same corner.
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
     * Rewrites orientation data in the given compound in place. A "Facing" byte takes priority
     * over "facing", and the float "Rotation" list is consulted only when neither byte key exists.
     */
    private static void normalizeEntityNbt(CompoundTag nbt, StructureTransform transform,
                                           @Nullable BlockPos worldAttachment) {
        String facingKey = nbt.m_128425_("Facing", 1) ? "Facing"
            : nbt.m_128425_("facing", 1) ? "facing" : null;
        if (facingKey != null) {
            // Reading the byte as unsigned turns negative bytes into values above 127, so they
            // fail the range check below and stay unchanged.
            int facing = Byte.toUnsignedInt(nbt.m_128445_(facingKey));
            boolean sixWay = "Facing".equals(facingKey);
            // "Facing" uses the six-way encoding (0 to 5) and "facing" the horizontal one (0 to 3);
            // higher values are left as read.
            if (facing <= (sixWay ? 5 : 3)) {
                Direction rotated = transform.transformDirection(
                    sixWay ? Direction.m_122376_(facing) : Direction.m_122407_(facing));
                // The rotated direction is written back in the same encoding it was read in.
                nbt.m_128344_(facingKey, (byte) (sixWay ? rotated.m_122411_() : rotated.m_122416_()));
            }
        } else if (nbt.m_128425_("Rotation", 9)) {
            // Only the first element, the yaw, is transformed; any later element such as pitch is
            // left as read.
            ListTag rotation = nbt.m_128437_("Rotation", 5);
            if (!rotation.isEmpty()) {
                rotation.set(0, FloatTag.m_128566_(transform.transformYaw(rotation.m_128775_(0))));
            }
        }
        // The tile fields receive the attachment's world coordinates, replacing the source values
        // read by readAttachment.
        if (worldAttachment != null) {
            nbt.m_128405_("TileX", worldAttachment.m_123341_());
            nbt.m_128405_("TileY", worldAttachment.m_123342_());
            nbt.m_128405_("TileZ", worldAttachment.m_123343_());
        }
        // UUID and Pos are removed from the stored NBT; the placement position travels separately
        // as PlannedEntity's transformed point.
        nbt.m_128473_("UUID");
        nbt.m_128473_("Pos");
    }

    /**
     * An explicit "blockPos" on the entry wins. Otherwise, if TileX, TileY and TileZ all exist as
     * ints, they are made local by subtracting snapshotMin: TileX 105 with a snapshotMin x of 100
     * gives local x 5. Without snapshotMin or any tile field, the result is null.
     */
    @Nullable
    private static BlockPos readAttachment(CompoundTag entry, CompoundTag nbt,
                                           @Nullable BlockPos snapshotMin) {
        BlockPos standard = readOptionalBlockPos(entry, "blockPos");
        if (standard != null) {
            return standard;
        }
        if (snapshotMin != null && nbt.m_128425_("TileX", 3)
            && nbt.m_128425_("TileY", 3) && nbt.m_128425_("TileZ", 3)) {
            return new BlockPos(nbt.m_128451_("TileX") - snapshotMin.m_123341_(),
                nbt.m_128451_("TileY") - snapshotMin.m_123342_(),
                nbt.m_128451_("TileZ") - snapshotMin.m_123343_());
        }
        return null;
    }

    /**
     * Upper bounds are exclusive: for a size of 4, coordinates 0 to 3 pass and 4 throws.
     */
    private static void requireInside(BlockPos pos, Vec3i size, String kind, int index) {
        if (pos.m_123341_() < 0 || pos.m_123342_() < 0 || pos.m_123343_() < 0
            || pos.m_123341_() >= size.m_123341_() || pos.m_123342_() >= size.m_123342_()
            || pos.m_123343_() >= size.m_123343_()) {
            throw new IllegalArgumentException(kind + " " + index + " is outside structure: " + pos);
        }
    }

    /**
     * Tries an int array (type 11) of exactly three values first. Every other case, including an
     * array of the wrong length, falls to the int-list form, which must hold exactly three entries
     * or the key is reported as missing or invalid.
     */
    private static BlockPos readBlockPos(CompoundTag owner, String key) {
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) return new BlockPos(values[0], values[1], values[2]);
        }
        ListTag list = owner.m_128437_(key, 3);
        if (list.size() != 3) {
            throw new IllegalArgumentException("Missing/invalid " + key);
        }
        return new BlockPos(list.m_128763_(0), list.m_128763_(1), list.m_128763_(2));
    }

    /**
     * Reads the same two encodings as readBlockPos, but returns null instead of throwing when the
     * key is absent, has another type or has the wrong length.
     */
    @Nullable
    private static BlockPos readOptionalBlockPos(CompoundTag owner, String key) {
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            return values.length == 3 ? new BlockPos(values[0], values[1], values[2]) : null;
        }
        if (!owner.m_128425_(key, 9)) return null;
        ListTag list = owner.m_128437_(key, 3);
        return list.size() == 3
            ? new BlockPos(list.m_128763_(0), list.m_128763_(1), list.m_128763_(2))
            : null;
    }

    /**
     * Entity positions must be a list of exactly three doubles (type 6); anything else throws.
     */
    private static Vec3 readVec3(CompoundTag owner, String key) {
        ListTag list = owner.m_128437_(key, 6);
        if (list.size() != 3) {
            throw new IllegalArgumentException("Missing/invalid entity " + key);
        }
        return new Vec3(list.m_128772_(0), list.m_128772_(1), list.m_128772_(2));
    }
}
