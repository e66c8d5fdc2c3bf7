/*
 * Starts deployment of a blueprint item at an origin, migrating any legacy data first and charging
 * soul energy through a settlement. A chain of start overloads fills in defaults (normal execution
 * profile, FORCE_OVERWRITE placement, a fixed legacy_bridge source, Mirror.NONE) until the full
 * method runs. That method migrates the item into a BlueprintRecord and returns the in-flight
 * operation if one is already deploying. Otherwise it requires the READY lifecycle, prices the
 * structure by its resolved size, and submits a DeployRequest whose identity is derived from every
 * placement parameter. The Result's jobId field carries the deployment operation id.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.storage.LegacyBlueprintMigrator;
import com.renvivel.goeticlegacy.common.prefab.structure.BlueprintSavedData;
import com.renvivel.goeticlegacy.common.prefab.structure.DeployState;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabTemplateManager;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class TransactionalDeployBridge {
    private TransactionalDeployBridge() {}

    public static Result start(ServerPlayer player, ItemStack blueprint, BlockPos origin,
                               Rotation placementRotation, Rotation selfRotation) {
        return start(player, blueprint, origin, placementRotation, selfRotation, JobExecutionProfile.normal());
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, BlockPos origin,
                               Rotation placementRotation, Rotation selfRotation,
                               JobExecutionProfile executionProfile) {
        return start(player, blueprint, origin, placementRotation, selfRotation, executionProfile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, BlockPos origin,
                               Rotation placementRotation, Rotation selfRotation,
                               JobExecutionProfile executionProfile,
                               BlockPlacementPolicy blockPlacementPolicy) {
        var source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy",
                        "legacy_bridge"),
                executionProfile,
                blockPlacementPolicy);
        return start(player, blueprint, origin, placementRotation, selfRotation, source);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, BlockPos origin,
                               Rotation placementRotation, Rotation selfRotation,
                               PrefabInteractionSource source) {
        return start(player, blueprint, origin, placementRotation, selfRotation, Mirror.NONE, source);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, BlockPos origin,
                               Rotation placementRotation, Rotation selfRotation, Mirror mirror,
                               PrefabInteractionSource source) {
        var executionProfile = source.executionProfile();
        var blockPlacementPolicy = source.placementPolicy();
        var runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            return Result.failed("prefab Job runtime is unavailable");
        }
        try {
            UUID legacyId = LegacyBlueprintMigrator.getBlueprintId(blueprint);
            // Legacy state is looked up only when the item carries a legacy id; otherwise migrate
            // receives null.
            DeployState legacyState = legacyId == null ? null : BlueprintSavedData.get(player.m_284548_()).get(legacyId);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
            // Migration takes the registry, the runtime's blob store and a template snapshot, and
            // can yield no record, in which case its status explains why.
            LegacyBlueprintMigrator.MigrationResult migration = LegacyBlueprintMigrator.migrate(
                    blueprint, legacyState, registry, runtime.blobs(), PrefabTemplateManager.getInstance().snapshot());
            BlueprintRecord record = migration.record();
            // A blueprint already DEPLOYING with an operation id is reported as started with that
            // id, so repeating the call does not submit a second deployment.
            if (record != null
                    && record.lifecycle() == BlueprintLifecycle.DEPLOYING
                    && record.activeOperationId() != null) {
                return Result.started(record.activeOperationId());
            }
            // A DEPLOYING record without an operation id also lands here, e.g. giving "blueprint
            // is not READY: DEPLOYING", with the migration message appended in parentheses when it
            // is not blank.
            if (record == null || record.lifecycle() != BlueprintLifecycle.READY) {
                return Result.failed("blueprint is not READY: "
                        + (record == null ? migration.status() : record.lifecycle())
                        + (migration.message().isBlank() ? "" : " (" + migration.message() + ")"));
            }

            Vec3i size = DeployJobPreparer.resolveSize(record.structure(),
                    PrefabTemplateManager.getInstance(), runtime.blobs());
            // The cost is zero when m_7500_() is true or the item is a starter blueprint;
            // otherwise calculateSoulCost on the resolved size is capped by capSoulCost.
            int soulCost = !player.m_7500_() && !PrefabBlueprintItem.isStarter(blueprint)
                    ? PrefabStructureDeployer.capSoulCost(player, PrefabStructureDeployer.calculateSoulCost(size)) : 0;
            if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
                return Result.failed("not enough soul energy: requires " + soulCost);
            }

            // Every placement choice, including mirror, policy, profile and visual tier, goes into
            // the payload, so changing any of them gives different identity input to stable.
            String payload = source.sourceId() + "/" + origin.m_121878_() + "/" + placementRotation
                    + "/" + selfRotation + "/" + mirror
                    + "/" + blockPlacementPolicy + "/" + executionProfile
                    + "/" + PrefabVisualTier.forRarity(
                            PrefabBlueprintItem.getEffectivePrefabRarity(blueprint));
            // Blueprint id and revision are passed as well, so deploying a newer revision with the
            // same parameters also gives different input.
            UUID requestId = PrefabRequestIdentity.stable("deploy", player.m_20148_(), record.blueprintId(), record.revision(),
                    player.m_284548_().m_46472_().m_135782_(), payload);
            // The operation key is derived from the request id, tying it to the same parameter
            // set.
            String operationKey = PrefabRequestIdentity.operationKey("deploy", requestId);
            // The settlement delta is the negated cost; the effects name switches to "silent" when
            // the profile disables effects.
            var request = new DeployRequest(source.context(player, requestId), record.blueprintId(),
                    record.revision(), origin, placementRotation, selfRotation, mirror, blockPlacementPolicy, executionProfile,
                    new SoulSettlement(PrefabRequestIdentity.settlement("deploy", requestId), -soulCost),
                    PrefabBlueprintItem.isOneUse(blueprint),
                    PrefabVisualTier.forRarity(
                            PrefabBlueprintItem.getEffectivePrefabRarity(blueprint)),
                    executionProfile.effectsEnabled() ? "prefab_default" : "silent",
                    operationKey);
            DeploymentOperationRecord operation =
                    new PrefabRequestDispatcher(runtime).submit(player, request);
            return Result.started(operation.operationId());
        } catch (IOException | RuntimeException exception) {
            return Result.failed(exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }

    /**
     * jobId holds an operation id on both success paths, either the existing one or the newly
     * submitted one.
     */
    public record Result(boolean started, @Nullable UUID jobId, String error) {
        static Result started(UUID jobId) {
            return new Result(true, jobId, "");
        }

        static Result failed(String error) {
            return new Result(false, null, error);
        }
    }
}
