/*
 * Turns player and system requests into prefab work: deploying blueprints, capturing a region into
 * a new blueprint (CREATE), retracting a deployment, rolling back a deployment in progress, and
 * copying a creative capture into a READY blueprint. Each public entry point checks the actor and
 * request context first. It then looks for an earlier record under the same request or operation
 * key, and either rejects a mismatched duplicate or returns or resumes the matching one. Only
 * after that does it check server policy, blueprint revision and lifecycle, and soul energy, and
 * hand the work to the shared PrefabJobRuntime. Remembering the blueprint in BlueprintHistory
 * comes last, so a request that fails validation leaves no history entry.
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

public final class PrefabRequestDispatcher {
    /**
     * Every request path reads and writes through this runtime: operation journals, the job
     * coordinator, blob storage, the settlement ledger and retraction state. Dispatchers built on
     * the same runtime therefore see each other's records when they check for duplicates.
     */
    private final PrefabJobRuntime runtime;

    public PrefabRequestDispatcher(PrefabJobRuntime runtime) {
        this.runtime = runtime;
    }

    public DeploymentOperationRecord submit(ServerPlayer actor, DeployRequest request)
            throws IOException {
        validateActor(actor, request.context());
        // Freshness is read before submitDeploy runs, because submitDeploy creates the operation
        // under this key. Checking afterwards would always find a record, and history would never
        // be updated.
        boolean fresh = runtime.operations().getByKey(request.operationKey()) == null;
        DeploymentOperationRecord result = submitDeploy(actor, actor.m_284548_(), request, false);
        if (fresh) BlueprintHistory.remember(actor, request.blueprintId());
        return result;
    }

    public DeploymentOperationRecord submitReservedConstruction(ServerPlayer actor,
            DeployRequest request) throws IOException {
        validateActor(actor, request.context());
        // The reservation transaction is stored under the request id. The deployment must match
        // it, and is submitted with the reserved flag so that the ordinary placement-policy check
        // is skipped.
        CompoundTag tx = new ConstructionTransactionStore(runtime.worldRoot())
                .load(request.requestId());
        if (!ReservedConstructionAdmission.matches(tx, request))
            throw new IllegalStateException("construction reservation does not match deployment");
        // Version 3 reservations also pin a blueprint revision and a manifest. If the stored
        // blueprint has moved to another revision or structure since the reservation, the
        // deployment is refused instead of building different content.
        if (tx.m_128451_("Version") == 3) {
            BlueprintRecord carrier = BlueprintRegistrySavedData.get(actor.m_284548_())
                    .get(request.blueprintId());
            if (carrier == null || carrier.revision() != tx.m_128454_("BlueprintRevision")
                    || !carrier.structure().equals(
                            new StructureRef.Manifest(tx.m_128461_("Manifest")))) {
                throw new IllegalStateException("construction reservation manifest or revision changed");
            }
        }
        return submitDeploy(actor, actor.m_284548_(), request, false, true);
    }

    public DeploymentOperationRecord submitSystem(ServerPlayer actor, ServerLevel targetLevel,
            DeployRequest request) throws IOException {
        // System submissions skip validateActor. Instead they check the request's actor id against
        // the submitter and its dimension against the explicit target level, which may differ from
        // the m_284548_ level used by the other entry points.
        if (!request.actorId().equals(actor.m_20148_())) {
            throw new IllegalArgumentException("request actor does not match submitting actor");
        }
        if (!request.context().dimension().equals(targetLevel.m_46472_().m_135782_())) {
            throw new IllegalArgumentException(
                    "request dimension does not match target dimension");
        }
        return submitDeploy(actor, targetLevel, request, true);
    }

    private DeploymentOperationRecord submitDeploy(ServerPlayer actor, ServerLevel targetLevel,
            DeployRequest request, boolean systemRequest) throws IOException {
        return submitDeploy(actor, targetLevel, request, systemRequest, false);
    }

    /**
     * The operation key makes deployment idempotent. A repeated request returns or resumes the
     * journaled operation instead of creating a second one, while a different request that reuses
     * a key is rejected.
     */
    private DeploymentOperationRecord submitDeploy(ServerPlayer actor, ServerLevel targetLevel,
            DeployRequest request, boolean systemRequest, boolean reservedConstruction)
            throws IOException {
        DeploymentOperationRecord duplicate = runtime.operations()
                .getByKey(request.operationKey());
        if (duplicate != null) {
            // Every field that shapes the placed result has to match: actor, blueprint, dimension,
            // origin, both rotations, mirror, placement policy, profile, settlement, one-use flag
            // and visuals. A single difference means the key is being reused for a different
            // deployment.
            if (!duplicate.actorId().equals(request.actorId())
                    || !duplicate.blueprintId().equals(request.blueprintId())
                    || !duplicate.dimension().equals(request.context().dimension())
                    || !duplicate.transform().origin().equals(request.origin())
                    || duplicate.transform().placementRotation() != request.placementRotation()
                    || duplicate.transform().selfRotation() != request.selfRotation()
                    || duplicate.transform().mirror() != request.mirror()
                    || duplicate.blockPlacementPolicy() != request.blockPlacementPolicy()
                    || !duplicate.executionProfile().equals(request.executionProfile())
                    || !duplicate.soulSettlement().equals(request.soulSettlement())
                    || duplicate.consumeOneUse() != request.consumeOneUse()
                    || duplicate.visualTier() != request.visualTier()
                    || !duplicate.visualTheme().equals(request.visualTheme())) {
                throw new IOException("request identity collides with a different deployment");
            }
            // A terminal duplicate is returned unchanged and is not replayed. A non-terminal one
            // goes through resumeDeployment, which repairs the blueprint lock and retries payment.
            return duplicate.phase().terminal()
                    ? duplicate : resumeDeployment(actor, targetLevel, request, duplicate);
        }
        // Placement permission is checked only for ordinary player deployments. System requests
        // and reserved constructions bypass it. Duplicates returned above never reach this check.
        if (!systemRequest && !reservedConstruction) {
            PrefabServerPolicy.requirePlacement(request.blockPlacementPolicy());
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(targetLevel);
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null) throw new IllegalStateException("blueprint does not exist");
        // The caller states the revision it saw. Any concurrent edit bumps the revision and makes
        // this stale request fail instead of deploying altered content.
        if (record.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException(
                    "blueprint revision changed before DEPLOY submission");
        }
        if (record.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException(
                    "blueprint is not READY: " + record.lifecycle());
        }
        PrefabDeploymentService service = new PrefabDeploymentService(runtime);
        // Both service paths return a submission result, and only its operation record is passed
        // back. System requests carry the explicit target level, while the ordinary path takes no
        // level argument here.
        return (systemRequest
                ? service.submitSystem(actor, targetLevel, registry, record, request)
                : service.submit(actor, registry, record, request)).operation();
    }

    public PrefabJobRecord submit(ServerPlayer actor, CreateRequest request) throws IOException {
        // Validation order matters: the context is checked before the capture flags, and the
        // bounds before any lookup. An invalid selection fails even when it reuses the id of an
        // existing job.
        validateActor(actor, request.context());
        validateCaptureMode(actor, request.captureAllEntities());
        validateCaptureBounds(actor, request.min(), request.max());
        PrefabJobRecord duplicate = runtime.coordinator().get(request.requestId());
        if (duplicate != null) {
            // The duplicate must be a CAPTURE_REMOVE job with the same actor, blueprint,
            // dimension, exact bounds, profile, entity flag, settlement, and capture id and
            // display name stored in its source metadata.
            if (duplicate.type() != JobType.CAPTURE_REMOVE
                    || !duplicate.actorId().equals(request.actorId())
                    || !duplicate.blueprintId().equals(request.blueprintId())
                    || !duplicate.dimension().equals(request.context().dimension())
                    || !sameBounds(duplicate, request)
                    || !duplicate.executionProfile().equals(request.executionProfile())
                    || duplicate.captureAllEntities() != request.captureAllEntities()
                    || !duplicate.soulSettlement().equals(request.soulSettlement())
                    || !sameCreateMetadata(duplicate, request)) {
                throw new IOException("request identity collides with a different CREATE Job");
            }
            // Finished duplicates are returned as they are. A duplicate still running falls
            // through to the existing-blueprint and soul checks and calls beginChunkCaptureRemove
            // again with the same ids.
            if (duplicate.phase() == JobPhase.COMPLETED
                    || duplicate.phase() == JobPhase.FAILED
                    || duplicate.phase() == JobPhase.CONFLICTED) return duplicate;
        }
        // The retraction policy is enforced only for new CREATE requests, so a job that is already
        // running can still be resubmitted after the policy changes.
        if (duplicate == null) PrefabServerPolicy.requireRetraction();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        if (registry.get(request.blueprintId()) != null) {
            throw new IllegalStateException("CREATE blueprint id already exists");
        }
        // A negative delta is a cost and a positive one is a credit. For example, a delta of -40
        // gives soulCost 40, which the actor must hold. A delta of +15 gives soulCost 0, and the
        // energy check is skipped.
        int soulCost = Math.max(0, -request.soulSettlement().delta());
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(actor, soulCost)) {
            throw new IllegalStateException("not enough soul energy: requires " + soulCost);
        }
        PrefabJobRecord prepared = runtime.beginChunkCaptureRemove(
                actor.m_284548_(), request.requestId(), request.blueprintId(),
                request.actorId(), request.captureId(), request.displayName(),
                request.min(), request.max(), request.soulSettlement(),
                request.executionProfile(), request.captureAllEntities(),
                actor.m_7500_());
        // Settlement is applied after the job record exists, so the ledger can key the charge to
        // that job.
        SoulSettlementLedger.ApplyResult settlement =
                runtime.settlementLedger().apply(prepared, actor);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            // A rejected settlement leaves a prepared job behind. Moving it to FAILED stops it
            // from running unpaid, and later duplicates then return it as finished.
            runtime.coordinator().transition(prepared.jobId(), JobPhase.FAILED);
            throw new IllegalStateException("soul settlement rejected: " + settlement);
        }
        // Only the first submission records history. Resubmissions of the same job do not add
        // entries again.
        if (duplicate == null) BlueprintHistory.remember(actor, request.blueprintId());
        return prepared;
    }

    public ManifestRetractionRecord submit(ServerPlayer actor, RetractRequest request)
            throws IOException {
        validateActor(actor, request.context());
        validateCaptureMode(actor, request.captureAllEntities());
        ManifestRetractionRecord duplicate = findRetraction(request.requestId());
        // Retractions are keyed by request id. A matching earlier retraction is returned without
        // re-checking policy or soul energy.
        if (duplicate != null) return validateRetractionIdentity(duplicate, request);
        PrefabServerPolicy.requireRetraction();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null || record.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException(
                    "blueprint revision changed before RETRACT submission");
        }
        if (record.lifecycle() != BlueprintLifecycle.DEPLOYED || record.deployment() == null) {
            throw new IllegalStateException("blueprint is not DEPLOYED");
        }
        // The retraction-start policy check, the cost validation against the runtime's recorded
        // retraction costs and the soul estimate all run before any retraction record is created,
        // so a failure leaves nothing to clean up.
        PrefabServerPolicy.requireRetractionStart(actor, record.deployment());
        runtime.retractionSoulCosts().validate(request.requestId(), request.actorId(),
                request.blueprintId(), request.soulSettlement());
        requireRetractionEstimate(actor, request);
        // The whole-box path needs a deployment that has a source operation. Without one, a
        // whole-box request falls back to the manifest path below and passes captureWholeBox on to
        // it.
        if (request.captureWholeBox() && record.deployment().sourceOperationId() != null) {
            ManifestRetractionRecord result = runtime.beginCurrentWorldRetraction(
                    record, record.deployment(), request.requestId(), request.actorId(),
                    request.soulSettlement(), request.executionProfile(),
                    request.captureAllEntities(), actor.m_7500_());
            BlueprintHistory.remember(actor, request.blueprintId());
            return result;
        }
        // Finds the journal of the deployment being retracted: a completed operation, with or
        // without exceptions, for the same blueprint, dimension and transform. If the blueprint
        // was deployed there more than once, the one with the highest expected revision is used.
        DeploymentOperationRecord deployment = runtime.operations().all().stream()
                .filter(operation -> operation.blueprintId().equals(record.blueprintId())
                        && (operation.phase() == DeploymentOperationPhase.COMPLETED
                        || operation.phase()
                        == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)
                        && operation.dimension().equals(record.deployment().dimension())
                        && operation.transform().equals(record.deployment().transform()))
                .max(Comparator.comparingLong(
                        DeploymentOperationRecord::expectedBlueprintRevision))
                .orElseThrow(() -> new IOException("manifest deployment journal is missing"));
        ManifestRetractionRecord result = runtime.beginManifestRetraction(
                deployment, request.requestId(), request.actorId(),
                request.soulSettlement(), request.executionProfile(),
                request.captureAllEntities(), actor.m_7500_(),
                request.captureWholeBox());
        // History is recorded only when the returned retraction carries this request's id. A
        // record with a different id means some other retraction was returned.
        if (result.retractionId().equals(request.requestId()))
            BlueprintHistory.remember(actor, request.blueprintId());
        return result;
    }

    public PrefabJobRecord submitLegacyRetract(ServerPlayer actor, RetractRequest request)
            throws IOException {
        validateActor(actor, request.context());
        validateCaptureMode(actor, request.captureAllEntities());
        PrefabJobRecord duplicate = runtime.coordinator().get(request.requestId());
        if (duplicate != null) {
            // Legacy duplicates are matched on type, blueprint and actor only. Unlike the manifest
            // path, they do not compare settlement or profile.
            if (duplicate.type() != JobType.RETRACT
                    || !duplicate.blueprintId().equals(request.blueprintId())
                    || !duplicate.actorId().equals(request.actorId())) {
                throw new IOException("request identity collides with a different legacy RETRACT Job");
            }
            // The runnability check runs before repair. A legacy job that is not yet finished has
            // its quarantine rebuilt from its stored snapshot, while finished ones are returned as
            // they are.
            runtime.requireRunnable(duplicate.jobId());
            if (duplicate.phase() != JobPhase.COMPLETED
                    && duplicate.phase() != JobPhase.FAILED
                    && duplicate.phase() != JobPhase.CONFLICTED) {
                repairLegacyRetraction(actor, duplicate);
            }
            return duplicate;
        }
        // This checks for other active work on the blueprint for this actor before any policy or
        // revision check. A new legacy retraction cannot start while a deployment or reservation
        // is active.
        if (runtime.hasActiveDeployment(request.blueprintId(), actor.m_20148_())) {
            throw new IOException("Another prefab task or blueprint reservation is active");
        }
        PrefabServerPolicy.requireRetraction();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null || record.revision() != request.expectedBlueprintRevision()
                || record.lifecycle() != BlueprintLifecycle.DEPLOYED) {
            throw new IllegalStateException("blueprint changed before legacy RETRACT submission");
        }
        PrefabServerPolicy.requireRetractionStart(actor, record.deployment());
        runtime.retractionSoulCosts().validate(request.requestId(), request.actorId(),
                request.blueprintId(), request.soulSettlement());
        requireRetractionEstimate(actor, request);
        // Preparation runs at the runtime's boundary. The callback charges souls only for negative
        // deltas, and throws if the ledger does not report APPLIED, so preparation fails with an
        // IOException instead of producing an unpaid job.
        RetractJobPreparer.PreparedRetract prepared = runtime.prepareAtBoundary(
                () -> new RetractJobPreparer(
                        registry, runtime.blobs(), runtime.coordinator(), job -> {
                            if (job.soulSettlement().delta() < 0 && runtime.settlementLedger()
                                    .apply(job, actor)
                                    != SoulSettlementLedger.ApplyResult.APPLIED) {
                                throw new IOException(
                                        "retraction estimate could not be settled");
                            }
                        })
                        .prepare(actor.m_284548_(), request.requestId(),
                                request.blueprintId(), request.actorId(),
                                request.expectedBlueprintRevision(), request.soulSettlement(),
                                request.executionProfile(), request.captureAllEntities(),
                                actor.m_7500_()));
        // The quarantine is installed from the removal plan built during preparation, before the
        // job is handed back.
        runtime.installRetractQuarantine(prepared.job(), prepared.removalPlan());
        BlueprintHistory.remember(actor, request.blueprintId());
        return prepared.job();
    }

    /**
     * This is a pre-check of the estimate only and charges nothing. For example, a delta of -25
     * requires 25 soul energy. A zero or positive delta always passes.
     */
    private static void requireRetractionEstimate(ServerPlayer actor, RetractRequest request) {
        int delta = request.soulSettlement().delta();
        if (delta < 0 && !GoetySoulEnergyHelper.hasSoulEnergy(actor, -delta)) {
            throw new IllegalStateException("not enough soul energy: requires " + -delta);
        }
    }

    public ManifestRetractionRecord submit(ServerPlayer actor, RollbackRequest request)
            throws IOException {
        validateActor(actor, request.context());
        ManifestRetractionRecord duplicate = findRetraction(request.requestId());
        if (duplicate != null) {
            // A rollback duplicate is matched on actor, blueprint, target deployment operation,
            // profile and settlement. On a match it is returned without re-checking blueprint
            // state.
            if (!duplicate.actorId().equals(request.actorId())
                    || !duplicate.blueprintId().equals(request.blueprintId())
                    || !duplicate.deploymentOperationId().equals(request.deploymentOperationId())
                    || !duplicate.executionProfile().equals(request.executionProfile())
                    || !duplicate.settlement().equals(request.soulSettlement())) {
                throw new IOException("request identity collides with a different ROLLBACK");
            }
            return duplicate;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        // Rollback applies only while the blueprint is DEPLOYING or already ROLLING_BACK, and only
        // for the operation the blueprint currently names as active. The revision must also still
        // match the caller's.
        if (record == null || record.revision() != request.expectedBlueprintRevision()
                || (record.lifecycle() != BlueprintLifecycle.DEPLOYING
                        && record.lifecycle() != BlueprintLifecycle.ROLLING_BACK)
                || !request.deploymentOperationId().equals(record.activeOperationId())) {
            throw new IllegalStateException(
                    "blueprint changed before ROLLBACK submission");
        }
        DeploymentOperationRecord deployment = runtime.operations().all().stream()
                .filter(operation -> operation.operationId()
                        .equals(request.deploymentOperationId()))
                .findFirst()
                .orElseThrow(() -> new IOException("active deployment journal is missing"));
        // The deployment must still be runnable, the actor must have no other active job, and the
        // runtime must accept a clear rollback of this deployment. All of this is checked before
        // any state changes.
        runtime.requireRunnable(deployment.operationId());
        if (runtime.hasOtherActiveJob(actor.m_20148_(), deployment.operationId())) {
            throw new IOException("Another ordinary task is active");
        }
        runtime.requireSafeClearRollback(deployment);
        // Only a DEPLOYING blueprint is switched, by compare-and-set on its revision. A blueprint
        // already ROLLING_BACK keeps its record, so a retried rollback does not fail here.
        if (record.lifecycle() == BlueprintLifecycle.DEPLOYING && !registry.compareAndSet(
                record.revision(), record.beginRollback())) {
            throw new IllegalStateException("blueprint changed while starting rollback");
        }
        // The operation phase is set to ROLLING_BACK before the retraction begins, so the journal
        // shows the rollback even if beginning the retraction then throws.
        runtime.operations().updatePhase(deployment.operationId(),
                DeploymentOperationPhase.ROLLING_BACK);
        ManifestRetractionRecord result = runtime.beginManifestRetraction(
                deployment, request.requestId(), request.actorId(), request.soulSettlement(),
                request.executionProfile());
        if (result.retractionId().equals(request.requestId())) {
            BlueprintHistory.remember(actor, request.blueprintId());
        }
        return result;
    }

    public BlueprintRecord submit(ServerPlayer actor, CopyRequest request) throws IOException {
        // COPY checks its context and the enabled policy first. It then requires the m_7500_ actor
        // mode, once through validateCaptureMode for entity capture and again unconditionally,
        // before it checks bounds.
        validateActor(actor, request.context());
        PrefabServerPolicy.requireEnabled();
        validateCaptureMode(actor, request.captureAllEntities());
        if (!actor.m_7500_()) throw new IllegalStateException("COPY is creative-only");
        validateCaptureBounds(actor, request.min(), request.max());
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord duplicate = registry.get(request.blueprintId());
        // Design-capture and container-content policies gate only new blueprints. Resubmitting an
        // existing COPY is still judged against the stored result.
        if (duplicate == null) {
            PrefabServerPolicy.requireDesignCapture();
            PrefabServerPolicy.requireContainerContents(true);
        }
        CompoundTag source = CaptureManager.loadCapture(request.captureId());
        if (source == null) throw new IOException("COPY capture is missing");
        Vec3i capturedSize = StructurePlanCompiler.readSize(source);
        // The capture must be exactly the size of the inclusive selection. For example, min x 10
        // and max x 19 need a captured x size of 10. Any mismatch means the capture belongs to a
        // different selection.
        if (capturedSize.m_123341_() != request.max().m_123341_() - request.min().m_123341_() + 1
                || capturedSize.m_123342_() != request.max().m_123342_() - request.min().m_123342_() + 1
                || capturedSize.m_123343_() != request.max().m_123343_() - request.min().m_123343_() + 1) {
            throw new IOException("COPY capture size does not match frozen selection");
        }
        // The capture is imported even for a duplicate, because the resulting manifest reference
        // is what gets compared against the stored blueprint.
        StructureRef.Manifest manifest = new StructureBundleImporter(runtime.blobs())
                .importStructure(source, new Vec3i(32, 32, 32)).reference();
        // An existing blueprint under this id counts as the same COPY only if it is READY and
        // matches this owner, display name and imported manifest. Anything else is reported as an
        // id collision.
        if (duplicate != null) {
            if (duplicate.lifecycle() != BlueprintLifecycle.READY
                    || !request.actorId().equals(duplicate.ownerId())
                    || !request.displayName().equals(duplicate.displayName())
                    || !duplicate.structure().equals(manifest)) {
                throw new IOException("request blueprint id collides with a different COPY result");
            }
            return duplicate;
        }
        BlueprintRecord created = new BlueprintRecord(
                request.blueprintId(), BlueprintLifecycle.READY, manifest,
                request.displayName(), request.actorId(), null, 0L, null,
                BlueprintTraits.captured());
        // If create fails, a concurrent submission published first. Its record is accepted when it
        // is READY with the same manifest, and is rejected otherwise.
        if (!registry.create(created)) {
            BlueprintRecord raced = registry.get(request.blueprintId());
            if (raced == null || raced.lifecycle() != BlueprintLifecycle.READY
                    || !raced.structure().equals(manifest)) {
                throw new IOException("COPY result changed while publishing");
            }
            return raced;
        }
        BlueprintHistory.remember(actor, request.blueprintId());
        return created;
    }

    private ManifestRetractionRecord findRetraction(UUID requestId) throws IOException {
        return runtime.currentManifestRetraction(requestId);
    }

    private DeploymentOperationRecord resumeDeployment(ServerPlayer actor, ServerLevel targetLevel,
            DeployRequest request, DeploymentOperationRecord existing) throws IOException {
        // Resuming works from the journaled operation's own fields, not from the request's. The
        // request is used only to look up the blueprint record.
        runtime.requireRunnable(existing.operationId());
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(targetLevel);
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null) {
            throw new IOException("deployment blueprint disappeared while resuming request");
        }
        // Operations with contract version 1 must still match the blueprint: the same manifest,
        // and either a READY blueprint at the expected revision or a DEPLOYING one locked by this
        // same operation.
        if (existing.lifecycleContractVersion() == 1
                && (!record.structure().equals(existing.manifest())
                || ((record.lifecycle() != BlueprintLifecycle.READY
                        || record.revision() != existing.expectedBlueprintRevision())
                        && (record.lifecycle() != BlueprintLifecycle.DEPLOYING
                        || !existing.operationId().equals(record.activeOperationId()))))) {
            throw new IOException("blueprint state does not match repeated deployment request");
        }
        // Preparation is repeated with the stored parameters, so a partly prepared operation is
        // completed rather than duplicated.
        DeploymentOperationRecord operation = runtime.manifestPreparer().prepare(
                existing.operationKey(), existing.blueprintId(), existing.actorId(),
                existing.dimension(), existing.manifest(), existing.transform(),
                existing.expectedBlueprintRevision(), existing.soulSettlement(),
                existing.consumeOneUse(), existing.blockPlacementPolicy(),
                existing.visualTheme(), existing.executionProfile(), existing.visualTier(),
                existing.stripInitialContainerLoot(),
                existing.lifecycleContractVersion()).operation();
        // A READY blueprint at the expected revision means the deployment lock was never taken,
        // and it is taken now by compare-and-set. A DEPLOYING blueprint locked by this operation
        // needs no change.
        if (record.lifecycle() == BlueprintLifecycle.READY
                && record.revision() == operation.expectedBlueprintRevision()) {
            if (!registry.compareAndSet(record.revision(),
                    record.beginDeployment(operation.operationId()))) {
                throw new IOException("blueprint changed while repairing deployment lock");
            }
        } else if (record.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(record.activeOperationId())) {
            // A blueprint already DEPLOYED, whose operation has reached a terminal phase, is
            // returned as it is. Any other lifecycle or lock owner is rejected.
            if (record.lifecycle() == BlueprintLifecycle.DEPLOYED
                    && operation.phase().terminal()) return operation;
            throw new IOException("blueprint state does not match repeated deployment request");
        }
        if (runtime.requiresNewPlacementPermission(operation)) {
            PrefabServerPolicy.requireUnpaidPlacement(operation, runtime.worldRoot());
        }
        // Operations still waiting for site admission return before any payment. Settlement and
        // one-use consumption happen only once admission is done.
        if (operation.awaitingSiteAdmission()) return operation;
        // Payment readiness is checked before the ledger is applied. Settlement comes before
        // one-use consumption, so a rejected payment never spends the blueprint's use.
        runtime.manifestPreparer().validatePaymentReady(operation);
        SoulSettlementLedger.ApplyResult settlement =
                runtime.settlementLedger().apply(operation, actor);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("soul settlement rejected while resuming request: " + settlement);
        }
        if (operation.consumeOneUse()
                && !runtime.consumeManifestOneUseNow(actor, operation)) {
            throw new IOException("one-use blueprint could not be consumed while resuming request");
        }
        return operation;
    }

    private static ManifestRetractionRecord validateRetractionIdentity(
            ManifestRetractionRecord duplicate, RetractRequest request) throws IOException {
        if (!duplicate.actorId().equals(request.actorId())
                || !duplicate.blueprintId().equals(request.blueprintId())
                || !duplicate.dimension().equals(request.context().dimension())
                || !duplicate.executionProfile().equals(request.executionProfile())
                || duplicate.captureAllEntities() != request.captureAllEntities()
                || (duplicate.mode()
                        == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                        != request.captureWholeBox())
                || !duplicate.settlement().equals(request.soulSettlement())) {
            throw new IOException("request identity collides with a different RETRACT");
        }
        return duplicate;
    }

    private static void validateCaptureMode(ServerPlayer actor, boolean captureAllEntities) {
        // Entity capture without m_7500_ is rejected. Capture requests without entities pass
        // regardless of mode.
        if (captureAllEntities && !actor.m_7500_()) {
            throw new IllegalStateException(
                    "capturing non-decorative entities is creative-only");
        }
    }

    private static void validateActor(ServerPlayer actor, PrefabRequestContext context) {
        // The context must name this actor's id and the dimension of its m_284548_ level.
        // Context.validateFor throws on mismatch.
        context.validateFor(actor.m_20148_(), actor.m_284548_().m_46472_().m_135782_());
    }

    public static void validateCaptureBounds(ServerPlayer actor, BlockPos min, BlockPos max) {
        // The m_7500_ mode selects which configured size limit applies to each axis.
        int limit = actor.m_7500_()
                ? Config.read(Config.PREFAB_CONFIG.maxCreateSize)
                : Config.read(Config.PREFAB_CONFIG.survivalMaxCreateSize);
        // Sizes are inclusive and computed in long, so extreme coordinates cannot overflow. For
        // example, min 0 and max 31 give 32. A max below min gives zero or less, and the selection
        // is rejected.
        long sx = (long) max.m_123341_() - min.m_123341_() + 1L;
        long sy = (long) max.m_123342_() - min.m_123342_() + 1L;
        long sz = (long) max.m_123343_() - min.m_123343_() + 1L;
        if (sx <= 0L || sy <= 0L || sz <= 0L || sx > limit || sy > limit || sz > limit)
            throw new IllegalArgumentException("capture selection exceeds server limit " + limit);
        // The lowest y is checked against m_141937_ inclusively, and the highest against m_151558_
        // exclusively.
        if (min.m_123342_() < actor.m_284548_().m_141937_()
                || max.m_123342_() >= actor.m_284548_().m_151558_()) {
            throw new IllegalArgumentException("capture selection is outside build height");
        }
        WorldBorder border = actor.m_284548_().m_6857_();
        // Only the two corners are tested against the border.
        if (!border.m_61937_(min) || !border.m_61937_(max))
            throw new IllegalArgumentException("capture selection is outside world border");
    }

    /**
     * Job bounds match the request only when all six corner coordinates are equal, with min mapped
     * to the box's first three values and max to its last three.
     */
    private static boolean sameBounds(PrefabJobRecord job, CreateRequest request) {
        BoundingBox bounds = job.bounds();
        return bounds.m_162395_() == request.min().m_123341_()
                && bounds.m_162396_() == request.min().m_123342_()
                && bounds.m_162398_() == request.min().m_123343_()
                && bounds.m_162399_() == request.max().m_123341_()
                && bounds.m_162400_() == request.max().m_123342_()
                && bounds.m_162401_() == request.max().m_123343_();
    }

    private boolean sameCreateMetadata(PrefabJobRecord job, CreateRequest request)
            throws IOException {
        // CREATE identity also depends on the capture id and display name written into the job's
        // source blob. A source that is not a blob, or a missing blob, counts as a mismatch.
        if (!(job.source() instanceof StructureRef.Blob ref)) return false;
        CompoundTag metadata = runtime.blobs().get(ref);
        return metadata != null
                && request.captureId().equals(metadata.m_128461_("GoeticLegacyCaptureId"))
                && request.displayName().equals(metadata.m_128461_("GoeticLegacyDisplayName"));
    }

    private void repairLegacyRetraction(ServerPlayer actor, PrefabJobRecord job)
            throws IOException {
        // The repair rebuilds the removal plan from the result snapshot stored with the job.
        // Without that blob, the quarantine cannot be reconstructed.
        if (!(job.result() instanceof StructureRef.Blob ref)) {
            throw new IOException("legacy RETRACT result snapshot is missing");
        }
        CompoundTag snapshot = runtime.blobs().get(ref);
        if (snapshot == null) throw new IOException("legacy RETRACT result blob is missing");
        Vec3i size = StructurePlanCompiler.readSize(snapshot);
        // The plan is placed at the job's minimum bounds corner with no rotation on either axis.
        // It is then compiled against the block registry of the actor's m_284548_ level and
        // installed as the job's quarantine.
        BlockPos min = new BlockPos(job.bounds().m_162395_(), job.bounds().m_162396_(),
                job.bounds().m_162398_());
        StructureTransform transform = StructureTransform.centered(
                min, Rotation.NONE, Rotation.NONE, size);
        PlacementPlan plan = StructurePlanCompiler.compile(
                snapshot,
                actor.m_284548_().m_9598_().m_255025_(Registries.f_256747_), transform);
        runtime.installRetractQuarantine(job, plan);
    }
}
