/*
 * Turns a blueprint item stack into a transactional deploy request and reports the outcome as a
 * Result instead of throwing. The shorter start overloads fill in defaults: the normal profile,
 * FORCE_OVERWRITE, a fixed "legacy_bridge" source and Mirror.NONE. They all funnel into the
 * seven-argument start. That method projects the stack and migrates any legacy deploy state into a
 * registry record. It rejects records that are not READY and checks the soul cost. It then builds
 * a request identity from the player, blueprint, revision, dimension and a payload of the
 * placement parameters, and hands a DeployRequest to PrefabRequestDispatcher.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintLifecycle;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRecord;
import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionCarrierService;
import com.renvivel.goeticlegacy.common.prefab.request.DeployRequest;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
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

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               BlockPos origin,
                               Rotation blueprintRotation,
                               Rotation rotation) {
        // Uses the normal execution profile when the caller gives none.
        return start(player, stack, origin, blueprintRotation, rotation,
                JobExecutionProfile.normal());
    }

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               BlockPos origin,
                               Rotation blueprintRotation,
                               Rotation rotation,
                               JobExecutionProfile profile) {
        // Uses FORCE_OVERWRITE as the placement policy when the caller gives none.
        return start(player, stack, origin, blueprintRotation, rotation, profile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
    }

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               BlockPos origin,
                               Rotation blueprintRotation,
                               Rotation rotation,
                               JobExecutionProfile profile,
                               BlockPlacementPolicy placementPolicy) {
        // Packs the profile and placement policy into a source, because the full start reads both
        // back from the source rather than taking them as arguments.
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"),
                profile,
                placementPolicy);
        return start(player, stack, origin, blueprintRotation, rotation, source);
    }

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               BlockPos origin,
                               Rotation blueprintRotation,
                               Rotation rotation,
                               PrefabInteractionSource source) {
        // Deploys unmirrored when no mirror is given.
        return start(player, stack, origin, blueprintRotation, rotation, Mirror.NONE, source);
    }

    public static Result start(ServerPlayer player,
                               ItemStack stack,
                               BlockPos origin,
                               Rotation blueprintRotation,
                               Rotation rotation,
                               Mirror mirror,
                               PrefabInteractionSource source) {
        JobExecutionProfile profile = source.executionProfile();
        BlockPlacementPolicy placementPolicy = source.placementPolicy();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        // Without an active runtime there are no blobs or dispatcher to use, so this fails before
        // touching the stack.
        if (runtime == null) {
            return Result.failed("prefab Job runtime is unavailable");
        }
        try {
            // The projected stack replaces the argument, so every later read (blueprint id,
            // starter, one-use and rarity checks) sees the projected stack.
            stack = ConstructionCarrierService.projectPhysical(player, stack);
            // This sits inside the try, so any exception it throws comes back as a failed Result
            // carrying its message.
            PrefabServerPolicy.requireEnabled();
            UUID legacyId = LegacyBlueprintMigrator.getBlueprintId(stack);
            // The legacy deploy state is looked up only when the stack carries a legacy id;
            // otherwise migrate receives null.
            DeployState legacy = legacyId == null ? null : BlueprintSavedData.get(
                            player.m_284548_())
                    .get(legacyId);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(
                    player.m_284548_());
            LegacyBlueprintMigrator.MigrationResult migration = LegacyBlueprintMigrator.migrate(stack,
                    legacy, registry, runtime.blobs(), PrefabTemplateManager.getInstance()
                            .snapshot());
            BlueprintRecord record = migration.record();
            // A record already DEPLOYING with an active operation returns that operation's id as
            // started, so repeating the call does not submit a second deploy.
            if (record != null && record.lifecycle() == BlueprintLifecycle.DEPLOYING
                    && record.activeOperationId() != null) {
                return Result.started(record.activeOperationId());
            }
            if (record == null || record.lifecycle() != BlueprintLifecycle.READY) {
                // The message names the migration status when there is no record, and the
                // lifecycle otherwise; the migration message is appended in parentheses only when
                // it is not blank.
                return Result.failed("blueprint is not READY: "
                        + (record == null ? migration.status() : record.lifecycle())
                        + (migration.message().isBlank() ? "" : " (" + migration.message() + ")"));
            }
            Vec3i size = DeployJobPreparer.resolveSize(record.structure(),
                    PrefabTemplateManager.getInstance(), runtime.blobs());
            // Despite its name, this is the capped soul cost of the deploy. It is 0 when
            // player.m_7500_() is true or the stack is a starter blueprint, and it enters the
            // settlement below as -refund.
            int refund = !player.m_7500_()
                    && !PrefabBlueprintItem.isStarter(stack) ? PrefabStructureDeployer.capSoulCost(
                    player, PrefabStructureDeployer.calculateSoulCost(size)) : 0;
            // The energy check runs only for a positive cost, so free deploys never reach
            // GoetySoulEnergyHelper.
            if (refund > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, refund)) {
                return Result.failed("not enough soul energy: requires " + refund);
            }
            // Joins the source id, packed origin, both rotations, mirror, policy, profile and
            // visual tier with "/". Any difference in these feeds a different payload into the
            // request identity.
            String payload = source.sourceId() + "/" + origin.m_121878_() + "/" + blueprintRotation
                    + "/" + rotation + "/" + mirror + "/" + placementPolicy + "/" + profile + "/"
                    + PrefabVisualTier.forRarity(PrefabBlueprintItem.getEffectivePrefabRarity(stack));
            // The identity inputs also include the blueprint revision and the dimension's
            // location, so a new revision or a different dimension changes what is passed in.
            UUID requestId = PrefabRequestIdentity.stable("deploy", player.m_20148_(),
                    record.blueprintId(), record.revision(),
                    player.m_284548_().m_46472_().m_135782_(), payload);
            // The operation key is derived only from the request id and travels as the last field
            // of the request.
            String commandHash = PrefabRequestIdentity.operationKey("deploy", requestId);
            // The settlement delta is the negated cost, e.g. a cost of 40 becomes -40. Profiles
            // with effects disabled get the "silent" effect set instead of "prefab_default".
            DeployRequest request = new DeployRequest(source.context(player, requestId), record.blueprintId(),
                    record.revision(), origin, blueprintRotation, rotation, mirror,
                    placementPolicy, profile,
                    new SoulSettlement(PrefabRequestIdentity.settlement("deploy", requestId), -refund),
                    PrefabBlueprintItem.isOneUse(stack),
                    PrefabVisualTier.forRarity(
                            PrefabBlueprintItem.getEffectivePrefabRarity(stack)),
                    profile.effectsEnabled() ? "prefab_default" : "silent", commandHash);
            DeploymentOperationRecord operation = new PrefabRequestDispatcher(
                    runtime).submit(player, request);
            return Result.started(operation.operationId());
        } catch (IOException | RuntimeException exception) {
            return Result.failed(exception.getMessage() == null ? exception.getClass()
                    .getSimpleName() : exception.getMessage());
        }
    }

    /**
     * started is true only from started(), which sets an empty error; failed() leaves jobId null.
     * For deploys the id carried is the operation id.
     */
    public record Result(boolean started,
                         @Nullable UUID jobId,
                         String error) {
        static Result started(UUID jobId) {
            return new Result(true, jobId, "");
        }

        static Result failed(String error) {
            return new Result(false, null, error);
        }
    }
}
