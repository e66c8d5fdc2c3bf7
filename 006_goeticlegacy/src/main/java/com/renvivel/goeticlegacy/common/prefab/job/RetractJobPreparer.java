/*
 * Turns a deployed blueprint into a RETRACT job. It checks that the blueprint is deployed in this
 * level at the expected revision, snapshots the deployed bounds, stores the snapshot as a blob and
 * compiles it into a removal plan. The job is then registered with the coordinator in the PREPARED
 * phase. Only after that are block entities in the plan quarantined and captured entities removed.
 * The returned PreparedRetract carries the job and the plan that a RetractJobRunner works through.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.PlannedBlock;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;
import com.renvivel.goeticlegacy.common.prefab.structure.WorldSnapshotHelper;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Captures a deployed structure and converts that captured pattern into the
 * durable removal plan.
 */
public final class RetractJobPreparer {
    private final BlueprintRegistry registry;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;

    public RetractJobPreparer(BlueprintRegistry registry,
                              StructureBlobStore blobs,
                              PrefabJobCoordinator coordinator) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.blobs = Objects.requireNonNull(blobs, "blobs");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    public PreparedRetract prepare(ServerLevel level,
                                   UUID jobId,
                                   UUID blueprintId,
                                   UUID actorId,
                                   long expectedRevision,
                                   SoulSettlement settlement,
                                   JobExecutionProfile executionProfile) throws IOException {
        // Each check below throws instead of returning. No blob is stored and no job begun when
        // the blueprint is unknown, not deployed, deployed in another dimension, or at another
        // revision.
        BlueprintRecord current = registry.get(blueprintId);
        if (current == null) throw new IllegalArgumentException("Unknown blueprint: " + blueprintId);
        if (current.lifecycle() != BlueprintLifecycle.DEPLOYED
                || current.deployment() == null) {
            throw new IllegalStateException("Blueprint is not DEPLOYED: "
                    + current.lifecycle());
        }
        if (!current.deployment().dimension()
                .equals(level.m_46472_().m_135782_())) {
            throw new IllegalStateException("Blueprint is deployed in another dimension");
        }
        // A negative expectedRevision skips the revision check.
        if (expectedRevision >= 0 && current.revision() != expectedRevision) {
            throw new IllegalStateException("Blueprint revision changed before RETRACT submission");
        }

        BoundingBox bounds = current.deployment().bounds();
        // The deployment's box is split into its min and max corners, which bound the snapshot.
        BlockPos min = new BlockPos(bounds.m_162395_(), bounds.m_162396_(),
                bounds.m_162398_());
        BlockPos max = new BlockPos(bounds.m_162399_(), bounds.m_162400_(),
                bounds.m_162401_());
        WorldSnapshotHelper.SnapshotResult snapshot =
                WorldSnapshotHelper.snapshotArea(level, min, max);
        if (snapshot == null) {
            throw new IllegalStateException("Deployment area contains nothing capturable");
        }

        // The snapshot is stored before the job begins. capturedRef becomes the job's captured
        // structure and, once the runner commits, the blueprint's ready structure.
        StructureRef.Blob capturedRef = blobs.put(snapshot.structureNBT());
        Vec3i size = StructurePlanCompiler.readSize(snapshot.structureNBT());
        // The plan is compiled with an unrotated transform anchored at the capture's min corner,
        // so each planned worldPos lands back on the block it was captured from. The job record
        // itself keeps the deployment's transform.
        StructureTransform captureTransform = StructureTransform.centered(min,
                Rotation.NONE, Rotation.NONE, size);
        PlacementPlan removalPlan = StructurePlanCompiler.compile(snapshot.structureNBT(),
                level.m_9598_().m_255025_(Registries.f_256747_),
                captureTransform);

        // Both progress cursors start at 0, and the job carries the blueprint's current revision,
        // which the runner later checks before committing.
        PrefabJobRecord job = new PrefabJobRecord(jobId, blueprintId, actorId,
                JobType.RETRACT, JobPhase.PREPARED, level.m_46472_().m_135782_(),
                bounds, current.structure(), capturedRef,
                current.deployment().transform(), current.revision(), 0, 0,
                executionProfile, BlockPlacementPolicy.FORCE_OVERWRITE, settlement,
                List.of());
        PrefabJobCoordinator.BeginResult begin = coordinator.begin(job);
        // A rejected begin throws with the coordinator's reason, before any block entity or entity
        // in the world is touched.
        if (!begin.started()) {
            throw new IllegalStateException("Retraction rejected: " + begin.reason());
        }

        // Stop live block-entity authority only after the durable job exists.
        for (PlannedBlock block : removalPlan.blocks()) {
            if (block.blockEntityNbt() != null) {
                WorldSnapshotHelper.quarantineBlockEntity(level, block.worldPos());
            }
        }
        // Entities are matched by the source UUIDs recorded in the snapshot; ids with no entity
        // currently found in the level are skipped.
        for (UUID entityId : RetractJobRunner.readCapturedEntityIds(snapshot.structureNBT())) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) entity.m_146870_();
        }

        return new PreparedRetract(job, removalPlan);
    }

    public record PreparedRetract(PrefabJobRecord job, PlacementPlan removalPlan) {
    }
}
