/*
 * Immutable blueprint record whose compact constructor ties lifecycle, deployment data, active
 * operation id and structure reference into one consistent state. Transition methods build a new
 * record with the revision raised by one, which fits the registry's compare-and-set update.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

public record BlueprintRecord(
        UUID blueprintId,
        BlueprintLifecycle lifecycle,
        StructureRef structure,
        String displayName,
        @Nullable UUID ownerId,
        @Nullable DeploymentRecord deployment,
        long revision,
        @Nullable UUID activeOperationId,
        BlueprintTraits traits
) {
    /**
     * Shorthand for a record with no active operation, with traits inferred from the structure.
     */
    public BlueprintRecord(
            UUID blueprintId,
            BlueprintLifecycle lifecycle,
            StructureRef structure,
            String displayName,
            @Nullable UUID ownerId,
            @Nullable DeploymentRecord deployment,
            long revision
    ) {
        this(blueprintId, lifecycle, structure, displayName, ownerId, deployment, revision,
                null, BlueprintTraits.infer(structure));
    }

    /**
     * Same as above, but keeps an operation id for records in DEPLOYING or ROLLING_BACK.
     */
    public BlueprintRecord(
            UUID blueprintId,
            BlueprintLifecycle lifecycle,
            StructureRef structure,
            String displayName,
            @Nullable UUID ownerId,
            @Nullable DeploymentRecord deployment,
            long revision,
            @Nullable UUID activeOperationId
    ) {
        this(blueprintId, lifecycle, structure, displayName, ownerId, deployment, revision,
                activeOperationId, BlueprintTraits.infer(structure));
    }

    public BlueprintRecord {
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(lifecycle, "lifecycle");
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(traits, "traits");
        if (revision < 0) {
            throw new IllegalArgumentException("revision must be non-negative");
        }
        // Deployment data must exist exactly when the lifecycle is DEPLOYED or another lifecycle
        // that allows it; READY must have none.
        if (lifecycle == BlueprintLifecycle.DEPLOYED && deployment == null) {
            throw new IllegalArgumentException("DEPLOYED blueprint requires deployment data");
        }
        if (lifecycle == BlueprintLifecycle.READY && deployment != null) {
            throw new IllegalArgumentException("READY blueprint cannot have deployment data");
        }
        // An operation id must be present only while DEPLOYING or ROLLING_BACK, so every
        // transition out of those states must clear it.
        if ((lifecycle == BlueprintLifecycle.DEPLOYING || lifecycle == BlueprintLifecycle.ROLLING_BACK)
                && activeOperationId == null) {
            throw new IllegalArgumentException(lifecycle + " blueprint requires active operation");
        }
        if (lifecycle != BlueprintLifecycle.DEPLOYING
                && lifecycle != BlueprintLifecycle.ROLLING_BACK
                && activeOperationId != null) {
            throw new IllegalArgumentException(lifecycle + " blueprint cannot retain active operation");
        }
        // A missing structure is allowed only in BROKEN records, so any transition that keeps such
        // a structure must lead to BROKEN.
        if (structure instanceof StructureRef.Missing && lifecycle != BlueprintLifecycle.BROKEN) {
            throw new IllegalArgumentException("Missing structure reference requires BROKEN lifecycle");
        }
    }

    /**
     * Works from any lifecycle and clears the operation id. Traits mark the first deployment as
     * used.
     */
    public BlueprintRecord withDeployment(DeploymentRecord newDeployment) {
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.DEPLOYED, structure, displayName,
                ownerId, newDeployment, revision + 1L, null, traits.consumeFirstDeployment());
    }

    /**
     * Clears deployment data and the operation id, as READY requires.
     */
    public BlueprintRecord withReadyStructure(StructureRef newStructure) {
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.READY, newStructure, displayName,
                ownerId, null, revision + 1L, null, traits);
    }

    /**
     * Keeps any deployment data but drops the operation id, so a blueprint locked by an operation
     * can still be marked broken.
     */
    public BlueprintRecord markBroken() {
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.BROKEN, structure, displayName,
                ownerId, deployment, revision + 1L, null, traits);
    }

    /**
     * Locks a READY blueprint with the given operation. For example, revision 5 becomes 6, and the
     * caller submits 6 with expectedRevision 5.
     */
    public BlueprintRecord beginDeployment(UUID operationId) {
        if (lifecycle != BlueprintLifecycle.READY) {
            throw new IllegalStateException("blueprint is not READY");
        }
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.DEPLOYING, structure, displayName,
                ownerId, null, revision + 1L, operationId, traits);
    }

    /**
     * Keeps the same operation id, so recoverReady must later be called with that id.
     */
    public BlueprintRecord beginRollback() {
        if (lifecycle != BlueprintLifecycle.DEPLOYING || activeOperationId == null) {
            throw new IllegalStateException("blueprint is not DEPLOYING");
        }
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.ROLLING_BACK, structure, displayName,
                ownerId, null, revision + 1L, activeOperationId, traits);
    }

    /**
     * Only the operation that holds the lock can return the blueprint to READY; any other id
     * throws.
     */
    public BlueprintRecord recoverReady(UUID operationId) {
        if ((lifecycle != BlueprintLifecycle.DEPLOYING && lifecycle != BlueprintLifecycle.ROLLING_BACK)
                || !java.util.Objects.equals(activeOperationId, operationId)) {
            throw new IllegalStateException("blueprint is not locked by the recovered operation");
        }
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.READY, structure, displayName,
                ownerId, null, revision + 1L, null, traits);
    }

    /**
     * Changes nothing but traits and revision, so the lifecycle rules are checked again unchanged.
     */
    public BlueprintRecord withTraits(BlueprintTraits newTraits) {
        return new BlueprintRecord(blueprintId, lifecycle, structure, displayName, ownerId, deployment,
                revision + 1L, activeOperationId, newTraits);
    }

    public BlueprintRecord withDisplayName(String name) {
        // Uses the same name rules as construction designs, so the name is stripped and limited to
        // 256 characters.
        name = ConstructionDesignRecord.validateName(name);
        return new BlueprintRecord(blueprintId, lifecycle, structure, name, ownerId, deployment,
                revision + 1L, activeOperationId, traits);
    }
}
