package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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

    /**
     * Cached total block counts per operation, used to pace personal-court expansions.
     */
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();

    /**
     * Operations with a stop pending are skipped entirely by the tick loop.
     */
    private final Map<UUID, CompoundTag> pendingStops = new HashMap<>();

    /**
     * Aborted operations whose stop qualifies for a refund of the settlement and the one-use.
     */
    private final Set<UUID> refundableStops = new HashSet<>();

    private final Set<UUID> pausedOperations = new HashSet<>();

    /**
     * Consecutive advance failures per operation. Cleared on the next successful advance.
     */
    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();

    /**
     * Rotates which applying operation goes first, so no single one always takes the budget.
     */
    private int manifestRoundRobinCursor;

    @FunctionalInterface
    private interface ManifestAdvance {
        ManifestDeploymentRuntime.TickResult tick(ServerLevel level, DeploymentOperationRecord operation,
                                                 ChunkPos visualChunk, int operationBudget,
                                                 long deadlineNanos,
                                                 ManifestDeploymentRuntime.OperationCommitter committer) throws IOException;
    }

    private void tickManifestOperations(int maxBlocks, ManifestAdvance advance) {
        AdaptiveDeploymentBudget.Budget budget = manifestBudget.update(server.m_129903_(), maxBlocks,
                Math.max(Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick),
                        Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick)),
                Config.read(Config.PREFAB_CONFIG.manifestMaxMicrosPerTick) * 1_000L,
                Config.read(Config.PREFAB_CONFIG.manifestPauseMspt),
                Config.read(Config.PREFAB_CONFIG.manifestResumeMspt));
        List<DeploymentOperationRecord> ordered = new ArrayList<>(operations.all());
        Map<ResourceLocation, List<BoundingBox>> retractionBounds = new HashMap<>();
        // If the retraction journal cannot be read, the whole tick is abandoned. That way no
        // deployment advances into an area whose retraction state is unknown.
        try {
            for (ManifestRetractionRecord retraction : manifestRetractions.all()) {
                if (retraction.phase().terminal()) continue;
                DeploymentOperationRecord source = ordered.stream()
                        .filter(candidate -> candidate.operationId().equals(
                                retraction.deploymentOperationId()))
                        .findFirst().orElse(null);
                // A live retraction whose deployment record is gone is failed here. It then adds
                // no bounds and blocks nothing.
                if (source == null) {
                    failManifestRetraction(retraction, new IOException("Active retraction source missing"));
                    continue;
                }
                retractionBounds.computeIfAbsent(retraction.dimension(), ignored -> new ArrayList<>())
                        .add(StructureBounds.transformed(source.transform()));
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Deployments await retraction journal reconciliation", failure);
            return;
        }
        long deadline = 0L;
        boolean workBudgetStarted = false;
        int remainingBlocks = budget.maxBlocks();
        // Sorting by priority puts COMMITTING first, then FINALIZING and RECONCILING, then every
        // other live phase, with terminal records last. Commits therefore get block budget and
        // time before any new work starts.
        ordered.sort(Comparator.comparingInt(PrefabJobRuntime::manifestPriority));
        int applyingStart = 0;
        while (applyingStart < ordered.size()
                && manifestPriority(ordered.get(applyingStart)) < 2) {
            applyingStart++;
        }
        int applyingEnd = applyingStart;
        while (applyingEnd < ordered.size()
                && manifestPriority(ordered.get(applyingEnd)) == 2) applyingEnd++;
        int applyingCount = applyingEnd - applyingStart;
        // Only the priority-2 group is rotated, so commit and finalize work keeps its fixed lead.
        // Example: with applying operations [A, B, C] and cursor 1, the group becomes [B, C, A]
        // and the cursor moves to 2.
        if (applyingCount > 1) {
            Collections.rotate(ordered.subList(applyingStart, applyingEnd),
                    -Math.floorMod(manifestRoundRobinCursor, applyingCount));
            manifestRoundRobinCursor = Math.floorMod(
                    manifestRoundRobinCursor + 1, applyingCount);
        }

        for (DeploymentOperationRecord operation : ordered) {
            // Operations the encounter service refuses are suspended. Terminal ones fall through
            // so their cleanup and refunds still run.
            if (!encounters.canAdvance(operation) && !operation.phase().terminal()) {
                manifestRuntime.suspend(operation.operationId());
                continue;
            }
            if (pendingStops.containsKey(operation.operationId())
                    || pausedOperations.contains(operation.operationId())) continue;
            // A live operation whose transformed box overlaps any live retraction in the same
            // dimension is suspended until that retraction ends.
            if (!operation.phase().terminal()) {
                BoundingBox requestedBounds = StructureBounds.transformed(operation.transform());
                if (retractionBounds.getOrDefault(operation.dimension(), List.of()).stream()
                        .anyMatch(bounds -> intersects(bounds, requestedBounds))) {
                    manifestRuntime.suspend(operation.operationId());
                    continue;
                }
            }
            // This branch runs on every tick the record remains in the operation store, so the
            // one-use, refund and visual calls below are reached again on later ticks.
            if (operation.phase().terminal()) {
                manifestWorkloads.remove(operation.operationId());
                ServerLevel terminalLevel = server.m_129880_(
                        ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
                if (terminalLevel != null && isSystemPlatformOperation(operation)
                        && operation.phase() != DeploymentOperationPhase.COMPLETED) {
                    try {
                        recoverTerminalPlatformLock(terminalLevel, operation);
                    } catch (IOException recoveryFailure) {
                        LOGGER.error("Could not recover terminal personal-court operation {}",
                                operation.operationId(), recoveryFailure);
                    }
                }
                if (terminalLevel != null) {
                    manifestVisuals.end(terminalLevel, operation.operationId(),
                            visualCenter(operation),
                            operation.phase() == DeploymentOperationPhase.COMPLETED
                                    || operation.phase() == DeploymentOperationPhase.COMPLETED_WITH_EXCEPTIONS
                                    ? PacketPrefabVisualEnd.Result.COMPLETED
                                    : PacketPrefabVisualEnd.Result.CONFLICTED);
                }
                if (operation.phase() == DeploymentOperationPhase.COMPLETED
                        && operation.consumeOneUse()) {
                    ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                    if (actor != null)
                        consumeManifestOneUse(actor, operation);
                }
                // An aborted full-box stop marked refundable settles here and never reaches the
                // general refund below. The consumed one-use is returned only when the refund was
                // made or had nothing to undo.
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()
                        && operation.phase() == DeploymentOperationPhase.ABORTED
                        && refundableStops.contains(operation.operationId())) {
                    ServerPlayer payer = server.m_6846_().m_11259_(operation.actorId());
                    if (payer != null) {
                        try {
                            SoulSettlementLedger.RefundResult refund =
                                    settlementLedger.refund(operation, payer);
                            if (operation.consumeOneUse()
                                    && (refund == SoulSettlementLedger.RefundResult.REFUNDED
                                    || refund == SoulSettlementLedger.RefundResult.NOT_APPLIED)) {
                                refundConsumedOneUseOnce(payer, operation.operationId(),
                                        operation.blueprintId());
                            }
                        } catch (IOException refundFailure) {
                            LOGGER.error("Could not reconcile unwritten manifest stop {}",
                                    operation.operationId(), refundFailure);
                        }
                    }
                    continue;
                }
                // Refunds here cover FAILED, COMPLETED_WITH_CONFLICTS and refundable ABORTED
                // records, and only when the settlement moved a nonzero amount.
                if ((operation.phase() != DeploymentOperationPhase.FAILED
                        && operation.phase() != DeploymentOperationPhase.COMPLETED_WITH_CONFLICTS
                        && (operation.phase() != DeploymentOperationPhase.ABORTED
                        || !refundableStops.contains(operation.operationId())))
                        || operation.soulSettlement().delta() == 0) continue;
                ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                if (actor != null) {
                    try {
                        settlementLedger.refund(operation, actor);
                    } catch (IOException refundFailure) {
                        LOGGER.error("Could not refund manifest operation {}",
                                operation.operationId(), refundFailure);
                    }
                }
                continue;
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, operation.dimension()));
            if (level == null) continue;
            if (operation.phase() == DeploymentOperationPhase.ROLLING_BACK) {
                manifestRuntime.suspend(operation.operationId());
                manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                        PacketPrefabVisualEnd.Result.INTERRUPTED);
                continue;
            }
            JobExecutionProfile profile = operation.executionProfile();
            // Java's && binds tighter than ||. PREPARED, BASELINING and APPLYING are always
            // throttled. LOCKING and CLEARING are throttled only under full-box protection. With
            // an interval of 4, such an operation runs only on ticks divisible by 4.
            if ((operation.phase() == DeploymentOperationPhase.PREPARED
                    || operation.phase() == DeploymentOperationPhase.BASELINING
                    || operation.phase() == DeploymentOperationPhase.APPLYING
                    || operation.blockPlacementPolicy().requiresFullBoxProtection()
                    && (operation.phase() == DeploymentOperationPhase.LOCKING
                    || operation.phase() == DeploymentOperationPhase.CLEARING))
                    && server.m_129921_() % profile.processInterval() != 0) continue;
            try {
                BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                BlueprintRecord blueprint = registry.get(operation.blueprintId());
                // A READY blueprint is claimed for this operation by revision compare-and-set. It
                // is reread afterwards because the swap may have lost to another change.
                if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.READY) {
                    registry.compareAndSet(blueprint.revision(), blueprint.beginDeployment(operation.operationId()));
                    blueprint = registry.get(operation.blueprintId());
                }
                // Any operation that does not own a DEPLOYING blueprint stops here for this tick,
                // whether or not platform recovery handled it.
                if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
                        || !operation.operationId().equals(blueprint.activeOperationId())) {
                    if (recoverMismatchedPlatformOperation(level, operation, registry, blueprint)) {
                        continue;
                    }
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

                // While the operation awaits site admission, payment checks, soul settlement and
                // one-use consumption are all deferred.
                if (!operation.awaitingSiteAdmission()) {
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()
                        && !manifestDeploymentPaid(operation)) {
                    manifestPreparer().validatePaymentReady(operation);
                }
                if (operation.soulSettlement().delta() != 0) {
                    ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                    // With the payer offline, a full-box operation is suspended. Any other
                    // operation simply waits for a later tick.
                    if (actor == null) {
                        if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                            manifestRuntime.suspend(operation.operationId());
                        }
                        continue;
                    }
                    SoulSettlementLedger.ApplyResult settlementResult =
                            settlementLedger.apply(operation, actor);
                    // Work continues only after APPLIED, or after REFUNDED when the operation has
                    // no full-box protection.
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
                    ServerPlayer actor = server.m_6846_().m_11259_(operation.actorId());
                    // The blueprint use must be consumed before any block is placed. If the actor
                    // is offline or consumption fails, nothing advances.
                    if (actor == null || !consumeManifestOneUse(actor, operation)) {
                        if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                            manifestRuntime.suspend(operation.operationId());
                        }
                        continue;
                    }
                }
                }

                // The visual anchor is the middle of the source footprint at y 0, mapped through
                // the transform. Example: a source size of 15 by 8 gives local (7, 0, 4).
                BlockPos center = operation.transform().transformBlock(
                        new BlockPos(operation.transform().sourceSize().m_123341_() / 2, 0,
                                operation.transform().sourceSize().m_123343_() / 2));
                ChunkPos visualChunk = new ChunkPos(center);
                manifestVisuals.begin(level, operation);
                if (operation.phase() == DeploymentOperationPhase.PREPARED
                        && manifestVisuals.awaitingPreroll(level, operation)) continue;
                // This returns rather than breaks, so once the block budget is spent, every later
                // operation this tick is skipped. That includes the terminal records sorted at the
                // end.
                if (remainingBlocks <= 0) return;
                int operationBudget = manifestOperationBudget(operation, profile, remainingBlocks);
                // The time deadline starts only when the first operation actually reaches the
                // advance call. Suspended, throttled or prerolling operations spend no part of the
                // time budget.
                if (!workBudgetStarted) {
                    deadline = System.nanoTime() + budget.maxNanos();
                    workBudgetStarted = true;
                }
                ManifestDeploymentRuntime.TickResult tickResult = advance.tick(level, operation,
                        visualChunk, operationBudget,
                        Math.max(1L, deadline - System.nanoTime()),
                        current -> commitManifestDeployment(level, current));
                // The failure count is reset after any successful advance, so abandonment below
                // needs 20 consecutive failures.
                platformAdvanceFailures.remove(operation.operationId());
                remainingBlocks = Math.max(0, remainingBlocks - tickResult.blocksApplied());
                if (tickResult.complete()) {
                    manifestVisuals.end(level, operation.operationId(), visualCenter(operation),
                            PacketPrefabVisualEnd.Result.COMPLETED);
                }
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Manifest operation {} failed to advance", operation.operationId(), failure);
                if (operation.blockPlacementPolicy().requiresFullBoxProtection()) {
                    manifestRuntime.suspend(operation.operationId());
                }
                if (isSystemPlatformOperation(operation)) {
                    int failures = platformAdvanceFailures.merge(operation.operationId(), 1, Integer::sum);
                    // System platform operations are abandoned after 20 consecutive failed
                    // advances. Other operations retry on every tick.
                    if (failures >= 20) {
                        try {
                            abandonPlatformOperation(level, operation,
                                    "failed to advance repeatedly: "
                                            + failure.getClass().getSimpleName());
                        } catch (IOException recoveryFailure) {
                            LOGGER.error("Could not abandon failed personal-court operation {}",
                                    operation.operationId(), recoveryFailure);
                        }
                    }
                }
            }
            // The deadline is checked only after an operation finishes, so one operation may run
            // past it.
            if (workBudgetStarted && System.nanoTime() >= deadline) break;
        }
    }

    /**
     * Personal-court expansions are sized to finish in about platformTargetTicks ticks. Every
     * other theme uses the general block budget, capped by what is left this tick.
     */
    private int manifestOperationBudget(DeploymentOperationRecord operation,
                                        JobExecutionProfile profile,
                                        int available) throws IOException {
        if (!"personal_court_expansion".equals(operation.visualTheme())) {
            return Math.min(available, manifestBlockBudget(available, profile));
        }
        // The manifest's total block count is loaded once and cached until the operation turns
        // terminal. A value of -1 marks it as not yet loaded.
        int workload = manifestWorkloads.getOrDefault(operation.operationId(), -1);
        if (workload < 0) {
            StructureManifest manifest = new StructureBundleImporter(blobs).load(operation.manifest());
            workload = Math.max(1, manifest.pieces().stream()
                    .mapToInt(StructurePiece::blockCount).sum());
            manifestWorkloads.put(operation.operationId(), workload);
        }
        int targetTicks = Config.read(Config.PREFAB_CONFIG.platformTargetTicks);
        // Example: 10,000 blocks with a target of 200 ticks gives 50 blocks per tick. The result
        // is then capped by the configured per-tick maximum and the remaining budget, and is never
        // below 1.
        int desired = Math.max(1, (int) Math.ceil(workload / (double) targetTicks));
        return Math.max(1, Math.min(available, Math.min(desired,
                Config.read(Config.PREFAB_CONFIG.platformMaxBlocksPerTick))));
    }

    /**
     * Lower values run earlier. Terminal phases sort last regardless of the switch.
     */
    private static int manifestPriority(DeploymentOperationRecord operation) {
        if (operation.phase().terminal()) return 3;
        return switch (operation.phase()) {
            case COMMITTING -> 0;
            case FINALIZING, RECONCILING -> 1;
            default -> 2;
        };
    }

    /**
     * The midpoint of the transformed box uses integer division. Example: x from 10 to 25 gives
     * 17.
     */
    private static BlockPos visualCenter(DeploymentOperationRecord operation) {
        BoundingBox bounds = StructureBounds.transformed(operation.transform());
        return new BlockPos((bounds.m_162395_() + bounds.m_162399_()) / 2,
                (bounds.m_162396_() + bounds.m_162400_()) / 2,
                (bounds.m_162398_() + bounds.m_162401_()) / 2);
    }

    /**
     * This may be replayed after the blueprint is already DEPLOYED. A replay carrying a
     * construction journal must match the committed dimension and transform and re-commit the
     * construction. Otherwise an IOException aborts the commit.
     */
    private void commitManifestDeployment(ServerLevel level,
                                          DeploymentOperationRecord operation) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord current = registry.get(operation.blueprintId());
        if (current == null) throw new IOException("manifest blueprint is missing");
        CompoundTag construction = ConstructionCarrierService.journal(this, operation);
        DeploymentRecord deployment = new DeploymentRecord(operation.dimension(),
                operation.transform(), StructureBounds.transformed(operation.transform()));
        if (current.lifecycle() == BlueprintLifecycle.DEPLOYED
                && current.deployment() != null) {
            if (construction != null
                    && (!current.deployment().dimension().equals(operation.dimension())
                    || !current.deployment().transform().equals(operation.transform())
                    || !registry.commitConstruction(current.revision(), current,
                    operation.operationId(), construction.m_128461_("Design")))) {
                throw new IOException("Construction deployment replay differs from its committed identity");
            }
            reconcileManifestDeployment(level, operation);
            commitPersonalCourtLevel(level, operation);
            return;
        }
        // A first commit requires the blueprint to be DEPLOYING under this operation and the
        // revision swap to succeed. Any concurrent change makes it throw.
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(current.activeOperationId())
                || !(construction == null
                ? registry.compareAndSet(current.revision(), current.withDeployment(deployment))
                : registry.commitConstruction(current.revision(),
                current.withDeployment(deployment), operation.operationId(),
                construction.m_128461_("Design")))) {
            throw new IOException("manifest blueprint commit changed");
        }
        reconcileManifestDeployment(level, operation);
        commitPersonalCourtLevel(level, operation);
    }

    /**
     * This runs on both first commits and replays. Block-state saved data, the actor's item stacks
     * and every client are brought to DEPLOYED again.
     */
    private void reconcileManifestDeployment(ServerLevel level,
                                             DeploymentOperationRecord operation) {
        BlueprintSavedData.get(level).deploy(operation.blueprintId(), operation.transform().origin(),
                level.m_46472_(), operation.transform().placementRotation(),
                operation.transform().selfRotation(),
                operation.transform().sourceSize().m_123341_(),
                operation.transform().sourceSize().m_123342_(),
                operation.transform().sourceSize().m_123343_(),
                "manifest", "", null, operation.actorId());
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, operation.dimension());
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player != null) {
            // Each main-inventory stack and the offhand stack are updated with the deployed origin
            // and dimension.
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

    /**
     * Operation keys have the form personal_court/<actorId>/platform_l<level>, optionally followed
     * by /more. Example: a suffix of "3/x" yields platform level 3. Keys for other actors or other
     * kinds are ignored.
     */
    private static void commitPersonalCourtLevel(ServerLevel level,
                                                 DeploymentOperationRecord operation) {
        String prefix = "personal_court/" + operation.actorId() + "/platform_l";
        if (!operation.operationKey().startsWith(prefix)) return;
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

}
