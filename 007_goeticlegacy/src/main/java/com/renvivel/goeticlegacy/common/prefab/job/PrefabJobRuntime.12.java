package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintOrigin;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.DeploymentRecord;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabService;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.ManifestRetractionStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureBounds;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureManifest;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePiece;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);
    private static volatile PrefabJobRuntime active;

    private final EncounterPrefabService encounters;

    private final MinecraftServer server;
    private final Path worldRoot;
    private final StructureBlobStore blobs;
    private final DeploymentOperationStore operations;
    private final ManifestDeploymentRuntime manifestRuntime;

    private final ManifestRetractionStore manifestRetractions;
    private final AdaptiveDeploymentBudget manifestBudget = new AdaptiveDeploymentBudget();
    private final ManifestVisualBridge manifestVisuals = new ManifestVisualBridge();
    private final SoulSettlementLedger settlementLedger;
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    private final Map<UUID, CompoundTag> pendingStops = new LinkedHashMap<>();
    private final Set<UUID> pausedOperations = new HashSet<>();
    private final Map<UUID, String> jobWaitReasons = new HashMap<>();
    private long deploymentCalls;

    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    private int manifestRoundRobinCursor;

    @FunctionalInterface
    private interface ManifestAdvance {
        ManifestDeploymentRuntime.TickResult tick(ServerLevel level, DeploymentOperationRecord operation,
                ChunkPos chunk, int budget, long deadlineNanos,
                ManifestDeploymentRuntime.OperationCommitter committer) throws IOException;
    }

    /** Shared MSPT throttle plus operation-type budget. */
    private void tickManifestOperations(int maxBlocks, ManifestAdvance advance) {
        reconcilePendingDeployments();
        AdaptiveDeploymentBudget.Budget budget = manifestBudget.update(
                server.m_129903_(),
                maxBlocks,
                Math.max(Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick),
                        Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick)),
                Config.read(Config.PREFAB_CONFIG.manifestMaxMicrosPerTick) * 1_000L,
                Config.read(Config.PREFAB_CONFIG.manifestPauseMspt),
                Config.read(Config.PREFAB_CONFIG.manifestResumeMspt));
        List<DeploymentOperationRecord> ordered =
                new ArrayList<>(operations.runnable());
        Map<ResourceLocation, List<BoundingBox>> retractionBounds =
                new HashMap<>();
        try {
            for (ManifestRetractionRecord retraction :
                    manifestRetractions.active()) {
                BoundingBox protectedBounds =
                        retractionBounds(retraction);
                // A retraction whose source bounds cannot be resolved is failed and left out. It
                // then protects nothing for the rest of this pass.
                if (protectedBounds == null) {
                    failManifestRetraction(retraction,
                            new IOException("Active retraction source missing"));
                    continue;
                }
                retractionBounds.computeIfAbsent(retraction.dimension(),
                        ignored -> new ArrayList<>())
                        .add(protectedBounds);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Deployments await retraction journal reconciliation", failure);
            return;
        }
        long deadline = 0L;
        boolean workBudgetStarted = false;
        int remainingBlocks = budget.maxBlocks();
        // The sort is stable, so operations with equal priority keep the order given by
        // operations.runnable() before the rotation below.
        ordered.sort(Comparator.comparingInt(PrefabJobRuntime::manifestPriority));
        int applyingStart = 0;
        while (applyingStart < ordered.size()
                && manifestPriority(ordered.get(applyingStart)) < 2) {
            applyingStart++;
        }
        int applyingEnd = applyingStart;
        while (applyingEnd < ordered.size()
                && manifestPriority(ordered.get(applyingEnd)) == 2) {
            applyingEnd++;
        }
        int applyingCount = applyingEnd - applyingStart;
        if (applyingCount > 1) {
            // Only the priority-2 group is rotated, so each tick a different applying operation
            // gets first claim on the shared block budget. With three applying operations [A, B,
            // C] and cursor 1, the group becomes [B, C, A] and the cursor moves to 2. The cursor
            // is reduced modulo the current group size, so the order shifts when operations join
            // or leave the group.
            Collections.rotate(ordered.subList(
                    applyingStart, applyingEnd),
                    -Math.floorMod(manifestRoundRobinCursor, applyingCount));
            manifestRoundRobinCursor =
                    Math.floorMod(manifestRoundRobinCursor + 1, applyingCount);
        }
        for (DeploymentOperationRecord snapshot : ordered) {
            DeploymentOperationRecord operation = operations.getById(snapshot.operationId());
            if (operation == null || operation.phase().terminal()) {
                continue;
            }
            if (!encounters.canAdvance(operation)) {
                manifestRuntime.suspend(operation.operationId());
                continue;
            }
            // The record is read again after canAdvance has run. Stop, pause and terminal checks
            // are made against this fresh copy, not the sorted snapshot.
            operation = operations.getById(snapshot.operationId());
            if (operation == null || operation.phase().terminal()
                    || pendingStops.containsKey(operation.operationId())
                    || pausedOperations.contains(operation.operationId())) {
                continue;
            }
            if (!operation.phase().terminal()) {
                BoundingBox requestedBounds =
                        StructureBounds.transformed(
                                operation.transform());
                // Any operation whose transformed bounds overlap an active retraction in the same
                // dimension is suspended until that retraction is gone.
                if (retractionBounds.getOrDefault(
                        operation.dimension(), List.of()).stream()
                        .anyMatch(bounds -> intersects(
                                bounds, requestedBounds))) {
                    manifestRuntime.suspend(operation.operationId());
                    continue;
                }
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, operation.dimension()));
            if (level == null) {
                continue;
            }
            if (operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                manifestRuntime.suspend(operation.operationId());
                manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                        PacketPrefabVisualEnd.Result.INTERRUPTED);
                continue;
            }
            JobExecutionProfile profile = operation.executionProfile();
            // Placement-heavy phases run only on ticks that are a multiple of the profile's
            // processInterval. LOCKING and CLEARING are throttled this way only under full-box
            // protection. COMMITTING, FINALIZING and RECONCILING run every tick.
            if ((operation.phase() == DeploymentOperationPhase.PREPARED
                    || operation.phase() == DeploymentOperationPhase.BASELINING
                    || operation.phase() == DeploymentOperationPhase.APPLYING
                    || (operation.blockPlacementPolicy().requiresFullBoxProtection()
                    && (operation.phase() == DeploymentOperationPhase.LOCKING
                    || operation.phase() == DeploymentOperationPhase.CLEARING)))
                    && server.m_129921_() % profile.processInterval() != 0) {
                continue;
            }
            try {
                BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                BlueprintRecord blueprint = registry.get(operation.blueprintId());
                // A READY blueprint is locked for this operation only if it matches. Version-0
                // contracts skip the revision and manifest check. The compareAndSet result is not
                // used here; the re-read below shows whether the lock took.
                if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.READY
                        && (operation.lifecycleContractVersion() == 0
                        || (blueprint.revision() == operation.expectedBlueprintRevision()
                        && blueprint.structure().equals(operation.manifest())))) {
                    // Lock the ready blueprint for this operation.
                    registry.compareAndSet(blueprint.revision(),
                            blueprint.beginDeployment(operation.operationId()));
                    blueprint = registry.get(operation.blueprintId());
                }
                // The operation proceeds only while the blueprint is DEPLOYING and locked to this
                // exact operation id. A user operation that fails this check stays where it is,
                // with a wait reason set.
                if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
                        || !operation.operationId().equals(blueprint.activeOperationId())) {
                    if (recoverMismatchedPlatformOperation(level, operation, registry, blueprint)) {
                        continue;
                    }
                    jobWaitReasons.put(operation.operationId(), "Blueprint state needs review");
                    continue;
                }
                if (requiresNewPlacementPermission(operation)) {
                    try {
                        PrefabServerPolicy.requireUnpaidPlacement(operation, worldRoot);
                    } catch (IllegalStateException disabled) {
                        manifestRuntime.suspend(operation.operationId());
                        continue;
                    }
                }
                // Payment, soul settlement and one-use consumption all need the actor online. A
                // missing actor or a failed step suspends only full-box-protected operations.
                // Others are simply retried on a later tick.
                if (!operation.awaitingSiteAdmission()) {
                    if (operation.blockPlacementPolicy().requiresFullBoxProtection()
                            && !manifestDeploymentPaid(operation)) {
                        manifestPreparer().validatePaymentReady(operation);
                    }
                    if (operation.soulSettlement().delta() != 0
                            || operation.lifecycleContractVersion() == 1) {
                        ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                        if (actor == null) {
                            if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                                manifestRuntime.suspend(operation.operationId());
                            }
                            continue;
                        }
                        SoulSettlementLedger.ApplyResult settlementResult =
                                settlementLedger.apply(operation, actor);
                        // APPLIED always passes. REFUNDED passes only when the operation does not
                        // require full-box protection.
                        if (settlementResult != SoulSettlementLedger.ApplyResult.APPLIED
                                && (operation.blockPlacementPolicy().requiresFullBoxProtection()
                                || settlementResult != SoulSettlementLedger.ApplyResult.REFUNDED)) {
                            if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                                manifestRuntime.suspend(operation.operationId());
                            }
                            continue;
                        }
                    }
                    if (operation.consumeOneUse()) {
                        ServerPlayer actor = server.m_6846_()
                                .m_11259_(operation.actorId());
                        if (actor == null
                                || !consumeManifestOneUse(actor, operation)) {
                            if (operation.blockPlacementPolicy()
                                    .requiresFullBoxProtection()) {
                                manifestRuntime.suspend(
                                        operation.operationId());
                            }
                            continue;
                        }
                    }
                }
                // The visual chunk comes from the source footprint centre at y 0, transformed into
                // the world. A source size of 9 x 5 in X and Z gives source block (4, 0, 2) before
                // the transform.
                BlockPos center = operation.transform().transformBlock(new BlockPos(
                        operation.transform().sourceSize().m_123341_() / 2, 0,
                        operation.transform().sourceSize().m_123343_() / 2));
                ChunkPos visualChunk = new ChunkPos(center);
                manifestVisuals.begin(level, operation);
                // A PREPARED operation spends no blocks until its visual preroll has finished.
                if (operation.phase() == DeploymentOperationPhase.PREPARED
                        && manifestVisuals.awaitingPreroll(level, operation)) {
                    continue;
                }
                // This ends the whole pass, so later operations in the order wait for the next
                // tick.
                if (remainingBlocks <= 0) {
                    return;
                }
                int operationBudget = manifestOperationBudget(
                        operation, profile, remainingBlocks);
                // The time deadline starts at the first operation that actually does work, so
                // skipped operations do not use up the microsecond budget.
                if (!workBudgetStarted) {
                    deadline = System.nanoTime() + budget.maxNanos();
                    workBudgetStarted = true;
                }
                deploymentCalls++;
                ManifestDeploymentRuntime.TickResult tickResult = advance.tick(
                        level, operation, visualChunk,
                        operationBudget, Math.max(1L, deadline - System.nanoTime()),
                        current -> commitManifestDeployment(level, current));
                jobWaitReasons.put(operation.operationId(), tickResult.permissionWait());
                // A successful tick resets the failure count, so only 20 failures in a row abandon
                // a platform operation.
                platformAdvanceFailures.remove(operation.operationId());
                remainingBlocks = Math.max(0, remainingBlocks - tickResult.blocksApplied());
                if (tickResult.complete()) {
                    manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                            PacketPrefabVisualEnd.Result.COMPLETED);
                }
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Manifest operation {} failed to advance", operation.operationId(),
                        failure);
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                    manifestRuntime.suspend(operation.operationId());
                }
                // System platform operations are abandoned after repeated failures.
                if (isSystemPlatformOperation(operation)) {
                    int failures = platformAdvanceFailures.merge(operation.operationId(), 1, Integer::sum);
                    // System platform operations are abandoned once their consecutive failure
                    // count reaches 20. An abandon that fails itself is only logged, and the
                    // operation is tried again on the next tick.
                    if (failures >= 20) {
                        try {
                            abandonPlatformOperation(level, operation, "failed to advance repeatedly: "
                                    + failure.getClass().getSimpleName());
                        } catch (IOException recoveryFailure) {
                            LOGGER.error("Could not abandon failed personal-court operation {}",
                                    operation.operationId(), recoveryFailure);
                        }
                    }
                }
            }
            // This runs after every attempted advance, including failed ones. The early continue
            // paths above skip it.
            retainTechnicalFailure(operations.getById(operation.operationId()));
            // The deadline is checked only between operations, so one operation may overrun it.
            if (workBudgetStarted && System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    private int manifestOperationBudget(DeploymentOperationRecord operation,
            JobExecutionProfile profile, int available) throws IOException {
        if (!"personal_court_expansion".equals(operation.visualTheme())) {
            return Math.min(available, manifestBlockBudget(available, profile));
        }
        int workload = manifestWorkloads.getOrDefault(operation.operationId(), -1);
        // The workload is cached per operation id, so the manifest is loaded once instead of every
        // tick. An empty manifest counts as 1 block.
        if (workload < 0) {
            StructureManifest manifest = new StructureBundleImporter(blobs)
                    .load(operation.manifest());
            workload = Math.max(1, manifest.pieces().stream()
                    .mapToInt(StructurePiece::blockCount).sum());
            manifestWorkloads.put(operation.operationId(), workload);
        }
        int targetTicks = Config.read(Config.PREFAB_CONFIG.platformTargetTicks);
        // Personal-court expansions spread their whole block count over the configured target
        // ticks. For example, 10,000 blocks over 200 ticks gives 50 per tick, capped by the
        // platform per-tick maximum and the blocks still available, and never below 1.
        int desired = Math.max(1, (int) Math.ceil((double) workload / targetTicks));
        return Math.max(1, Math.min(available, Math.min(desired,
                Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick))));
    }

    /**
     * Lower values run first: commits, then finalize and reconcile, then all other active phases.
     * Terminal operations sort last.
     */
    private static int manifestPriority(DeploymentOperationRecord operation) {
        if (operation.phase().terminal()) {
            return 3;
        }
        return switch (operation.phase()) {
            case COMMITTING -> 0;
            case FINALIZING, RECONCILING -> 1;
            default -> 2;
        };
    }

    private static BlockPos visualCenter(DeploymentOperationRecord operation) {
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        // Integer midpoint of the transformed bounds. Bounds from X 10 to 15 give X 12.
        return new BlockPos((bounds.m_162395_() + bounds.m_162399_()) / 2,
                (bounds.m_162396_() + bounds.m_162400_()) / 2,
                (bounds.m_162398_() + bounds.m_162401_()) / 2);
    }

    private void commitManifestDeployment(ServerLevel level,
            DeploymentOperationRecord operation) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(operation.blueprintId());
        if (current == null) {
            throw new IOException("manifest blueprint is missing");
        }
        CompoundTag construction = ConstructionCarrierService.journal(this, operation);
        // The operation id is kept on the deployment only for reusable user blueprints. One-use,
        // system-platform and SYSTEM-origin deployments store null.
        DeploymentRecord deployment = new DeploymentRecord(operation.dimension(),
                operation.transform(), StructureBounds.transformed(operation.transform()),
                !operation.consumeOneUse() && !isSystemPlatformOperation(operation)
                        && current.traits().origin() != BlueprintOrigin.SYSTEM
                        ? operation.operationId()
                        : null, operation.visualTier());
        // A blueprint already DEPLOYED means a replay. With a construction journal, the stored
        // dimension and transform must match this operation and the construction must commit
        // again. Reconciliation then runs again either way.
        if (current.lifecycle() == BlueprintLifecycle.DEPLOYED
                && current.deployment() != null) {
            if (construction != null && (!current.deployment().dimension().equals(operation.dimension())
                    || !current.deployment().transform().equals(operation.transform())
                    || !registry.commitConstruction(current.revision(), current,
                    operation.operationId(), construction.m_128461_("Design")))) {
                throw new IOException("Construction deployment replay differs from its committed identity");
            }
            reconcileManifestDeployment(level, operation);
            commitPersonalCourtLevel(level, operation);
            return;
        }
        // On a first commit, the blueprint must still be DEPLOYING under this operation and the
        // revision-checked write must succeed. Otherwise the commit throws instead of overwriting
        // a concurrent change.
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(current.activeOperationId())
                || !(construction == null ? registry.compareAndSet(current.revision(),
                current.withDeployment(deployment))
                : registry.commitConstruction(current.revision(), current.withDeployment(deployment),
                        operation.operationId(), construction.m_128461_("Design")))) {
            throw new IOException("manifest blueprint commit changed");
        }
        // Reconciliation and the personal-court level update run only after the registry write has
        // succeeded.
        reconcileManifestDeployment(level, operation);
        commitPersonalCourtLevel(level, operation);
    }

    private void reconcileManifestDeployment(ServerLevel level,
            DeploymentOperationRecord operation) {
        BlueprintSavedData.get(level).deploy(operation.blueprintId(), operation.transform().origin(),
                level.m_46472_(), operation.transform().placementRotation(),
                operation.transform().selfRotation(),
                operation.transform().sourceSize().m_123341_(),
                operation.transform().sourceSize().m_123342_(),
                operation.transform().sourceSize().m_123343_(), "manifest", "", null,
                operation.actorId());
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, operation.dimension());
        ServerPlayer player = server.m_6846_()
                .m_11259_(operation.actorId());
        // Inventory items and the one-use consumption are synced only while the actor is online.
        // The state broadcast below goes to all players regardless.
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                syncDeployedAnywhere(stack, operation.blueprintId(),
                        operation.transform().origin(), dimensionKey);
            }
            syncDeployedAnywhere(player.m_21206_(), operation.blueprintId(),
                    operation.transform().origin(), dimensionKey);
            if (operation.consumeOneUse()) {
                consumeManifestOneUse(player, operation);
            }
        }
        PacketSyncBlueprintStates.sendToAll(operation.blueprintId(),
                PrefabBlueprintItem.BlueprintState.DEPLOYED,
                operation.transform().origin(), dimensionKey);
    }

    /** Reads the platform level from a personal-court operation key and records it as committed. */
    private static void commitPersonalCourtLevel(ServerLevel level,
            DeploymentOperationRecord operation) {
        // Keys look like "personal_court/<actorId>/platform_l<N>" with an optional "/..." tail.
        // "…/platform_l3/extra" records level 3. Keys with another shape are ignored, and a
        // non-numeric level is only logged.
        String prefix = "personal_court/" + operation.actorId() + "/platform_l";
        if (!operation.operationKey().startsWith(prefix)) {
            return;
        }
        try {
            String suffix = operation.operationKey().substring(prefix.length());
            int separator = suffix.indexOf('/');
            int platformLevel = Integer.parseInt(
                    separator < 0 ? suffix : suffix.substring(0, separator));
            PersonalCourtPlatforms.onManifestCommitted(
                    level, operation.actorId(), platformLevel);
        } catch (NumberFormatException malformed) {
            LOGGER.warn("Malformed personal-court operation key {}",
                    operation.operationKey());
        }
    }

    private boolean recoverMismatchedPlatformOperation(ServerLevel level,
            DeploymentOperationRecord operation, BlueprintRegistrySavedData registry,
            @Nullable BlueprintRecord blueprint) throws IOException {
        // This returns true for every system platform operation, so the caller always skips it for
        // this tick. Any other operation returns false.
        if (!isSystemPlatformOperation(operation)) {
            return false;
        }
        // A DEPLOYED blueprint means the commit already landed. The operation is marked COMPLETED
        // instead of being abandoned.
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            commitPersonalCourtLevel(level, operation);
            operations.updatePhase(operation.operationId(), DeploymentOperationPhase.COMPLETED);
            manifestRuntime.suspend(operation.operationId());
            platformAdvanceFailures.remove(operation.operationId());
            LOGGER.info("Recovered committed personal-court operation {}", operation.operationId());
            return true;
        }
        abandonPlatformOperation(level, operation, blueprint == null
                ? "platform blueprint is missing"
                : "platform blueprint is no longer locked by this operation");
        return true;
    }

}
