/*
 * Checks and then writes a batch of block-state changes for one prefab job, and can load
 * block-entity data into each written position. apply first reads every target position without
 * writing. It refuses the whole batch if any position holds an unbreakable block, or holds neither
 * the target block nor the expected source block. Only then does it write each mutation inside a
 * ScopedMutationContext that covers all the batch's positions. A position that already holds the
 * target block counts as already applied, and replacements of the retract placeholder are reported
 * to PrefabPlaceholderResync. settleNeighbors separately recomputes one position's shape and
 * notifies its neighbors.
 */
package com.renvivel.goeticlegacy.common.prefab.world;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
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
 * Applies prefab block-state and block-entity mutations as a bounded batch.
 */
public final class PrefabWorldMutator {

	/** Update clients, known shape, suppress drops. */
	private static final int UPDATE_FLAGS = 50;

	private PrefabWorldMutator() {}

	/**
	 * Applies a batch only if every mutation is already complete or still matches its expected source state.
	 */
	public static BatchResult apply(ServerLevel level, UUID jobId, List<BlockMutation> mutations) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(jobId, "jobId");
		// Positions are collected up front so that the scoped context can cover the whole batch.
		List<BlockPos> positions = mutations.stream().map(BlockMutation::position).toList();
		List<MutationConflict> conflicts = new ArrayList<>();
		int applied = 0;
		int alreadyApplied = 0;
		// This validation pass reads the world before any write, so two mutations on the same
		// position are both checked against the pre-batch state.
		for (BlockMutation mutation : mutations) {
			BlockState current = level.m_8055_(mutation.position());
			if (replacesUnbreakable(level, current, mutation)) {
				conflicts.add(conflict(mutation, current, "unbreakable block"));
				continue;
			}
			// A position passes if it already has the target block or still has the expected
			// source block; a null expected source lets any state pass.
			if (!matchesTarget(current, mutation.target())
					&& !matchesExpected(current, mutation.expectedSource()))
				conflicts.add(conflict(mutation, current));
		}
		// Any validation conflict rejects the batch with zero counts and nothing written.
		if (!conflicts.isEmpty())
			return new BatchResult(0, 0, List.copyOf(conflicts));

