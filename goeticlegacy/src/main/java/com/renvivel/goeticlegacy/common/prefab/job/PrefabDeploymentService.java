/*
 * Admits prefab deployments. It checks a READY blueprint and a deploy request against build
 * height, the world border, claim and spawn permission, and site occupancy. It converts the
 * blueprint to a manifest-backed structure when needed, then asks the runtime's manifest preparer
 * for an operation. Registry writes go through compareAndSet on the revision, so a record that
 * changed in between makes a step fail instead of being overwritten. Once the deployment lock is
 * held, the operation either waits for site admission or is paid through the settlement ledger
 * and, for one-use requests, consumed at once. The static preflight methods serve callers that
 * check a site before committing materials.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.storage.TemplateContentFreezer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class PrefabDeploymentService {
    /**
     * Cell size given to the bundle importer when ensureManifest converts a structure that is
     * neither a manifest nor a catalog reference.
     */
    private static final Vec3i DEFAULT_CELL = new Vec3i(32, 32, 32);
    private final PrefabJobRuntime runtime;
    public PrefabDeploymentService(PrefabJobRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Requires the whole transformed footprint to be free. Occupancy is always counted, and any
     * occupied or unbreakable position fails with a plain IOException rather than a typed
     * placement rejection.
     */
    public static void preflightEmptySite(
            ServerLevel level, StructureManifest manifest,
            StructureTransform transform, StructureBlobStore blobs
    ) throws IOException {
        DeploymentBlockPolicy.PreflightResult safety = DeploymentBlockPolicy.preflight(
                level, manifest, transform, blobs, true, false
        );
        if (safety.unbreakableCount() > 0 || safety.occupiedCount() > 0) {
            throw new IOException("Prefab site is occupied or protected");
        }
    }

    public static void preflightConstruction(
            ServerPlayer player, StructureManifest manifest,
            StructureTransform transform, StructureBlobStore blobs,
            BlockPlacementPolicy placementPolicy
    ) throws IOException {
        // Full-box protection policies are refused here because their admission must finish before
        // material extraction, so only the other policies reach the per-block preflight.
        if (placementPolicy.requiresFullBoxProtection()) {
            throw new IOException("Construction full-box admission must complete before material extraction");
        }
        validateConstructionBounds(player, transform);
        ServerLevel level = player.m_284548_();
        // Only CHECK_THEN_OVERWRITE counts occupied blocks; under the other policies occupied
        // blocks are overwritten, and only unbreakable ones fail the check.
        boolean checkOccupied = placementPolicy == BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
        DeploymentBlockPolicy.PreflightResult safety =
                DeploymentBlockPolicy.preflight(level, manifest, transform, blobs, checkOccupied, false);
        if (safety.unbreakableCount() > 0 || (checkOccupied && safety.occupiedCount() > 0)) {
            throw new IOException("Construction area is occupied or protected");
        }
    }

    public static void validateConstructionBounds(
            ServerPlayer player, StructureTransform transform
    ) throws IOException {
        ServerLevel level = player.m_284548_();
        BoundingBox bounds = StructureBounds.transformed(transform);
        // The box's lowest y must be at or above the level minimum and its highest y below the
        // level maximum, and both its lower and its upper corner must lie inside the world border;
        // failures here are IOExceptions.
        if (bounds.m_162396_() < level.m_141937_()
                || bounds.m_162400_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(new BlockPos(
                        bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()))
                || !level.m_6857_().m_61937_(new BlockPos(
                        bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()))) {
            throw new IOException("Construction is outside world bounds");
        }
        // Construction is always checked under the void shaping staff source id, so the corner
        // claim check and the spawn check always run for it.
        validateStaffPermission(player, level, ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "void_shaping_staff"), bounds);
    }

    /**
     * Player deploy into the player's own level; carrier requirements and the soul energy check
     * apply.
     */
    public Prepared submit(
            ServerPlayer player, BlueprintRegistry registry,
            BlueprintRecord initial, DeployRequest request
    ) throws IOException {
        return submit(player, player.m_284548_(), registry, initial, request, false);
    }

    /**
     * System deploy into an explicit level on behalf of an actor; carrier checks are skipped and
     * full-box protection policies are refused.
     */
    public Prepared submitSystem(
            ServerPlayer actor, ServerLevel targetLevel, BlueprintRegistry registry,
            BlueprintRecord initial, DeployRequest request
    ) throws IOException {
        return submit(actor, targetLevel, registry, initial, request, true);
    }

    private Prepared submit(
            ServerPlayer player, ServerLevel targetLevel,
            BlueprintRegistry registry,
            BlueprintRecord initial, DeployRequest request, boolean systemRequest
    ) throws IOException {
        // The lifecycle is checked again when the lock is taken, because the registry record can
        // change between here and there.
        if (initial.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException(
                    "blueprint is not READY: " + initial.lifecycle()
            );
        }
        // Carrier requirements apply only to player requests whose registry is the saved-data
        // registry.
        if (!systemRequest && registry instanceof BlueprintRegistrySavedData) {
            ConstructionCarrierService.requireDeployment(player, initial, request);
        }
        // The request must name the same blueprint and revision that the caller read, so a request
        // built against an older revision fails before any work is done.
        if (!initial.blueprintId().equals(request.blueprintId())
                || initial.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException("DEPLOY request blueprint revision is stale");
        }
        // Refuses a second deployment while the runtime reports one active for this blueprint or
        // player; the systemRequest flag is passed through to that check.
        if (runtime.hasActiveDeployment(
                initial.blueprintId(), player.m_20148_(), systemRequest
        )) {
            throw new IllegalStateException("player or blueprint already has an active deployment");
        }
        if (systemRequest && request.blockPlacementPolicy().requiresFullBoxProtection()) {
            throw new IllegalStateException(
                    "system operations retain their original placement policy");
        }
        if (request.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_ALL_THEN_OVERWRITE
                || request.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_INTERIOR_THEN_OVERWRITE) {
            throw new IllegalStateException(
                    "clear placement policies are not yet safe for manifest deployment");
        }
        // From here on, bound may be a newer revision than initial if ensureManifest converted it,
        // so later steps read bound and not initial.
        BlueprintRecord bound = ensureManifest(registry, initial);
        StructureRef.Manifest ref = (StructureRef.Manifest) bound.structure();
        StructureManifest manifest = new StructureBundleImporter(runtime.blobs()).load(ref);
        // The cost is the negated settlement delta, floored at zero. A delta of -40 gives a cost
        // of 40; a delta of +15 gives 0 and skips the energy check.
        int soulCost = Math.max(0, -request.soulSettlement().delta());
        // For full-box protection policies, both this energy check and the block preflight below
        // are skipped.
        if (!request.blockPlacementPolicy().requiresFullBoxProtection()
                && soulCost > 0
                && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            throw new IllegalStateException("not enough soul energy: requires " + soulCost);
        }
        // Every position check that follows uses the bounds built from this transform, which
        // combines origin, both rotations, mirror and the manifest size.
        StructureTransform transform = StructureTransform.centered(
                request.origin(), request.placementRotation(),
                request.selfRotation(), request.mirror(), manifest.size()
        );
        BoundingBox bounds = StructureBounds.transformed(transform);
        // Same height and border rules as validateConstructionBounds, but failures here are
        // IllegalStateExceptions.
        if (bounds.m_162396_() < targetLevel.m_141937_()
                || bounds.m_162400_() >= targetLevel.m_151558_()) {
            throw new IllegalStateException("deployment is outside build height");
        }
        WorldBorder border = targetLevel.m_6857_();
        if (!border.m_61937_(new BlockPos(
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()
        )) || !border.m_61937_(new BlockPos(
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()
        ))) {
            throw new IllegalStateException("deployment is outside world border");
        }
        // Claim and spawn checks take effect only when the source id is the void shaping staff;
        // other sources pass through.
        validateStaffPermission(player, targetLevel, request.context().sourceId(), bounds);
        // True only for system requests whose source id is personal_court_system; the flag is
        // handed to the preflight.
        boolean personalCourtSystem = systemRequest
                && request.context().sourceId().equals(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "personal_court_system"));
        if (!request.blockPlacementPolicy().requiresFullBoxProtection()) {
            DeploymentBlockPolicy.PreflightResult safety =
                    DeploymentBlockPolicy.preflight(
                            targetLevel, manifest, transform, runtime.blobs(),
                            request.blockPlacementPolicy()
                                    == BlockPlacementPolicy.CHECK_THEN_OVERWRITE,
                            personalCourtSystem
                    );
            // Unbreakable positions are reported before occupied ones, so a site with both is
            // rejected as unbreakable.
            if (safety.unbreakableCount() > 0) {
                throw PrefabPlacementRejectedException.unbreakable(
                        safety.unbreakableCount(), safety.firstUnbreakable()
                );
            }
            if (safety.occupiedCount() > 0) {
                throw PrefabPlacementRejectedException.occupied(
                        safety.occupiedCount(), safety.firstOccupied()
                );
            }
        }
        // Container loot is stripped only when the blueprint's initial deployment is still pending
        // and the config turns off loot generation on that first deployment.
        boolean stripInitialContainerLoot = bound.traits().isInitialDeploymentPending()
                && !Config.read(Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment);
        // The operation is prepared before the blueprint lock is taken, so each failure after this
        // point has to move it from PREPARED to ABORTED itself.
        ManifestDeploymentPreparer.PreparedOperation prepared = runtime
                .manifestPreparer().prepare(
                request.operationKey(), bound.blueprintId(), player.m_20148_(),
                targetLevel.m_46472_().m_135782_(), ref, transform,
                bound.revision(), request.soulSettlement(),
                request.consumeOneUse(), request.blockPlacementPolicy(),
                request.visualTheme(), request.executionProfile(), request.visualTier(),
                stripInitialContainerLoot
        );
        // The lock swaps the latest registry record for its beginDeployment form for this
        // operation. A missing record, a non-READY lifecycle or a lost compareAndSet aborts the
        // prepared operation.
        BlueprintRecord lockSource = registry.get(bound.blueprintId());
        if (lockSource == null
                || lockSource.lifecycle() != BlueprintLifecycle.READY
                || !registry.compareAndSet(
                lockSource.revision(),
                lockSource.beginDeployment(prepared.operation().operationId())
        )) {
            runtime.operations().updatePhase(prepared.operation().operationId(),
                    DeploymentOperationPhase.PREPARED,
                    DeploymentOperationPhase.ABORTED);
            throw new IllegalStateException("blueprint changed while acquiring deployment lock");
        }
        // Operations awaiting site admission return here without payment; settlement and one-use
        // consumption do not run on this path.
        if (prepared.operation().awaitingSiteAdmission()) {
            return new Prepared(prepared.operation(), prepared.started());
        }
        // Payment readiness is validated before the ledger applies the settlement against the
        // player.
        runtime.manifestPreparer().validatePaymentReady(prepared.operation());
        SoulSettlementLedger.ApplyResult settlement =
                runtime.settlementLedger().apply(prepared.operation(), player);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            // A rejected settlement releases the lock just taken and aborts the prepared operation,
            // so the blueprint is READY again and the runtime does not run the operation later.
            BlueprintRecord locked = registry.get(bound.blueprintId());
            registry.compareAndSet(locked.revision(),
                    locked.recoverReady(prepared.operation().operationId()));
            runtime.operations().updatePhase(prepared.operation().operationId(),
                    DeploymentOperationPhase.PREPARED,
                    DeploymentOperationPhase.ABORTED);
            throw new IllegalStateException("soul settlement rejected: " + settlement);
        }
        // One-use consumption runs only after the lock is held and the settlement has been
        // applied.
        if (request.consumeOneUse()
                && !runtime.consumeManifestOneUseNow(player, prepared.operation())) {
            throw new IllegalStateException("one-use blueprint could not be consumed after lock");
        }
        // The started flag is passed on unchanged from the preparer's result.
        return new Prepared(prepared.operation(), prepared.started());
    }

    private static void validateStaffPermission(
            ServerPlayer player, ServerLevel targetLevel,
            ResourceLocation sourceId, BoundingBox bounds
    ) {
        // Only the void shaping staff source is checked; any other source id returns at once.
        if (!sourceId.equals(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy", "void_shaping_staff"))) {
            return;
        }
        ServerLevel level = targetLevel;
        // Each of the box's eight corners must pass the level's per-player permission check;
        // interior positions are not tested.
        for (int x : new int[] {bounds.m_162395_(), bounds.m_162399_()}) {
            for (int y : new int[] {bounds.m_162396_(), bounds.m_162400_()}) {
                for (int z : new int[] {bounds.m_162398_(), bounds.m_162401_()}) {
                    if (!level.m_7966_(player, new BlockPos(x, y, z))) {
                        throw new IllegalStateException("deployment intersects a protected area");
                    }
                }
            }
        }
        // Clamping the spawn position into the box gives the box point nearest spawn. With spawn x
        // at 0 and the box spanning x 10 to 20, nearestX is 10. A spawn inside the box maps to
        // itself, so that case is always tested.
        BlockPos spawn = level.m_220360_();
        int nearestX = Mth.m_14045_(spawn.m_123341_(), bounds.m_162395_(), bounds.m_162399_());
        int nearestY = Mth.m_14045_(spawn.m_123342_(), bounds.m_162396_(), bounds.m_162400_());
        int nearestZ = Mth.m_14045_(spawn.m_123343_(), bounds.m_162398_(), bounds.m_162401_());
        if (!level.m_7966_(player, new BlockPos(nearestX, nearestY, nearestZ))) {
            throw new IllegalStateException("deployment intersects spawn protection");
        }
    }

    private BlueprintRecord ensureManifest(
            BlueprintRegistry registry, BlueprintRecord record
    ) throws IOException {
        // Manifest-backed records are returned unchanged, without a registry write.
        if (record.structure() instanceof StructureRef.Manifest) {
            return record;
        }
        // Catalog references are frozen from the current template snapshot into the blob store and
        // stored with compareAndSet. A concurrent change ends in an IOException, with no retry.
        if (record.structure() instanceof StructureRef.Catalog reference) {
            BlueprintRecord frozen = record.withReadyStructure(
                    TemplateContentFreezer.freezeExisting(
                            reference, PrefabTemplateManager.getInstance().snapshot(),
                            runtime.blobs()
                    )
            );
            if (!registry.compareAndSet(record.revision(), frozen)) {
                throw new IOException("Blueprint changed while freezing original template");
            }
            return frozen;
        }
        // Any other structure is resolved to NBT and imported as a bundle using DEFAULT_CELL.
        CompoundTag source = DeployJobPreparer.resolve(
                record.structure(), PrefabTemplateManager.getInstance(), runtime.blobs()
        );
        StructurePlanCompiler.readSize(source);
        StructureRef.Manifest manifest = new StructureBundleImporter(runtime.blobs())
                .importStructure(source, DEFAULT_CELL).reference();
        // If the swap loses a race but the winning record is already a READY manifest, that record
        // is used instead of failing; any other outcome throws.
        if (!registry.compareAndSet(record.revision(), record.withReadyStructure(manifest))) {
            BlueprintRecord raced = registry.get(record.blueprintId());
            if (raced != null && raced.lifecycle() == BlueprintLifecycle.READY
                    && raced.structure() instanceof StructureRef.Manifest) {
                return raced;
            }
            throw new IOException("blueprint changed while converting to manifest");
        }
        // After a successful swap the registry is read again instead of returning the local copy.
        BlueprintRecord migrated = registry.get(record.blueprintId());
        if (migrated == null) throw new IOException("manifest migration disappeared");
        return migrated;
    }

    /**
     * Result of a submission: the prepared operation record and the preparer's started flag.
     */
    public record Prepared(DeploymentOperationRecord operation, boolean started) {}
}
