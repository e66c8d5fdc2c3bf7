/*
 * Immutable record of a deployment retraction's progress: the task and cursor it has reached, its
 * phase and its last error, along with its identity, settlement, execution profile and visual
 * tier. Every transition method returns a copy that changes only progress, phase or error and goes
 * through the checking constructor again.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Durable progress record for retracting a deployment. */
public record ManifestRetractionRecord(
        UUID retractionId,
        UUID deploymentOperationId,
        UUID blueprintId,
        UUID actorId,
        ResourceLocation dimension,
        int taskIndex,
        int cursor,
        int taskCount,
        SoulSettlement settlement,
        ManifestRetractionPhase phase,
        String lastError,
        JobExecutionProfile executionProfile,
        PrefabVisualTier visualTier
) {
    /**
     * Every reference except lastError must be non-null, and a null lastError becomes the empty
     * string. taskIndex may equal taskCount, so a taskCount of 4 allows indices 0 to 4 and a
     * taskCount of 0 allows only 0. Negative values throw IllegalArgumentException without a
     * message.
     */
    public ManifestRetractionRecord {
        Objects.requireNonNull(retractionId);
        Objects.requireNonNull(deploymentOperationId);
        Objects.requireNonNull(blueprintId);
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(settlement);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(executionProfile);
        Objects.requireNonNull(visualTier);
        if (taskIndex < 0 || cursor < 0 || taskCount < 0 || taskIndex > taskCount) {
            throw new IllegalArgumentException();
        }
        lastError = Objects.requireNonNullElse(lastError, "");
    }

    /**
     * Defaults to the normal execution profile and the LIGHT visual tier.
     */
    public ManifestRetractionRecord(
            UUID retractionId,
            UUID deploymentOperationId,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            int taskIndex,
            int cursor,
            int taskCount,
            SoulSettlement settlement,
            ManifestRetractionPhase phase,
            String lastError
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
                taskIndex, cursor, taskCount, settlement, phase, lastError,
                JobExecutionProfile.normal(), PrefabVisualTier.LIGHT);
    }

    /**
     * Keeps the given profile and defaults the tier to LIGHT.
     */
    public ManifestRetractionRecord(
            UUID retractionId,
            UUID deploymentOperationId,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            int taskIndex,
            int cursor,
            int taskCount,
            SoulSettlement settlement,
            ManifestRetractionPhase phase,
            String lastError,
            JobExecutionProfile executionProfile
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
                taskIndex, cursor, taskCount, settlement, phase, lastError,
                executionProfile, PrefabVisualTier.LIGHT);
    }

    /**
     * Forces APPLYING and clears lastError. A task index past taskCount, or a negative cursor,
     * throws from the constructor.
     */
    public ManifestRetractionRecord progress(int task, int nextCursor) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId,
                actorId, dimension, task, nextCursor, taskCount, settlement,
                ManifestRetractionPhase.APPLYING, "", executionProfile, visualTier);
    }

    /**
     * Keeps lastError, so an error survives a plain phase change.
     */
    public ManifestRetractionRecord phase(ManifestRetractionPhase value) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId,
                actorId, dimension, taskIndex, cursor, taskCount, settlement, value,
                lastError, executionProfile, visualTier);
    }

    /**
     * Sets the terminal CONFLICTED phase while keeping the task and cursor. A null error is stored
     * as the empty string.
     */
    public ManifestRetractionRecord conflict(String error) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId,
                actorId, dimension, taskIndex, cursor, taskCount, settlement,
                ManifestRetractionPhase.CONFLICTED, error, executionProfile, visualTier);
    }

    /**
     * Same as conflict but sets FAILED, which is also terminal.
     */
    public ManifestRetractionRecord failed(String error) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId,
                actorId, dimension, taskIndex, cursor, taskCount, settlement,
                ManifestRetractionPhase.FAILED, error, executionProfile, visualTier);
    }
}
