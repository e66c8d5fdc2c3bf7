/*
 * Holds one prefab retraction's full state as an immutable record and checks it on every
 * construction. Shorter constructors fill in defaults step by step and end in the canonical one:
 * lifecycle version 0, no current deployment, entity capture enabled, CURRENT_WORLD mode, the
 * normal profile, LIGHT tier and no all-entity capture. Each with-style method copies every
 * component and changes only its task position, phase, error or deployment. The compact
 * constructor checks each of those copies, so an invalid state change fails right away with
 * IllegalArgumentException.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The component order is the argument order of every chained constructor and copy method, so
 * adding or moving a component means changing all of them.
 */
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
    PrefabVisualTier visualTier,
    boolean captureAllEntities,
    ManifestRetractionMode mode,
    boolean captureDecorativeEntities,
    @Nullable DeploymentRecord currentDeployment,
    int lifecycleContractVersion
) {
    /**
     * Sets lifecycleContractVersion to 0, which allows a current deployment to be present or
     * absent.
     */
    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError, JobExecutionProfile executionProfile, PrefabVisualTier visualTier, boolean captureAllEntities,
        ManifestRetractionMode mode, boolean captureDecorativeEntities, @Nullable DeploymentRecord currentDeployment
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError, executionProfile, visualTier, captureAllEntities,
            mode, captureDecorativeEntities, currentDeployment, 0);
    }

    /**
     * Sets the current deployment to null, which together with version 0 always passes the
     * lifecycle check.
     */
    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError, JobExecutionProfile executionProfile, PrefabVisualTier visualTier, boolean captureAllEntities,
        ManifestRetractionMode mode, boolean captureDecorativeEntities
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError, executionProfile, visualTier,
            captureAllEntities, mode, captureDecorativeEntities, null);
    }

    /**
     * Turns decorative entity capture on, so passing captureAllEntities true still passes
     * validation.
     */
    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError, JobExecutionProfile executionProfile, PrefabVisualTier visualTier,
        boolean captureAllEntities, ManifestRetractionMode mode
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError,
            executionProfile, visualTier, captureAllEntities, mode, true);
    }

    /**
     * Defaults the mode to CURRENT_WORLD, which is neither the mode that allows a current
     * deployment nor the encounter mode.
     */
    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError, JobExecutionProfile executionProfile, PrefabVisualTier visualTier,
        boolean captureAllEntities
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError,
            executionProfile, visualTier, captureAllEntities, ManifestRetractionMode.CURRENT_WORLD);
    }

    /**
     * Uses the normal execution profile, LIGHT tier and no all-entity capture, then the defaults
     * of the shorter chain.
     */
    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase,
            lastError, JobExecutionProfile.normal(), PrefabVisualTier.LIGHT, false);
    }

    /**
     * Keeps the given profile but fixes the LIGHT tier and no all-entity capture.
     */
    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError, JobExecutionProfile executionProfile
    ) {
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError,
            executionProfile, PrefabVisualTier.LIGHT, false);
    }

    public ManifestRetractionRecord(
        UUID retractionId, UUID deploymentOperationId, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        int taskIndex, int cursor, int taskCount, SoulSettlement settlement, ManifestRetractionPhase phase,
        String lastError, JobExecutionProfile executionProfile, PrefabVisualTier visualTier
    ) {
        // Only captureAllEntities is defaulted here, to false.
        this(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError,
            executionProfile, visualTier, false);
    }

    public ManifestRetractionRecord {
        // Only versions 0 and 1 are accepted, and version 1 also needs a current deployment;
        // version 0 accepts either.
        if (lifecycleContractVersion < 0 || lifecycleContractVersion > 1
            || (lifecycleContractVersion == 1 && currentDeployment == null)) {
            throw new IllegalArgumentException("unsupported retraction lifecycle contract");
        }
        Objects.requireNonNull(retractionId);
        Objects.requireNonNull(deploymentOperationId);
        Objects.requireNonNull(blueprintId);
        Objects.requireNonNull(actorId);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(settlement);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(executionProfile);
        Objects.requireNonNull(visualTier);
        Objects.requireNonNull(mode);
        // A current deployment is allowed only in WHOLE_BOX_CURRENT_WORLD mode. It must also name
        // this retraction's deployment operation as its source and share its dimension.
        if (currentDeployment != null) {
            if (mode != ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                || !deploymentOperationId.equals(currentDeployment.sourceOperationId())
                || !dimension.equals(currentDeployment.dimension())) {
                throw new IllegalArgumentException("Current-world retraction source identity mismatch");
            }
        }
        // All-entity capture needs decorative capture on as well; false with true, and false with
        // false, both pass.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        // An encounter-owned retraction must have a settlement delta of exactly 0 and no
        // all-entity capture.
        if (mode == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN
            && (settlement.delta() != 0 || captureAllEntities)) {
            throw new IllegalArgumentException("Encounter retraction cannot capture or settle");
        }
        // taskIndex may equal taskCount, so 3 of 3 passes and 4 of 3 throws. The cursor has only a
        // lower bound, and taskCount 0 allows only taskIndex 0.
        if (taskIndex < 0 || cursor < 0 || taskCount < 0 || taskIndex > taskCount) throw new IllegalArgumentException();
        // A null error is stored as an empty string, so lastError is never null after
        // construction.
        lastError = Objects.requireNonNullElse(lastError, "");
    }

    /**
     * Keeps the lifecycle version. A null deployment fails under version 1, and any deployment
     * fails unless the mode and source identity checks pass.
     */
    public ManifestRetractionRecord withCurrentDeployment(DeploymentRecord deployment) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, phase, lastError, executionProfile, visualTier,
            captureAllEntities, mode, captureDecorativeEntities, deployment, lifecycleContractVersion);
    }

    /**
     * Besides moving the position, this sets the phase to APPLYING and clears the error. A task
     * past taskCount or a negative value throws.
     */
    public ManifestRetractionRecord progress(int task, int nextCursor) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            task, nextCursor, taskCount, settlement, ManifestRetractionPhase.APPLYING, "", executionProfile, visualTier,
            captureAllEntities, mode, captureDecorativeEntities, currentDeployment, lifecycleContractVersion);
    }

    /**
     * Changes only the phase and keeps any existing error text.
     */
    public ManifestRetractionRecord phase(ManifestRetractionPhase value) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, value, lastError, executionProfile, visualTier,
            captureAllEntities, mode, captureDecorativeEntities, currentDeployment, lifecycleContractVersion);
    }

    /**
     * Marks the record CONFLICTED with the given error; a null error becomes an empty string.
     */
    public ManifestRetractionRecord conflict(String error) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, ManifestRetractionPhase.CONFLICTED, error, executionProfile,
            visualTier, captureAllEntities, mode, captureDecorativeEntities, currentDeployment, lifecycleContractVersion);
    }

    /**
     * Marks the record FAILED, keeping the task position so the record still shows where it
     * stopped.
     */
    public ManifestRetractionRecord failed(String error) {
        return new ManifestRetractionRecord(retractionId, deploymentOperationId, blueprintId, actorId, dimension,
            taskIndex, cursor, taskCount, settlement, ManifestRetractionPhase.FAILED, error, executionProfile,
            visualTier, captureAllEntities, mode, captureDecorativeEntities, currentDeployment, lifecycleContractVersion);
    }
}
