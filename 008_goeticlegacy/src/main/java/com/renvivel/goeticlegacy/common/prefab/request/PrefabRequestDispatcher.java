/*
 * Checks player and system requests for prefab deploy, create (capture and remove), retract,
 * rollback and copy, then routes them into the shared job runtime. The runtime is the only state
 * the dispatcher holds. Most entry points first check the request context against the actor. They
 * then look for an earlier record under the same request id, operation key or blueprint id. A
 * record that matches is returned or driven forward, and one that differs raises IOException, so
 * repeated requests are idempotent. New work must pass server policy gates, blueprint revision and
 * lifecycle checks, and soul energy checks. Successful submissions are remembered in the actor's
 * blueprint history.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintHistory;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.JobType;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionMode;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabDeploymentService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.RetractJobPreparer;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlementLedger;
import com.renvivel.goeticlegacy.common.prefab.storage.ConstructionTransactionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.CaptureManager;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Keeps no state of its own beyond the runtime. Every decision is read at call time from the
 * runtime's journals and from the blueprint registry of the level involved.
 */
public final class PrefabRequestDispatcher {
    /**
     * Supplies the operation journal, job coordinator, blob store, settlement ledger, retraction
     * records and world root for every submission path.
     */
    private final PrefabJobRuntime runtime;

