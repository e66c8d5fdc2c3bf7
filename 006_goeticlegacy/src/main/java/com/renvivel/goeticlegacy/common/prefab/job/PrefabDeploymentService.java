/*
 * Validates and launches one manifest-based prefab deployment for a player or a system actor.
 * submit checks the blueprint record and the request against each other, converts a non-manifest
 * blueprint to a manifest through ensureManifest, and then checks soul energy, build height, world
 * border, staff permission and block safety in the target level. Only after those checks pass does
 * it ask the runtime's preparer for an operation. It then locks the blueprint in the registry by
 * compare-and-set, applies the soul settlement and, when requested, runs the one-use consumption.
 * A failed lock or settlement aborts the prepared operation, and every refusal is thrown as an
 * exception rather than returned.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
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
     * Cell dimensions passed to StructureBundleImporter.importStructure when ensureManifest
     * converts a blueprint that is not yet stored as a manifest.
     */
    private static final Vec3i DEFAULT_CELL = new Vec3i(32, 32, 32);

    /**
     * Shared runtime that supplies the blob store, manifest preparer, operation store, settlement
     * ledger and active-deployment lookup used throughout submit.
     */
    private final PrefabJobRuntime runtime;

    public PrefabDeploymentService(PrefabJobRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Player entry point: it deploys into the level returned by player.m_284548_() and passes
     * systemRequest false, so the active-deployment check and the personal court flag treat it as
     * an ordinary request.
     */
    public Prepared submit(
            ServerPlayer player,
            BlueprintRegistry registry,
            BlueprintRecord initial,
            DeployRequest request
    ) throws IOException {
        return submit(player, player.m_284548_(), registry, initial, request, false);
    }

    /**
     * System entry point: the actor is still used for soul energy, permission checks and the
     * settlement, but the caller chooses the target level and systemRequest is true.
     */
    public Prepared submitSystem(
            ServerPlayer actor,
            ServerLevel targetLevel,
            BlueprintRegistry registry,
            BlueprintRecord initial,
            DeployRequest request
    ) throws IOException {
        return submit(actor, targetLevel, registry, initial, request, true);
    }

    /**
     * Everything before manifestPreparer().prepare throws without lasting effects, with one
     * exception: a manifest migration done by ensureManifest stays in the registry even if a later
     * check rejects the request.
     */
    private Prepared submit(
            ServerPlayer player,
            ServerLevel targetLevel,
            BlueprintRegistry registry,
            BlueprintRecord initial,
            DeployRequest request,
            boolean systemRequest
    ) throws IOException {
        if (initial.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException("blueprint is not READY: " + initial.lifecycle());
        }
        // The request must name this exact blueprint and the revision the caller saw, so any
        // change to the record since the request was built is refused.
        if (!initial.blueprintId().equals(request.blueprintId())
                || initial.revision() != request.expectedBlueprintRevision()) {
            throw new IllegalStateException("DEPLOY request blueprint revision is stale");
        }
        if (runtime.hasActiveDeployment(initial.blueprintId(), player.m_20148_(), systemRequest)) {
            throw new IllegalStateException("player or blueprint already has an active deployment");
        }
        // Both clear-then-overwrite policies are refused outright, and only the remaining policies
        // reach the preflight below.
        if (request.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_ALL_THEN_OVERWRITE
                || request.blockPlacementPolicy() == BlockPlacementPolicy.CLEAR_INTERIOR_THEN_OVERWRITE) {
            throw new IllegalStateException("clear placement policies are not yet safe for manifest deployment");
        }
        BlueprintRecord record = this.ensureManifest(registry, initial);
        StructureRef.Manifest manifestRef = (StructureRef.Manifest)record.structure();
        StructureManifest manifest = new StructureBundleImporter(this.runtime.blobs()).load(manifestRef);
        // The cost is the negated settlement delta floored at zero: a delta of -40 needs 40 soul
        // energy, while a delta of +15 gives max(0, -15) = 0 and skips the check. This is only a
        // pre-check, because the deduction itself happens later in settlementLedger().apply.
        int soulCost = Math.max(0, -request.soulSettlement().delta());
        if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
            throw new IllegalStateException("not enough soul energy: requires " + soulCost);
        }
        // The transform is centred on the request origin using the manifest size, and the bounds,
        // border and preflight checks below all use this same transform.
        StructureTransform transform = StructureTransform.centered(
                request.origin(),
                request.placementRotation(),
                request.selfRotation(),
                request.mirror(),
                manifest.size()
        );
        BoundingBox bounds = StructureBounds.transformed(transform);
        // The box must lie within the two level height values; the upper test uses >=, so the top
        // coordinate must be strictly below the second value.
        if (bounds.m_162396_() < targetLevel.m_141937_() || bounds.m_162400_() >= targetLevel.m_151558_()) {
            throw new IllegalStateException("deployment is outside build height");
        }
        WorldBorder border = targetLevel.m_6857_();
        // Only two opposite corners are tested against the border: one built from the box's first
        // three coordinate accessors and one from the last three.
        if (!border.m_61937_(new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_()))
                || !border.m_61937_(new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()))) {
            throw new IllegalStateException("deployment is outside world border");
        }
        validateStaffPermission(player, targetLevel, request.context().sourceId(), bounds);

        // Only a system request whose source id is goeticlegacy:personal_court_system gets this
        // flag; a player request with the same id does not.
        boolean personalCourtSystem = systemRequest && request.context().sourceId().equals(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court_system")
        );
        DeploymentBlockPolicy.PreflightResult safety = DeploymentBlockPolicy.preflight(
                targetLevel,
                manifest,
                transform,
                this.runtime.blobs(),
                request.blockPlacementPolicy() == BlockPlacementPolicy.CHECK_THEN_OVERWRITE,
                personalCourtSystem
        );
        // Unbreakable blocks are checked before occupied ones, so a site with both is rejected
        // with the unbreakable count and its first position.
        if (safety.unbreakableCount() > 0) {
            throw PrefabPlacementRejectedException.unbreakable(
                    safety.unbreakableCount(),
                    safety.firstUnbreakable()
            );
        }
        if (safety.occupiedCount() > 0) {
            throw PrefabPlacementRejectedException.occupied(
                    safety.occupiedCount(),
                    safety.firstOccupied()
            );
        }

        // Container loot is stripped only while the blueprint's first deployment is pending and
        // the config turns first-deployment loot off; every other case passes false.
        boolean stripInitialContainerLoot = record.traits().isInitialDeploymentPending()
                && !Config.PREFAB_CONFIG.generateLootOnFirstPrefabDeployment.get();
        // The operation is created in the PREPARED phase before the blueprint lock is taken, which
        // is why both failure paths below move it from PREPARED to ABORTED.
        ManifestDeploymentPreparer.PreparedOperation prepared = this.runtime.manifestPreparer().prepare(
                request.operationKey(),
                record.blueprintId(),
                player.m_20148_(),
                targetLevel.m_46472_().m_135782_(),
                manifestRef,
                transform,
                record.revision(),
                request.soulSettlement(),
                request.consumeOneUse(),
                request.blockPlacementPolicy(),
                request.visualTheme(),
                request.executionProfile(),
                request.visualTier(),
                stripInitialContainerLoot
        );

        // The registry is re-read rather than reusing record, because another caller may have
        // changed it since ensureManifest. A missing record, a lifecycle other than READY or a
        // failed compare-and-set on the current revision all abort the prepared operation.
        BlueprintRecord lockSource = registry.get(record.blueprintId());
        if (lockSource == null || lockSource.lifecycle() != BlueprintLifecycle.READY
                || !registry.compareAndSet(
                        lockSource.revision(),
                        lockSource.beginDeployment(prepared.operation().operationId())
                )) {
            this.runtime.operations().updatePhase(
                    prepared.operation().operationId(),
                    DeploymentOperationPhase.PREPARED,
                    DeploymentOperationPhase.ABORTED
            );
            throw new IllegalStateException("blueprint changed while acquiring deployment lock");
        }
        // The settlement runs only once the lock is held, so a refused lock never charges the
        // player.
        SoulSettlementLedger.ApplyResult settlement = this.runtime.settlementLedger().apply(prepared.operation(), player);
        if (settlement != SoulSettlementLedger.ApplyResult.APPLIED) {
            // A rejected settlement releases the lock just taken and aborts the prepared operation,
            // so the blueprint is READY again and the runtime does not run the operation later.
            BlueprintRecord locked = registry.get(record.blueprintId());
            registry.compareAndSet(locked.revision(), locked.recoverReady(prepared.operation().operationId()));
            this.runtime.operations().updatePhase(
                    prepared.operation().operationId(),
                    DeploymentOperationPhase.PREPARED,
                    DeploymentOperationPhase.ABORTED
            );
            throw new IllegalStateException("soul settlement rejected: " + settlement);
        }
        // One-use consumption is attempted only after both the lock and the settlement have
        // succeeded.
        if (request.consumeOneUse()
                && !this.runtime.consumeManifestOneUseNow(player, prepared.operation())) {
            throw new IllegalStateException("one-use blueprint could not be consumed after lock");
        }
        // started is copied straight from the preparer's result.
        return new Prepared(prepared.operation(), prepared.started());
    }

    /**
     * Applies only to requests whose source is goeticlegacy:void_shaping_staff; any other source
     * returns at once.
     */
    private static void validateStaffPermission(
            ServerPlayer player,
            ServerLevel targetLevel,
            ResourceLocation sourceId,
            BoundingBox bounds
    ) {
        if (!sourceId.equals(ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy",
                "void_shaping_staff"
        ))) {
            return;
        }
        ServerLevel level = targetLevel;
        // The three two-element arrays combine into the eight corners of the box. Each corner must
        // pass level.m_7966_ for the player, and the first corner that fails throws.
        int[] xs = new int[]{bounds.m_162395_(), bounds.m_162399_()};
        int[] ys = new int[]{bounds.m_162396_(), bounds.m_162400_()};
        int[] zs = new int[]{bounds.m_162398_(), bounds.m_162401_()};
        for (final int x : xs) {
            for (final int y : ys) {
                for (final int z : zs) {
                    if (!level.m_7966_(player, new BlockPos(x, y, z))) {
                        throw new IllegalStateException("deployment intersects a protected area");
                    }
                }
            }
        }
        // One more point is tested: each coordinate of m_220360_ is passed through Mth.m_14045_
        // together with the box's low and high values on that axis, and the resulting position
        // must also pass m_7966_.
        BlockPos spawn = level.m_220360_();
        int nearestX = Mth.m_14045_(spawn.m_123341_(), bounds.m_162395_(), bounds.m_162399_());
        int nearestY = Mth.m_14045_(spawn.m_123342_(), bounds.m_162396_(), bounds.m_162400_());
        int nearestZ = Mth.m_14045_(spawn.m_123343_(), bounds.m_162398_(), bounds.m_162401_());
        if (!level.m_7966_(player, new BlockPos(nearestX, nearestY, nearestZ))) {
            throw new IllegalStateException("deployment intersects spawn protection");
        }
    }

    /**
     * Returns a record whose structure is a manifest. Any other structure kind is converted once:
     * it is resolved to NBT, imported into blob storage with DEFAULT_CELL cells and swapped into
     * the registry by compare-and-set on the caller's revision.
     */
    private BlueprintRecord ensureManifest(BlueprintRegistry registry, BlueprintRecord record) throws IOException {
        if (record.structure() instanceof StructureRef.Manifest) {
            return record;
        }
        CompoundTag source = DeployJobPreparer.resolve(
                record.structure(),
                PrefabTemplateManager.getInstance(),
                this.runtime.blobs()
        );
        StructurePlanCompiler.readSize(source);
        StructureRef.Manifest manifest = new StructureBundleImporter(this.runtime.blobs())
                .importStructure(source, DEFAULT_CELL)
                .reference();
        // If the swap loses a race, a concurrent result that is already a READY manifest record is
        // accepted; any other change becomes an IOException.
        if (!registry.compareAndSet(record.revision(), record.withReadyStructure(manifest))) {
            BlueprintRecord raced = registry.get(record.blueprintId());
            if (raced != null && raced.lifecycle() == BlueprintLifecycle.READY
                    && raced.structure() instanceof StructureRef.Manifest) {
                return raced;
            }
            throw new IOException("blueprint changed while converting to manifest");
        }
        // On success the record is re-read, so the caller gets the registry's stored copy rather
        // than the local withReadyStructure value.
        BlueprintRecord migrated = registry.get(record.blueprintId());
        if (migrated == null) {
            throw new IOException("manifest migration disappeared");
        }
        return migrated;
    }

    /**
     * Result of submit: the prepared operation and the preparer's started flag.
     */
    public record Prepared(DeploymentOperationRecord operation, boolean started) {
    }
}
