/*
 * Immutable snapshot of one prefab job: identity, target dimension and bounds, source and optional
 * result structure, transform, progress cursors, placement and settlement settings, conflicts and
 * entity capture flags. The canonical constructor rejects nulls in required fields and negative
 * revisions or cursors, and it copies the conflict list. The shorter constructors fill in capture
 * defaults. Phase and progress changes come from the with-methods, each returning a new record
 * that differs in one or two fields, and forceStopped turns a job into a FAILED record carrying a
 * single conflict.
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
    List<JobConflict> conflicts,
    boolean captureAllEntities,
    boolean captureDecorativeEntities
) {
    /**
     * Result is the only component allowed to be null. Conflicts has no explicit null check, but
     * List.copyOf throws on a null list or null elements, and the copy keeps later changes to the
     * caller's list out of the record.
     */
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
        conflicts = List.copyOf(conflicts);
        // The revision and both cursors may be zero but never negative; no upper bound is checked
        // against the bounds or the source size.
        if (expectedBlueprintRevision < 0) {
            throw new IllegalArgumentException("expectedBlueprintRevision must be non-negative");
        }
        if (quarantineCursor < 0) {
            throw new IllegalArgumentException("quarantineCursor must be non-negative");
        }
        if (cursor < 0) {
            throw new IllegalArgumentException("cursor must be non-negative");
        }
        // Of the four flag combinations, only captureAllEntities true with
        // captureDecorativeEntities false is rejected.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
    }

    /**
     * Overload without the decorative flag sets it to true, so any value of captureAllEntities
     * passes validation.
     */
    public PrefabJobRecord(
            UUID jobId, UUID blueprintId, UUID actorId, JobType type, JobPhase phase,
            ResourceLocation dimension, BoundingBox bounds, StructureRef source,
            @Nullable StructureRef result, StructureTransform transform,
            long expectedBlueprintRevision, int quarantineCursor, int cursor,
            JobExecutionProfile executionProfile,
            BlockPlacementPolicy blockPlacementPolicy, SoulSettlement soulSettlement,
            List<JobConflict> conflicts, boolean captureAllEntities
    ) {
        this(jobId, blueprintId, actorId, type, phase, dimension, bounds,
                source, result, transform, expectedBlueprintRevision, quarantineCursor,
                cursor, executionProfile, blockPlacementPolicy, soulSettlement,
                conflicts, captureAllEntities, true
        );
    }

    /**
     * Overload without either capture flag passes captureAllEntities as false, and the next
     * overload then sets decorative capture to true.
     */
    public PrefabJobRecord(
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
        this(
                jobId, blueprintId, actorId, type, phase, dimension, bounds,
                source, result, transform, expectedBlueprintRevision, quarantineCursor,
                cursor, executionProfile, blockPlacementPolicy, soulSettlement,
                conflicts, false
        );
    }

    /**
     * Each with-method passes every other component through unchanged, so the constructor checks
     * run again on the new record; for example, a negative cursor throws here.
     */
    public PrefabJobRecord withPhase(JobPhase newPhase) {
        return new PrefabJobRecord(
                jobId, blueprintId, actorId, type, newPhase, dimension, bounds,
                source, result, transform, expectedBlueprintRevision, quarantineCursor,
                cursor, executionProfile, blockPlacementPolicy, soulSettlement,
                conflicts, captureAllEntities, captureDecorativeEntities
        );
    }

    public PrefabJobRecord withCursor(int newCursor) {
        return new PrefabJobRecord(
                jobId, blueprintId, actorId, type, phase, dimension, bounds,
                source, result, transform, expectedBlueprintRevision, quarantineCursor,
                newCursor, executionProfile, blockPlacementPolicy, soulSettlement,
                conflicts, captureAllEntities, captureDecorativeEntities
        );
    }

    /**
     * Replaces only the quarantine cursor; the main cursor is kept.
     */
    public PrefabJobRecord withQuarantineCursor(int newCursor) {
        return new PrefabJobRecord(
                jobId, blueprintId, actorId, type, phase, dimension, bounds,
                source, result, transform, expectedBlueprintRevision, newCursor,
                cursor, executionProfile, blockPlacementPolicy, soulSettlement,
                conflicts, captureAllEntities, captureDecorativeEntities
        );
    }

    /**
     * The new conflict list is copied by the constructor, just like the original.
     */
    public PrefabJobRecord withPhaseAndConflicts(
            JobPhase newPhase, List<JobConflict> newConflicts
    ) {
        return new PrefabJobRecord(
                jobId, blueprintId, actorId, type, newPhase, dimension, bounds,
                source, result, transform, expectedBlueprintRevision, quarantineCursor,
                cursor, executionProfile, blockPlacementPolicy, soulSettlement,
                newConflicts, captureAllEntities, captureDecorativeEntities
        );
    }

    /**
     * Moves the job to FAILED and replaces all conflicts with one entry at the position that
     * bounds.m_162394_() returns, carrying the given reason.
     */
    public PrefabJobRecord forceStopped(boolean preserveSettlement, String reason) {
        // Unless the settlement is preserved, the stopped record keeps the settlement id but puts
        // 0 in place of its value.
        SoulSettlement stoppedSettlement = preserveSettlement
                ? soulSettlement
                : new SoulSettlement(soulSettlement.settlementId(), 0);
        return new PrefabJobRecord(
                jobId, blueprintId, actorId, type, JobPhase.FAILED, dimension,
                bounds, source, result, transform, expectedBlueprintRevision,
                quarantineCursor, cursor, executionProfile, blockPlacementPolicy,
                stoppedSettlement, List.of(new JobConflict(bounds.m_162394_(), reason)),
                captureAllEntities, captureDecorativeEntities
        );
    }
}
