package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs one budgeted batch of a legacy removal in one of two modes. In quarantine mode each planned
 * source block becomes the retract placeholder; in the other mode each placeholder becomes the
 * default state of Blocks.f_50016_. Each mode keeps its own cursor into plan.blocks(), persisted
 * through the coordinator. A Wait stops the batch but keeps its progress, while a conflict marks
 * the job conflicted with the cursor left on the offending block.
 */
final class LegacyRemovalStep {
    record Result(PrefabJobRecord job, boolean finished, boolean conflicted, String waitReason) {
    }

    static Result run(ServerLevel level, PrefabJobRecord job, PlacementPlan plan,
                      PrefabJobCoordinator coordinator, int budget, boolean quarantine) throws IOException {
        int start = Math.min(quarantine ? job.quarantineCursor() : job.cursor(), plan.blocks().size());
        int cursor = start;
        // At least one block is attempted even with a budget of 0 or less. Long arithmetic stops
        // start plus a budget of Integer.MAX_VALUE from wrapping below the plan size.
        int end = (int) Math.min(plan.blocks().size(), (long) start + Math.max(1, budget));
        BlockState placeholder = ModBlocks.RETRACT_PLACEHOLDER.get().m_49966_();
        try {
            for (; cursor < end; cursor++) {
                PlannedBlock block = plan.blocks().get(cursor);
                BlockPos pos = block.worldPos();
                LegacyPrefabAccess.removal(job.actorId(), level, pos);
                BlockState current = level.m_8055_(pos);
                // A block already in this mode's target form is skipped, so a rerun after a
                // partial batch is harmless.
                if ((quarantine && current.m_60713_(placeholder.m_60734_()))
                        || (!quarantine && current.m_60795_())) {
                    continue;
                }
                // Any block entity present, or in quarantine a planned block carrying NBT, stops
                // at this block; persisting the cursor at that index means the block is not
                // passed.
                if (level.m_7702_(pos) != null || (quarantine && block.blockEntityNbt() != null)) {
                    return conflict(coordinator, persist(coordinator, job, cursor, quarantine), pos,
                            "Expected frozen source; live container requires reconciliation");
                }
                // Quarantine requires the exact planned state; the clearing mode accepts only the
                // placeholder block.
                if (quarantine ? !current.equals(block.state())
                        : !current.m_60713_(placeholder.m_60734_())) {
                    return conflict(coordinator, persist(coordinator, job, cursor, quarantine), pos,
                            "Foreign block replaced legacy removal source");
                }
                BlockState target = quarantine ? placeholder : Blocks.f_50016_.m_49966_();
                var result = PrefabWorldMutator.apply(level, job.jobId(), List.of(
                        new PrefabWorldMutator.BlockMutation(pos, current, target, null)));
                // The write is confirmed by reading the block back, not only by the mutator's
                // result.
                if (!result.successful() || !level.m_8055_(pos).equals(target)) {
                    return conflict(coordinator, persist(coordinator, job, cursor, quarantine), pos,
                            "Legacy removal write was not confirmed; retain snapshot");
                }
            }
        } catch (LegacyPrefabAccess.Wait wait) {
            return new Result(persist(coordinator, job, cursor, quarantine), false, false,
                    wait.getMessage());
        }
        job = persist(coordinator, job, cursor, quarantine);
        // Finished when the cursor reaches the plan size, including when a stored cursor already
        // lies past the end.
        return new Result(job, cursor == plan.blocks().size(), false, "");
    }

    private static PrefabJobRecord persist(PrefabJobCoordinator coordinator, PrefabJobRecord job,
                                           int cursor, boolean quarantine) throws IOException {
        // Skips the coordinator write when the cursor did not move, returning the same job record.
        if (cursor == (quarantine ? job.quarantineCursor() : job.cursor())) {
            return job;
        }
        return quarantine
                ? coordinator.updateQuarantineCursor(job.jobId(), cursor)
                : coordinator.updateCursor(job.jobId(), cursor);
    }

    private static Result conflict(PrefabJobCoordinator coordinator, PrefabJobRecord job,
                                   BlockPos pos, String reason) throws IOException {
        return new Result(coordinator.markConflicted(job.jobId(),
                List.of(new JobConflict(pos, reason))), false, true, "");
    }

    private LegacyRemovalStep() {
    }
}
