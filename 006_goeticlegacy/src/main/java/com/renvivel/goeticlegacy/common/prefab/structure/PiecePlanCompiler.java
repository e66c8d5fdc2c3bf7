/*
 * Turns one structure piece's saved NBT (palette, blocks, entities) into world-space placement
 * records by adding the piece origin and then applying a StructureTransform to positions, states
 * and yaw. compileBlocks keeps only blocks whose final position lies in one target chunk, while
 * compileAllBlocks keeps them all. Both return an immutable list sorted by Y. taskPlan wraps one
 * chunk's blocks in a PlacementPlan, and compileEntities filters entities by chunk the same way.
 * Each record's source index comes from the piece index and the entry's position in the NBT list,
 * so an entry keeps the same index whichever chunk compiles it.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class PiecePlanCompiler {
    /**
     * Separates pieces in the source index space: piece 3, entry 42 becomes 3_000_042, so one list
     * may hold at most 1,000,000 entries.
     */
    private static final int SOURCE_INDEX_STRIDE = 1_000_000;

    private PiecePlanCompiler() {}

    public static List<PlannedBlock> compileBlocks(CompoundTag pieceNbt, StructurePiece piece, HolderGetter<Block> blocks, StructureTransform transform, ChunkPos targetChunk) {
        return compileBlocks(pieceNbt, piece, blocks, transform, targetChunk, true);
    }

    public static List<PlannedBlock> compileAllBlocks(CompoundTag pieceNbt, StructurePiece piece, HolderGetter<Block> blocks, StructureTransform transform) {
        return compileBlocks(pieceNbt, piece, blocks, transform, null, false);
    }

    private static List<PlannedBlock> compileBlocks(CompoundTag pieceNbt, StructurePiece piece, HolderGetter<Block> blocks, StructureTransform transform, ChunkPos targetChunk, boolean filterChunk) {
        // The stored NBT size must equal the declared piece size exactly; a mismatch fails the
        // compile and names the piece index.
        if (!StructurePlanCompiler.readSize(pieceNbt).equals(piece.size())) throw new IllegalArgumentException("piece NBT size mismatch: " + piece.index());
        ListTag paletteTag = pieceNbt.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.m_247651_(blocks, paletteTag.m_128728_(i)));
        ListTag source = pieceNbt.m_128437_("blocks", 10);
        List<PlannedBlock> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            BlockPos p = readIntPosition(entry, "pos");
            BlockPos local = piece.origin().m_121955_(p);
            BlockPos world = transform.transformBlock(local);
            // Shifting by 4 gives the chunk coordinate and floors negatives, so x = -1 is chunk -1
            // and x = 17 is chunk 1. Skipped entries never reach the state check, so in per-chunk
            // mode a bad state index fails only the chunk that holds it.
            if (filterChunk && (world.m_123341_() >> 4 != targetChunk.f_45578_ || world.m_123343_() >> 4 != targetChunk.f_45579_)) continue;
            int state = entry.m_128451_("state");
            if (state < 0 || state >= palette.size()) throw new IllegalArgumentException("invalid piece state");
            // The index uses i, the entry's position in the full list rather than in result, so
            // filtering never shifts it. Block-entity NBT is attached only when "nbt" holds a
            // compound.
            result.add(new PlannedBlock(stableSourceIndex(piece.index(), i), world, transform.transformState(palette.get(state)), entry.m_128425_("nbt", 10) ? entry.m_128469_("nbt") : null));
        }
        // List.sort is stable, so blocks at the same Y keep their NBT order, lowest Y first.
        result.sort(Comparator.comparingInt(block -> block.worldPos().m_123342_()));
        return List.copyOf(result);
    }

    /**
     * The Y range comes from the blocks, and X and Z span the whole chunk, so blocks compiled for
     * this chunk fit the bounds PlacementPlan checks. An empty list throws.
     */
    public static PlacementPlan taskPlan(List<PlannedBlock> blocks, ChunkPos chunk) {
        if (blocks.isEmpty()) throw new IllegalArgumentException("empty chunk task plan");
        int minY = blocks.stream().mapToInt(b -> b.worldPos().m_123342_()).min().orElseThrow();
        int maxY = blocks.stream().mapToInt(b -> b.worldPos().m_123342_()).max().orElseThrow();
        return new PlacementPlan(blocks, List.of(), new BoundingBox(chunk.m_45604_(), minY, chunk.m_45605_(), chunk.m_45608_(), maxY, chunk.m_45609_()));
    }

    public static List<PlannedEntity> compileEntities(CompoundTag pieceNbt, StructurePiece piece, StructureTransform transform, ChunkPos targetChunk) {
        ListTag source = pieceNbt.m_128437_("entities", 10);
        List<PlannedEntity> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            CompoundTag entry = source.m_128728_(i);
            // Entity positions stay fractional through the transform; only the chunk test uses the
            // containing block position.
            ListTag p = entry.m_128437_("pos", 6);
            if (p.size() != 3) throw new IllegalArgumentException("invalid piece entity pos");
            Vec3 local = new Vec3(p.m_128772_(0) + piece.origin().m_123341_(), p.m_128772_(1) + piece.origin().m_123342_(), p.m_128772_(2) + piece.origin().m_123343_());
            Vec3 world = transform.transformPoint(local);
            BlockPos worldBlock = BlockPos.m_274446_(world);
            if (worldBlock.m_123341_() >> 4 != targetChunk.f_45578_ || worldBlock.m_123343_() >> 4 != targetChunk.f_45579_) continue;
            BlockPos attachment = null;
            // The attachment may be an int array or a list, and it goes through the same origin
            // and transform as blocks.
            if (entry.m_128425_("blockPos", 11) || entry.m_128425_("blockPos", 9)) {
                BlockPos a = readIntPosition(entry, "blockPos");
                attachment = transform.transformBlock(piece.origin().m_121955_(a));
            }
            // Edits are made on a copy, so the piece NBT stays unchanged.
            CompoundTag nbt = entry.m_128469_("nbt").m_6426_();
            if (nbt.m_128425_("Rotation", 9)) {
                ListTag rotation = nbt.m_128437_("Rotation", 5);
                // Only the first Rotation entry (yaw) is rewritten for the transform.
                if (!rotation.isEmpty()) rotation.set(0, FloatTag.m_128566_(transform.transformYaw(rotation.m_128775_(0))));
            }
            if (attachment != null) {
                nbt.m_128405_("TileX", attachment.m_123341_());
                nbt.m_128405_("TileY", attachment.m_123342_());
                nbt.m_128405_("TileZ", attachment.m_123343_());
            }
            // With UUID and Pos removed, worldPos is the only position the record carries.
            nbt.m_128473_("UUID");
            nbt.m_128473_("Pos");
            result.add(new PlannedEntity(stableSourceIndex(piece.index(), i), world, attachment, nbt));
        }
        return List.copyOf(result);
    }

    private static BlockPos readIntPosition(CompoundTag owner, String key) {
        // An int array of exactly three values is preferred. Anything else falls back to a list of
        // ints, and a list that does not hold exactly three throws.
        if (owner.m_128425_(key, 11)) {
            int[] values = owner.m_128465_(key);
            if (values.length == 3) return new BlockPos(values[0], values[1], values[2]);
        }
        ListTag values = owner.m_128437_(key, 3);
        if (values.size() != 3) throw new IllegalArgumentException("invalid piece " + key);
        return new BlockPos(values.m_128763_(0), values.m_128763_(1), values.m_128763_(2));
    }

    private static int stableSourceIndex(int pieceIndex, int localIndex) {
        if (pieceIndex < 0 || localIndex < 0 || localIndex >= SOURCE_INDEX_STRIDE) {
            throw new IllegalArgumentException("piece/local source index outside supported range");
        }
        // Piece index 2148 already overflows the multiplication, which is reported as too many
        // pieces.
        try { return Math.addExact(Math.multiplyExact(pieceIndex, SOURCE_INDEX_STRIDE), localIndex); }
        catch (ArithmeticException overflow) { throw new IllegalArgumentException("too many structure pieces for stable source indexes", overflow); }
    }
}