    public PrefabRequestDispatcher(PrefabJobRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Player DEPLOY entry point. A repeat of a known operation key returns or resumes the stored
     * operation, and it is not added to history a second time.
     */
    public DeploymentOperationRecord submit(ServerPlayer actor, DeployRequest request) throws IOException {
        validateActor(actor, request.context());
        // This must be read before submitDeploy, because a successful submission stores the key
        // and a later lookup would always find it.
        boolean fresh = this.runtime.operations().getByKey(request.operationKey()) == null;
        DeploymentOperationRecord result = submitDeploy(actor, actor.m_284548_(), request, false);
        if (fresh) {
            BlueprintHistory.remember(actor, request.blueprintId());
        }
        return result;
    }

    /**
     * Deploys against a construction reservation stored under the request id. The stored
     * transaction must agree with the request. Passing reservedConstruction as true skips the
     * placement policy gate that ordinary player deploys must pass.
     */
    public DeploymentOperationRecord submitReservedConstruction(ServerPlayer actor, DeployRequest request) throws IOException {
        validateActor(actor, request.context());
        CompoundTag tx = new ConstructionTransactionStore(this.runtime.worldRoot()).load(request.requestId());
        if (!ReservedConstructionAdmission.matches(tx, request)) {
            throw new IllegalStateException("construction reservation does not match deployment");
        }
        // Version 3 transactions also pin the blueprint. For example, a transaction saved at
        // revision 4 fails here once the registry record has moved to revision 5, or when it
        // points at a different manifest name.
        if (tx.m_128451_("Version") == 3) {
            BlueprintRecord carrier = BlueprintRegistrySavedData.get(actor.m_284548_()).get(request.blueprintId());
            if (carrier == null || carrier.revision() != tx.m_128454_("BlueprintRevision") || !carrier.structure().equals(new com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef.Manifest(tx.m_128461_("Manifest")))) {
                throw new IllegalStateException("construction reservation manifest or revision changed");
            }
        }
        return submitDeploy(actor, actor.m_284548_(), request, false, true);
    }

    /**
     * System path. It does not call validateActor. It checks the actor id and that the request
     * dimension equals the given target level, which may be a different level from the actor's
     * own. It also skips the placement policy gate.
     */
    public DeploymentOperationRecord submitSystem(ServerPlayer actor, ServerLevel targetLevel, DeployRequest request) throws IOException {
        if (!request.actorId().equals(actor.m_20148_())) {
            throw new IllegalArgumentException("request actor does not match submitting actor");
        }
        if (!request.context().dimension().equals(targetLevel.m_46472_().m_135782_())) {
            throw new IllegalArgumentException("request dimension does not match target dimension");
        }
        return submitDeploy(actor, targetLevel, request, true);
    }

    private DeploymentOperationRecord submitDeploy(ServerPlayer actor, ServerLevel targetLevel, DeployRequest request, boolean systemRequest) throws IOException {
        return submitDeploy(actor, targetLevel, request, systemRequest, false);
    }

    /**
     * Scans every stored operation for the same operation key. If every listed field of the stored
     * operation equals the request, that operation is reused. Any difference raises IOException,
     * so one key can never stand for two different deployments.
     */
    private DeploymentOperationRecord submitDeploy(ServerPlayer actor, ServerLevel targetLevel, DeployRequest request, boolean systemRequest, boolean reservedConstruction) throws IOException {
        DeploymentOperationRecord duplicate = this.runtime.operations().all().stream().filter(operation -> operation.operationKey().equals(request.operationKey())).findFirst().orElse(null);
        if (duplicate != null) {
            if (duplicate.actorId().equals(request.actorId()) && duplicate.blueprintId().equals(request.blueprintId()) && duplicate.dimension().equals(request.context().dimension()) && duplicate.transform().origin().equals(request.origin()) && duplicate.transform().placementRotation() == request.placementRotation() && duplicate.transform().selfRotation() == request.selfRotation() && duplicate.transform().mirror() == request.mirror() && duplicate.blockPlacementPolicy() == request.blockPlacementPolicy() && duplicate.executionProfile().equals(request.executionProfile()) && duplicate.soulSettlement().equals(request.soulSettlement()) && duplicate.consumeOneUse() == request.consumeOneUse() && duplicate.visualTier() == request.visualTier() && duplicate.visualTheme().equals(request.visualTheme())) {
                // A terminal operation is returned unchanged. A non-terminal one goes through
                // resumeDeployment, which prepares it again from its stored fields and repeats the
                // lock, permission and payment steps.
                return duplicate.phase().terminal() ? duplicate : resumeDeployment(actor, targetLevel, request, duplicate);
            }
            throw new IOException("request identity collides with a different deployment");
        }
        // Only plain player deploys are held to the placement policy. System and
        // reserved-construction deploys bypass it.
        if (!systemRequest && !reservedConstruction) {
            PrefabServerPolicy.requirePlacement(request.blockPlacementPolicy());
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(targetLevel);
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null) {
            throw new IllegalStateException("blueprint does not exist");
        }
        // The request carries the revision the caller saw. Any edit to the blueprint since then
        // rejects the deploy, so it cannot place a structure the caller never reviewed.
        if (record.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException("blueprint revision changed before DEPLOY submission");
        }
        if (record.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException("blueprint is not READY: " + record.lifecycle());
        }
        PrefabDeploymentService service = new PrefabDeploymentService(this.runtime);
        // The system path hands the explicit target level to the service, while the player path
        // does not. In both cases only the operation record from the service result is returned.
        return (systemRequest ? service.submitSystem(actor, targetLevel, registry, record, request) : service.submit(actor, registry, record, request)).operation();
    }

    /**
     * CREATE entry point: captures a region into a new blueprint and removes it, as a
     * CAPTURE_REMOVE job keyed by the request id.
     */
    public PrefabJobRecord submit(ServerPlayer actor, CreateRequest request) throws IOException {
        validateActor(actor, request.context());
        validateCaptureMode(actor, request.captureAllEntities());
        validateCaptureBounds(actor, request.min(), request.max());
        PrefabJobRecord duplicate = this.runtime.coordinator().get(request.requestId());
        if (duplicate != null) {
            // A duplicate counts as the same request only if its type, actor, blueprint,
            // dimension, exact bounds, profile, entity mode, settlement and stored capture
            // metadata all match.
            if (duplicate.type() == JobType.CAPTURE_REMOVE && duplicate.actorId().equals(request.actorId()) && duplicate.blueprintId().equals(request.blueprintId()) && duplicate.dimension().equals(request.context().dimension()) && sameBounds(duplicate, request) && duplicate.executionProfile().equals(request.executionProfile()) && duplicate.captureAllEntities() == request.captureAllEntities() && duplicate.soulSettlement().equals(request.soulSettlement()) && sameCreateMetadata(duplicate, request)) {
                // A matching job in COMPLETED, FAILED or CONFLICTED is returned as is. A matching
                // job still in progress falls through and is begun again under the same request
                // id.
                if (duplicate.phase() == JobPhase.COMPLETED || duplicate.phase() == JobPhase.FAILED || duplicate.phase() == JobPhase.CONFLICTED) {
                    return duplicate;
                }
            } else {
                throw new IOException("request identity collides with a different CREATE Job");
            }
        }
        // The retraction policy is only checked for new requests, so a retry of a job already
        // admitted can continue after that policy changes.
        if (duplicate == null) {
            PrefabServerPolicy.requireRetraction();
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        if (registry.get(request.blueprintId()) != null) {
            throw new IllegalStateException("CREATE blueprint id already exists");
        }
        // A negative settlement delta is a cost. A delta of -50 requires 50 soul energy, while a
        // delta of +20 gives a cost of 0 and skips the check.
        int soulCost = Math.max(0, -request.soulSettlement().delta());
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(actor, soulCost)) {
            throw new IllegalStateException("not enough soul energy: requires " + soulCost);
        }
        PrefabJobRecord prepared = this.runtime.beginChunkCaptureRemove(actor.m_284548_(), request.requestId(), request.blueprintId(), request.actorId(), request.captureId(), request.displayName(), request.min(), request.max(), request.soulSettlement(), request.executionProfile(), request.captureAllEntities(), actor.m_7500_());
        // The ledger charges the prepared job. Any result other than APPLIED marks the job FAILED
        // before throwing, so a retry with the same identity then returns that FAILED job at the
        // terminal-phase check.
        SoulSettlementLedger.ApplyResult settlement = this.runtime.settlementLedger().apply(prepared, actor);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            this.runtime.coordinator().transition(prepared.jobId(), JobPhase.FAILED);
            throw new IllegalStateException("soul settlement rejected: " + settlement);
        }
        if (duplicate == null) {
            BlueprintHistory.remember(actor, request.blueprintId());
        }
        return prepared;
    }

