/*
 * Prepares a capture-removal job. It stamps the capture id and display name onto a tag derived
 * from the captured data and stores that tag as a blob. It then compiles a placement plan anchored
 * at min with no rotation and begins a CAPTURE_REMOVE job with the coordinator. The job overwrites
 * blocks, carries a soul settlement for the capture cost, and starts at PREPARED with zeroed
 * cursors. If the coordinator refuses the job, an exception is thrown and no prepared result is
 * returned.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

/** Prepares a durable retract-remove operation for a newly captured blueprint. */
public final class CaptureRemoveJobPreparer {
    public static final String META_CAPTURE_ID = "GoeticLegacyCaptureId";
    public static final String META_DISPLAY_NAME = "GoeticLegacyDisplayName";

    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;

    public CaptureRemoveJobPreparer(StructureBlobStore blobs, PrefabJobCoordinator coordinator) {
        this.blobs = Objects.requireNonNull(blobs, "blobs");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    public PreparedCaptureRemove prepare(ServerLevel level, UUID blueprintId, UUID actorId,
                                         String captureId, String displayName, BlockPos min, BlockPos max,
                                         CompoundTag captured, int soulCost, JobExecutionProfile profile) throws IOException {
        // The metadata keys are written into durable, and the stored blob, size and plan are all
        // taken from it.
        CompoundTag durable = captured.m_6426_();
        durable.m_128359_(META_CAPTURE_ID, captureId);
        durable.m_128359_(META_DISPLAY_NAME, displayName);
        StructureRef.Blob capturedRef = blobs.put(durable);
        Vec3i size = StructurePlanCompiler.readSize(durable);
        StructureTransform transform = StructureTransform.centered(min, Rotation.NONE, Rotation.NONE, size);
        PlacementPlan compiled = StructurePlanCompiler.compile(durable,
                level.m_9598_().m_255025_(Registries.f_256747_), transform);
        // The removal plan keeps the compiled entities and bounds but lists blocks in
        // blocksTopDown order.
        PlacementPlan removalPlan = new PlacementPlan(compiled.blocksTopDown(), compiled.entities(), compiled.bounds());
        // The stored blob is passed for both structure slots of the record. The settlement amount
        // is the negated cost floored at zero, so soulCost 30 gives -30 and -5 gives 0.
        PrefabJobRecord record = new PrefabJobRecord(UUID.randomUUID(), blueprintId, actorId,
                JobType.CAPTURE_REMOVE, JobPhase.PREPARED, level.m_46472_().m_135782_(), removalPlan.bounds(),
                capturedRef, capturedRef, transform, 0L, 0, 0, profile,
                BlockPlacementPolicy.FORCE_OVERWRITE, new SoulSettlement(UUID.randomUUID(), -Math.max(0, soulCost)),
                List.of());
        PrefabJobCoordinator.BeginResult begin = coordinator.begin(record);
        // The rejection reason from begin is carried in the exception message.
        if (!begin.started()) throw new IllegalStateException("Capture removal rejected: " + begin.reason());
        return new PreparedCaptureRemove(record, removalPlan, capturedRef);
    }

    public record PreparedCaptureRemove(PrefabJobRecord job, PlacementPlan removalPlan, StructureRef.Blob capturedRef) {}
}
