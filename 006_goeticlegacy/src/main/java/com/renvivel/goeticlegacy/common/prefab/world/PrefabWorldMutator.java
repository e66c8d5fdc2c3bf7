/*
 * Applies a batch of block replacements to a server level in two passes: a check of every mutation
 * with no writes, then a write pass. apply first checks each mutation against the live world, and
 * a single conflict returns the whole batch untouched. Otherwise it opens a ScopedMutationContext
 * covering the job, dimension and every position, then runs applyOne per mutation. applyOne
 * re-checks the position, writes the target state, restores block-entity NBT and reports
 * placeholder replacements to PrefabPlaceholderResync. Counts and conflicts come back in a
 * BatchResult.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Applies block replacements with prefab-owned masks that are removed immediately afterward.
 */
public final class PrefabWorldMutator {
    /**
     * Writes notify clients, skip neighbour shape updates and suppress drops, so a replaced block
     * leaves no items behind.
     */
    private static final int UPDATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;

    private PrefabWorldMutator() {
    }

    /**
     * Mutations are handled in list order; a null list throws from the stream before any check.
     * Positions are collected up front so the scope covers the whole batch, duplicates included.
     */
    public static BatchResult apply(ServerLevel level, UUID jobId, List<BlockMutation> mutations) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(jobId, "jobId");
        List<BlockPos> positions = mutations.stream().map(BlockMutation::position).toList();
        List<MutationConflict> conflicts = new ArrayList<>();
        int applied = 0;
        int alreadyApplied = 0;
        for (BlockMutation mutation : mutations) {
            BlockState current = level.m_8055_(mutation.position());
            // The unbreakable check runs first, so such a position reports the more specific
            // reason even if it also fails the state check.
            if (replacesUnbreakable(level, current, mutation)) {
                conflicts.add(conflict(mutation, current, "unbreakable block"));
                continue;
            }
            // A position passes if it already holds the target block, holds the expected source
            // block, or has no expected source. Example: expected stone, target air, current dirt
            // gives a state conflict.
            if (!matchesTarget(current, mutation.target()) && !matchesExpected(current, mutation.expectedSource())) {
                conflicts.add(conflict(mutation, current));
            }
        }
        if (!conflicts.isEmpty()) {
            // Nothing has been written yet, so a rejected batch reports zero applied and zero
            // already applied.
            return new BatchResult(0, 0, List.copyOf(conflicts));
        }
        // try-with-resources closes the scope even if a write throws; enter itself throws if this
        // thread is already inside a scope.
        try (ScopedMutationContext ignored = ScopedMutationContext.enter(
                jobId, level.m_46472_().m_135782_(), positions)) {
            for (BlockMutation mutation : mutations) {
                MutationResult result = applyOne(level, jobId, mutation);
                if (result == MutationResult.APPLIED) {
                    applied++;
                } else if (result == MutationResult.ALREADY_APPLIED) {
                    alreadyApplied++;
                } else {
                    // Unlike the first pass, writes made before this conflict stay in place, so a
                    // batch can come back partly applied.
                    conflicts.add(conflict(mutation, level.m_8055_(mutation.position())));
                }
            }
        }
        return new BatchResult(applied, alreadyApplied, List.copyOf(conflicts));
    }

    /**
     * The state is read again because an earlier mutation in the same batch, such as one at a
     * duplicate position, may have changed it since validation.
     */
    private static MutationResult applyOne(ServerLevel level, UUID jobId, BlockMutation mutation) {
        BlockState current = level.m_8055_(mutation.position());
        if (matchesTarget(current, mutation.target())) {
            // NBT is reapplied even when the block is already correct, so a retried job still
            // restores block-entity data.
            applyBlockEntityNbt(level, mutation.position(), mutation.blockEntityNbt());
            // The resync check uses the declared expected source, because the current state is
            // already the target; the false argument marks that no write happened here.
            if (isPlaceholder(mutation.expectedSource()) && !isPlaceholder(mutation.target())) {
                PrefabPlaceholderResync.recordReplacement(level, jobId, mutation.position(), mutation.target(), false);
            }
            return MutationResult.ALREADY_APPLIED;
        }
        if (replacesUnbreakable(level, current, mutation)) {
            return MutationResult.CONFLICT;
        }
        if (!matchesExpected(current, mutation.expectedSource())) {
            return MutationResult.CONFLICT;
        }
        boolean changed = level.m_7731_(mutation.position(), mutation.target(), UPDATE_FLAGS);
        BlockState afterWrite = level.m_8055_(mutation.position());
        // A false return alone is not a failure: if the position now reads as the exact target
        // state, the mutation still counts as applied.
        if (!changed && !afterWrite.equals(mutation.target())) {
            return MutationResult.CONFLICT;
        }
        applyBlockEntityNbt(level, mutation.position(), mutation.blockEntityNbt());
        // Uses the state read before the write. afterWrite is compared by block to catch a write
        // that landed as something else; that case is recorded but still counted as applied.
        if (isPlaceholder(current) && !isPlaceholder(mutation.target())) {
            if (afterWrite.m_60734_() != mutation.target().m_60734_()) {
                PrefabPlaceholderResync.recordPostWriteMismatch(
                        level, jobId, mutation.position(), mutation.target(), afterWrite);
            }
            PrefabPlaceholderResync.recordReplacement(level, jobId, mutation.position(), mutation.target(), true);
        }
        return MutationResult.APPLIED;
    }

    private enum MutationResult {
        APPLIED,
        ALREADY_APPLIED,
        CONFLICT
    }

    private static boolean matchesTarget(BlockState current, BlockState target) {
        // Compares blocks, not full states, so the same block with a different property value
        // still counts as the target.
        return current.equals(target) || current.m_60734_() == target.m_60734_();
    }

    private static boolean matchesExpected(BlockState current, @Nullable BlockState expected) {
        // A null expected source accepts any current state.
        return expected == null || current.equals(expected) || current.m_60734_() == expected.m_60734_();
    }

    private static boolean isPlaceholder(@Nullable BlockState state) {
        return state != null && state.m_60734_() == ModBlocks.RETRACT_PLACEHOLDER.get();
    }

    private static boolean replacesUnbreakable(ServerLevel level, BlockState current, BlockMutation mutation) {
        // A placeholder position may always be overwritten, whatever its destroy speed.
        if (isPlaceholder(current)) {
            return false;
        }
        return replacesUnbreakable(
                mutation.allowUnbreakable(),
                matchesTarget(current, mutation.target()),
                current.m_60800_(level, mutation.position()));
    }

    static boolean replacesUnbreakable(boolean allowUnbreakable, boolean targetMatches, float destroySpeed) {
        // A negative destroy speed marks an unbreakable block. Example: allowUnbreakable false,
        // target not matching, speed -1.0 gives true; speed 0.0, a matching target, or
        // allowUnbreakable true gives false.
        return !allowUnbreakable && !targetMatches && destroySpeed < 0.0f;
    }

    private static MutationConflict conflict(BlockMutation mutation, BlockState actual) {
        return conflict(mutation, actual, "state conflict");
    }

    private static MutationConflict conflict(BlockMutation mutation, BlockState actual, String kind) {
        // The reason reads "state conflict: current=..., expected=..., target=...", with null
        // printed for the expected state when the mutation names none.
        return new MutationConflict(mutation.position(), actual, mutation.expectedSource(), mutation.target(),
                kind + ": current=" + actual + ", expected=" + mutation.expectedSource()
                        + ", target=" + mutation.target());
    }

    private static void applyBlockEntityNbt(ServerLevel level, BlockPos position, @Nullable CompoundTag sourceNbt) {
        if (sourceNbt == null) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(position);
        if (blockEntity == null) {
            return;
        }
        // x, y and z are overwritten with this position, so coordinates stored in the source tag
        // do not carry over.
        CompoundTag nbt = sourceNbt.m_6426_();
        nbt.m_128405_("x", position.m_123341_());
        nbt.m_128405_("y", position.m_123342_());
        nbt.m_128405_("z", position.m_123343_());
        blockEntity.m_142466_(nbt);
        blockEntity.m_6596_();
        level.m_7260_(position, level.m_8055_(position), level.m_8055_(position), 2);
    }

    /**
     * allowUnbreakable lets a mutation replace a block with negative destroy speed; a null
     * expectedSource accepts any current state, and a null tag means no block-entity data to
     * restore.
     */
    public record BlockMutation(BlockPos position, @Nullable BlockState expectedSource, BlockState target,
                                 @Nullable CompoundTag blockEntityNbt, boolean allowUnbreakable) {
        public BlockMutation(
                BlockPos position,
                @Nullable BlockState expectedSource,
                BlockState target,
                @Nullable CompoundTag blockEntityNbt) {
            // Defaults to refusing to replace unbreakable blocks.
            this(position, expectedSource, target, blockEntityNbt, false);
        }

        public BlockMutation {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(target, "target");
            // position and target must be non-null; a null tag stays null.
            blockEntityNbt = blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
        }

        public CompoundTag blockEntityNbt() {
            return blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
        }
    }

    public record MutationConflict(BlockPos position, BlockState actual, @Nullable BlockState expected,
                                   BlockState target, String reason) {
    }

    public record BatchResult(int applied, int alreadyApplied, List<MutationConflict> conflicts) {
        /**
         * True only when there are no conflicts. A batch rejected before writing has zero counts,
         * while a partly applied batch has nonzero counts alongside its conflicts.
         */
        public boolean successful() {
            return conflicts.isEmpty();
        }
    }
}
