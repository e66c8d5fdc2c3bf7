package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.storage.CaptureChunkTaskStore;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.RetractionResultStore;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, resumes or rejects retractions of prefab deployments. Every public entry is synchronized
 * on this instance, so two starts never interleave their checks and journal writes.
 */
public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private final MinecraftServer server;
    private final DeploymentOperationStore operations;
    private final CaptureChunkTaskStore captureTasks;
    private final RetractionResultStore retractionResults;
    private final ManifestRetractionStore manifestRetractions;
    private final PrefabJobCoordinator coordinator;
    private final EncounterPrefabService encounters;
    private boolean advancing;

    /**
     * Starts a whole-box retraction of a blueprint that the registry shows as deployed. A repeat
     * call with the same retractionId, blueprint, actor and deployment returns the stored record
     * instead of creating another.
     */
    public synchronized ManifestRetractionRecord beginCurrentWorldRetraction(
            BlueprintRecord current, DeploymentRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement, JobExecutionProfile profile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        // Nothing is read or written when the server check fails or while advancing is set.
        if (!server.m_18695_() || advancing) throw new IOException("Retraction requires a safe server boundary");
        // The registry entry must agree with the given deployment on dimension, transform and
        // bounds. When the entry carries a source operation id, the whole record must be equal. A
        // null source id in the entry is the legacy case checked below. One-use and SYSTEM
        // blueprints are never retracted on this path.
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYED || current.deployment() == null
                || deployment.sourceOperationId() == null || current.traits().oneUse()
                || current.traits().origin() == BlueprintOrigin.SYSTEM
                || !current.deployment().dimension().equals(deployment.dimension())
                || !current.deployment().transform().equals(deployment.transform())
                || !current.deployment().bounds().equals(deployment.bounds())
                || (current.deployment().sourceOperationId() != null
                && !current.deployment().equals(deployment))) {
            throw new IOException("Current deployment description is not an ordinary deployed blueprint");
        }
        // This is a caller error rather than a storage failure, so it throws
        // IllegalArgumentException.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, deployment.dimension()));
        // The caller's snapshot must still equal the saved registry entry. Any edit in between
        // makes the request stale.
        if (level == null || !current.equals(
                BlueprintRegistrySavedData.get(level).get(current.blueprintId()))) {
            throw new IOException("Current blueprint changed before retraction acceptance");
        }
        // The registry entry has no source operation id, so the referenced operation must prove
        // the placement. It must match blueprint, manifest, dimension, transform and visual tier,
        // must have completed, and must not be one-use, system-platform or encounter-owned.
        if (current.deployment().sourceOperationId() == null) {
            requireRunnable(deployment.sourceOperationId());
            DeploymentOperationRecord source = operations.getById(deployment.sourceOperationId());
            if (source == null || !source.blueprintId().equals(current.blueprintId())
                    || !source.manifest().equals(current.structure())
                    || !source.dimension().equals(deployment.dimension())
                    || !source.transform().equals(deployment.transform())
                    || source.visualTier() != deployment.visualTier()
                    || source.consumeOneUse() || isSystemPlatformOperation(source)
                    || EncounterPrefabService.isEncounterOperation(source)
                    || (source.phase() != DeploymentOperationPhase.COMPLETED
                    && source.phase() != DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)) {
                throw new IOException("Legacy placement cannot be identified from a completed source");
            }
        }
        // If a record with the same id is visited before any blocking record, it is treated as a
        // retry and returned after its runnability and result intent are rechecked.
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (existing.retractionId().equals(retractionId)) {
                if (!existing.blueprintId().equals(current.blueprintId())
                        || !existing.actorId().equals(actorId)
                        || !deployment.equals(existing.currentDeployment())) {
                    throw new IOException("Request id collides with another retraction");
                }
                requireRunnable(existing.retractionId());
                ensureRetractionIntent(existing);
                return existing;
            }
            // Any unfinished retraction of the same blueprint blocks a new one. A whole-box
            // retraction that ended FAILED or CONFLICTED also blocks until it is reconciled.
            if (existing.blueprintId().equals(current.blueprintId()) && (!existing.phase().terminal()
                    || (existing.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                    && (existing.phase() == ManifestRetractionPhase.FAILED
                    || existing.phase() == ManifestRetractionPhase.CONFLICTED)))) {
                throw new IOException("Previous retraction requires completion or reconciliation");
            }
        }
        if (hasActiveDeployment(current.blueprintId(), actorId)) {
            throw new IOException("Another prefab task is active");
        }
        // Passing null exempts no operation from the region check.
        requireRegionAvailable(deployment.dimension(), deployment.bounds(), null);
        int taskCount = WholeBoxRetractionScopes.taskCount(deployment.bounds());
        // A stored result with no matching journal record means an earlier attempt lost its
        // record. Refusing here keeps that result from being silently reused.
        RetractionResultStore.Intent priorResult = retractionResults.load(retractionId);
        if (priorResult != null && priorResult.result() != null) {
            throw new IOException("Whole-box result exists without its retraction journal");
        }
        WholeBoxRetractionScopes.validateInitialization(retractionId, deployment.bounds(),
                captureTasks.loadOperation(retractionId));
        // Progress counters start at 0 in PREPARED, and the task count is frozen from the bounds
        // now. The size product is computed in long because three int sizes can overflow int. For
        // example, 2000 * 2000 * 600 = 2,400,000,000, which exceeds 2,147,483,647.
        ManifestRetractionRecord created = new ManifestRetractionRecord(
                retractionId, deployment.sourceOperationId(), current.blueprintId(), actorId,
                deployment.dimension(), 0, 0, taskCount, downgradeSettlement,
                ManifestRetractionPhase.PREPARED, "", profile, PrefabVisualTier.forRetraction(
                current.traits().origin(), deployment.visualTier(),
                (long) deployment.bounds().m_71056_() * deployment.bounds().m_71057_()
                        * deployment.bounds().m_71058_(), taskCount),
                captureAllEntities, ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD,
                captureDecorativeEntities, deployment, 1);
        // The journal record is saved last, after the result intent and the validated capture
        // plan. If either earlier step throws, no retraction record exists for this id.
        retractionResults.beginOrGet(retractionId, current.revision());
        captureTasks.prepare(retractionId,
                WholeBoxRetractionScopes.plan(retractionId, deployment.bounds()));
        // Reloads the stored tasks to confirm the persisted plan matches the bounds and the frozen
        // count.
        WholeBoxRetractionScopes.validate(retractionId, deployment.bounds(), taskCount,
                captureTasks.loadOperation(retractionId));
        manifestRetractions.save(created);
        return created;
    }

    /**
     * Defaults captureAllEntities to false.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement,
            JobExecutionProfile requestedExecutionProfile) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId, downgradeSettlement,
                requestedExecutionProfile, false);
    }

    /**
     * Defaults captureDecorativeEntities to true.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement,
            JobExecutionProfile requestedExecutionProfile,
            boolean captureAllEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId,
                downgradeSettlement, requestedExecutionProfile, captureAllEntities, true);
    }

    /**
     * Defaults captureWholeBox to false.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement, JobExecutionProfile requestedExecutionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities) throws IOException {
        return beginManifestRetraction(deployment, retractionId, actorId,
                downgradeSettlement, requestedExecutionProfile, captureAllEntities, captureDecorativeEntities,
                false);
    }

    /**
     * Encounter-owned operations are refused here and must use beginEncounterRetraction.
     */
    public synchronized ManifestRetractionRecord beginManifestRetraction(
            DeploymentOperationRecord deployment, UUID retractionId, UUID actorId,
            SoulSettlement downgradeSettlement, JobExecutionProfile requestedExecutionProfile,
            boolean captureAllEntities, boolean captureDecorativeEntities, boolean captureWholeBox)
            throws IOException {
        if (EncounterPrefabService.isEncounterOperation(deployment)) {
            throw new IOException("Encounter source requires owned retraction adapter");
        }
        // The && binds tighter than ||. A legacy record (one with no currentDeployment) with the
        // same id counts whatever its phase. Another legacy record of this operation counts only
        // while unfinished.
        boolean legacyRetractionInFlight = manifestRetractions.all().stream().anyMatch(existing ->
                existing.currentDeployment() == null && (existing.retractionId().equals(retractionId)
                        || existing.deploymentOperationId().equals(deployment.operationId())
                        && !existing.phase().terminal()));
        // A whole-box request on a completed, ordinary operation is redirected to the
        // current-world path when the registry blueprint still exists and is neither one-use nor
        // SYSTEM. In any other case it falls through to the manifest path below.
        if (captureWholeBox && !legacyRetractionInFlight && !deployment.consumeOneUse()
                && !isSystemPlatformOperation(deployment) && (deployment.phase()
                == DeploymentOperationPhase.COMPLETED || deployment.phase()
                == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS)) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, deployment.dimension()));
            BlueprintRecord current = level == null ? null
                    : BlueprintRegistrySavedData.get(level).get(deployment.blueprintId());
            if (current != null && !current.traits().oneUse()
                    && current.traits().origin() != BlueprintOrigin.SYSTEM) {
                if (!current.structure().equals(deployment.manifest())) {
                    throw new IOException("Legacy deployment content differs from current blueprint");
                }
                // Bounds are recomputed from the transform, and the operation id becomes the
                // deployment's source operation id.
                return beginCurrentWorldRetraction(current, new DeploymentRecord(
                        deployment.dimension(), deployment.transform(),
                        StructureBounds.transformed(deployment.transform()),
                        deployment.operationId(), deployment.visualTier()), retractionId,
                        actorId, downgradeSettlement, requestedExecutionProfile,
                        captureAllEntities, captureDecorativeEntities);
            }
        }
        // A rolled-back or rolling-back operation may only be retracted if
        // requireSafeClearRollback passes.
        if (deployment.phase() == DeploymentOperationPhase.ROLLING_BACK
                || deployment.phase() == DeploymentOperationPhase.ROLLED_BACK) {
            requireSafeClearRollback(deployment);
        }
        // A matching id must also match the operation and actor. Otherwise it is a collision.
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (existing.retractionId().equals(retractionId)) {
                if (!existing.deploymentOperationId().equals(deployment.operationId())
                        || !existing.actorId().equals(actorId)) {
                    throw new IOException("request id collides with a different retraction");
                }
                requireRunnable(existing.retractionId());
                ensureRetractionIntent(existing);
                return existing;
            }
            // This check runs before the resume check below, so a FAILED or CONFLICTED whole-box
            // record is reported rather than resumed.
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && existing.mode() == ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                    && (existing.phase() == ManifestRetractionPhase.FAILED
                    || existing.phase() == ManifestRetractionPhase.CONFLICTED)) {
                throw new IOException("Previous whole-box retraction requires reconciliation: "
                        + existing.retractionId());
            }
            // An unfinished retraction of the same deployment is resumed instead of started again.
            if (existing.deploymentOperationId().equals(deployment.operationId())
                    && !existing.phase().terminal()) {
                requireRunnable(existing.retractionId());
                ensureRetractionIntent(existing);
                return existing;
            }
        }
        // This check comes after the resume paths, so retries are returned even when the entity
        // flags differ.
        if (captureAllEntities && !captureDecorativeEntities) {
            throw new IllegalArgumentException("all-entity capture requires entity capture enabled");
        }
        BoundingBox bounds = StructureBounds.transformed(deployment.transform());
        requireRunnable(deployment.operationId());
        if (hasOtherActiveJob(actorId, deployment.operationId())) {
            throw new IOException("Another prefab task is active");
        }
        requireRegionAvailable(deployment.dimension(), bounds, deployment.operationId());
        // Whole-box mode sizes its tasks from the bounds. Otherwise the deployment's own task
        // count is reused.
        int frozenTaskCount = captureWholeBox
                ? WholeBoxRetractionScopes.taskCount(bounds) : deployment.taskCount();
        // Unlike requireRegionAvailable, this loop exempts no job. Any overlapping lock in the
        // dimension blocks the retraction.
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension())
                    && intersects(lock.bounds(), bounds)) {
                throw new IOException("retraction region overlaps active prefab Job " + lock.jobId());
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), bounds)) {
            throw new IOException("retraction region overlaps another active retraction");
        }
        var level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, deployment.dimension()));
        if (level == null) throw new IOException("retraction dimension is unavailable");
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(deployment.blueprintId());
        if (blueprint == null) throw new IOException("retraction blueprint is missing");
        // The mode is chosen here. Only WHOLE_BOX_CURRENT_WORLD gets the capture plan below.
        ManifestRetractionRecord retraction = new ManifestRetractionRecord(retractionId,
                deployment.operationId(), deployment.blueprintId(), actorId,
                deployment.dimension(), 0, 0, frozenTaskCount, downgradeSettlement,
                ManifestRetractionPhase.PREPARED, "", requestedExecutionProfile,
                PrefabVisualTier.forRetraction(blueprint.traits().origin(),
                        deployment.visualTier(),
                        (long) bounds.m_71056_() * bounds.m_71057_() * bounds.m_71058_(),
                        frozenTaskCount), captureAllEntities,
                captureWholeBox ? ManifestRetractionMode.WHOLE_BOX_CURRENT_WORLD
                        : ManifestRetractionMode.CURRENT_WORLD, captureDecorativeEntities);
        if (captureWholeBox) {
            RetractionResultStore.Intent priorResult = retractionResults.load(retractionId);
            if (priorResult != null && priorResult.result() != null) {
                throw new IOException("Whole-box result exists without its retraction journal");
            }
            WholeBoxRetractionScopes.validateInitialization(retractionId, bounds,
                    captureTasks.loadOperation(retractionId));
        }
        // The result intent records the blueprint revision at acceptance time.
        retractionResults.beginOrGet(retraction.retractionId(), blueprint.revision());
        if (captureWholeBox) {
            captureTasks.prepare(retractionId,
                    WholeBoxRetractionScopes.plan(retractionId, bounds));
            WholeBoxRetractionScopes.validate(retractionId, bounds, frozenTaskCount,
                    captureTasks.loadOperation(retractionId));
        }
        // Saved last for the same reason as on the current-world path.
        manifestRetractions.save(retraction);
        LOGGER.info("Manifest retraction created: retraction={}, deployment={}, blueprint={}, actor={}, dimension={}, bounds=[{},{},{} -> {},{},{}], tasks={}, profile={}, visualTier={}",
                retraction.retractionId(), retraction.deploymentOperationId(),
                retraction.blueprintId(), retraction.actorId(), retraction.dimension(),
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_(),
                retraction.taskCount(), retraction.executionProfile(),
                retraction.visualTier());
        return retraction;
    }

    /**
     * The passed record must equal the one stored under its key, so a stale copy is refused.
     */
    public synchronized ManifestRetractionRecord beginEncounterRetraction(
            DeploymentOperationRecord deployment, UUID retractionId,
            JobExecutionProfile executionProfile) throws IOException {
        if (!server.m_18695_() || deployment == null
                || !encounters.permitsRetraction(deployment, retractionId)
                || !deployment.equals(operations.getByKey(deployment.operationKey()))) {
            throw new IOException("Untrusted encounter retraction request");
        }
        // A record sharing either the id or the operation must match on every identity field and
        // be encounter-owned. A partial match is a collision.
        for (ManifestRetractionRecord existing : manifestRetractions.all()) {
            if (existing.retractionId().equals(retractionId)
                    || existing.deploymentOperationId().equals(deployment.operationId())) {
                if (!existing.retractionId().equals(retractionId)
                        || !existing.deploymentOperationId().equals(deployment.operationId())
                        || !existing.actorId().equals(deployment.actorId())
                        || !existing.blueprintId().equals(deployment.blueprintId())
                        || !existing.dimension().equals(deployment.dimension())
                        || existing.mode() != ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) {
                    throw new IOException("Encounter retraction identity collision");
                }
                // A terminal record whose encounter is not settled is replaced by the abandoned
                // form, saved, and its lock released.
                if (existing.phase().terminal() && !encounters
                        .retractionSettled(deployment)) {
                    existing = encounters.abandonRetraction(deployment, existing,
                            existing.lastError());
                    manifestRetractions.save(existing);
                    coordinator.locks().release(retractionId);
                }
                // The acquire result is ignored, so the record is returned even when the lock is
                // still held elsewhere. A later call retries the acquire.
                if (!existing.phase().terminal()) ensureEncounterRetractionLock(existing);
                return existing;
            }
        }
        BoundingBox bounds = StructureBounds.transformed(deployment.transform());
        for (PrefabRegionLockManager.RegionLock lock : coordinator.locks().all()) {
            if (lock.dimension().equals(deployment.dimension())
                    && intersects(lock.bounds(), bounds)) {
                throw new IOException("Encounter cleanup overlaps active prefab job");
            }
        }
        if (overlapsManifestRetraction(deployment.dimension(), bounds)) {
            throw new IOException("Encounter cleanup overlaps retraction");
        }
        // Any other unfinished deployment overlapping the box in the same dimension blocks
        // cleanup.
        for (DeploymentOperationRecord active : operations.all()) {
            if (!active.operationId().equals(deployment.operationId())
                    && !active.phase().terminal()
                    && active.dimension().equals(deployment.dimension())
                    && intersects(StructureBounds.transformed(active.transform()), bounds)) {
                throw new IOException("Encounter cleanup overlaps active manifest deployment");
            }
        }
        // Actor comes from the deployment. The settlement is zero and keyed by the retraction id.
        // The tier is LIGHT and all-entity capture is off.
        ManifestRetractionRecord retraction = new ManifestRetractionRecord(
                retractionId, deployment.operationId(), deployment.blueprintId(),
                deployment.actorId(), deployment.dimension(), 0, 0, deployment.taskCount(),
                new SoulSettlement(retractionId, 0), ManifestRetractionPhase.PREPARED, "",
                executionProfile, PrefabVisualTier.LIGHT, false,
                ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN);
        // The record is saved before the lock is taken, so a refused acquire still leaves a
        // resumable record.
        manifestRetractions.save(retraction);
        ensureEncounterRetractionLock(retraction);
        return retraction;
    }

    /**
     * Returns false when another holder has the region. Throws when identities disagree or the
     * granted lock differs in blueprint, dimension or bounds.
     */
    private boolean ensureEncounterRetractionLock(ManifestRetractionRecord retraction)
            throws IOException {
        DeploymentOperationRecord source = Optional.ofNullable(
                operations.getById(retraction.deploymentOperationId()))
                .orElseThrow(() -> new IOException("Encounter cleanup source missing"));
        if (!encounters.permitsRetraction(source, retraction.retractionId())
                || !source.actorId().equals(retraction.actorId())
                || !source.blueprintId().equals(retraction.blueprintId())
                || !source.dimension().equals(retraction.dimension())) {
            throw new IOException("Encounter cleanup lock identity rejected");
        }
        BoundingBox bounds = StructureBounds.transformed(source.transform());
        PrefabRegionLockManager.AcquireResult acquired = coordinator.locks()
                .tryAcquire(retraction.retractionId(), source.blueprintId(),
                        source.dimension(), bounds);
        if (!acquired.acquired()) return false;
        PrefabRegionLockManager.RegionLock lock = acquired.lock();
        if (!lock.blueprintId().equals(source.blueprintId())
                || !lock.dimension().equals(source.dimension())
                || !lock.bounds().equals(bounds)) {
            throw new IOException("Encounter cleanup region lock changed");
        }
        return true;
    }

    /**
     * Encounter-owned retractions keep no result intent. An existing intent is left untouched.
     * Current-world records get theirs at creation, so a missing one is an error. Other records
     * get one from the current blueprint revision.
     */
    private void ensureRetractionIntent(ManifestRetractionRecord retraction) throws IOException {
        if (retraction.mode() == ManifestRetractionMode.ENCOUNTER_OWNED_TOP_DOWN) return;
        DeploymentOperationRecord source = legacyRetractionSource(retraction);
        if (source != null && EncounterPrefabService.isEncounterOperation(source)) {
            throw new IOException("Encounter source cannot create player capture intent");
        }
        if (retractionResults.load(retraction.retractionId()) != null) return;
        if (retraction.currentDeployment() != null) {
            throw new IOException("Accepted current-world result intent is missing");
        }
        var level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, retraction.dimension()));
        if (level == null) throw new IOException("retraction dimension is unavailable");
        BlueprintRecord blueprint = BlueprintRegistrySavedData.get(level)
                .get(retraction.blueprintId());
        if (blueprint == null) throw new IOException("retraction blueprint is missing");
        retractionResults.beginOrGet(retraction.retractionId(), blueprint.revision());
    }

    /**
     * Only active records are checked. Records whose bounds resolve to null never count as
     * overlapping.
     */
    private boolean overlapsManifestRetraction(ResourceLocation dimension, BoundingBox bounds)
            throws IOException {
        for (ManifestRetractionRecord active : manifestRetractions.active()) {
            if (!active.dimension().equals(dimension)) continue;
            BoundingBox activeBounds = retractionBounds(active);
            if (activeBounds != null && intersects(activeBounds, bounds)) return true;
        }
        return false;
    }

}
