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
    private final Set<UUID> reconciledTerminalJobs = new HashSet<>();
    private final Set<UUID> recoveredJobs = new HashSet<>();
    private final Set<UUID> suppressedVisualJobs = new HashSet<>();
    private final Map<UUID, Integer> manifestWorkloads = new HashMap<>();
    private final Map<UUID, Integer> platformAdvanceFailures = new HashMap<>();
    private final PrefabJobVisualController visuals = new PrefabJobVisualController();

    private record ProjectionScan(int totalBlueprints, int matching, int withoutId) {}

    private record DeployExecutionContext(PlacementPlan plan, List<BlockState> expectedSources) {
        private DeployExecutionContext {
            // This makes an immutable copy, so later changes to the caller's list do not reach the
            // context.
            expectedSources = List.copyOf(expectedSources);
        }
    }

    private void abandonPlatformOperation(ServerLevel level, DeploymentOperationRecord operation, String reason) throws IOException {
        // Already-terminal operations are left untouched, so repeated calls do nothing.
        if (operation.phase().terminal()) {
            return;
        }
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        // The blueprint goes back to READY only while this exact operation still holds its lock. A
        // lost compare-and-set is ignored, and the operation is aborted either way.
        if (blueprint != null
                && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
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

    private boolean recoverTerminalPlatformLock(ServerLevel level, DeploymentOperationRecord operation) throws IOException {
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord blueprint = registry.get(operation.blueprintId());
        if (blueprint != null
                && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                && operation.operationId().equals(blueprint.activeOperationId())) {
            // This returns false only when the lock existed but another writer changed the record
            // first. If there was no lock to release, the operation counts as recovered.
            if (!registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()))) {
                return false;
            }

            PersonalCourtSavedData.get(level)
                    .markExpansionRetryable(operation.actorId(), "Recovered terminal prefab operation");
            ServerPlayer player = server.m_6846_().m_11259_(operation.actorId());
            if (player != null) {
                PersonalCourtPlatforms.ensureAllLevels(player, level);
                PersonalCourtSyncEvents.sync(player);
            }
            return true;
        }

        return true;
    }

    public synchronized int cancelPersonalCourtOperations(ServerLevel level, UUID owner) throws IOException {
        int cancelled = 0;
        for (DeploymentOperationRecord operation : operations.all()) {
            // Only this owner's non-terminal system platform operations are aborted. Other actors'
            // operations keep running.
            if (isSystemPlatformOperation(operation)
                    && operation.actorId().equals(owner)
                    && !operation.phase().terminal()) {
                BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
                BlueprintRecord blueprint = registry.get(operation.blueprintId());
                if (blueprint != null
                        && blueprint.lifecycle() == BlueprintLifecycle.DEPLOYING
                        && operation.operationId().equals(blueprint.activeOperationId())) {
                    registry.compareAndSet(blueprint.revision(), blueprint.recoverReady(operation.operationId()));
                }

                operations.updatePhase(operation.operationId(), DeploymentOperationPhase.ABORTED);
                manifestRuntime.suspend(operation.operationId());
                manifestWorkloads.remove(operation.operationId());
                platformAdvanceFailures.remove(operation.operationId());
                cancelled++;
            }
        }

        // The expansion is flagged retryable once per call, not once per operation, and only if
        // something was cancelled. No online player is resynced here.
        if (cancelled > 0) {
            PersonalCourtSavedData.get(level)
                    .markExpansionRetryable(owner, "Job cancelled by administrator; payment retained");
        }
        return cancelled;
    }

    private DeployExecutionContext createDeployContext(ServerLevel level, PrefabJobRecord job) throws IOException {
        CompoundTag source = DeployJobPreparer.resolve(job.source(),
                PrefabTemplateManager.getInstance(), blobs);
        HolderLookup.RegistryLookup<Block> blockLookup = level.m_9598_().m_255025_(Registries.f_256747_);
        PlacementPlan plan = StructurePlanCompiler.compile(source, blockLookup, job.transform());
        // A deploy must carry a predeployment snapshot blob. Without it the expected prior block
        // states are unknown, so the deploy is refused with an IOException.
        if (job.result() instanceof StructureRef.Blob snapshotRef) {
            CompoundTag snapshot = blobs.get(snapshotRef);
            if (snapshot == null) {
                throw new IOException("predeployment snapshot blob is missing");
            }
            return new DeployExecutionContext(plan,
                    PredeploymentSnapshot.expectedStates(snapshot, plan, blockLookup));
        }
        throw new IOException("deployment has no predeployment snapshot");
    }

    private void reconcileCompletedJournal(PrefabJobRecord job) {
        // Completion side effects run once per job. The id is recorded only after every step below
        // succeeds, so an early return or an exception leaves the job to be retried on a later
        // pass.
        if (reconciledTerminalJobs.contains(job.jobId())) {
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, job.dimension()));
        if (level == null) {
            return;
        }
        try {
            ServerPlayer actor = server.m_6846_().m_11259_(job.actorId());
            // Soul settlement needs the actor online. Until the ledger reports APPLIED, nothing
            // else below is released.
            if (job.soulSettlement().delta() != 0
                    && (actor == null || settlementLedger.apply(job, actor) != SoulSettlementLedger.ApplyResult.APPLIED)) {
                return;
            }
            if (job.type() == JobType.RETRACT
                    && !retractionSoulCosts.finish(job.jobId(), job.actorId(), job.blueprintId(),
                    job.soulSettlement(), job.result(), actor)) {
                return;
            }
            // Quarantine and visuals are released only after payment and retraction costs have
            // settled.
            quarantines.release(job.jobId());
            visuals.stop(level, job);
            if (job.type() == JobType.CAPTURE_REMOVE
                    && job.source() instanceof StructureRef.Blob capturedRef) {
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
            reconciledTerminalJobs.add(job.jobId());
            recoveredJobs.remove(job.jobId());
            suppressedVisualJobs.remove(job.jobId());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not reconcile completed prefab Job {}", job.jobId(), exception);
        }
    }

    private static int deployBatch(int totalBlocks, int callerLimit, PrefabJobRecord job) {
        if (job.dimension() != null && "personal_court".equals(job.dimension().m_135815_())) {
            // Personal-court deploys ignore the caller limit and the configured caps. The run aims
            // at one tick per 400 blocks, held between 40 and 300 ticks, and the per-tick batch is
            // held between 8 and 2000. For example, 40,000 blocks gives 100 ticks of 400 blocks,
            // 1,000 blocks gives 40 ticks of 25, and 2,000,000 blocks gives 300 ticks with the
            // batch capped at 2000.
            int targetTicks = Math.max(40, Math.min(300, totalBlocks / 400));
            return Math.max(8, Math.min(2000, (int) Math.ceil((double) totalBlocks / targetTicks)));
        }
        return batchSize(totalBlocks, callerLimit, job.executionProfile());
    }

    private static int batchSize(int totalBlocks, int callerLimit,
                                 JobExecutionProfile profile) {
        int targetCycles = Math.max(1, Config.read(Config.PREFAB_CONFIG.targetJobTicks));
        // There are at least 20 cycles even when the configured target is lower, and small jobs
        // use one cycle per 20 blocks. For example, 1,000 blocks with a target of 200 gives
        // ceil(1000/20) = 50 cycles, so 20 blocks per cycle.
        int processingCycles = Math.max(20, Math.min(targetCycles, (int) Math.ceil(totalBlocks / 20.0)));
        // The batch never drops below 1, so an empty job still advances.
        int calculated = Math.max(1, (int) Math.ceil((double) totalBlocks / processingCycles));
        // A negative multiplier means run at the configured maximum. Multipliers from 0 to 1 leave
        // the calculated size unchanged.
        if (profile.blockMultiplier() < 0.0F) {
            calculated = Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick);
        } else if (profile.blockMultiplier() > 1.0F) {
            calculated = (int) Math.ceil(calculated * profile.blockMultiplier());
        }
        // The result never exceeds the caller limit or the configured per-tick maximum, even after
        // scaling.
        return Math.min(callerLimit, Math.min(Config.read(Config.PREFAB_CONFIG.maxBlocksPerTick), calculated));
    }

    private static int manifestBlockBudget(int baseBudget, JobExecutionProfile profile) {
        int configuredMaximum = Config.read(Config.PREFAB_CONFIG.manifestMaxBlocksPerTick);
        int proportional = AdaptiveDeploymentBudget.profileBlockCeiling(configuredMaximum,
                profile.blockMultiplier());
        // The floor of 1 keeps a manifest job moving when the base budget or the profile ceiling
        // is zero.
        return Math.max(1, Math.min(baseBudget, proportional));
    }

    private void breakBlueprint(ServerLevel level, PrefabJobRecord job, String reason) {
        // The conflict is persisted first. If that fails, an exception is thrown and the blueprint
        // is not marked broken.
        conflict(job, reason);
        BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(level);
        BlueprintRecord record = registry.get(job.blueprintId());
        // The blueprint is marked broken only when the record is still at the revision this job
        // was planned against, so a newer revision is never overwritten.
        if (record != null
                && record.revision() == job.expectedBlueprintRevision()
                && record.lifecycle() != BlueprintLifecycle.BROKEN) {
            registry.compareAndSet(record.revision(), record.markBroken());
        }
    }

    private void conflict(PrefabJobRecord job, String reason) {
        LOGGER.error("Prefab Job {} ({}) entered CONFLICTED during {}: {}",
                job.jobId(), job.type(), job.phase(), reason);
        try {
            coordinator.markConflicted(job.jobId(),
                    List.of(new JobConflict(job.bounds().m_162394_(), reason)));
        } catch (IOException exception) {
            // The IOException is rethrown unchecked, so callers without a throws clause still stop
            // here.
            throw new IllegalStateException("Could not persist prefab Job conflict", exception);
        }
    }

    private void syncCompletedDeploy(ServerLevel level, PrefabJobRecord job) {
        // The record may be missing, in which case the deployment is saved without a display name.
        BlueprintRecord record = BlueprintRegistrySavedData.get(level).get(job.blueprintId());
        String sourceType = (job.source() instanceof StructureRef.Catalog) ? "prefab" : "captured";
        String templateName = (job.source() instanceof StructureRef.Catalog catalogRef) ? catalogRef.templateId().path() : "";
        Vec3i size = job.transform().sourceSize();
        BlueprintSavedData.get(level).deploy(job.blueprintId(), job.transform().origin(), level.m_46472_(),
                job.transform().placementRotation(), job.transform().selfRotation(),
                size.m_123341_(), size.m_123342_(), size.m_123343_(), sourceType, templateName,
                record == null ? null : record.displayName(), job.actorId());

        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        // With the actor offline, the deployment is still recorded, but item states, the client
        // broadcast and one-use consumption are all skipped.
        if (player == null) {
            return;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, job.dimension());

        // Both the main inventory and the offhand are checked, including blueprints nested inside
        // carriers.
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
        // Unlike the deploy path, this broadcast is sent even when the actor is offline.
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    private void syncCompletedCaptureRemove(ServerLevel level, PrefabJobRecord job,
                                            CompoundTag captured) {
        Vec3i size = StructurePlanCompiler.readSize(captured);
        String captureId = captured.m_128461_("GoeticLegacyCaptureId");
        String displayName = captured.m_128461_("GoeticLegacyDisplayName");
        BlueprintSavedData.get(level).ready(job.blueprintId(), captureId, displayName,
                size.m_123341_(), size.m_123342_(), size.m_123343_());
        // The projection is flagged pending before the player check, so an offline actor's items
        // can still be repaired later.
        ensureProjectionPending(job);

        ServerPlayer player = server.m_6846_().m_11259_(job.actorId());
        if (player != null) {
            // This scan before repair is for diagnostics only. A miss is logged and the projection
            // stays pending.
            ProjectionScan before = scanPlayerBlueprints(player, job.blueprintId());
            if (before.matching() == 0) {
                LOGGER.warn("[PrefabBlueprintSync] CREATE authority is READY but its item projection cannot be located: "
                                + "player={} (uuid={}), jobId={}, blueprintId={}, blueprintCarriers={}, carriersWithoutId={}. "
                                + "Projection remains pending.",
                        player.m_7755_().getString(), player.m_20148_(), job.jobId(),
                        job.blueprintId(), before.totalBlueprints(), before.withoutId());
            }
            Set<UUID> repaired = new HashSet<>();
            for (ItemStack stack : player.m_150109_().f_35974_) {
                // Every repaired id is collected so that settleRepairedProjections receives
                // exactly those ids.
                repaired.addAll(repairCarrier(level, stack, BlueprintRegistrySavedData.get(level)));
            }
            repaired.addAll(repairCarrier(level, player.m_21206_(), BlueprintRegistrySavedData.get(level)));
            // Push the repaired item projections to the client.
            player.f_36095_.m_38946_();
            settleRepairedProjections(player.m_20148_(), repaired);
            ProjectionScan after = scanPlayerBlueprints(player, job.blueprintId());
            LOGGER.info("[PrefabBlueprintSync] CREATE item projection pass finished: "
                            + "player={} (uuid={}), jobId={}, blueprintId={}, before={}, after={}, repaired={}",
                    player.m_7755_().getString(), player.m_20148_(), job.jobId(),
                    job.blueprintId(), before, after, repaired.contains(job.blueprintId()));
            player.m_5661_(Component.m_237110_(
                    "message.goeticlegacy.prefab.created", displayName), true);
        }
        PacketSyncBlueprintStates.sendToAll(job.blueprintId(), PrefabBlueprintItem.BlueprintState.READY, null, null);
    }

    private static void syncStack(ItemStack stack, UUID blueprintId, BlockPos deployOrigin,
                                   ResourceKey<Level> dimension) {
        if (!(stack.m_41720_() instanceof PrefabBlueprintItem)) {
            return;
        }
        // Only the item carrying this blueprint's id is updated.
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
        // READY state drops the stored deploy position and dimension.
        PrefabBlueprintItem.setDeployPos(stack, null);
        PrefabBlueprintItem.setDeployDim(stack, null);
    }

    private static void syncDeployedAnywhere(ItemStack carrier, UUID blueprintId,
                                              BlockPos deployOrigin, ResourceKey<Level> dimension) {
        syncStack(carrier, blueprintId, deployOrigin, dimension);
        ItemStack nested = nestedBlueprint(carrier);
        if (!nested.m_41619_()) {
            syncStack(nested, blueprintId, deployOrigin, dimension);
            // The carrier is marked dirty whenever it holds a nested stack, even if that stack
            // carries a different blueprint id.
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

    private Set<UUID> repairCarrier(ServerLevel level, ItemStack carrier,
                                     BlueprintRegistry registry) {
        // Empty stacks, and anything that is neither a blueprint item nor a staff, yield no ids.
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
        VoidShapingStaff.BlueprintSlotHandler handler =
                VoidShapingStaff.BlueprintSlotHandler.get(carrier);
        if (handler == null) {
            return Set.of();
        }
        ItemStack current = handler.getStackInSlot(0);
        if (!(current.m_41720_() instanceof PrefabBlueprintItem)) {
            return Set.of();
        }
        // Repair runs on a copy, so the slot is rewritten only when the repair changed something.
        // An unchanged stack still reports its id as repaired.
        ItemStack repaired = current.m_41777_();
        UUID repairedId = repairBlueprint(level, repaired, registry);
        if (repairedId != null) {
            if (ItemStack.m_41728_(current, repaired)) {
                return Set.of(repairedId);
            }
            handler.setProjectedBlueprint(repaired);
            return Set.of(repairedId);
        }
        return Set.of();
    }

}
