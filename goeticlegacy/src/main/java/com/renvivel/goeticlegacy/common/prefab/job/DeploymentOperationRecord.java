/*
 * Holds one structure deployment operation as an immutable record: who started it, where, with
 * which manifest and transform, its job and task count, the expected blueprint revision, its
 * current phase and its placement options. The compact constructor validates every instance, so
 * each overload and withPhase either yields a valid record or throws. The shorter constructors
 * fill the missing options with fixed defaults and chain toward the canonical one, always ending
 * with lifecycle contract version 0. Only the canonical constructor can set version 1, and phase
 * changes go through withPhase, which copies everything else.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.StructureRef;
import com.renvivel.goeticlegacy.common.prefab.structure.StructureTransform;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record DeploymentOperationRecord(
        UUID operationId,
        String operationKey,
        UUID blueprintId,
        UUID actorId,
        ResourceLocation dimension,
        StructureRef.Manifest manifest,
        StructureTransform transform,
        UUID jobId,
        int taskCount,
        long expectedBlueprintRevision,
        DeploymentOperationPhase phase,
        SoulSettlement soulSettlement,
        boolean consumeOneUse,
        BlockPlacementPolicy blockPlacementPolicy,
        String visualTheme,
        JobExecutionProfile executionProfile,
        boolean captureScopeBaseline,
        PrefabVisualTier visualTier,
        boolean stripInitialContainerLoot,
        int lifecycleContractVersion) {

    /**
     * Runs on every construction path, overloads included. The lifecycle version is checked first,
     * and only 0 and 1 pass. After that, every reference component must be non-null, operationKey
     * and visualTheme must not be blank, and taskCount and expectedBlueprintRevision must not be
     * negative, so zero is allowed for both.
     */
    public DeploymentOperationRecord {
        if (lifecycleContractVersion < 0 || lifecycleContractVersion > 1) {
            throw new IllegalArgumentException("unsupported lifecycle contract");
        }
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
     * Same as the canonical constructor with lifecycleContractVersion fixed at 0; every other
     * overload reaches the canonical one through this constructor.
     */
    public DeploymentOperationRecord(
            UUID operationId,
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifest,
            StructureTransform transform,
            UUID jobId,
            int taskCount,
            long expectedBlueprintRevision,
            DeploymentOperationPhase phase,
            SoulSettlement soulSettlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme,
            JobExecutionProfile executionProfile,
            boolean captureScopeBaseline,
            PrefabVisualTier visualTier,
            boolean stripInitialContainerLoot) {
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform,
                jobId, taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, captureScopeBaseline, visualTier,
                stripInitialContainerLoot, 0);
    }

    public DeploymentOperationRecord(
            UUID operationId,
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifest,
            StructureTransform transform,
            UUID jobId,
            int taskCount,
            long expectedBlueprintRevision,
            DeploymentOperationPhase phase) {
        // The settlement id is a name-based UUID of the text manifest-settlement/ followed by the
        // operation id, so the same operationId always yields the same settlement id, and the
        // settlement's second value is 0. The other options default to no one-use consumption,
        // FORCE_OVERWRITE, the silent theme, the normal execution profile, no scope baseline,
        // LIGHT tier and no loot stripping.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform,
                jobId, taskCount, expectedBlueprintRevision, phase,
                new SoulSettlement(UUID.nameUUIDFromBytes(
                        ("manifest-settlement/" + operationId).getBytes(StandardCharsets.UTF_8)), 0),
                false, BlockPlacementPolicy.FORCE_OVERWRITE, "silent",
                JobExecutionProfile.normal(), false, PrefabVisualTier.LIGHT, false);
    }

    public DeploymentOperationRecord(
            UUID operationId,
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifest,
            StructureTransform transform,
            UUID jobId,
            int taskCount,
            long expectedBlueprintRevision,
            DeploymentOperationPhase phase,
            SoulSettlement soulSettlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme) {
        // The execution profile is built from 3, 1.0F and a flag that is true for every theme
        // except silent. Baseline capture, visual tier and loot stripping then take their defaults
        // of false, LIGHT and false.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform,
                jobId, taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, new JobExecutionProfile(
                        3, 1.0F, !"silent".equals(visualTheme)), false,
                PrefabVisualTier.LIGHT, false);
    }

    public DeploymentOperationRecord(
            UUID operationId,
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifest,
            StructureTransform transform,
            UUID jobId,
            int taskCount,
            long expectedBlueprintRevision,
            DeploymentOperationPhase phase,
            SoulSettlement soulSettlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme,
            JobExecutionProfile executionProfile) {
        // Fills captureScopeBaseline with false and visualTier with LIGHT, then continues through
        // the eighteen-argument overload, which adds stripInitialContainerLoot as false.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform,
                jobId, taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, false, PrefabVisualTier.LIGHT);
    }

    public DeploymentOperationRecord(
            UUID operationId,
            String operationKey,
            UUID blueprintId,
            UUID actorId,
            ResourceLocation dimension,
            StructureRef.Manifest manifest,
            StructureTransform transform,
            UUID jobId,
            int taskCount,
            long expectedBlueprintRevision,
            DeploymentOperationPhase phase,
            SoulSettlement soulSettlement,
            boolean consumeOneUse,
            BlockPlacementPolicy blockPlacementPolicy,
            String visualTheme,
            JobExecutionProfile executionProfile,
            boolean captureScopeBaseline,
            PrefabVisualTier visualTier) {
        // Only stripInitialContainerLoot is defaulted here, to false, before the call reaches the
        // version-0 overload.
        this(operationId, operationKey, blueprintId, actorId, dimension, manifest, transform,
                jobId, taskCount, expectedBlueprintRevision, phase, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, captureScopeBaseline, visualTier, false);
    }

    /**
     * Returns a new record and leaves this one unchanged. Because it goes through the canonical
     * constructor, the checks run again, so a null value throws NullPointerException.
     * lifecycleContractVersion is passed on, so a version 1 record stays version 1.
     */
    public DeploymentOperationRecord withPhase(DeploymentOperationPhase value) {
        // 除阶段外，保留所有其他组件。
        return new DeploymentOperationRecord(operationId, operationKey, blueprintId, actorId, dimension, manifest,
                transform, jobId, taskCount, expectedBlueprintRevision, value, soulSettlement, consumeOneUse,
                blockPlacementPolicy, visualTheme, executionProfile, captureScopeBaseline, visualTier,
                stripInitialContainerLoot, lifecycleContractVersion);
    }

    /** Returns whether the operation needs full-box protection and is still in PREPARED or BASELINING. */
    public boolean awaitingSiteAdmission() {
        // True only while the policy demands full-box protection and the phase is PREPARED or
        // BASELINING. Any later phase, or a policy without that requirement, gives false.
        return blockPlacementPolicy.requiresFullBoxProtection()
                && (phase == DeploymentOperationPhase.PREPARED || phase == DeploymentOperationPhase.BASELINING);
    }
}
