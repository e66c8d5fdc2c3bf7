/*
 * Immutable request to place a stored blueprint at an origin with two rotations, a mirror, a
 * placement policy, a soul settlement and visual settings. The canonical compact constructor holds
 * every rule. The two shorter constructors fill defaults and pass through it via this(...), so
 * their instances are checked the same way. It also carries a non-negative blueprint revision
 * number and a non-blank operation key.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.job.SoulSettlement;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public record DeployRequest(
        PrefabRequestContext context,
        UUID blueprintId,
        long expectedBlueprintRevision,
        BlockPos origin,
        Rotation placementRotation,
        Rotation selfRotation,
        Mirror mirror,
        BlockPlacementPolicy blockPlacementPolicy,
        JobExecutionProfile executionProfile,
        SoulSettlement soulSettlement,
        boolean consumeOneUse,
        PrefabVisualTier visualTier,
        String visualTheme,
        String operationKey) implements PrefabOperationRequest {
    /**
     * All reference fields are null-checked before any content check, so delta() and isBlank()
     * below cannot hit null; consumeOneUse is a primitive and needs no check.
     */
    public DeployRequest {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(placementRotation, "placementRotation");
        Objects.requireNonNull(selfRotation, "selfRotation");
        Objects.requireNonNull(mirror, "mirror");
        Objects.requireNonNull(blockPlacementPolicy, "blockPlacementPolicy");
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(soulSettlement, "soulSettlement");
        Objects.requireNonNull(visualTier, "visualTier");
        Objects.requireNonNull(visualTheme, "visualTheme");
        Objects.requireNonNull(operationKey, "operationKey");
        // Zero is a valid revision; only values below zero, such as -1, are refused.
        if (expectedBlueprintRevision < 0) throw new IllegalArgumentException("negative revision");
        // The settlement must be zero or negative: a delta of 3 throws, while 0 or -3 passes.
        if (soulSettlement.delta() > 0) throw new IllegalArgumentException("DEPLOY cannot refund soul");
        // A theme or key made only of whitespace counts as blank and is refused.
        if (visualTheme.isBlank()) throw new IllegalArgumentException("blank visual theme");
        if (operationKey.isBlank()) throw new IllegalArgumentException("blank operation key");
    }

    /**
     * Shorter form without mirror or tier: it fills Mirror.NONE and PrefabVisualTier.LIGHT and
     * delegates, so all canonical checks still run.
     */
    public DeployRequest(
            PrefabRequestContext context,
            UUID blueprintId,
            long expectedBlueprintRevision,
            BlockPos origin,
            Rotation placementRotation, Rotation selfRotation,
            BlockPlacementPolicy blockPlacementPolicy,
            JobExecutionProfile executionProfile,
            SoulSettlement soulSettlement,
            boolean consumeOneUse,
            String visualTheme,
            String operationKey) {
        this(
                context, blueprintId, expectedBlueprintRevision, origin,
                placementRotation, selfRotation, Mirror.NONE,
                blockPlacementPolicy, executionProfile, soulSettlement,
                consumeOneUse, PrefabVisualTier.LIGHT, visualTheme, operationKey);
    }

    /**
     * Form with an explicit mirror but no tier: only the tier defaults to LIGHT, and the arguments
     * follow the canonical order minus visualTier.
     */
    public DeployRequest(
            PrefabRequestContext context,
            UUID blueprintId,
            long expectedBlueprintRevision,
            BlockPos origin,
            Rotation placementRotation, Rotation selfRotation,
            Mirror mirror,
            BlockPlacementPolicy blockPlacementPolicy,
            JobExecutionProfile executionProfile,
            SoulSettlement soulSettlement,
            boolean consumeOneUse,
            String visualTheme,
            String operationKey) {
        this(
                context, blueprintId, expectedBlueprintRevision, origin,
                placementRotation, selfRotation, mirror,
                blockPlacementPolicy, executionProfile, soulSettlement,
                consumeOneUse, PrefabVisualTier.LIGHT, visualTheme, operationKey);
    }
}