		try (var ignored = ScopedMutationContext.enter(jobId,
				level.m_46472_().m_135782_(), positions)) {
			// Conflicts can still arise here after validation, for example when an encounter
			// runtime refuses a write. Earlier writes in the batch are kept, so the result can mix
			// applied counts with conflicts.
			for (BlockMutation mutation : mutations) {
				MutationResult result = applyOne(level, jobId, mutation);
				if (result == MutationResult.APPLIED)
					applied++;
				else if (result == MutationResult.ALREADY_APPLIED)
					alreadyApplied++;
				else
					conflicts.add(conflict(mutation, level.m_8055_(mutation.position())));
			}
		}
		return new BatchResult(applied, alreadyApplied, List.copyOf(conflicts));
	}

	/**
	 * Reapplies the authoritative block shape at a position and notifies its neighbors.
	 */
	public static boolean settleNeighbors(ServerLevel level, UUID jobId, BlockPos position,
			boolean allowUnbreakable) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(jobId, "jobId");
		Objects.requireNonNull(position, "position");
		try (var ignored = ScopedMutationContext.enter(jobId,
				level.m_46472_().m_135782_(), List.of(position))) {
			BlockState current = level.m_8055_(position);
			// The state is recomputed from its neighbors' shapes. An unchanged result skips the
			// write, but the neighbors are still notified below.
			BlockState settled = Block.m_49931_(current, level, position);
			if (!current.equals(settled)) {
				// This mutation exists only to reuse the unbreakable check. A settled state of the
				// same block counts as matching the target, so only a change to a different block
				// on an unbreakable position is refused.
				var mutation = new BlockMutation(position, current, settled, null, allowUnbreakable);
				if (replacesUnbreakable(level, current, mutation))
					return false;
				boolean written = level.m_7731_(position, settled, UPDATE_FLAGS);
				// A false write result is accepted only when the position already holds exactly
				// the settled state.
				if (!written && !level.m_8055_(position).equals(settled))
					return false;
			}
			// The state is read again because the write may have left something other than
			// settled.
			BlockState authoritative = level.m_8055_(position);
			level.m_46672_(position, authoritative.m_60734_());
			level.m_7726_().m_7827_().m_7174_(position);
			return true;
		}
	}

	private static MutationResult applyOne(ServerLevel level, UUID jobId, BlockMutation mutation) {
		BlockState current = level.m_8055_(mutation.position());
		// Matching by block alone means a state that differs only in properties, such as the same
		// stairs facing another way, is left as it is and counted ALREADY_APPLIED. Its
		// block-entity data is still loaded.
		if (matchesTarget(current, mutation.target())) {
			applyBlockEntityNbt(level, mutation.position(), mutation.blockEntityNbt());
			// On this path the placeholder is judged from the expected source, because current is
			// already the target. The replacement is recorded with false here, while a fresh write
			// below records it with true.
			if (isPlaceholder(mutation.expectedSource()) && !isPlaceholder(mutation.target()))
				PrefabPlaceholderResync.recordReplacement(level, jobId, mutation.position(),
						mutation.target(), false);
			return MutationResult.ALREADY_APPLIED;
		}
		if (replacesUnbreakable(level, current, mutation))
			return MutationResult.CONFLICT;
		if (!matchesExpected(current, mutation.expectedSource()))
			return MutationResult.CONFLICT;
		// An encounter operation journals its write intent first and confirms the write after.
		PrefabJobRuntime runtime = PrefabJobRuntime.active();
		// A refusal from the active runtime's encounters stops this write and is reported as a
		// conflict.
		if (runtime != null && !runtime.encounters().beforeMutation(level, jobId, mutation))
			return MutationResult.CONFLICT;
		boolean written = level.m_7731_(mutation.position(), mutation.target(),
				UPDATE_FLAGS);
		// afterMutation receives the raw write result, even when a false result is later accepted
		// because the state already matches.
		if (runtime != null)
			runtime.encounters().afterMutation(level, jobId, mutation, written);
		BlockState afterWrite = level.m_8055_(mutation.position());
		if (!written && !afterWrite.equals(mutation.target()))
			return MutationResult.CONFLICT;
		applyBlockEntityNbt(level, mutation.position(), mutation.blockEntityNbt());
		if (isPlaceholder(current) && !isPlaceholder(mutation.target())) {
			// When the level holds a different block after the write than the target, that
			// mismatch is recorded before the replacement itself.
			if (afterWrite.m_60734_() != mutation.target().m_60734_())
				PrefabPlaceholderResync.recordPostWriteMismatch(level, jobId, mutation.position(),
						mutation.target(), afterWrite);
			PrefabPlaceholderResync.recordReplacement(level, jobId, mutation.position(),
					mutation.target(), true);
		}
		return MutationResult.APPLIED;
	}

	private static boolean matchesTarget(BlockState current, BlockState target) {
		// Two states match when they are equal or when they are the same block with different
		// properties.
		return current.equals(target) || current.m_60734_() == target.m_60734_();
	}

	private static boolean matchesExpected(BlockState current,
			@Nullable BlockState expected) {
		return expected == null || current.equals(expected) || current.m_60734_() == expected.m_60734_();
	}

	private static boolean isPlaceholder(@Nullable BlockState state) {
		return state != null && state.m_60734_() == ModBlocks.RETRACT_PLACEHOLDER.get();
	}

	private static boolean replacesUnbreakable(ServerLevel level, BlockState current,
			BlockMutation mutation) {
		// Overwriting the placeholder is always allowed, whatever its destroy speed.
		if (isPlaceholder(current))
			return false;
		return replacesUnbreakable(mutation.allowUnbreakable(),
				matchesTarget(current, mutation.target()),
				current.m_60800_(level, mutation.position()));
	}

	static boolean replacesUnbreakable(boolean allowUnbreakable, boolean targetMatches,
			float destroySpeed) {
		// A negative destroy speed marks the block as unbreakable. For example, allowUnbreakable
		// false, a non-matching target and speed -1.0 give true, while any speed of 0 or above
		// gives false.
		return !allowUnbreakable && !targetMatches && destroySpeed < 0.0F;
	}

	private static MutationConflict conflict(BlockMutation mutation, BlockState actual) {
		return conflict(mutation, actual, "state conflict");
	}

	private static MutationConflict conflict(BlockMutation mutation, BlockState actual,
			String detail) {
		return new MutationConflict(mutation.position(), actual, mutation.expectedSource(),
				mutation.target(), detail + ": current=" + actual + ", expected="
						+ mutation.expectedSource() + ", target=" + mutation.target());
	}

	private static void applyBlockEntityNbt(ServerLevel level, BlockPos position,
			@Nullable CompoundTag sourceNbt) {
		if (sourceNbt == null)
			return;
		BlockEntity blockEntity = level.m_7702_(position);
		// If the position has no block entity, the data is silently ignored.
		if (blockEntity == null)
			return;
		// The tag is copied and its x, y and z are rewritten to this position, so the loaded data
		// lands at the destination rather than at the source coordinates.
		CompoundTag nbt = sourceNbt.m_6426_();
		nbt.m_128405_("x", position.m_123341_());
		nbt.m_128405_("y", position.m_123342_());
		nbt.m_128405_("z", position.m_123343_());
		blockEntity.m_142466_(nbt);
		// After loading, the block entity is marked changed, and a block update with flag 2 sends
		// it to clients.
		blockEntity.m_6596_();
		level.m_7260_(position, level.m_8055_(position), level.m_8055_(position),
				2);
	}

	private enum MutationResult {
		APPLIED,
		ALREADY_APPLIED,
		CONFLICT
	}

	public record BlockMutation(BlockPos position, @Nullable BlockState expectedSource,
		BlockState target, @Nullable CompoundTag blockEntityNbt, boolean allowUnbreakable) {
		public BlockMutation(BlockPos position, @Nullable BlockState expectedSource,
				BlockState target, @Nullable CompoundTag blockEntityNbt) {
			// The four-argument form never permits replacing unbreakable blocks.
			this(position, expectedSource, target, blockEntityNbt, false);
		}

		public BlockMutation {
			Objects.requireNonNull(position, "position");
			Objects.requireNonNull(target, "target");
			// The tag is copied on the way in, and by the accessor below on the way out, so no
			// caller can change the record's stored tag.
			blockEntityNbt = blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
		}

		@Override
		@Nullable
		public CompoundTag blockEntityNbt() {
			return blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
		}
	}

	public record MutationConflict(BlockPos position, BlockState actual,
			@Nullable BlockState expected, BlockState target, String reason) {}

	public record BatchResult(int applied, int alreadyApplied,
			List<MutationConflict> conflicts) {
		public boolean successful() {
			// This is also true when every mutation was already applied and nothing was written.
			return conflicts.isEmpty();
		}
	}
}
