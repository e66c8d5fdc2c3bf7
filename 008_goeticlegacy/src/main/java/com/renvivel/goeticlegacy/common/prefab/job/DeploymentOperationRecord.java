/*
 * Immutable, validated description of a single prefab deployment: which blueprint manifest goes
 * where, who is acting, the job and task count, the current phase and the placement, visual and
 * execution options. The compact constructor enforces every invariant, and the shorter
 * constructors chain toward it, filling the later options with fixed defaults. State moves forward
 * by copying, through withPhase, never by mutation.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * taskCount and expectedBlueprintRevision must be non-negative; operationKey and visualTheme must
 * be non-blank; every reference component must be non-null.
 */
public record DeploymentOperationRecord(UUID operationId, String operationKey, UUID blueprintId,
                                        UUID actorId, ResourceLocation dimension,
                                        StructureRef.Manifest manifest, StructureTransform transform,
                                        UUID jobId, int taskCount, long expectedBlueprintRevision,
                                        DeploymentOperationPhase phase, SoulSettlement soulSettlement,
                                        boolean consumeOneUse,
                                        BlockPlacementPolicy blockPlacementPolicy,
                                        String visualTheme,
                                        JobExecutionProfile executionProfile,
                                        boolean captureScopeBaseline,
                                        PrefabVisualTier visualTier,
                                        boolean stripInitialContainerLoot) {
    /**
     * Null checks throw NullPointerException named after the component, while blank strings and
     * negative numbers throw IllegalArgumentException. For a null visualTheme, the null check runs
     * before the blank check, so the NullPointerException wins.
     */
    public DeploymentOperationRecord {
        Objects.requireNonNull(operationId, "operationId");
        if (Objects.requireNonNull(operationKey, "operationKey").isBlank()) {
            throw new IllegalArgumentException("blank operationKey");
        }
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(jobId, "jobId");
        if (taskCount < 0) {
            throw new IllegalArgumentException("negative taskCount");
        }
        if (expectedBlueprintRevision < 0L) {
            throw new IllegalArgumentException("negative revision");
        }
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        Objects.requireNonNull(blockPlacementPolicy, "blockPlacementPolicy");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(visualTier, "visualTier");
        if (Objects.requireNonNull(visualTheme, "visualTheme").isBlank()) {
            throw new IllegalArgumentException("blank visualTheme");
        }
    }

    /**
     * Minimal form with these defaults: no one-use consumption, FORCE_OVERWRITE, theme "silent",
     * the normal execution profile, no scope baseline, LIGHT tier and no loot stripping.
     */
    public DeploymentOperationRecord(UUID operationId, String operationKey, UUID blueprintId, UUID actorId,
                                     ResourceLocation dimension, StructureRef.Manifest manifest,
                                     StructureTransform transform, UUID jobId, int taskCount,
                                     long expectedBlueprintRevision, DeploymentOperationPhase phase) {
        // The settlement id is a name-based UUID of "manifest-settlement/" plus the operation id,
        // so rebuilding a record for the same operation always yields the same settlement id. Its
        // second argument is 0.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId,
                taskCount, expectedBlueprintRevision, phase,
                new SoulSettlement(UUID.nameUUIDFromBytes(("manifest-settlement/" + operationId)
                        .getBytes(StandardCharsets.UTF_8)), 0),
                false, BlockPlacementPolicy.FORCE_OVERWRITE, "silent", JobExecutionProfile.normal(),
                false, PrefabVisualTier.LIGHT, false);
    }

    /**
     * Variant that derives the execution profile from the theme and leaves baseline capture, tier
     * and loot stripping at their defaults.
     */
    public DeploymentOperationRecord(UUID operationId, String operationKey, UUID blueprintId, UUID actorId,
                                     ResourceLocation dimension, StructureRef.Manifest manifest,
                                     StructureTransform transform, UUID jobId, int taskCount,
                                     long expectedBlueprintRevision, DeploymentOperationPhase phase,
                                     SoulSettlement soulSettlement, boolean consumeOneUse,
                                     BlockPlacementPolicy blockPlacementPolicy, String visualTheme) {
        // The third profile argument is false only for the exact theme "silent"; "Silent" or any
        // other text gives true. A null theme also gives true here, and then fails the visualTheme
        // null check.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId,
                taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme,
                new JobExecutionProfile(3, 1.0F, !"silent".equals(visualTheme)), false,
                PrefabVisualTier.LIGHT, false);
    }

    /**
     * Variant taking an explicit execution profile, with baseline capture off and the LIGHT tier.
     */
    public DeploymentOperationRecord(UUID operationId, String operationKey, UUID blueprintId, UUID actorId,
                                     ResourceLocation dimension, StructureRef.Manifest manifest,
                                     StructureTransform transform, UUID jobId, int taskCount,
                                     long expectedBlueprintRevision, DeploymentOperationPhase phase,
                                     SoulSettlement soulSettlement, boolean consumeOneUse,
                                     BlockPlacementPolicy blockPlacementPolicy, String visualTheme,
                                     JobExecutionProfile executionProfile) {
        // Chains through the eighteen-argument form, which adds the loot-stripping default.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId,
                taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, false, PrefabVisualTier.LIGHT);
    }

    /**
     * Variant with everything but stripInitialContainerLoot, which is set to false.
     */
    public DeploymentOperationRecord(UUID operationId, String operationKey, UUID blueprintId, UUID actorId,
                                     ResourceLocation dimension, StructureRef.Manifest manifest,
                                     StructureTransform transform, UUID jobId, int taskCount,
                                     long expectedBlueprintRevision, DeploymentOperationPhase phase,
                                     SoulSettlement soulSettlement, boolean consumeOneUse,
                                     BlockPlacementPolicy blockPlacementPolicy, String visualTheme,
                                     JobExecutionProfile executionProfile, boolean captureScopeBaseline,
                                     PrefabVisualTier visualTier) {
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform, jobId,
                taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, captureScopeBaseline, visualTier,
                false);
    }

    /**
     * Copies every other component unchanged; the value passes through the compact constructor, so
     * a null phase throws.
     */
    public DeploymentOperationRecord withPhase(DeploymentOperationPhase value) {
        return new DeploymentOperationRecord(operationId, operationKey, blueprintId, actorId, dimension,
                manifest, transform, jobId, taskCount, expectedBlueprintRevision, value,
                soulSettlement, consumeOneUse, blockPlacementPolicy, visualTheme, executionProfile,
                captureScopeBaseline, visualTier, stripInitialContainerLoot);
    }

    /**
     * True only when the placement policy demands full-box protection and the operation has not
     * yet moved past PREPARED or BASELINING. Any later phase, or a policy without that demand,
     * returns false.
     */
    public boolean awaitingSiteAdmission() {
        return blockPlacementPolicy.requiresFullBoxProtection()
                && (phase == DeploymentOperationPhase.PREPARED
                || phase == DeploymentOperationPhase.BASELINING);
    }
}
