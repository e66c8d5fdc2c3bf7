package com.renvivel.goeticlegacy.common.prefab.job;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtPlatforms;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.storage.DeploymentOperationStore;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.storage.PredeploymentSnapshot;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.event.personalcourt.PersonalCourtSyncEvents;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncBlueprintStates;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrefabJobRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefabJobRuntime.class);

    private final MinecraftServer server;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;
    private final DeploymentOperationStore operations;
    private final ManifestDeploymentRuntime manifestRuntime;
    private final SoulSettlementLedger settlementLedger;
    private final RetractionSoulCosts retractionSoulCosts;
    private final RetractQuarantineManager quarantines;
    /**
     * Held in memory only, so a new runtime instance starts empty and reconciles terminal jobs
     * again.
     */
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    private final Set<UUID> recoveredJobs = new HashSet<>();
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    /**
     * Keyed by operation id. Both maps are cleared whenever an operation is completed, abandoned
     * or cancelled here.
     */
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();

    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    private final PrefabJobVisualController visuals = new PrefabJobVisualController();

    private record ProjectionScan(int totalBlueprints, int matching, int withoutId) {}

    /**
     * The list is copied so later changes to the caller's list cannot reach the context.
     * List.copyOf also rejects null elements.
     */
    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        private DeployExecutionContext {
            expectedSources = List.copyOf(expectedSources);
        }
    }

    /**
     * Returns false only for non-platform operations. For a platform operation it always returns
     * true, because the operation is either treated as committed or is abandoned.
     */
    private boolean recoverMismatchedPlatformOperation(ServerLevel level, DeploymentOperationRecord operation,
            BlueprintRegistrySavedData registry, @Nullable BlueprintRecord blueprint) throws IOException {
        if (!isSystemPlatformOperation(operation)) {
            return false;
        }
        // A DEPLOYED blueprint means the placement already finished, so the operation is completed
        // instead of rolled back.
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYED) {
            commitPersonalCourtLevel(level, operation);
            operations.updatePhase(operation.operationId(), DeploymentOperationPhase.COMPLETED);
            manifestRuntime.suspend(operation.operationId());
            platformAdvanceFailures.remove(operation.operationId());
            LOGGER.info("Recovered committed personal-court operation {}", operation.operationId());
            return true;
        }
        abandonPlatformOperation(level, operation,
                blueprint == null ? "platform blueprint is missing"
                        : "platform blueprint is no longer locked by this operation");
        return true;
    }

    private void abandonPlatformOperation(ServerLevel level, DeploymentOperationRecord operation, String reason)
            throws IOException {
        // Terminal operations are left alone, so repeated calls do not re-abort or re-sync.
        if (operation.phase().terminal()) {
            return;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        // The lock is released only while this operation still holds it. A failed compareAndSet is
        // ignored, and the operation is still marked ABORTED.
        if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                && operation.operationId().equals(blueprint.activeOperationId())) {
            registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()));
        }
        operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
        manifestRuntime.suspend(operation.operationId());
        manifestWorkloads.remove(operation.operationId());
        platformAdvanceFailures.remove(operation.operationId());
        LOGGER.warn("Abandoned recoverable personal-court operation {}: {}", operation.operationId(), reason);
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player != null) {
            PersonalCourtPlatforms.ensureAllLevels(player, level);
            PersonalCourtSyncEvents.sync(player);
        }
    }

    private void recoverTerminalPlatformLock(ServerLevel level, DeploymentOperationRecord operation)
            throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        if (blueprint == null || blueprint.lifecycle() != BlueprintLifecycle.DEPLOYING
                || !operation.operationId().equals(blueprint.activeOperationId())) {
            return;
        }
        // Stops if another writer changed the revision first. The actor is marked retryable and
        // synced only after this call actually released the lock.
        if (!registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()))) {
            return;
        }
        PersonalCourtSavedData.get(level).markExpansionRetryable(operation.actorId(),
                "Recovered terminal prefab operation");
        ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
        if (player != null) {
            PersonalCourtPlatforms.ensureAllLevels(player, level);
            PersonalCourtSyncEvents.sync(player);
        }
    }

    /**
     * Synchronized so the scan and the phase updates cannot interleave with other synchronized
     * calls on this runtime.
     */
    public synchronized int cancelPersonalCourtOperations(ServerLevel level, UUID owner) throws IOException {
        int cancelled = 0;
        for (DeploymentOperationRecord operation : operations.all()) {
            if (!isSystemPlatformOperation(operation) || !operation.actorId().equals(owner)
                    || operation.phase().terminal()) {
                continue;
            }
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
            BlueprintRecord blueprint = registry.get(operation.blueprintId());
            if (blueprint != null && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                    && operation.operationId().equals(blueprint.activeOperationId())) {
                registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()));
            }
            operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
            manifestRuntime.suspend(operation.operationId());
            manifestWorkloads.remove(operation.operationId());
            platformAdvanceFailures.remove(operation.operationId());
            cancelled++;
        }
        // The retry mark is written once per owner and only if at least one operation was
        // cancelled.
        if (cancelled > 0) {
            PersonalCourtSavedData.get(level).markExpansionRetryable(owner,
                    "Job cancelled by administrator; payment retained");
        }
        return cancelled;
    }

    private DeployExecutionContext createDeployContext(ServerLevel level, PrefabJobRecord job) throws IOException {
        CompoundTag source = DeployJobPreparer.resolve(job.source(), PrefabTemplateManager.getInstance(), blobs);
        HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
        PlacementPlan plan = StructurePlanCompiler.compile(source, blockLookup, job.transform());
        // A deploy needs a blob snapshot of the blocks that existed before placement. Any other
        // result kind, or a missing blob, fails with IOException.
        if (job.result() instanceof StructureRef.Blob snapshotRef) {
            CompoundTag snapshot = blobs.get(snapshotRef);
            if (snapshot == null) {
                throw new IOException("predeployment snapshot blob is missing");
            }
            // The expected states are derived against the compiled plan, so the plan must be built
            // first.
            return new DeployExecutionContext(plan, PredeploymentSnapshot.expectedStates(snapshot, plan, blockLookup));
        }
        throw new IOException("deployment has no predeployment snapshot");
    }

    /**
     * Returns without recording the job while anything is unmet, such as a missing level, an
     * absent actor with a nonzero settlement, an unapplied settlement or an unfinished retraction
     * cost. A later call retries from the top, so steps that already ran before the stop run
     * again.
     */
    private void reconcileCompletedJournal(PrefabJobRecord job) {
        if (reconciledTerminalJobs.contains(job.jobId())) {
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
        if (level == null) {
            return;
        }
        try {
            ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
            if (job.soulSettlement().delta() != 0 && (actor == null
                    || settlementLedger.apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED)) {
                return;
            }
            if (job.type() == JobType.RETRACT && !retractionSoulCosts.finish(job.jobId(),
                    job.actorId(), job.blueprintId(), job.soulSettlement(), job.result(), actor)) {
                return;
            }
            quarantines.release(job.jobId());
            visuals.stop(level, job);
            if (job.type() == JobType.CAPTURE_REMOVE && job.source() instanceof StructureRef.Blob capturedRef) {
                CompoundTag captured = blobs.get(capturedRef);
                if (captured == null) {
                    throw new IOException("capture result blob is missing");
                }
                syncCompletedCaptureRemove(level, job, captured);
            } else if (actor != null) {
                syncPlayerBlueprints(actor);
                if (job.type() == JobType.DEPLOY) {
                    consumeOneUseBlueprints(actor, job.blueprintId());
                }
            }
            // The job counts as reconciled only after every step above has succeeded. An
            // IOException or RuntimeException lands in the catch and leaves it eligible for
            // another pass.
            reconciledTerminalJobs.add(job.jobId());
            recoveredJobs.remove(job.jobId());
            suppressedVisualJobs.remove(job.jobId());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not reconcile completed prefab Job {}", job.jobId(), exception);
        }
    }

    /**
     * Worked numbers for the personal-court branch: 40,000 blocks gives 40,000 / 400 = 100 ticks
     * and a batch of 400. 1,000 blocks gives 2, raised to 40 ticks, so the batch is 25. 100 blocks
     * gives 3, raised to 8. 1,000,000 blocks gives 300 ticks and 3,334, capped to 2,000. This
     * branch never reads callerLimit or the execution profile.
     */
    private static int deployBatch(int totalBlocks, int callerLimit, PrefabJobRecord job) {
        // Personal-court deployments spread their blocks over 40 to 300 ticks.
        if (job.dimension() != null && "personal_court".equals(job.dimension().m_135815_())) {
            int targetTicks = Math.max(40, Math.min(300, totalBlocks / 400));
            return Math.max(8,
                    Math.min(2000, (int) Math.ceil((double) totalBlocks / (double) targetTicks)));
        }
        return batchSize(totalBlocks, callerLimit, job.executionProfile());
    }

    /**
     * Example with targetJobTicks 100: 10,000 blocks gives ceil(10,000 / 20) = 500 cycles, cut to
     * 100, so the batch is 100. If the configured target is below 20, the floor of 20 wins. Zero
     * blocks still yields 1 before the caps.
     */
    private static int batchSize(int totalBlocks, int callerLimit, JobExecutionProfile profile) {
        int targetCycles = Math.max(1, Config.read(Config.PREFAB_CONFIG.targetJobTicks));
        int processingCycles = Math.max(20,
                Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        int calculated = Math.max(1, (int) Math.ceil((double) totalBlocks / (double) processingCycles));
        // A negative multiplier replaces the computed size with maxBlocksPerTick. A multiplier
        // from 0 to 1 leaves it unchanged, so only values above 1 scale it.
        if (profile.blockMultiplier() < 0.0F) {
            calculated = Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick);
        } else if (profile.blockMultiplier() > 1.0F) {
            calculated = (int) Math.ceil(calculated * profile.blockMultiplier());
        }
        // callerLimit and maxBlocksPerTick are always the last caps, even after a negative or
        // scaling multiplier.
        return Math.min(callerLimit, Math.min(Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick),
                calculated));
    }

    private static int manifestBlockBudget(int baseBudget, JobExecutionProfile profile) {
        int configuredMaximum = Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick);
        int proportional = AdaptiveDeploymentBudget.profileBlockCeiling(
                configuredMaximum, profile.blockMultiplier());
        // Never below 1, even when baseBudget is zero or negative, so a manifest step always moves
        // at least one block.
        return Math.max(1, Math.min(baseBudget, proportional));
    }

    private void breakBlueprint(ServerLevel level, PrefabJobRecord job, String reason) {
        // The conflict is persisted first. If that fails, the IllegalStateException escapes before
        // the blueprint is touched.
        conflict(job, reason);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord record = registry.get(job.blueprintId());
        // The blueprint is marked broken only at the revision the job expected. A newer revision
        // or an already broken record is left unchanged.
        if (record != null && record.revision() == job.expectedBlueprintRevision()
                && record.lifecycle() != BlueprintLifecycle.BROKEN) {
            registry.compareAndSet(record.revision(), record.markBroken());
        }
    }

    private void conflict(PrefabJobRecord job, String reason) {
        LOGGER.error("Prefab Job {} ({}) entered CONFLICTED during {}: {}",
                job.jobId(), job.type(), job.phase(), reason);
        try {
            coordinator.markConflicted(job.jobId(), List.of(new JobConflict(
                    job.bounds().m_162394_(), reason)));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist prefab Job conflict", exception);
        }
    }

    private void syncCompletedDeploy(ServerLevel level, PrefabJobRecord job) {
        BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(job.blueprintId());
        String sourceType = job.source() instanceof StructureRef.Catalog ? "prefab" : "captured";
        String templateName = job.source() instanceof StructureRef.Catalog catalogRef
                ? catalogRef.templateId().path() : "";
        Vec3i size = job.transform().sourceSize();
        // Saved before the player check, so the deployed state persists even when the actor is
        // offline. Item updates need the player.
        BlueprintSavedData.get(level).deploy(job.blueprintId(), job.transform().origin(), level.m_46472_(),
                job.transform().placementRotation(), job.transform().selfRotation(),
                size.m_123341_(), size.m_123342_(), size.m_123343_(), sourceType, templateName,
                record == null ? null : record.displayName(), job.actorId());
        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player == null) {
            return;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, job.dimension());
        // Every stack in this list is checked, and then the single stack outside it, each
        // including a nested blueprint.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            syncDeployedAnywhere(stack, job.blueprintId(), job.transform().origin(), dimensionKey);
        }
        syncDeployedAnywhere(player.m_21206_(), job.blueprintId(), job.transform().origin(), dimensionKey);
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.DEPLOYED,
                job.transform().origin(), dimensionKey);
        consumeOneUseBlueprints(player, job.blueprintId());
    }

    private void syncCompletedRetract(ServerLevel level, PrefabJobRecord job) {
        BlueprintSavedData old = BlueprintSavedData.get(level);
        if (old.get(job.blueprintId()) != null) {
            old.retract(job.blueprintId());
        }
        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player != null) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                syncReadyAnywhere(stack, job.blueprintId());
            }
            syncReadyAnywhere(player.m_21206_(), job.blueprintId());
        }
        // Broadcast to all clients whether or not the actor is online.
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    private void syncCompletedCaptureRemove(ServerLevel level, PrefabJobRecord job, CompoundTag captured) {
        Vec3i size = StructurePlanCompiler.readSize(captured);
        String captureId = captured.m_128461_("GoeticLegacyCaptureId");
        String displayName = captured.m_128461_("GoeticLegacyDisplayName");
        BlueprintSavedData.get(level).ready(job.blueprintId(), captureId, displayName,
                size.m_123341_(), size.m_123342_(), size.m_123343_());
        ensureProjectionPending(job);
        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player != null) {
            ProjectionScan before = scanPlayerBlueprints(player, job.blueprintId());
            // A zero match count is logged but does not stop the repair pass. The projection stays
            // pending.
            if (before.matching() == 0) {
                LOGGER.warn("[PrefabBlueprintSync] CREATE authority is READY but its item projection "
                        + "cannot be located: player={} (uuid={}), jobId={}, blueprintId={}, "
                        + "blueprintCarriers={}, carriersWithoutId={}. Projection remains pending.",
                        player.m_7755_().getString(), player.m_20148_(), job.jobId(), job.blueprintId(),
                        before.totalBlueprints(), before.withoutId());
            }
            Set<UUID> repaired = new HashSet<>();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                // Carriers are repaired against the current registry. The ids collected here feed
                // settleRepairedProjections.
                repaired.addAll(repairCarrier(level, stack, BlueprintRegistrySavedData.get(level)));
            }
            repaired.addAll(repairCarrier(level, player.m_21206_(), BlueprintRegistrySavedData.get(level)));
            player.f_36095_.m_38946_();
            settleRepairedProjections(player.m_20148_(), repaired);
            ProjectionScan after = scanPlayerBlueprints(player, job.blueprintId());
            LOGGER.info("[PrefabBlueprintSync] CREATE item projection pass finished: player={} "
                    + "(uuid={}), jobId={}, blueprintId={}, before={}, after={}, repaired={}",
                    player.m_7755_().getString(), player.m_20148_(), job.jobId(), job.blueprintId(),
                    before, after, repaired.contains(job.blueprintId()));
            player.m_5661_(Component.m_237110_("message.goeticlegacy.prefab.created", displayName), true);
        }
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    private static void syncStack(ItemStack stack, UUID blueprintId, BlockPos deployOrigin,
            ResourceKey<Level> dimension) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return;
        }
        // Only stacks carrying exactly this blueprint id are changed. Other blueprint items pass
        // through untouched.
        if (!blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            return;
        }
        PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.DEPLOYED);
        PrefabBlueprintItem.setDeployPos(stack, deployOrigin);
        PrefabBlueprintItem.setDeployDim(stack, dimension);
    }

    private static void syncReadyStack(ItemStack stack, UUID blueprintId) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return;
        }
        if (!blueprintId.equals(LegacyBlueprintMigrator.getBlueprintId(stack))) {
            return;
        }
        PrefabBlueprintItem.setState(stack, PrefabBlueprintItem.BlueprintState.READY);
        PrefabBlueprintItem.setDeployPos(stack, null);
        PrefabBlueprintItem.setDeployDim(stack, null);
    }

    private static void syncDeployedAnywhere(ItemStack carrier, UUID blueprintId, BlockPos deployOrigin,
            ResourceKey<Level> dimension) {
        syncStack(carrier, blueprintId, deployOrigin, dimension);
        ItemStack nested = nestedBlueprint(carrier);
        if (!nested.m_41619_()) {
            syncStack(nested, blueprintId, deployOrigin, dimension);
            // The carrier is marked dirty whenever it holds a nested blueprint, even if that
            // blueprint's id did not match.
            markCarrierDirty(carrier);
        }
    }

    private static void syncReadyAnywhere(ItemStack carrier, UUID blueprintId) {
        syncReadyStack(carrier, blueprintId);
        ItemStack nested = nestedBlueprint(carrier);
        if (!nested.m_41619_()) {
            syncReadyStack(nested, blueprintId);
            markCarrierDirty(carrier);
        }
    }

    /**
     * Returns an empty set for empty stacks, other items, a staff without a handler, and a staff
     * whose slot 0 holds no blueprint.
     */
    private Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier, BlueprintRegistry registry) {
        if (carrier.m_41619_()) {
            return Set.of();
        }
        if (carrier.m_41720_() instanceof PrefabBlueprintItem) {
            UUID repaired = repairBlueprint(level, carrier, registry);
            return repaired == null ? Set.of() : Set.of(repaired);
        }
        if (!(carrier.m_41720_() instanceof VoidShapingStaff)) {
            return Set.of();
        }
        VoidShapingStaff.BlueprintSlotHandler handler = VoidShapingStaff.BlueprintSlotHandler.get(carrier);
        if (handler == null) {
            return Set.of();
        }
        ItemStack current = handler.getStackInSlot(0);
        if (!(current.m_41720_() instanceof PrefabBlueprintItem)) {
            return Set.of();
        }
        // The repair runs on a copy, so the slot changes only through setProjectedBlueprint.
        ItemStack repaired = current.m_41777_();
        UUID repairedId = repairBlueprint(level, repaired, registry);
        if (repairedId != null) {
            // When m_41728_ holds for the original and the copy, the handler write is skipped, but
            // the id is still reported.
            if (ItemStack.m_41728_(current, repaired)) {
                return Set.of(repairedId);
            }
            handler.setProjectedBlueprint(repaired);
            return Set.of(repairedId);
        }
        return Set.of();
    }
}
