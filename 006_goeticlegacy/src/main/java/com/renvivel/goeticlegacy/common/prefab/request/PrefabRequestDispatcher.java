/*
 * Turns prefab requests (deploy, create, retract, legacy retract, rollback, copy) into journalled
 * lifecycle records, each submit path first checking the actor against the request context. Each
 * path then looks for an earlier record with the same identity (operation key, request id or
 * blueprint id), returns or resumes it when every identity field matches, and throws IOException
 * when the identity is reused for different input. Only then is the per-level
 * BlueprintRegistrySavedData checked for the expected revision and lifecycle before work is handed
 * to the runtime or a deployment service. All durable state (operation journal, job coordinator,
 * blob store, settlement ledger, manifest retractions) lives behind the shared runtime.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintTraits;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationPhase;
import com.renvivel.goeticlegacy.common.prefab.job.DeploymentOperationRecord;
import com.renvivel.goeticlegacy.common.prefab.job.JobPhase;
import com.renvivel.goeticlegacy.common.prefab.job.JobType;
import com.renvivel.goeticlegacy.common.prefab.job.ManifestRetractionRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabDeploymentService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRecord;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.job.RetractJobPreparer;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlementLedger;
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
 * Converts requests into durable lifecycle operations. Repeated requests with
 * the same identity return or resume the existing operation.
 */
public final class PrefabRequestDispatcher {
    /**
     * Shared source of every journal, coordinator, blob store, preparer and ledger the submit
     * paths read and write.
     */
    private final PrefabJobRuntime runtime;

    public PrefabRequestDispatcher(PrefabJobRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Player-facing path: the context is validated against the actor, and the level from
     * actor.m_284548_() is used as the deployment target.
     */
    public DeploymentOperationRecord submit(ServerPlayer actor, DeployRequest request) throws IOException {
        validateActor(actor, request.context());
        return submitDeploy(actor, actor.m_284548_(), request, false);
    }

    /** Runs deployment in the validated target instead of the carrier's level. */
    public DeploymentOperationRecord submitSystem(ServerPlayer actor, ServerLevel targetLevel, DeployRequest request)
            throws IOException {
        // validateActor is not used here, so the actor id (m_20148_) and the target level's
        // dimension are checked directly against the request instead.
        if (!request.actorId().equals(actor.m_20148_())) {
            throw new IllegalArgumentException("request actor does not match submitting actor");
        }
        if (!request.context().dimension().equals(targetLevel.m_46472_().m_135782_())) {
            throw new IllegalArgumentException("request dimension does not match target dimension");
        }
        return submitDeploy(actor, targetLevel, request, true);
    }

    private DeploymentOperationRecord submitDeploy(
            ServerPlayer actor,
            ServerLevel targetLevel,
            DeployRequest request,
            boolean systemRequest) throws IOException {
        // Linear scan of the whole operation journal; the first record with an equal operationKey
        // is treated as the same request.
        DeploymentOperationRecord duplicate = runtime.operations().all().stream()
                .filter(operation -> operation.operationKey().equals(request.operationKey()))
                .findFirst()
                .orElse(null);
        if (duplicate != null) {
            // Every stored deployment field must equal the new request; any single difference
            // means the key was reused for other input, and returning the stored record would hand
            // back someone else's result.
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
            // Terminal records are returned unchanged; unfinished ones are resumed from their
            // stored fields, not from the new request.
            return duplicate.phase().terminal()
                    ? duplicate
                    : resumeDeployment(actor, targetLevel, request, duplicate);
        }
        // Read from the target level, so system requests see the registry of the validated target
        // rather than the actor's level.
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(targetLevel);
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null) {
            throw new IllegalStateException("blueprint does not exist");
        }
        // The request carries the revision its caller saw; any change since then rejects the
        // submission instead of deploying a newer blueprint.
        if (record.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException("blueprint revision changed before DEPLOY submission");
        }
        if (record.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException("blueprint is not READY: " + record.lifecycle());
        }
        // A fresh service per call; only the system branch passes targetLevel explicitly.
        PrefabDeploymentService service = new PrefabDeploymentService(runtime);
        return (systemRequest
                ? service.submitSystem(actor, targetLevel, registry, record, request)
                : service.submit(actor, registry, record, request)).operation();
    }

