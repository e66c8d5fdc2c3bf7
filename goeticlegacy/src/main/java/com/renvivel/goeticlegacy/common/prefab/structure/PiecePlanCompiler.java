/*
 * Turns one structure piece's saved block and entity lists into world-space planned blocks and
 * entities. Each palette entry is remapped and resolved, and each block offset is shifted by the
 * piece origin and run through the StructureTransform. Blocks can be kept only if they land in one
 * target chunk, or all kept. Every output carries an index built from the piece index and the
 * entry's position in its list, so the same template and transform always give the same
 * identities. taskPlan wraps one chunk's compiled blocks into a PlacementPlan whose bounds come
 * from that chunk and the blocks' heights.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import com.renvivel.goeticlegacy.common.block.ruins.AmethystRuinBlockMigration;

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

/** Compiles one structure piece while retaining a deterministic stable piece/local source identity. */
public final class PiecePlanCompiler {
    /**
     * Each piece owns a block of one million source indexes, which caps a piece at 999,999 entries
     * per list.
     */
    private static final int SOURCE_INDEX_STRIDE = 1_000_000;

    private PiecePlanCompiler() {}

    public static List<PlannedBlock> compileBlocks(
            CompoundTag pieceNbt, StructurePiece piece, HolderGetter<Block> blocks,
            StructureTransform transform, ChunkPos targetChunk) {
        return compileBlocks(pieceNbt, piece, blocks, transform, targetChunk, true);
    }

    public static List<PlannedBlock> compileAllBlocks(
            CompoundTag pieceNbt, StructurePiece piece, HolderGetter<Block> blocks, StructureTransform transform) {
        return compileBlocks(pieceNbt, piece, blocks, transform, null, false);
    }

