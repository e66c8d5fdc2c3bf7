/*
 * Holds the state of one blueprint as an immutable record. The canonical constructor rejects any
 * mix of lifecycle, deployment data, active operation and structure reference that breaks the
 * state rules. Each transition method returns a new record whose revision is one higher.
 * BlueprintRegistrySavedData.compareAndSet needs that increase: the caller passes the old record's
 * revision as the expected value. The shorter constructors derive traits from the structure
 * through BlueprintTraits.infer.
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
        BlueprintTraits traits) {
    /**
     * Leaves activeOperationId null, so it works only for lifecycles other than DEPLOYING and
     * ROLLING_BACK; for those two the canonical constructor throws.
     */
    public BlueprintRecord(
            UUID blueprintId,
            BlueprintLifecycle lifecycle,
            StructureRef structure,
            String displayName,
            @Nullable UUID ownerId,
            @Nullable DeploymentRecord deployment,
            long revision) {
        this(blueprintId, lifecycle, structure, displayName, ownerId, deployment, revision, null, BlueprintTraits.infer(structure));
    }

    /**
     * Traits are inferred, so a Catalog structure gets PREFAB traits named after its template
     * path, and any other structure gets CAPTURED traits.
     */
    public BlueprintRecord(
            UUID blueprintId,
            BlueprintLifecycle lifecycle,
            StructureRef structure,
            String displayName,
            @Nullable UUID ownerId,
            @Nullable DeploymentRecord deployment,
            long revision,
            @Nullable UUID activeOperationId) {
        this(blueprintId, lifecycle, structure, displayName, ownerId, deployment, revision, activeOperationId, BlueprintTraits.infer(structure));
    }

    public BlueprintRecord {
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(lifecycle, "lifecycle");
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(traits, "traits");
        // Revision 0 is allowed; each transition adds one, so a new record at 0 reaches 3 after
        // three transitions.
        if (revision < 0) {
            throw new IllegalArgumentException("revision must be non-negative");
        }
        // DEPLOYED must carry deployment data and READY must carry none; DEPLOYING, ROLLING_BACK
        // and BROKEN accept either.
        if (lifecycle == BlueprintLifecycle.DEPLOYED && deployment == null) {
            throw new IllegalArgumentException("DEPLOYED blueprint requires deployment data");
        }
        if (lifecycle == BlueprintLifecycle.READY && deployment != null) {
            throw new IllegalArgumentException("READY blueprint cannot have deployment data");
        }
        // An operation id is present exactly when the lifecycle is DEPLOYING or ROLLING_BACK;
        // recoverReady checks it as the lock held by the running operation.
        if ((lifecycle == BlueprintLifecycle.DEPLOYING || lifecycle == BlueprintLifecycle.ROLLING_BACK) && activeOperationId == null) {
            throw new IllegalArgumentException(lifecycle + " blueprint requires active operation");
        }
        if (lifecycle != BlueprintLifecycle.DEPLOYING && lifecycle != BlueprintLifecycle.ROLLING_BACK && activeOperationId != null) {
            throw new IllegalArgumentException(lifecycle + " blueprint cannot retain active operation");
        }
        // A Missing structure is only valid while BROKEN, so withReadyStructure given a Missing
        // reference throws here.
        if (structure instanceof StructureRef.Missing && lifecycle != BlueprintLifecycle.BROKEN) {
            throw new IllegalArgumentException("Missing structure reference requires BROKEN lifecycle");
        }
    }

    /**
     * Moves to DEPLOYED from any lifecycle without a check, clears the operation and consumes the
     * first-deployment flag; revision 4 becomes 5.
     */
    public BlueprintRecord withDeployment(DeploymentRecord newDeployment) {
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.DEPLOYED, structure, displayName, ownerId, newDeployment, revision + 1, null, traits.consumeFirstDeployment());
    }

    /**
     * Drops any deployment data and the operation, returning to READY with the new structure.
     */
    public BlueprintRecord withReadyStructure(StructureRef newStructure) {
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.READY, newStructure, displayName, ownerId, null, revision + 1, null, traits);
    }

    /**
     * Keeps existing deployment data but clears the operation, so a DEPLOYING record stops holding
     * its lock.
     */
    public BlueprintRecord markBroken() {
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.BROKEN, structure, displayName, ownerId, deployment, revision + 1, null, traits);
    }

    /**
     * A null operationId passes this check but then fails the DEPLOYING rule in the constructor.
     */
    public BlueprintRecord beginDeployment(UUID operationId) {
        if (lifecycle != BlueprintLifecycle.READY) {
            throw new IllegalStateException("blueprint is not READY");
        }
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.DEPLOYING, structure, displayName, ownerId, null, revision + 1, operationId, traits);
    }

    /**
     * Keeps the same operation id, so the rollback stays tied to the deployment it undoes, and
     * drops deployment data.
     */
    public BlueprintRecord beginRollback() {
        if (lifecycle != BlueprintLifecycle.DEPLOYING || activeOperationId == null) {
            throw new IllegalStateException("blueprint is not DEPLOYING");
        }
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.ROLLING_BACK, structure, displayName, ownerId, null, revision + 1, activeOperationId, traits);
    }

    public BlueprintRecord recoverReady(UUID operationId) {
        // Objects.equals lets a null operationId match only a null stored id, which a DEPLOYING
        // record cannot have.
        if (lifecycle != BlueprintLifecycle.DEPLOYING || !Objects.equals(activeOperationId, operationId)) {
            throw new IllegalStateException("blueprint is not locked by the recovered operation");
        }
        return new BlueprintRecord(blueprintId, BlueprintLifecycle.READY, structure, displayName, ownerId, null, revision + 1, null, traits);
    }

    /**
     * Changes only the traits, yet still bumps the revision so concurrent writers detect the
     * change.
     */
    public BlueprintRecord withTraits(BlueprintTraits newTraits) {
        return new BlueprintRecord(blueprintId, lifecycle, structure, displayName, ownerId, deployment, revision + 1, activeOperationId, newTraits);
    }
}