    /**
     * Bounds are validated before the duplicate lookup, so even a repeated request with now
     * out-of-range bounds is rejected.
     */
    public PrefabJobRecord submit(ServerPlayer actor, CreateRequest request) throws IOException {
        validateActor(actor, request.context());
        validateCaptureBounds(actor, request.min(), request.max());
        PrefabJobRecord duplicate = runtime.coordinator().get(request.requestId());
        if (duplicate != null) {
            if (duplicate.type() != JobType.CAPTURE_REMOVE
                    || !duplicate.actorId().equals(request.actorId())
                    || !duplicate.blueprintId().equals(request.blueprintId())
                    || !duplicate.dimension().equals(request.context().dimension())
                    || !sameBounds(duplicate, request)
                    || !duplicate.executionProfile().equals(request.executionProfile())
                    || !duplicate.soulSettlement().equals(request.soulSettlement())
                    || !sameCreateMetadata(duplicate, request)) {
                throw new IOException("request identity collides with a different CREATE Job");
            }
            // Only terminal phases return early; a matching but unfinished job falls through and
            // the full creation path below runs again with the same requestId.
            if (duplicate.phase() == JobPhase.COMPLETED || duplicate.phase() == JobPhase.FAILED
                    || duplicate.phase() == JobPhase.CONFLICTED) {
                return duplicate;
            }
        }
        // An existing blueprint with this id blocks CREATE, since the id must be fresh.
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        if (registry.get(request.blueprintId()) != null) {
            throw new IllegalStateException("CREATE blueprint id already exists");
        }
        // A negative delta is a charge: delta -50 gives cost 50, while delta +20 gives 0 and skips
        // the balance check.
        int soulCost = Math.max(0, -request.soulSettlement().delta());
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(actor, soulCost)) {
            throw new IllegalStateException("not enough soul energy: requires " + soulCost);
        }
        // The job is begun before the settlement is applied, so the ledger has a prepared job to
        // record against.
        PrefabJobRecord prepared = runtime.beginChunkCaptureRemove(
                actor.m_284548_(),
                request.requestId(),
                request.blueprintId(),
                request.actorId(),
                request.captureId(),
                request.displayName(),
                request.min(),
                request.max(),
                request.soulSettlement(),
                request.executionProfile());
        SoulSettlementLedger.ApplyResult settlement = runtime.settlementLedger().apply(prepared, actor);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            // The job is marked FAILED before throwing, so a retry with the same requestId hits
            // the terminal-duplicate branch above and gets this FAILED job back instead of
            // starting another capture.
            runtime.coordinator().transition(prepared.jobId(), JobPhase.FAILED);
            throw new IllegalStateException("soul settlement rejected: " + settlement);
        }
        return prepared;
    }

    public ManifestRetractionRecord submit(ServerPlayer actor, RetractRequest request) throws IOException {
        validateActor(actor, request.context());
        // Retractions are keyed by their retractionId, which equals the request id.
        ManifestRetractionRecord duplicate = findRetraction(request.requestId());
        if (duplicate != null) {
            return validateRetractionIdentity(duplicate, request);
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        BlueprintRecord record = registry.get(request.blueprintId());
        // A missing blueprint and a changed revision give the same error, so the caller must
        // reread either way.
        if (record == null || record.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException("blueprint revision changed before RETRACT submission");
        }
        if (record.lifecycle() != BlueprintLifecycle.DEPLOYED || record.deployment() == null) {
            throw new IllegalStateException("blueprint is not DEPLOYED");
        }
        // Finds the journal that produced the current deployment: same blueprint, completed with
        // or without exceptions, and same dimension and transform as the registry's deployment
        // record; if several match, the one with the highest expectedBlueprintRevision wins.
        DeploymentOperationRecord deployment = runtime.operations().all().stream()
                .filter(operation -> operation.blueprintId().equals(record.blueprintId())
                        && (operation.phase() == DeploymentOperationPhase.COMPLETED
                        || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)
                        && operation.dimension().equals(record.deployment().dimension())
                        && operation.transform().equals(record.deployment().transform()))
                .max(Comparator.comparingLong(DeploymentOperationRecord::expectedBlueprintRevision))
                .orElseThrow(() -> new IOException("manifest deployment journal is missing"));
        // The retraction is built from the journal entry, not from the request, so it works from
        // what that deployment recorded.
        return runtime.beginManifestRetraction(
                deployment,
                request.requestId(),
                request.actorId(),
                request.soulSettlement(),
                request.executionProfile());
    }

    /**
     * Submits a RETRACT as a legacy Job; a repeated unfinished request has its
     * quarantine reinstalled.
     */
    public PrefabJobRecord submitLegacyRetract(ServerPlayer actor, RetractRequest request) throws IOException {
        // Legacy RETRACT identity is only type, blueprint and actor; revision, profile and
        // settlement are not compared for a repeat.
        validateActor(actor, request.context());
        PrefabJobRecord duplicate = runtime.coordinator().get(request.requestId());
        if (duplicate != null) {
            if (duplicate.type() != JobType.RETRACT
                    || !duplicate.blueprintId().equals(request.blueprintId())
                    || !duplicate.actorId().equals(request.actorId())) {
                throw new IOException("request identity collides with a different legacy RETRACT Job");
            }
            // An unfinished repeat rebuilds its removal plan from the stored snapshot and
            // reinstalls the quarantine; the same job record is returned in every matching case.
            if (duplicate.phase() != JobPhase.COMPLETED
                    && duplicate.phase() != JobPhase.FAILED
                    && duplicate.phase() != JobPhase.CONFLICTED) {
                repairLegacyRetraction(actor, duplicate);
            }
            return duplicate;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        // The preparer checks the expected revision and builds both the job and its removal plan;
        // the quarantine is installed only after preparation succeeds.
        RetractJobPreparer.PreparedRetract prepared = new RetractJobPreparer(
                registry,
                runtime.blobs(),
                runtime.coordinator()).prepare(
                actor.m_284548_(),
                request.requestId(),
                request.blueprintId(),
                request.actorId(),
                request.expectedBlueprintRevision(),
                request.soulSettlement(),
                request.executionProfile());
        runtime.installRetractQuarantine(prepared.job(), prepared.removalPlan());
        return prepared.job();
    }

    public ManifestRetractionRecord submit(ServerPlayer actor, RollbackRequest request) throws IOException {
        validateActor(actor, request.context());
        ManifestRetractionRecord duplicate = findRetraction(request.requestId());
        if (duplicate != null) {
            // A repeat must match actor, blueprint, target operation, profile and settlement;
            // dimension is not part of ROLLBACK identity.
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
        // Rollback is allowed only while the blueprint is DEPLOYING or already ROLLING_BACK, at
        // the revision the caller saw, and with the named operation still holding the active lock.
        if (record == null
                || record.revision() != request.expectedBlueprintRevision()
                || (record.lifecycle() != BlueprintLifecycle.DEPLOYING
                && record.lifecycle() != BlueprintLifecycle.ROLLING_BACK)
                || !request.deploymentOperationId().equals(record.activeOperationId())) {
            throw new IllegalStateException("blueprint changed before ROLLBACK submission");
        }
        DeploymentOperationRecord deployment = runtime.operations().all().stream()
                .filter(operation -> operation.operationId().equals(request.deploymentOperationId()))
                .findFirst()
                .orElseThrow(() -> new IOException("active deployment journal is missing"));
        // Only a DEPLOYING blueprint is moved to rolling back, by compare-and-set on the revision
        // just read; a ROLLING_BACK blueprint is already marked and skips this step.
        if (record.lifecycle() == BlueprintLifecycle.DEPLOYING
                && !registry.compareAndSet(record.revision(), record.beginRollback())) {
            throw new IllegalStateException("blueprint changed while starting rollback");
        }
        // The journal phase is set to ROLLING_BACK before the retraction starts, so the operation
        // no longer shows as an in-progress deployment.
        runtime.operations().updatePhase(deployment.operationId(), DeploymentOperationPhase.ROLLING_BACK);
        return runtime.beginManifestRetraction(
                deployment,
                request.requestId(),
                request.actorId(),
                request.soulSettlement(),
                request.executionProfile());
    }

    public BlueprintRecord submit(ServerPlayer actor, CopyRequest request) throws IOException {
        validateActor(actor, request.context());
        if (!actor.m_7500_()) {
            throw new IllegalStateException("COPY is creative-only");
        }
        validateCaptureBounds(actor, request.min(), request.max());
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(actor.m_284548_());
        // The capture is loaded by id, so the bounds validated above are only compared with it,
        // not read from the world.
        CompoundTag source = CaptureManager.loadCapture(request.captureId());
        if (source == null) {
            throw new IOException("COPY capture is missing");
        }
        Vec3i capturedSize = StructurePlanCompiler.readSize(source);
        // Sizes are inclusive: a selection from 4 to 7 on an axis expects a captured extent of 4.
        if (capturedSize.m_123341_() != request.max().m_123341_() - request.min().m_123341_() + 1
                || capturedSize.m_123342_() != request.max().m_123342_() - request.min().m_123342_() + 1
                || capturedSize.m_123343_() != request.max().m_123343_() - request.min().m_123343_() + 1) {
            throw new IOException("COPY capture size does not match frozen selection");
        }
        // The import runs before the duplicate check, so a repeat can be compared by resulting
        // manifest rather than by capture id.
        StructureRef.Manifest manifest = new StructureBundleImporter(runtime.blobs())
                .importStructure(source, new Vec3i(32, 32, 32))
                .reference();
        BlueprintRecord duplicate = registry.get(request.blueprintId());
        if (duplicate != null) {
            // A repeat is accepted only if the stored blueprint is READY, owned by this actor, has
            // the same display name and points at the same manifest.
            if (duplicate.lifecycle() != BlueprintLifecycle.READY
                    || !request.actorId().equals(duplicate.ownerId())
                    || !request.displayName().equals(duplicate.displayName())
                    || !duplicate.structure().equals(manifest)) {
                throw new IOException("request blueprint id collides with a different COPY result");
            }
            return duplicate;
        }
        BlueprintRecord created = new BlueprintRecord(
                request.blueprintId(),
                BlueprintLifecycle.READY,
                manifest,
                request.displayName(),
                request.actorId(),
                null,
                0L,
                null,
                BlueprintTraits.captured());
        // create returns false when another writer published this id between the get above and
        // now; that record is accepted only if it is READY with the same manifest.
        if (!registry.create(created)) {
            BlueprintRecord raced = registry.get(request.blueprintId());
            if (raced == null
                    || raced.lifecycle() != BlueprintLifecycle.READY
                    || !raced.structure().equals(manifest)) {
                throw new IOException("COPY result changed while publishing");
            }
            return raced;
        }
        return created;
    }

    private ManifestRetractionRecord findRetraction(UUID requestId) throws IOException {
        // Linear scan of all manifest retractions; null when none has this id.
        return runtime.manifestRetractions().stream()
                .filter(retraction -> retraction.retractionId().equals(requestId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Repairs a non-terminal repeated request.
     *
     * <p>Registry state is the recovery boundary: {@code DEPLOYING} with the
     * same operation means the one-use skeleton and settlement may still need
     * replay, while {@code DEPLOYED} with a terminal journal means both already
     * completed.
     */
    private DeploymentOperationRecord resumeDeployment(
            ServerPlayer actor,
            ServerLevel targetLevel,
            DeployRequest request,
            DeploymentOperationRecord existing) throws IOException {
        // The preparer is re-run with the journal's stored values, so the original deployment
        // parameters win over anything in the new request.
        DeploymentOperationRecord operation = runtime.manifestPreparer().prepare(
                existing.operationKey(),
                existing.blueprintId(),
                existing.actorId(),
                existing.dimension(),
                existing.manifest(),
                existing.transform(),
                existing.expectedBlueprintRevision(),
                existing.soulSettlement(),
                existing.consumeOneUse(),
                existing.blockPlacementPolicy(),
                existing.visualTheme(),
                existing.executionProfile(),
                existing.visualTier(),
                existing.stripInitialContainerLoot()).operation();
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(targetLevel);
        // The request contributes only the blueprint id here; the lifecycle checks below use the
        // re-prepared operation.
        BlueprintRecord record = registry.get(request.blueprintId());
        if (record == null) {
            throw new IOException("deployment blueprint disappeared while resuming request");
        }
        // Three recoverable states: READY at the expected revision means the lock was never taken
        // and is taken now; DEPLOYING with this operation id falls through to replay; DEPLOYED
        // with a terminal journal is already finished and returned.
        if (record.lifecycle() == BlueprintLifecycle.READY
                && record.revision() == operation.expectedBlueprintRevision()) {
            if (!registry.compareAndSet(record.revision(), record.beginDeployment(operation.operationId()))) {
                throw new IOException("blueprint changed while repairing deployment lock");
            }
        } else if (record.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(record.activeOperationId())) {
            if (record.lifecycle() == BlueprintLifecycle.DEPLOYED && operation.phase().terminal()) {
                return operation;
            }
            throw new IOException("blueprint state does not match repeated deployment request");
        }
        // Settlement is applied before the one-use is consumed; either failing aborts the resume
        // with an IOException.
        SoulSettlementLedger.ApplyResult settlement = runtime.settlementLedger().apply(operation, actor);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            throw new IOException("soul settlement rejected while resuming request: " + settlement);
        }
        if (operation.consumeOneUse() && !runtime.consumeManifestOneUseNow(actor, operation)) {
            throw new IOException("one-use blueprint could not be consumed while resuming request");
        }
        return operation;
    }

    private static ManifestRetractionRecord validateRetractionIdentity(
            ManifestRetractionRecord duplicate,
            RetractRequest request) throws IOException {
        // Compares actor, blueprint, dimension, profile and settlement; the stored record is
        // returned unchanged when all match.
        if (!duplicate.actorId().equals(request.actorId())
                || !duplicate.blueprintId().equals(request.blueprintId())
                || !duplicate.dimension().equals(request.context().dimension())
                || !duplicate.executionProfile().equals(request.executionProfile())
                || !duplicate.settlement().equals(request.soulSettlement())) {
            throw new IOException("request identity collides with a different RETRACT");
        }
        return duplicate;
    }

    private static void validateActor(ServerPlayer actor, PrefabRequestContext context) {
        // Delegates to the context with the actor id and the location of the actor's level
        // dimension key.
        context.validateFor(actor.m_20148_(), actor.m_284548_().m_46472_().m_135782_());
    }

    private static void validateCaptureBounds(ServerPlayer actor, BlockPos min, BlockPos max) {
        // The size limit depends on m_7500_, the same flag that gates COPY.
        int limit = actor.m_7500_()
                ? Config.PREFAB_CONFIG.maxCreateSize.get()
                : Config.PREFAB_CONFIG.survivalMaxCreateSize.get();
        // Extents are computed in long so max - min + 1 cannot overflow int; min 0 and max 31 give
        // 32, and max below min gives a non-positive extent that is rejected.
        long sx = (long) max.m_123341_() - min.m_123341_() + 1L;
        long sy = (long) max.m_123342_() - min.m_123342_() + 1L;
        long sz = (long) max.m_123343_() - min.m_123343_() + 1L;
        if (sx <= 0L || sy <= 0L || sz <= 0L
                || sx > limit || sy > limit || sz > limit) {
            throw new IllegalArgumentException("capture selection exceeds server limit " + limit);
        }
        // The lower bound is inclusive and the upper one exclusive: max on this axis must be
        // strictly below m_151558_().
        if (min.m_123342_() < actor.m_284548_().m_141937_()
                || max.m_123342_() >= actor.m_284548_().m_151558_()) {
            throw new IllegalArgumentException("capture selection is outside build height");
        }
        WorldBorder border = actor.m_284548_().m_6857_();
        // Only the two corner positions are tested against the world border.
        if (!border.m_61937_(min) || !border.m_61937_(max)) {
            throw new IllegalArgumentException("capture selection is outside world border");
        }
    }

    private static boolean sameBounds(PrefabJobRecord job, CreateRequest request) {
        BoundingBox bounds = job.bounds();
        // All six bounding-box edges must equal the request's min and max exactly.
        return bounds.m_162395_() == request.min().m_123341_()
                && bounds.m_162396_() == request.min().m_123342_()
                && bounds.m_162398_() == request.min().m_123343_()
                && bounds.m_162399_() == request.max().m_123341_()
                && bounds.m_162400_() == request.max().m_123342_()
                && bounds.m_162401_() == request.max().m_123343_();
    }

    private boolean sameCreateMetadata(PrefabJobRecord job, CreateRequest request) throws IOException {
        // A source that is not a blob reference cannot be matched, so it counts as a collision.
        if (!(job.source() instanceof StructureRef.Blob ref)) {
            return false;
        }
        CompoundTag metadata = runtime.blobs().get(ref);
        // A missing blob also yields false, making the caller report a collision; otherwise the
        // capture id and display name stored under these keys must equal the request's.
        return metadata != null
                && request.captureId().equals(metadata.m_128461_("GoeticLegacyCaptureId"))
                && request.displayName().equals(metadata.m_128461_("GoeticLegacyDisplayName"));
    }

    private void repairLegacyRetraction(ServerPlayer actor, PrefabJobRecord job) throws IOException {
        // The repair needs the snapshot the job stored as its result; without it no removal plan
        // can be rebuilt.
        if (!(job.result() instanceof StructureRef.Blob ref)) {
            throw new IOException("legacy RETRACT result snapshot is missing");
        }
        CompoundTag snapshot = runtime.blobs().get(ref);
        if (snapshot == null) {
            throw new IOException("legacy RETRACT result blob is missing");
        }
        Vec3i size = StructurePlanCompiler.readSize(snapshot);
        BlockPos min = new BlockPos(
                job.bounds().m_162395_(), job.bounds().m_162396_(), job.bounds().m_162398_());
        // The transform is rebuilt from the bounds' min corner and the snapshot size, with no
        // placement or self rotation.
        StructureTransform transform = StructureTransform.centered(
                min, Rotation.NONE, Rotation.NONE, size);
        var palette = actor.m_284548_().m_9598_().m_255025_(Registries.f_256747_);
        // The compiled plan replaces whatever quarantine the job had, using the palette looked up
        // from the actor's level registries.
        PlacementPlan plan = StructurePlanCompiler.compile(snapshot, palette, transform);
        runtime.installRetractQuarantine(job, plan);
    }
}
