/*
 * An immutable description of one prefab job as the coordinator and its store hold it. It records
 * who started the job, which blueprint revision and region it targets, its current phase, its
 * progress cursors, its placement and settlement settings and any recorded conflicts. The compact
 * constructor enforces the required non-null fields and non-negative counters. Each with-method
 * builds a new record through that constructor, so the same checks apply to every change.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * result is the only nullable component. cursor tracks APPLYING progress, while quarantineCursor
 * tracks QUARANTINING progress and, for PREPARED DEPLOY jobs, deploy preparation progress.
 */
public record PrefabJobRecord(
        UUID jobId,
        UUID blueprintId,
        UUID actorId,
        JobType type,
        JobPhase phase,
        ResourceLocation dimension,
        BoundingBox bounds,
        StructureRef source,
        @Nullable StructureRef result,
        StructureTransform transform,
        long expectedBlueprintRevision,
        int quarantineCursor,
        int cursor,
        JobExecutionProfile executionProfile,
        BlockPlacementPolicy blockPlacementPolicy,
        SoulSettlement soulSettlement,
        List<JobConflict> conflicts
) {
    public PrefabJobRecord {
        Objects.requireNonNull(jobId, "jobId");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(blockPlacementPolicy, "blockPlacementPolicy");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        // List.copyOf makes conflicts an unmodifiable copy independent of the caller's list, and
        // it throws on a null list or a null element, so conflicts is required even though it has
        // no requireNonNull check.
        conflicts = List.copyOf(conflicts);
        // A revision of 0 and cursors of 0 are valid; only negative values are refused.
        if (expectedBlueprintRevision < 0L) {
            throw new IllegalArgumentException("expectedBlueprintRevision must be non-negative");
        }
        if (quarantineCursor < 0) {
            throw new IllegalArgumentException("quarantineCursor must be non-negative");
        }
        if (cursor < 0) {
            throw new IllegalArgumentException("cursor must be non-negative");
        }
    }

    /**
     * Only the phase changes; conflicts and both cursors carry over unchanged.
     */
    public PrefabJobRecord withPhase(JobPhase newPhase) {
        return new PrefabJobRecord(
                this.jobId,
                this.blueprintId,
                this.actorId,
                this.type,
                newPhase,
                this.dimension,
                this.bounds,
                this.source,
                this.result,
                this.transform,
                this.expectedBlueprintRevision,
                this.quarantineCursor,
                this.cursor,
                this.executionProfile,
                this.blockPlacementPolicy,
                this.soulSettlement,
                this.conflicts
        );
    }

    /**
     * Because this goes through the constructor, withCursor(-1) throws IllegalArgumentException
     * instead of storing a negative cursor.
     */
    public PrefabJobRecord withCursor(int newCursor) {
        return new PrefabJobRecord(
                this.jobId,
                this.blueprintId,
                this.actorId,
                this.type,
                this.phase,
                this.dimension,
                this.bounds,
                this.source,
                this.result,
                this.transform,
                this.expectedBlueprintRevision,
                this.quarantineCursor,
                newCursor,
                this.executionProfile,
                this.blockPlacementPolicy,
                this.soulSettlement,
                this.conflicts
        );
    }

    public PrefabJobRecord withQuarantineCursor(int newCursor) {
        return new PrefabJobRecord(
                this.jobId,
                this.blueprintId,
                this.actorId,
                this.type,
                this.phase,
                this.dimension,
                this.bounds,
                this.source,
                this.result,
                this.transform,
                this.expectedBlueprintRevision,
                newCursor,
                this.cursor,
                this.executionProfile,
                this.blockPlacementPolicy,
                this.soulSettlement,
                this.conflicts
        );
    }

    /**
     * Sets the phase and replaces the conflict list in one step, which is how jobs are marked
     * CONFLICTED; the constructor copies the new list.
     */
    public PrefabJobRecord withPhaseAndConflicts(JobPhase newPhase, List<JobConflict> newConflicts) {
        return new PrefabJobRecord(
                this.jobId,
                this.blueprintId,
                this.actorId,
                this.type,
                newPhase,
                this.dimension,
                this.bounds,
                this.source,
                this.result,
                this.transform,
                this.expectedBlueprintRevision,
                this.quarantineCursor,
                this.cursor,
                this.executionProfile,
                this.blockPlacementPolicy,
                this.soulSettlement,
                newConflicts
        );
    }
}
