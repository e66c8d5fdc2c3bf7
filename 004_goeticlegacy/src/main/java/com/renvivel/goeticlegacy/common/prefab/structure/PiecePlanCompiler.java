/*
 * Compiles one structure piece's NBT into world-space blocks and entities. Each local position is
 * offset by the piece origin and then passed through the StructureTransform, and each block state
 * is looked up in the piece palette and transformed. compileBlocks keeps one chunk's blocks,
 * compileAllBlocks keeps all of them, and compileEntities always filters by chunk. taskPlan wraps
 * one chunk's blocks in a PlacementPlan.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class PiecePlanCompiler {
    /**
     * sourceIndex = pieceIndex * 1_000_000 + localIndex, so piece 3, item 42 gives 3_000_042; a
     * piece must hold fewer than a million blocks or entities.
     */
    private static final int SOURCE_INDEX_STRIDE = 1_000_000;

    private PiecePlanCompiler() {}

    public static List<PlannedBlock> compileBlocks(CompoundTag piece, StructurePiece record,
            HolderGetter<Block> blocks, StructureTransform transform, ChunkPos chunk) {
        return compileBlocks(piece, record, blocks, transform, chunk, true);
    }

    /**
     * The null chunk is never read because the filter flag is false.
     */
    public static List<PlannedBlock> compileAllBlocks(CompoundTag piece, StructurePiece record,
            HolderGetter<Block> blocks, StructureTransform transform) {
        return compileBlocks(piece, record, blocks, transform, null, false);
    }

    private static List<PlannedBlock> compileBlocks(CompoundTag piece, StructurePiece record,
            HolderGetter<Block> blocks, StructureTransform transform, ChunkPos chunk, boolean filter) {
        // Rejects NBT whose size differs from the piece record, naming the record's index.
        if (!StructurePlanCompiler.readSize(piece).equals(record.size()))
            throw new IllegalArgumentException("piece NBT size mismatch: " + record.index());
        ListTag paletteTag = piece.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++)
            palette.add(NbtUtils.m_247651_(blocks, paletteTag.m_128728_(i)));
        ListTag blockTags = piece.m_128437_("blocks", 10);
        List<PlannedBlock> result = new ArrayList<>();
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag tag = blockTags.m_128728_(i);
            BlockPos local = readIntPosition(tag, "pos");
            BlockPos world = transform.transformBlock(record.origin().m_121955_(local));
            // Chunk coordinates come from an arithmetic shift, which floors: world x -17 gives -17
            // >> 4 = -2, the chunk spanning x -32 to -17.
            if (filter && (world.m_123341_() >> 4 != chunk.f_45578_ || world.m_123343_() >> 4 != chunk.f_45579_)) continue;
            int state = tag.m_128451_("state");
            // The state is an index into the palette; an out-of-range value throws instead of
            // being skipped.
            if (state < 0 || state >= palette.size())
                throw new IllegalArgumentException("invalid piece state");
            result.add(new PlannedBlock(stableSourceIndex(record.index(), i), world,
                    transform.transformState(palette.get(state)),
                    tag.m_128425_("nbt", 10) ? tag.m_128469_("nbt") : null));
        }
        // Sorted by Y ascending. The sort is stable, so blocks at one height keep their NBT order,
        // and i counts over the unfiltered list, so a block's source index does not depend on the
        // chunk.
        result.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));
        return List.copyOf(result);
    }

    /**
     * An empty list throws because it has no Y range. The chunk gives the horizontal limits and
     * the blocks give minY and maxY, so one chunk's blocks from compileBlocks pass PlacementPlan's
     * bounds check. The plan has no entities.
     */
    public static PlacementPlan taskPlan(List<PlannedBlock> blocks, ChunkPos chunk) {
        if (blocks.isEmpty())
            throw new IllegalArgumentException("empty chunk task plan");
        int minY = blocks.stream().mapToInt(block -> block.worldPos().m_123342_()).min().orElseThrow();

        int maxY = blocks.stream().mapToInt(block -> block.worldPos().m_123342_()).max().orElseThrow();
        return new PlacementPlan(blocks, List.of(), new BoundingBox(chunk.m_45604_(), minY,
                chunk.m_45605_(), chunk.m_45608_(), maxY, chunk.m_45609_()));
    }

    public static List<PlannedEntity> compileEntities(CompoundTag piece, StructurePiece record,
            StructureTransform transform, ChunkPos chunk) {
        ListTag entities = piece.m_128437_("entities", 10);
        List<PlannedEntity> result = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag tag = entities.m_128728_(i);
            ListTag pos = tag.m_128437_("pos", 6);
            if (pos.size() != 3) throw new IllegalArgumentException("invalid piece entity pos");
            Vec3 local = new Vec3(pos.m_128772_(0) + record.origin().m_123341_(),
                    pos.m_128772_(1) + record.origin().m_123342_(), pos.m_128772_(2) + record.origin().m_123343_());
            Vec3 world = transform.transformPoint(local);
            // An entity's chunk is judged by the block position taken from its transformed point,
            // not by its attachment block.
            BlockPos worldBlock = BlockPos.m_274446_(world);
            if (worldBlock.m_123341_() >> 4 != chunk.f_45578_ || worldBlock.m_123343_() >> 4 != chunk.f_45579_) continue;
            BlockPos attachment = null;
            // The optional attachment accepts the same two position forms as blocks and gets the
            // same origin offset and transform.
            if (tag.m_128425_("blockPos", 11) || tag.m_128425_("blockPos", 9)) {
                BlockPos rawAttachment = readIntPosition(tag, "blockPos");
                attachment = transform.transformBlock(record.origin().m_121955_(rawAttachment));
            }
            CompoundTag entityNbt = tag.m_128469_("nbt").m_6426_();
            StructurePlanCompiler.normalizeEntityNbt(entityNbt, transform, attachment);
            result.add(new PlannedEntity(stableSourceIndex(record.index(), i), world, attachment, entityNbt));
        }
        return List.copyOf(result);
    }

    /**
     * Uses an int array only when it holds exactly three values; otherwise it requires a list of
     * three ints and throws for any other size.
     */
    private static BlockPos readIntPosition(CompoundTag tag, String key) {
        if (tag.m_128425_(key, 11)) {
            int[] values = tag.m_128465_(key);
            if (values.length == 3) return new BlockPos(values[0], values[1], values[2]);
        }
        ListTag pos = tag.m_128437_(key, 3);
        if (pos.size() != 3) throw new IllegalArgumentException("invalid piece " + key);
        return new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
    }

    private static int stableSourceIndex(int pieceIndex, int localIndex) {
        if (pieceIndex < 0 || localIndex < 0 || localIndex >= SOURCE_INDEX_STRIDE)
            throw new IllegalArgumentException("piece/local source index outside supported range");
        try {
            // Overflow becomes IllegalArgumentException: piece 2148 gives 2_148_000_000, above
            // Integer.MAX_VALUE, so multiplyExact throws.
            return Math.addExact(Math.multiplyExact(pieceIndex, SOURCE_INDEX_STRIDE), localIndex);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("too many structure pieces for stable source indexes", exception);
        }
    }
}
