package com.renvivel.goeticlegacy.common.entity.sage.arena.worldgen;

import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaLocator;
import com.renvivel.goeticlegacy.registries.ModSageArenaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The single piece of a slumbering flower field start. It covers the arena site found by
 * {@link SageArenaLocator}: the clearance square around the center and the headroom above it. The
 * field's terrain and flowers come from the personal court's own generation, so the piece places
 * no blocks; it marks the arena for locating and for structure references.
 */
public final class SlumberingFlowerFieldPiece extends StructurePiece {
    /** The deepest the site's ground may lie below its center (the fallback height tolerance). */
    private static final int DEPTH = 6;
    /** Free headroom checked above the site (the primary search's headroom). */
    private static final int HEADROOM = 66;

    public SlumberingFlowerFieldPiece(BlockPos center) {
        super(ModSageArenaStructures.FLOWER_FIELD_PIECE.get(), 0, new BoundingBox(
                center.m_123341_() - SageArenaLocator.CLEAR_RADIUS, center.m_123342_() - DEPTH,
                center.m_123343_() - SageArenaLocator.CLEAR_RADIUS,
                center.m_123341_() + SageArenaLocator.CLEAR_RADIUS, center.m_123342_() + HEADROOM,
                center.m_123343_() + SageArenaLocator.CLEAR_RADIUS));
    }

    public SlumberingFlowerFieldPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(ModSageArenaStructures.FLOWER_FIELD_PIECE.get(), tag);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // Nothing beyond the bounds the base piece saves.
    }

    /** Places nothing: the field is already part of the generated island. */
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
    }
}
