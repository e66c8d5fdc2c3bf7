/*
 * Holds the immutable state of one deployment operation, from its identifiers, manifest and
 * transform to how blocks are placed and shown. Every shorter constructor fills the missing
 * components with fixed defaults and chains down, so all instances pass through the canonical
 * constructor's checks. Changes are made by copying, as withPhase does for the phase.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** State of a single deployment operation. */
public record DeploymentOperationRecord(
        UUID operationId, String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
        StructureRef.Manifest manifest, StructureTransform transform, UUID jobId, int taskCount,
        long expectedBlueprintRevision, DeploymentOperationPhase phase, SoulSettlement soulSettlement,
        boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme,
        JobExecutionProfile executionProfile, boolean captureScopeBaseline, PrefabVisualTier visualTier,
        boolean stripInitialContainerLoot) {
    /**
     * Rejects null for every reference component, a blank operationKey or visualTheme, and a
     * negative taskCount or expectedBlueprintRevision; zero is allowed for both numbers. Because
     * every other constructor ends here, these rules hold for any record however it was built.
     */
    public DeploymentOperationRecord {
        Objects.requireNonNull(operationId, "operationId");
        if (Objects.requireNonNull(operationKey, "operationKey").isBlank()) throw new IllegalArgumentException("blank operationKey");
        Objects.requireNonNull(blueprintId, "blueprintId"); Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(dimension, "dimension"); Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(transform, "transform"); Objects.requireNonNull(jobId, "jobId");
        if (taskCount < 0) throw new IllegalArgumentException("negative taskCount");
        if (expectedBlueprintRevision < 0L) throw new IllegalArgumentException("negative revision");
        Objects.requireNonNull(phase, "phase"); Objects.requireNonNull(soulSettlement, "soulSettlement");
        Objects.requireNonNull(blockPlacementPolicy, "blockPlacementPolicy");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(visualTier, "visualTier");
        if (Objects.requireNonNull(visualTheme, "visualTheme").isBlank()) throw new IllegalArgumentException("blank visualTheme");
    }
    /**
     * Builds a record with all optional settings at their defaults: no one-use consumption,
     * FORCE_OVERWRITE placement, theme "silent", the normal execution profile, no scope baseline,
     * LIGHT tier and loot kept. The settlement id is a name-based UUID of "manifest-settlement/"
     * plus the operation id, so the same operationId always yields the same settlement id; its
     * second argument is 0.
     */
    public DeploymentOperationRecord(
            UUID operationId, String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifest, StructureTransform transform, UUID jobId, int taskCount,
            long expectedBlueprintRevision, DeploymentOperationPhase phase) {
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId, taskCount,
                expectedBlueprintRevision, phase,
                new SoulSettlement(UUID.nameUUIDFromBytes(("manifest-settlement/" + operationId).getBytes(StandardCharsets.UTF_8)), 0),
                false, BlockPlacementPolicy.FORCE_OVERWRITE, "silent", JobExecutionProfile.normal(), false, PrefabVisualTier.LIGHT,
                false);
    }
    /**
     * Derives the execution profile from the theme: arguments 3 and 1.0F, with the flag false only
     * when visualTheme is exactly "silent" and true for any other theme. A null visualTheme gets
     * past this expression and then fails the canonical check.
     */
    public DeploymentOperationRecord(
            UUID operationId, String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifest, StructureTransform transform, UUID jobId, int taskCount,
            long expectedBlueprintRevision, DeploymentOperationPhase phase, SoulSettlement soulSettlement,
            boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme) {
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId, taskCount,
                expectedBlueprintRevision, phase, soulSettlement, consumeOneUse, blockPlacementPolicy, visualTheme,
                new JobExecutionProfile(3, 1.0F, !"silent".equals(visualTheme)), false, PrefabVisualTier.LIGHT, false);
    }
    /**
     * Passes the given profile through and chains to the eighteen-argument constructor with no
     * scope baseline and the LIGHT tier, which then adds the last default.
     */
    public DeploymentOperationRecord(
            UUID operationId, String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifest, StructureTransform transform, UUID jobId, int taskCount,
            long expectedBlueprintRevision, DeploymentOperationPhase phase, SoulSettlement soulSettlement,
            boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme,
            JobExecutionProfile executionProfile) {
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId, taskCount,
                expectedBlueprintRevision, phase, soulSettlement, consumeOneUse, blockPlacementPolicy, visualTheme,
                executionProfile, false, PrefabVisualTier.LIGHT);
    }
    /**
     * Leaves stripInitialContainerLoot false and hands everything else to the canonical
     * constructor unchanged.
     */
    public DeploymentOperationRecord(
            UUID operationId, String operationKey, UUID blueprintId, UUID actorId, ResourceLocation dimension,
            StructureRef.Manifest manifest, StructureTransform transform, UUID jobId, int taskCount,
            long expectedBlueprintRevision, DeploymentOperationPhase phase, SoulSettlement soulSettlement,
            boolean consumeOneUse, BlockPlacementPolicy blockPlacementPolicy, String visualTheme,
            JobExecutionProfile executionProfile, boolean captureScopeBaseline, PrefabVisualTier visualTier) {
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId, taskCount,
                expectedBlueprintRevision, phase, soulSettlement, consumeOneUse, blockPlacementPolicy, visualTheme,
                executionProfile, captureScopeBaseline, visualTier, false);
    }
    /**
     * Copies every component except phase, which becomes value; the copy is validated again, so a
     * null value throws instead of producing a record.
     */
    public DeploymentOperationRecord withPhase(DeploymentOperationPhase value) {
        return new DeploymentOperationRecord(operationId, operationKey, blueprintId, actorId, dimension, manifest,
                transform, jobId, taskCount, expectedBlueprintRevision, value, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, captureScopeBaseline, visualTier,
                stripInitialContainerLoot);
    }
}
