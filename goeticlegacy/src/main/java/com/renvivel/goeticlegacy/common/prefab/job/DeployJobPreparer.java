/*
 * Turns a READY blueprint into a persisted deploy job. prepare resolves the blueprint's structure
 * to NBT and compiles a placement plan for the transform. It then captures and stores a snapshot
 * of the target area before anything is placed, and asks the coordinator to begin the job or
 * return one already active. It returns the effective job, the plan and the block states expected
 * from the stored snapshot, which PreparedDeploy hands to a DeployJobRunner. resolve and
 * resolveSize read structure NBT from the blob store, the template catalog or a bundle manifest.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistry;
import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateCatalog;
import com.renvivel.goeticlegacy.common.prefab.catalog.TemplateDescriptor;
import com.renvivel.goeticlegacy.common.prefab.storage.PredeploymentSnapshot;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBlobStore;
import com.renvivel.goeticlegacy.common.prefab.storage.StructureBundleImporter;
import com.renvivel.goeticlegacy.common.prefab.structure.PlacementPlan;
import com.renvivel.goeticlegacy.common.prefab.structure.SchematicConverter;
import com.renvivel.goeticlegacy.common.prefab.structure.StructurePlanCompiler;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DeployJobPreparer {
    private final BlueprintRegistry registry;
    private final TemplateCatalog catalog;
    private final StructureBlobStore blobs;
    private final PrefabJobCoordinator coordinator;

    public DeployJobPreparer(BlueprintRegistry registry, TemplateCatalog catalog, StructureBlobStore blobs,
                             PrefabJobCoordinator coordinator) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.blobs = Objects.requireNonNull(blobs, "blobs");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    /**
     * Defaults to the normal execution profile; the next overload also defaults to FORCE_OVERWRITE
     * placement.
     */
    public PreparedDeploy prepare(ServerLevel level, UUID blueprintId, UUID actorId,
                                  StructureTransform transform, int soulDelta) throws IOException {
        return prepare(level, blueprintId, actorId, transform, soulDelta, JobExecutionProfile.normal());
    }

    public PreparedDeploy prepare(ServerLevel level, UUID blueprintId, UUID actorId,
                                  StructureTransform transform, int soulDelta,
                                  JobExecutionProfile executionProfile) throws IOException {
        return prepare(level, blueprintId, actorId, transform, soulDelta, executionProfile,
            BlockPlacementPolicy.FORCE_OVERWRITE);
    }

    public PreparedDeploy prepare(ServerLevel level, UUID blueprintId, UUID actorId,
                                  StructureTransform transform, int soulDelta,
                                  JobExecutionProfile executionProfile,
                                  BlockPlacementPolicy blockPlacementPolicy) throws IOException {
        // The blueprint must exist and be READY; otherwise no NBT is read and no snapshot is
        // stored.
        BlueprintRecord blueprint = registry.get(blueprintId);
        if (blueprint == null) {
            throw new IllegalArgumentException("Unknown blueprint: " + blueprintId);
        }
        if (blueprint.lifecycle() != BlueprintLifecycle.READY) {
            throw new IllegalStateException("Blueprint is not READY: " + blueprint.lifecycle());
        }
        CompoundTag sourceNbt = resolve(blueprint.structure(), catalog, blobs);
        // This block lookup serves both plan compilation and the decoding of expected states, so
        // both use the same registry.
        HolderLookup.RegistryLookup<Block> blockLookup =
            level.m_9598_().m_255025_(Registries.f_256747_);
        PlacementPlan plan = StructurePlanCompiler.compile(sourceNbt, blockLookup, transform);
        // The snapshot is captured from the plan and stored before the job record is built,
        // because the record refers to it as its result.
        StructureRef.Blob snapshotRef = blobs.put(PredeploymentSnapshot.capture(level, plan));
        // A fresh random job id and a separate random settlement id carry the soul delta.
        UUID jobId = UUID.randomUUID();
        PrefabJobRecord record = new PrefabJobRecord(
            jobId, blueprintId, actorId, JobType.DEPLOY, JobPhase.PREPARED,
            level.m_46472_().m_135782_(), plan.bounds(), blueprint.structure(), snapshotRef,
            transform, blueprint.revision(), 0, 0, executionProfile, blockPlacementPolicy,
            new SoulSettlement(UUID.randomUUID(), soulDelta), List.of()
        );
        // The coordinator may return an already active job instead of this new record; a null
        // record means the request was rejected, and the reason is reported.
        PrefabJobCoordinator.BeginOrExistingResult begin = coordinator.beginOrGetActive(record);
        if (begin.record() == null) {
            throw new IllegalStateException("Deployment rejected: " + begin.reason());
        }
        PrefabJobRecord effective = begin.record();
        // The effective record may not be the one built above, so its result is checked again to
        // be a snapshot blob.
        if (!(effective.result() instanceof StructureRef.Blob effectiveSnapshotRef)) {
            throw new IOException("Deployment has no persisted snapshot");
        }
        // Expected states come from the persisted snapshot of the effective job, not from the
        // capture just made.
        CompoundTag persistedSnapshot = blobs.get(effectiveSnapshotRef);
        if (persistedSnapshot == null) {
            throw new IOException("Snapshot blob disappeared: " + effectiveSnapshotRef.blobId());
        }
        return new PreparedDeploy(effective, plan,
            PredeploymentSnapshot.expectedStates(persistedSnapshot, plan, blockLookup));
    }

    /**
     * A blob reference must exist in the store. A catalog reference must name an available
     * template whose content hash still matches. Any other reference kind fails.
     */
    static CompoundTag resolve(StructureRef ref, TemplateCatalog catalog, StructureBlobStore blobs)
        throws IOException {
        if (ref instanceof StructureRef.Blob blob) {
            CompoundTag result = blobs.get(blob);
            if (result == null) {
                throw new IOException("Missing structure blob: " + blob.blobId());
            }
            return result;
        }
        if (ref instanceof StructureRef.Catalog catalogRef) {
            TemplateDescriptor descriptor = catalog.snapshot().get(catalogRef.templateId());
            if (descriptor == null || !descriptor.isAvailable()) {
                throw new IOException("Catalog template is unavailable: " + catalogRef.templateId());
            }
            // A hash mismatch means the template file changed after the blueprint was created, so
            // it is refused rather than deployed as different content.
            if (!descriptor.contentHash().equals(catalogRef.contentHash())) {
                throw new IOException("Catalog template changed since blueprint creation: "
                    + catalogRef.templateId());
            }
            CompoundTag raw = NbtIo.m_128937_(descriptor.structurePath().toFile());
            if (raw == null) {
                throw new IOException("Template NBT is empty: " + descriptor.structurePath());
            }
            // The format is compared case-insensitively; schematic files are converted to a
            // structure template and written back out as NBT, and other formats are returned as
            // read.
            if ("schematic".equalsIgnoreCase(descriptor.format())) {
                StructureTemplate converted = SchematicConverter.convert(raw);
                if (converted == null) {
                    throw new IOException("Could not convert schematic: " + descriptor.structurePath());
                }
                return converted.m_74618_(new CompoundTag());
            }
            return raw;
        }
        throw new IOException("Blueprint structure is missing: " + ref);
    }

    public static Vec3i resolveSize(StructureRef ref, TemplateCatalog catalog,
                                    StructureBlobStore blobs) throws IOException {
        // Manifest references take their size from the bundle importer; other references resolve
        // to NBT and read the size from it.
        if (ref instanceof StructureRef.Manifest manifest) {
            return new StructureBundleImporter(blobs).load(manifest).size();
        }
        return StructurePlanCompiler.readSize(resolve(ref, catalog, blobs));
    }

    public record PreparedDeploy(PrefabJobRecord job, PlacementPlan plan,
                                 List<BlockState> expectedSources) {
        /**
         * expectedSources is held as an unmodifiable copy.
         */
        public PreparedDeploy {
            expectedSources = List.copyOf(expectedSources);
        }

        /**
         * Builds the runner from this plan and these expected states, together with the given
         * coordinator and registry.
         */
        public DeployJobRunner runner(PrefabJobCoordinator coordinator,
                                      BlueprintRegistry registry) {
            return new DeployJobRunner(coordinator, registry, plan, expectedSources);
        }
    }
}
