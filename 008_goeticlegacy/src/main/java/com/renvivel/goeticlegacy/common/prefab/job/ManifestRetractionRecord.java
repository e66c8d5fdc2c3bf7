/*
 * Immutable progress record for a retraction job tied to a deployment operation. It holds the
 * current task index and the cursor within that task, the phase and last error, and options fixed
 * when the job began. The compact constructor rejects null fields and inconsistent option
 * combinations, and the shorter constructors fill in defaults through each other. progress, phase,
 * conflict and failed each return a copy that changes only position, phase or error, carrying
 * every option over unchanged.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record ManifestRetractionRecord(UUID retractionId, UUID deploymentOperationId, UUID blueprintId,
                                       UUID actorId, ResourceLocation dimension, int taskIndex, int cursor,
                                       int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
                                       String lastError, JobExecutionProfile executionProfile,
                                       PrefabVisualTier visualTier, boolean captureAllEntities,
                                       ManifestRetractionMode mode, boolean captureDecorativeEntities) {
    /**
     * Every constructor and copy method runs these checks, so no record can hold an invalid
     * combination.
     */
    public ManifestRetractionRecord {
        Objects.requireNonNull(retractionId); Objects.requireNonNull(deploymentOperationId);
        Objects.requireNonNull(blueprintId); Objects.requireNonNull(actorId);
        Objects.requireNonNull(dimension); Objects.requireNonNull(settlement);
        Objects.requireNonNull(phase); Objects.requireNonNull(executionProfile);
        Objects.requireNonNull(visualTier); Objects.requireNonNull(mode);
        // All-entity capture is only allowed together with decorative capture: true with false is
        // rejected, while false with true is accepted.
        if (captureAllEntities && !captureDecorativeEntities)
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        // In encounter-owned mode the settlement delta must be zero and all-entity capture must be
        // off.
        if (mode == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
                && (settlement.delta() != 0 || captureAllEntities))
            throw new IllegalArgumentException("Encounter retraction cannot capture or settle");
        // taskIndex may equal taskCount, so taskCount 3 allows indexes 0 to 3, and taskCount 0
        // allows only 0. The cursor has only a lower bound. Violations throw with no message.
        if (taskIndex < 0 || cursor < 0 || taskCount < 0 || taskIndex > taskCount)
            throw new IllegalArgumentException();
        // Reassigning the parameter before the fields are set stores a null error as "", so
        // readers never see null here.
        lastError = java.util.Objects.requireNonNullElse(lastError, "");
    }
    /**
     * Defaults the mode to CURRENT_WORLD.
     */
    public ManifestRetractionRecord(UUID retractionId, UUID deploymentOperationId, UUID blueprintId,
                                    UUID actorId, ResourceLocation dimension, int taskIndex, int cursor,
                                    int taskCount, SoulSettlement settlement,
                                    ManifestRetractionPhase phase, String lastError,
                                    JobExecutionProfile executionProfile, PrefabVisualTier visualTier,
                                    boolean captureAllEntities) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension, taskIndex, cursor,
                taskCount, settlement, phase, lastError, executionProfile, visualTier,
                captureAllEntities, ManifestRetractionMode.CURRENT_WORLD);
    }
    /**
     * Defaults decorative-entity capture to true, which keeps any all-entity setting valid.
     */
    public ManifestRetractionRecord(UUID retractionId, UUID deploymentOperationId, UUID blueprintId,
                                    UUID actorId, ResourceLocation dimension, int taskIndex, int cursor,
                                    int taskCount, SoulSettlement settlement,
                                    ManifestRetractionPhase phase, String lastError,
                                    JobExecutionProfile executionProfile,
                                    PrefabVisualTier visualTier, boolean captureAllEntities,
                                    ManifestRetractionMode mode) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension, taskIndex, cursor,
                taskCount, settlement, phase, lastError, executionProfile, visualTier,
                captureAllEntities, mode, true);
    }
    /**
     * Uses the normal profile, the LIGHT tier and no all-entity capture; through the chain this
     * also means CURRENT_WORLD mode and decorative capture on.
     */
    public ManifestRetractionRecord(UUID retractionId, UUID deploymentOperationId, UUID blueprintId,
                                    UUID actorId, ResourceLocation dimension, int taskIndex, int cursor,
                                    int taskCount, SoulSettlement settlement,
                                    ManifestRetractionPhase phase, String lastError) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension, taskIndex, cursor,
                taskCount, settlement, phase, lastError, JobExecutionProfile.normal(), PrefabVisualTier.LIGHT, false);
    }
    /**
     * Keeps the given profile, with LIGHT tier and no all-entity capture.
     */
    public ManifestRetractionRecord(UUID retractionId, UUID deploymentOperationId, UUID blueprintId,
                                    UUID actorId, ResourceLocation dimension, int taskIndex, int cursor,
                                    int taskCount, SoulSettlement settlement,
                                    ManifestRetractionPhase phase, String lastError,
                                    JobExecutionProfile executionProfile) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension, taskIndex, cursor,
                taskCount, settlement, phase, lastError, executionProfile, PrefabVisualTier.LIGHT, false);
    }
    /**
     * Same chain as above, but with the given tier.
     */
    public ManifestRetractionRecord(UUID retractionId, UUID deploymentOperationId, UUID blueprintId,
                                    UUID actorId, ResourceLocation dimension, int taskIndex, int cursor,
                                    int taskCount, SoulSettlement settlement,
                                    ManifestRetractionPhase phase, String lastError,
                                    JobExecutionProfile executionProfile, PrefabVisualTier visualTier) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension, taskIndex, cursor,
                taskCount, settlement, phase, lastError, executionProfile, visualTier, false);
    }

    /**
     * Moves to APPLYING and clears lastError. The new index is only checked against taskCount, so
     * progress(taskCount, 0) passes but taskCount plus one throws.
     */
    public ManifestRetractionRecord progress(int task, int nextCursor) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId,
                dimension, task, nextCursor, taskCount, settlement, ManifestRetractionPhase.APPLYING,
                "", executionProfile, visualTier, captureAllEntities, mode, captureDecorativeEntities);
    }
    /**
     * Keeps lastError, unlike progress.
     */
    public ManifestRetractionRecord phase(ManifestRetractionPhase value) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId,
                dimension, taskIndex, cursor, taskCount, settlement, value, lastError, executionProfile,
                visualTier, captureAllEntities, mode, captureDecorativeEntities);
    }
    /**
     * Stores the error with CONFLICTED, keeping the position so the job can be resumed from it; a
     * null error becomes "".
     */
    public ManifestRetractionRecord conflict(String error) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId,
                dimension, taskIndex, cursor, taskCount, settlement,
                ManifestRetractionPhase.CONFLICTED, error, executionProfile, visualTier, captureAllEntities,
                mode, captureDecorativeEntities);
    }
    /**
     * Like conflict, but the phase is FAILED.
     */
    public ManifestRetractionRecord failed(String error) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId,
                dimension, taskIndex, cursor, taskCount, settlement, ManifestRetractionPhase.FAILED, error,
                executionProfile, visualTier, captureAllEntities, mode, captureDecorativeEntities);
    }
}