    /**
     * Manifest RETRACT entry point. An existing retraction under the request id is returned after
     * its identity is checked, without touching the registry or charging again.
     */
    public ManifestRetractionRecord submit(ServerPlayer actor, RetractRequest request) throws IOException {
        validateActor(actor, request.context());
        validateCaptureMode(actor, request.captureAllEntities());
        ManifestRetractionRecord duplicate = findRetraction(request.requestId());
        if (duplicate != null) {
            return validateRetractionIdentity(duplicate, request);
        }
        PrefabServerPolicy.requireRetraction();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null || record.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException("blueprint revision changed before RETRACT submission");
        }
        // A retraction needs a deployment record on the blueprint, because its dimension and
        // transform are used to find the deployment journal.
        if (record.lifecycle() != BlueprintLifecycle.DEPLOYED || record.deployment() == null) {
            throw new IllegalStateException("blueprint is not DEPLOYED");
        }
        PrefabServerPolicy.requireRetractionStart(actor, record.deployment());
        this.runtime.retractionSoulCosts().validate(request.requestId(), request.actorId(), request.blueprintId(), request.soulSettlement());
        requireRetractionEstimate(actor, request);
        // Chooses a COMPLETED or COMPLETED_WITH_EXCEPTIONS operation for this blueprint with the
        // blueprint's recorded dimension and transform. When several qualify, the one with the
        // highest expected revision wins, and when none does, an IOException is thrown.
        DeploymentOperationRecord deployment = this.runtime.operations().all().stream().filter(operation -> operation.blueprintId().equals(record.blueprintId()) && (operation.phase() == DeploymentOperationPhase.COMPLETED || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS) && operation.dimension().equals(record.deployment().dimension()) && operation.transform().equals(record.deployment().transform())).max(Comparator.comparingLong(DeploymentOperationRecord::expectedBlueprintRevision)).orElseThrow(() -> new IOException("manifest deployment journal is missing"));
        ManifestRetractionRecord result = this.runtime.beginManifestRetraction(deployment, request.requestId(), request.actorId(), request.soulSettlement(), request.executionProfile(), request.captureAllEntities(), actor.m_7500_(), request.captureWholeBox());
        // The runtime's result is added to history only when it carries this request's id.
        if (result.retractionId().equals(request.requestId())) {
            BlueprintHistory.remember(actor, request.blueprintId());
        }
        return result;
    }

    /**
     * Older RETRACT path, built on a coordinator job and a removal plan rather than a manifest
     * retraction record.
     */
    public PrefabJobRecord submitLegacyRetract(ServerPlayer actor, RetractRequest request) throws IOException {
        validateActor(actor, request.context());
        validateCaptureMode(actor, request.captureAllEntities());
        PrefabJobRecord duplicate = this.runtime.coordinator().get(request.requestId());
        if (duplicate != null) {
            // The identity check for this path compares only job type, blueprint and actor.
            if (duplicate.type() == JobType.RETRACT && duplicate.blueprintId().equals(request.blueprintId()) && duplicate.actorId().equals(request.actorId())) {
                // A matching job that has not finished gets its quarantine rebuilt from its stored
                // result snapshot. The job itself is returned whether or not it has finished.
                if (duplicate.phase() != JobPhase.COMPLETED && duplicate.phase() != JobPhase.FAILED && duplicate.phase() != JobPhase.CONFLICTED) {
                    repairLegacyRetraction(actor, duplicate);
                }
                return duplicate;
            }
            throw new IOException("request identity collides with a different legacy RETRACT Job");
        }
        PrefabServerPolicy.requireRetraction();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null || record.revision() != request.expectedBlueprintRevision() || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
            throw new IllegalStateException("blueprint changed before legacy RETRACT submission");
        }
        PrefabServerPolicy.requireRetractionStart(actor, record.deployment());
        this.runtime.retractionSoulCosts().validate(request.requestId(), request.actorId(), request.blueprintId(), request.soulSettlement());
        requireRetractionEstimate(actor, request);
        // The preparer is given a callback that charges the job when its delta is negative. A
        // ledger result other than APPLIED throws from inside preparation, so no prepared job is
        // returned and no quarantine is installed.
        RetractJobPreparer.PreparedRetract prepared = new RetractJobPreparer(registry, this.runtime.blobs(), this.runtime.coordinator(), job -> {
            if (job.soulSettlement().delta() < 0 && this.runtime.settlementLedger().apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED) {
                throw new IOException("retraction estimate could not be settled");
            }
        }).prepare(actor.m_284548_(), request.requestId(), request.blueprintId(), request.actorId(), request.expectedBlueprintRevision(), request.soulSettlement(), request.executionProfile(), request.captureAllEntities(), actor.m_7500_());
        // The quarantine is installed from the prepared removal plan only after preparation,
        // including payment, has succeeded.
        this.runtime.installRetractQuarantine(prepared.job(), prepared.removalPlan());
        BlueprintHistory.remember(actor, request.blueprintId());
        return prepared.job();
    }

    /**
     * Checks only that the actor holds enough energy and charges nothing. A delta of -30 needs 30
     * energy, and a zero or positive delta always passes.
     */
    private static void requireRetractionEstimate(ServerPlayer actor, RetractRequest request) {
        int delta = request.soulSettlement().delta();
        if (delta < 0 && !GoetySoulEnergyHelper.hasSoulEnergy(actor, -delta)) {
            throw new IllegalStateException("not enough soul energy: requires " + -delta);
        }
    }

    /**
     * ROLLBACK entry point: turns an unfinished deployment back into a manifest retraction of
     * whatever it has placed so far.
     */
    public ManifestRetractionRecord submit(ServerPlayer actor, RollbackRequest request) throws IOException {
        validateActor(actor, request.context());
        ManifestRetractionRecord duplicate = findRetraction(request.requestId());
        if (duplicate != null) {
            // Unlike RETRACT, this identity check compares the deployment operation id and does
            // not compare dimension or entity mode.
            if (!duplicate.actorId().equals(request.actorId()) || !duplicate.blueprintId().equals(request.blueprintId()) || !duplicate.deploymentOperationId().equals(request.deploymentOperationId()) || !duplicate.executionProfile().equals(request.executionProfile()) || !duplicate.settlement().equals(request.soulSettlement())) {
                throw new IOException("request identity collides with a different ROLLBACK");
            }
            return duplicate;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        // The blueprint must still be at the caller's revision, in DEPLOYING or ROLLING_BACK, and
        // locked by exactly the named deployment operation.
        if (record == null || record.revision() != request.expectedBlueprintRevision() || (record.lifecycle() != BlueprintLifecycle.DEPLOYING && record.lifecycle() != BlueprintLifecycle.ROLLING_BACK) || !request.deploymentOperationId().equals(record.activeOperationId())) {
            throw new IllegalStateException("blueprint changed before ROLLBACK submission");
        }
        DeploymentOperationRecord deployment = this.runtime.operations().all().stream().filter(operation -> operation.operationId().equals(request.deploymentOperationId())).findFirst().orElseThrow(() -> new IOException("active deployment journal is missing"));
        this.runtime.requireSafeClearRollback(deployment);
        // Only a DEPLOYING blueprint is moved into rollback, through a revision-checked
        // compareAndSet. A blueprint already ROLLING_BACK skips this step, so a rollback that was
        // interrupted can be submitted again.
        if (record.lifecycle() == BlueprintLifecycle.DEPLOYING && !registry.compareAndSet(record.revision(), record.beginRollback())) {
            throw new IllegalStateException("blueprint changed while starting rollback");
        }
        // The journal phase is set before the retraction begins, so the deployment is marked as
        // rolling back even if the retraction call then fails.
        this.runtime.operations().updatePhase(deployment.operationId(), DeploymentOperationPhase.ROLLING_BACK);
        ManifestRetractionRecord result = this.runtime.beginManifestRetraction(deployment, request.requestId(), request.actorId(), request.soulSettlement(), request.executionProfile());
        if (result.retractionId().equals(request.requestId())) {
            BlueprintHistory.remember(actor, request.blueprintId());
        }
        return result;
    }

    /**
     * COPY entry point: publishes a new READY blueprint straight from a frozen capture, without
     * removing anything from the world.
     */
    public BlueprintRecord submit(ServerPlayer actor, CopyRequest request) throws IOException {
        validateActor(actor, request.context());
        PrefabServerPolicy.requireEnabled();
        validateCaptureMode(actor, request.captureAllEntities());
        if (!actor.m_7500_()) {
            throw new IllegalStateException("COPY is creative-only");
        }
        validateCaptureBounds(actor, request.min(), request.max());
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord duplicate = registry.get(request.blueprintId());
        // Design-capture and container-content policy apply only when no blueprint exists yet
        // under this id. A retry of a copy already published is not blocked by later policy
        // changes.
        if (duplicate == null) {
            PrefabServerPolicy.requireDesignCapture();
            PrefabServerPolicy.requireContainerContents(true);
        }
        CompoundTag source = CaptureManager.loadCapture(request.captureId());
        if (source == null) {
            throw new IOException("COPY capture is missing");
        }
        Vec3i capturedSize = StructurePlanCompiler.readSize(source);
        // Bounds are inclusive. For min (0, 64, 0) and max (9, 70, 4) the expected size is 10 by 7
        // by 5, and the capture must report exactly that size.
        int sx = request.max().m_123341_() - request.min().m_123341_() + 1;
        int sy = request.max().m_123342_() - request.min().m_123342_() + 1;
        int sz = request.max().m_123343_() - request.min().m_123343_() + 1;
        if (capturedSize.m_123341_() != sx || capturedSize.m_123342_() != sy || capturedSize.m_123343_() != sz) {
            throw new IOException("COPY capture size does not match frozen selection");
        }
        // The capture is imported before the duplicate check, so an existing blueprint can be
        // compared with the manifest reference this capture produces.
        StructureRef.Manifest manifest = new StructureBundleImporter(this.runtime.blobs()).importStructure(source, new Vec3i(32, 32, 32)).reference();
        if (duplicate != null) {
            // An existing blueprint is this copy's earlier result only if it is READY, owned by
            // the actor, has the same display name and has the same manifest.
            if (duplicate.lifecycle() == BlueprintLifecycle.READY && request.actorId().equals(duplicate.ownerId()) && request.displayName().equals(duplicate.displayName()) && duplicate.structure().equals(manifest)) {
                return duplicate;
            }
            throw new IOException("request blueprint id collides with a different COPY result");
        }
        BlueprintRecord created = new BlueprintRecord(request.blueprintId(), BlueprintLifecycle.READY, manifest, request.displayName(), request.actorId(), null, 0L, null, BlueprintTraits.captured());
        // create returns false when the id is taken between the lookup and publishing. A READY
        // blueprint with the same manifest is then treated as this copy's own result.
        if (!registry.create(created)) {
            BlueprintRecord raced = registry.get(request.blueprintId());
            if (raced != null && raced.lifecycle() == BlueprintLifecycle.READY && raced.structure().equals(manifest)) {
                return raced;
            }
            throw new IOException("COPY result changed while publishing");
        }
        BlueprintHistory.remember(actor, request.blueprintId());
        return created;
    }

    /**
     * Linear scan of the runtime's manifest retractions. Returns null when no retraction has this
     * id.
     */
    private ManifestRetractionRecord findRetraction(UUID requestId) throws IOException {
        return this.runtime.manifestRetractions().stream().filter(retraction -> retraction.retractionId().equals(requestId)).findFirst().orElse(null);
    }

    /**
     * Rebuilds the operation from its own stored fields rather than from the request, which
     * supplies only the blueprint id to look up.
     */
    private DeploymentOperationRecord resumeDeployment(ServerPlayer actor, ServerLevel targetLevel, DeployRequest request, DeploymentOperationRecord existing) throws IOException {
        DeploymentOperationRecord operation = this.runtime.manifestPreparer().prepare(existing.operationKey(), existing.blueprintId(), existing.actorId(), existing.dimension(), existing.manifest(), existing.transform(), existing.expectedBlueprintRevision(), existing.soulSettlement(), existing.consumeOneUse(), existing.blockPlacementPolicy(), existing.visualTheme(), existing.executionProfile(), existing.visualTier(), existing.stripInitialContainerLoot()).operation();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(targetLevel);
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null) {
            throw new IOException("deployment blueprint disappeared while resuming request");
        }
        // READY at the expected revision means the deployment lock was never taken, so it is taken
        // now. DEPLOYING under this operation id means the lock is already held. DEPLOYED with a
        // terminal operation is already finished and returned. Any other state throws.
        if (record.lifecycle() == BlueprintLifecycle.READY && record.revision() == operation.expectedBlueprintRevision()) {
            if (!registry.compareAndSet(record.revision(), record.beginDeployment(operation.operationId()))) {
                throw new IOException("blueprint changed while repairing deployment lock");
            }
        } else if (record.lifecycle() != BlueprintLifecycle.DEPLOYING || !operation.operationId().equals(record.activeOperationId())) {
            if (record.lifecycle() == BlueprintLifecycle.DEPLOYED && operation.phase().terminal()) {
                return operation;
            }
            throw new IOException("blueprint state does not match repeated deployment request");
        }
        if (this.runtime.requiresNewPlacementPermission(operation)) {
            PrefabServerPolicy.requireUnpaidPlacement(operation, this.runtime.worldRoot());
        }
        // An operation still waiting for site admission is returned before payment, so nothing is
        // charged until the site is admitted.
        if (operation.awaitingSiteAdmission()) {
            return operation;
        }
        this.runtime.manifestPreparer().validatePaymentReady(operation);
        // Payment comes before one-use consumption. If settlement is rejected, the one-use
        // blueprint is not consumed.
        SoulSettlementLedger.ApplyResult settlement = this.runtime.settlementLedger().apply(operation, actor);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("soul settlement rejected while resuming request: " + settlement);
        }
        if (operation.consumeOneUse() && !this.runtime.consumeManifestOneUseNow(actor, operation)) {
            throw new IOException("one-use blueprint could not be consumed while resuming request");
        }
        return operation;
    }

    /**
     * The mode comparison evaluates as (mode is WHOLE_BOX_CURRENT_WORLD) != captureWholeBox, so
     * the stored whole-box mode must agree with the request flag.
     */
    private static ManifestRetractionRecord validateRetractionIdentity(ManifestRetractionRecord duplicate, RetractRequest request) throws IOException {
        if (!duplicate.actorId().equals(request.actorId()) || !duplicate.blueprintId().equals(request.blueprintId()) || !duplicate.dimension().equals(request.context().dimension()) || !duplicate.executionProfile().equals(request.executionProfile()) || duplicate.captureAllEntities() != request.captureAllEntities() || duplicate.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD != request.captureWholeBox() || !duplicate.settlement().equals(request.soulSettlement())) {
            throw new IOException("request identity collides with a different RETRACT");
        }
        return duplicate;
    }

    /**
     * Requests that capture all entities are allowed only when the actor's m_7500_ flag is set.
     */
    private static void validateCaptureMode(ServerPlayer actor, boolean captureAllEntities) {
        if (captureAllEntities && !actor.m_7500_()) {
            throw new IllegalStateException("capturing non-decorative entities is creative-only");
        }
    }

    /**
     * Delegates to the request context, passing values read from the actor. The context decides
     * whether to reject them.
     */
    private static void validateActor(ServerPlayer actor, PrefabRequestContext context) {
        context.validateFor(actor.m_20148_(), actor.m_284548_().m_46472_().m_135782_());
    }

    /**
     * The limit is read from config, using maxCreateSize when the actor's m_7500_ flag is set and
     * survivalMaxCreateSize otherwise. Sizes use long arithmetic so extreme coordinates cannot
     * overflow. With a limit of 48, min x 0 and max x 47 passes, max x 48 gives 49 and fails, and
     * max below min gives a size of 0 or less and fails.
     */
    public static void validateCaptureBounds(ServerPlayer actor, BlockPos min, BlockPos max) {
        int limit = actor.m_7500_() ? (Integer)Config.read(Config.PREFAB_CONFIG.maxCreateSize) : (Integer)Config.read(Config.PREFAB_CONFIG.survivalMaxCreateSize);
        long sx = (long)max.m_123341_() - (long)min.m_123341_() + 1L;
        long sy = (long)max.m_123342_() - (long)min.m_123342_() + 1L;
        long sz = (long)max.m_123343_() - (long)min.m_123343_() + 1L;
        if (sx <= 0L || sy <= 0L || sz <= 0L || sx > (long)limit || sy > (long)limit || sz > (long)limit) {
            throw new IllegalArgumentException("capture selection exceeds server limit " + limit);
        }
        // The lower Y bound is inclusive and the upper one exclusive, so max Y must stay below
        // m_151558_.
        if (min.m_123342_() < actor.m_284548_().m_141937_() || max.m_123342_() >= actor.m_284548_().m_151558_()) {
            throw new IllegalArgumentException("capture selection is outside build height");
        }
        // Only the two corners are tested against the border.
        WorldBorder border = actor.m_284548_().m_6857_();
        if (!border.m_61937_(min) || !border.m_61937_(max)) {
            throw new IllegalArgumentException("capture selection is outside world border");
        }
    }

    /**
     * Compares the six bounds values one by one with the request corners, so the corners must be
     * given in the same order the job stored.
     */
    private static boolean sameBounds(PrefabJobRecord job, CreateRequest request) {
        BoundingBox bounds = job.bounds();
        return bounds.m_162395_() == request.min().m_123341_() && bounds.m_162396_() == request.min().m_123342_() && bounds.m_162398_() == request.min().m_123343_() && bounds.m_162399_() == request.max().m_123341_() && bounds.m_162400_() == request.max().m_123342_() && bounds.m_162401_() == request.max().m_123343_();
    }

    /**
     * Only jobs whose source is a blob can match. The blob's stored capture id and display name
     * must equal the request's, and a missing blob counts as a mismatch.
     */
    private boolean sameCreateMetadata(PrefabJobRecord job, CreateRequest request) throws IOException {
        if (!(job.source() instanceof StructureRef.Blob ref)) {
            return false;
        }
        CompoundTag metadata = this.runtime.blobs().get(ref);
        return metadata != null && request.captureId().equals(metadata.m_128461_("GoeticLegacyCaptureId")) && request.displayName().equals(metadata.m_128461_("GoeticLegacyDisplayName"));
    }

    /**
     * Recompiles the removal plan from the job's stored result snapshot. The snapshot is placed at
     * the minimum corner of the job bounds with no rotation, and the plan is installed as
     * quarantine again. A missing reference or blob raises IOException.
     */
    private void repairLegacyRetraction(ServerPlayer actor, PrefabJobRecord job) throws IOException {
        if (!(job.result() instanceof StructureRef.Blob ref)) {
            throw new IOException("legacy RETRACT result snapshot is missing");
        }
        CompoundTag snapshot = this.runtime.blobs().get(ref);
        if (snapshot == null) {
            throw new IOException("legacy RETRACT result blob is missing");
        }
        Vec3i size = StructurePlanCompiler.readSize(snapshot);
        BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
        StructureTransform transform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE, size);
        PlacementPlan plan = StructurePlanCompiler.compile(snapshot, actor.m_284548_().m_9598_().m_255025_(Registries.f_256747_), transform);
        this.runtime.installRetractQuarantine(job, plan);
    }
}