    private static List<PlannedBlock> compileBlocks(
            CompoundTag pieceNbt, StructurePiece piece, HolderGetter<Block> blocks,
            StructureTransform transform, ChunkPos targetChunk, boolean filterChunk) {
        // The size stored in the piece NBT must equal the size the piece describes, or nothing is
        // compiled.
        if (!StructurePlanCompiler.readSize(pieceNbt).equals(piece.size())) {
            throw new IllegalArgumentException("piece NBT size mismatch: " + piece.index());
        }
        // The palette is resolved once up front so every block entry below can refer to it by
        // position.
        ListTag paletteTag = pieceNbt.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                    blocks,
                    AmethystRuinBlockMigration.remapBlockStateTag(paletteTag.m_128728_(i))));
        }

        ListTag source = pieceNbt.m_128437_("blocks", 10);
        List<PlannedBlock> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            BlockPos offset = readIntPosition(entry, "pos");
            // Offsets are relative to the piece, so the origin is added before the transform turns
            // the piece-local position into a world position.
            BlockPos local = piece.origin().m_121955_(offset);
            BlockPos world = transform.transformBlock(local);
            // A right shift by 4 gives the 16-wide column a coordinate falls in, flooring
            // negatives: x = 37 gives 2 and x = -1 gives -1, and both x and z must equal the
            // target chunk's coordinates.
            if (filterChunk && (world.m_123341_() >> 4 != targetChunk.f_45578_
                    || world.m_123343_() >> 4 != targetChunk.f_45579_)) {
                continue;
            }
            int state = entry.m_128451_("state");
            // The state number is an index into the palette; a negative or too large value throws
            // instead of being skipped.
            if (state < 0 || state >= palette.size()) {
                throw new IllegalArgumentException("invalid piece state");
            }
            result.add(new PlannedBlock(
                    stableSourceIndex(piece.index(), i), world, transform.transformState(palette.get(state)),
                    entry.m_128425_("nbt", 10) ? entry.m_128469_("nbt") : null));
        }
        // Blocks are ordered from lowest to highest Y; List.sort is stable, so blocks at the same
        // height keep their list order.
        result.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));
        return List.copyOf(result);
    }

    /**
     * Horizontal bounds come from the chunk and vertical bounds from the blocks, e.g. blocks at Y
     * 64, 70 and 66 give a box from 64 to 70; an empty list throws because there is no height
     * range.
     */
    public static PlacementPlan taskPlan(List<PlannedBlock> blocks, ChunkPos chunk) {
        if (blocks.isEmpty()) {
            throw new IllegalArgumentException("empty chunk task plan");
        }
        int minY = blocks.stream().mapToInt(block -> block.worldPos().m_123342_()).min().orElseThrow();
        int maxY = blocks.stream().mapToInt(block -> block.worldPos().m_123342_()).max().orElseThrow();
        return new PlacementPlan(blocks, List.of(), new BoundingBox(
                chunk.m_45604_(), minY, chunk.m_45605_(), chunk.m_45608_(), maxY, chunk.m_45609_()));
    }

    public static List<PlannedEntity> compileEntities(CompoundTag pieceNbt, StructurePiece piece, StructureTransform transform,
                                                      ChunkPos targetChunk) {
        ListTag source = pieceNbt.m_128437_("entities", 10);
        List<PlannedEntity> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            // Entity positions are a three-value list of doubles, taken relative to the piece
            // origin like block offsets.
            ListTag posTag = entry.m_128437_("pos", 6);
            if (posTag.size() != 3) {
                throw new IllegalArgumentException("invalid piece entity pos");
            }
            Vec3 local = new Vec3(
                    posTag.m_128772_(0) + piece.origin().m_123341_(),
                    posTag.m_128772_(1) + piece.origin().m_123342_(),
                    posTag.m_128772_(2) + piece.origin().m_123343_());
            Vec3 world = transform.transformPoint(local);
            BlockPos worldBlock = BlockPos.m_274446_(world);
            // Entities are always filtered to the target chunk, using the block that contains the
            // transformed point; there is no unfiltered variant as there is for blocks.
            if (worldBlock.m_123341_() >> 4 != targetChunk.f_45578_
                    || worldBlock.m_123343_() >> 4 != targetChunk.f_45579_) {
                continue;
            }
            BlockPos attachment = null;
            // An attachment position may be stored in either the array or the list form that
            // readIntPosition accepts, and it is transformed like a block position.
            if (entry.m_128425_("blockPos", 11) || entry.m_128425_("blockPos", 9)) {
                BlockPos attachmentOffset = readIntPosition(entry, "blockPos");
                attachment = transform.transformBlock(piece.origin().m_121955_(attachmentOffset));
            }
            // The entity tag goes through m_6426_ before normalizeEntityNbt rewrites it for the
            // transform and attachment.
            CompoundTag nbt = entry.m_128469_("nbt").m_6426_();
            StructurePlanCompiler.normalizeEntityNbt(nbt, transform, attachment);
            result.add(new PlannedEntity(stableSourceIndex(piece.index(), i), world, attachment, nbt));
        }
        return List.copyOf(result);
    }

    /**
     * The array form is tried first and used only when it has exactly three values; otherwise the
     * list form must have three values or the call throws.
     */
    private static BlockPos readIntPosition(CompoundTag owner, String key) {
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) {
                return new BlockPos(values[0], values[1], values[2]);
            }
        }
        ListTag values = owner.m_128437_(key, 3);
        if (values.size() != 3) {
            throw new IllegalArgumentException("invalid piece " + key);
        }
        return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    /**
     * Piece 3, entry 42 gives 3 × 1,000,000 + 42 = 3,000,042; piece 2148 overflows int in the
     * multiply and is reported as too many pieces.
     */
    private static int stableSourceIndex(int pieceIndex, int localIndex) {
        if (pieceIndex < 0 || localIndex < 0 || localIndex >= SOURCE_INDEX_STRIDE) {
            throw new IllegalArgumentException("piece/local source index outside supported range");
        }
        try {
            return Math.addExact(Math.multiplyExact(pieceIndex, SOURCE_INDEX_STRIDE), localIndex);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("too many structure pieces for stable source indexes", overflow);
        }
    }
}
