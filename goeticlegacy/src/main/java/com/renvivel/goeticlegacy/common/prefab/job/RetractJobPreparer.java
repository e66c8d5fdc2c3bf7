/*
 * Prepares the retraction of a deployed blueprint. It first checks that the blueprint is DEPLOYED
 * in this level at the expected revision and that no earlier RETRACT job for it sits in CONFLICTED
 * or FAILED. It then snapshots the deployment bounds, stores the snapshot as a blob and compiles
 * it into a removal plan anchored at the minimum corner. Next it registers a PREPARING job with
 * the coordinator, runs the beforeFreeze hook, replaces each planned block that carries
 * block-entity data with a placeholder and discards every captured entity. Only after all of that
 * does the job move to PREPARED. Any failure after the job has begun marks it conflicted, because
 * the world may already be partly changed.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabEntityCapture;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;
import com.renvivel.goeticlegacy.common.prefab.world.PrefabWorldMutator;
import com.renvivel.goeticlegacy.registries.ModBlocks;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class RetractJobPreparer {
    /**
     * Marker written into the root of every snapshot this class stores, set to
     * SYNCHRONOUS_BE_REMOVAL. It is written before the blob is stored, so the stored copy carries
     * it.
     */
    public static final String META_REMOVAL_PROTOCOL = "GoeticLegacyRemovalProtocol";
    public static final int SYNCHRONOUS_BE_REMOVAL = 1;

    private final BlueprintRegistry registry;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;
    /**
     * Hook run after the coordinator accepts the job and before any block is frozen. An exception
     * it throws is caught like any freeze failure and leaves the job conflicted.
     */
    private final BeforeFreeze beforeFreeze;

    public RetractJobPreparer(
            BlueprintRegistry registry,
            StructureBlobStore blobs,
            PrefabJobCoordinator coordinator
    ) {
        // The default hook does nothing.
        this(registry, blobs, coordinator, job -> {});
    }

    public RetractJobPreparer(
            BlueprintRegistry registry,
            StructureBlobStore blobs,
            PrefabJobCoordinator coordinator,
            BeforeFreeze beforeFreeze
    ) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.blobs = Objects.requireNonNull(blobs, "blobs");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.beforeFreeze = Objects.requireNonNull(beforeFreeze, "beforeFreeze");
    }

    public PreparedRetract prepare(
            ServerLevel level,
            UUID jobId,
            UUID blueprintId,
            UUID actorId,
            long expectedRevision,
            SoulSettlement settlement,
            JobExecutionProfile executionProfile
    ) throws IOException {
        // Delegates with captureAllEntities set to false.
        return prepare(level, jobId, blueprintId, actorId, expectedRevision, settlement, executionProfile, false);
    }

    public PreparedRetract prepare(
            ServerLevel level,
            UUID jobId,
            UUID blueprintId,
            UUID actorId,
            long expectedRevision,
            SoulSettlement settlement,
            JobExecutionProfile executionProfile,
            boolean captureAllEntities
    ) throws IOException {
        // Delegates with captureDecorativeEntities set to true.
        return prepare(level, jobId, blueprintId, actorId, expectedRevision, settlement, executionProfile, captureAllEntities, true);
    }

    /**
     * Validation failures before coordinator.begin throw without creating or changing any job,
     * because nothing in the world has been touched yet.
     */
    public PreparedRetract prepare(
            ServerLevel level,
            UUID jobId,
            UUID blueprintId,
            UUID actorId,
            long expectedRevision,
            SoulSettlement settlement,
            JobExecutionProfile executionProfile,
            boolean captureAllEntities,
            boolean captureDecorativeEntities
    ) throws IOException {
        BlueprintRecord blueprint = registry.get(blueprintId);
        if (blueprint == null) {
            throw new IllegalArgumentException("Unknown blueprint: " + blueprintId);
        }
        if (blueprint.lifecycle() != BlueprintLifecycle.DEPLOYED || blueprint.deployment() == null) {
            throw new IllegalStateException("Blueprint is not DEPLOYED: " + blueprint.lifecycle());
        }
        // Compares the deployment's recorded dimension with the identifier of the level passed in.
        if (!blueprint.deployment().dimension().equals(level.m_46472_().m_135782_())) {
            throw new IllegalStateException("Blueprint is deployed in another dimension");
        }
        // A negative expectedRevision skips this check. For example, -1 accepts any revision,
        // while 5 against a stored revision of 6 throws.
        if (expectedRevision >= 0L && blueprint.revision() != expectedRevision) {
            throw new IllegalStateException("Blueprint revision changed before RETRACT submission");
        }
        // Checks every job the coordinator returns, not just active ones, so a single old
        // CONFLICTED or FAILED retraction of this blueprint blocks all new ones.
        for (PrefabJobRecord previous : coordinator.all()) {
            if (previous.type() == JobType.RETRACT
                    && previous.blueprintId().equals(blueprintId)
                    && (previous.phase() == JobPhase.CONFLICTED || previous.phase() == JobPhase.FAILED)) {
                throw new IllegalStateException("Unresolved retraction " + previous.jobId()
                        + " retains this building's snapshot; reconcile it before starting another retraction");
            }
        }

        BoundingBox bounds = blueprint.deployment().bounds();
        // The box corners become inclusive min and max positions. min is also the origin to which
        // captured entity positions are relative.
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_());
        // The two callbacks pass each scanned position and entity through LegacyPrefabAccess for
        // this actor. A null result means nothing in the box could be captured.
        WorldSnapshotHelper.SnapshotResult snapshot = WorldSnapshotHelper.snapshotArea(
                level,
                min,
                max,
                captureAllEntities,
                captureDecorativeEntities,
                pos -> LegacyPrefabAccess.scan(actorId, level, pos),
                entity -> LegacyPrefabAccess.entity(actorId, level, entity)
        );
        if (snapshot == null) {
            throw new IllegalStateException("Deployment area contains nothing capturable");
        }

        // 10 = compound tag type
        ListTag capturedEntities = snapshot.structureNBT().m_128437_("entities", 10);
        // Every captured entity is checked before the job begins, so an entity that moved or
        // changed aborts with no job recorded and no world change.
        for (Tag entityTag : capturedEntities) {
            validateEntity(level, actorId, (CompoundTag) entityTag, min);
        }

        snapshot.structureNBT().m_128405_(META_REMOVAL_PROTOCOL, SYNCHRONOUS_BE_REMOVAL);
        StructureRef.Blob capturedRef = blobs.put(snapshot.structureNBT());
        Vec3i size = StructurePlanCompiler.readSize(snapshot.structureNBT());
        // The transform anchors the plan at min with no rotation, so each planned worldPos is the
        // same position it was captured from.
        StructureTransform captureTransform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE, size);
        PlacementPlan removalPlan = StructurePlanCompiler.compile(
                snapshot.structureNBT(),
                level.m_9598_().m_255025_(Registries.f_256747_),
                captureTransform
        );

        // The record starts in PREPARING and keeps both the blueprint's current structure and the
        // new snapshot blob, with the revision read above and FORCE_OVERWRITE placement.
        PrefabJobRecord record = new PrefabJobRecord(
                jobId,
                blueprintId,
                actorId,
                JobType.RETRACT,
                JobPhase.PREPARING,
                level.m_46472_().m_135782_(),
                bounds,
                blueprint.structure(),
                capturedRef,
                blueprint.deployment().transform(),
                blueprint.revision(),
                0,
                0,
                executionProfile,
                BlockPlacementPolicy.FORCE_OVERWRITE,
                settlement,
                List.of(),
                captureAllEntities,
                captureDecorativeEntities
        );
        // If the coordinator refuses, nothing has been changed yet, so the job is not marked
        // conflicted.
        PrefabJobCoordinator.BeginResult begin = coordinator.begin(record);
        if (!begin.started()) {
            throw new IllegalStateException("Retraction rejected: " + begin.reason());
        }
        // From here on, any IOException or RuntimeException marks the job conflicted before it is
        // rethrown.
        try {
            beforeFreeze.apply(record);
            BlockState placeholder = ModBlocks.RETRACT_PLACEHOLDER.get().m_49966_();
            for (PlannedBlock block : removalPlan.blocks()) {
                // Only blocks with block-entity data are frozen here. Plain blocks are left in
                // place.
                if (block.blockEntityNbt() == null) {
                    continue;
                }
                // The removal access check runs before and after the state and block-entity data
                // are read. The identity comparison below then catches a block entity that was
                // replaced between the two checks.
                LegacyPrefabAccess.removal(actorId, level, block.worldPos());
                BlockState current = level.m_8055_(block.worldPos());
                BlockEntity be = level.m_7702_(block.worldPos());
                CompoundTag actual = be == null ? null : be.m_187481_();
                LegacyPrefabAccess.removal(actorId, level, block.worldPos());
                if (level.m_7702_(block.worldPos()) != be) {
                    throw new IOException("Block entity changed during freeze at " + block.worldPos());
                }
                // Coordinate keys are dropped from the live data before it is compared with the
                // plan's block-entity data.
                if (actual != null) {
                    actual.m_128473_("x");
                    actual.m_128473_("y");
                    actual.m_128473_("z");
                }
                // Both the block state and the block-entity data must match the snapshot exactly.
                // Any difference aborts, and the catch below marks the job conflicted.
                if (!current.equals(block.state()) || !java.util.Objects.equals(actual, block.blockEntityNbt())) {
                    throw new IOException("Block entity changed before freezing at " + block.worldPos());
                }
                // Each block is swapped from its observed state to the placeholder in its own
                // batch, so the first failure stops further freezing.
                PrefabWorldMutator.BatchResult result = PrefabWorldMutator.apply(level, jobId, List.of(
                        new PrefabWorldMutator.BlockMutation(block.worldPos(), current, placeholder, null)
                ));
                // Success must be confirmed twice: the batch must report success, and the position
                // must now hold the placeholder's block.
                if (!result.successful() || !level.m_8055_(block.worldPos()).m_60713_(placeholder.m_60734_())) {
                    throw new IOException("Block entity freeze was not confirmed at " + block.worldPos());
                }
            }
            // Each entity is validated again right before it is discarded, because the world may
            // have changed since the first check. An entity that no longer matches aborts the rest
            // of the preparation.
            for (Tag entityTag : capturedEntities) {
                Entity entity = validateEntity(level, actorId, (CompoundTag) entityTag, min);
                PrefabEntityCapture.discardTree(entity);
            }
            // The job moves to PREPARED only after every freeze and discard has succeeded, and the
            // returned record reflects that phase.
            record = coordinator.transition(jobId, JobPhase.PREPARED);
        } catch (IOException | RuntimeException failure) {
            // The world may already be partly frozen; mark the job conflicted so it must be reconciled.
            try {
                // One conflict, carrying the failure text, is recorded for the whole box, since
                // the world may be partly frozen and partly untouched.
                coordinator.markConflicted(jobId, List.of(new JobConflict(
                        bounds.m_162394_(),
                        "Synchronous retraction freeze requires reconciliation: " + failure
                )));
            } catch (IOException persistenceFailure) {
                // A failure to save the conflict is attached as suppressed, so the original
                // failure is still the one rethrown.
                failure.addSuppressed(persistenceFailure);
            }
            throw failure;
        }
        return new PreparedRetract(record, removalPlan);
    }

    /**
     * Returns the live entity only if the snapshot entry has a source UUID, that entity still
     * exists, it sits exactly at min plus its relative pos, and a fresh save matches the stored
     * "nbt" apart from Pos. For example, min (100, 64, -20) with pos [0.5, 0, 2.5] expects (100.5,
     * 64, -17.5).
     */
    private static Entity validateEntity(ServerLevel level, UUID actorId, CompoundTag entry, BlockPos min)
            throws IOException {
        if (!entry.m_128403_("GoeticLegacySourceUUID")) {
            throw new IOException("Missing captured entity identity");
        }
        Entity entity = level.m_8791_(entry.m_128342_("GoeticLegacySourceUUID"));
        if (entity == null) {
            throw new IOException("Captured entity vanished; preserve snapshot");
        }
        // 6 = double tag type
        ListTag pos = entry.m_128437_("pos", 6);
        if (pos.size() != 3) {
            throw new IOException("Malformed captured entity position");
        }
        Vec3 expected = new Vec3(
                min.m_123341_() + pos.m_128772_(0),
                min.m_123342_() + pos.m_128772_(1),
                min.m_123343_() + pos.m_128772_(2)
        );
        // Non-finite coordinates are rejected, and positions must be exactly equal, with no
        // tolerance.
        if (!Double.isFinite(expected.f_82479_) || !Double.isFinite(expected.f_82480_)
                || !Double.isFinite(expected.f_82481_) || !entity.m_20182_().equals(expected)) {
            throw new IOException("Captured entity moved before removal");
        }
        // The entity access check runs both before and after the save, and the position is checked
        // again after it.
        LegacyPrefabAccess.entity(actorId, level, entity);
        CompoundTag actual = PrefabEntityCapture.save(entity);
        LegacyPrefabAccess.entity(actorId, level, entity);
        // A null save means the entity can no longer be removed safely.
        if (actual == null) {
            throw new IOException("Captured entity is no longer safe to remove");
        }
        if (!entity.m_20182_().equals(expected)) {
            throw new IOException("Captured entity moved during save");
        }
        // Pos is removed from the fresh save, because the position was already compared separately
        // against the relative pos.
        actual.m_128473_("Pos");
        if (!actual.equals(entry.m_128469_("nbt"))) {
            throw new IOException("Captured entity changed before removal");
        }
        return entity;
    }

    /**
     * The job in the state it reached, with the removal plan compiled from the captured snapshot.
     */
    public record PreparedRetract(PrefabJobRecord job, PlacementPlan removalPlan) {}

    @FunctionalInterface
    public interface BeforeFreeze {
        void apply(PrefabJobRecord job) throws IOException;
    }
}
