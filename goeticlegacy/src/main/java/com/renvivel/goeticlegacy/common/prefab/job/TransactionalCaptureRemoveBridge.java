/*
 * Starts a capture that records a world region into a new blueprint and charges soul energy by its
 * volume, as a CREATE request sent to the active prefab job runtime. The short overloads fill in a
 * source and an all-entities flag. The full overload checks the runtime, any active job,
 * retraction policy, that the blueprint id is new, and the player's energy. It then stamps the
 * item, derives stable request and settlement ids, and submits. Any IOException or runtime
 * exception becomes a failed Result that carries its message or, if that is null, its class name.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.CreateRequest;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Capture-and-remove entry point; submits a CREATE request through the Job runtime. */
public final class TransactionalCaptureRemoveBridge {
    private TransactionalCaptureRemoveBridge() {}

    /**
     * Callers that pass only a profile get a fixed legacy source with FORCE_OVERWRITE placement.
     */
    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
            String displayName, BlockPos min, BlockPos max, JobExecutionProfile profile) {
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"), profile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
        return start(player, blueprint, captureId, displayName, min, max, source);
    }

    /**
     * All-entity capture is off by default.
     */
    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
            String displayName, BlockPos min, BlockPos max, PrefabInteractionSource source) {
        return start(player, blueprint, captureId, displayName, min, max, source, false);
    }

    /** All-entity capture is opt-in and only honoured for creative players. */
    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
            String displayName, BlockPos min, BlockPos max,
            PrefabInteractionSource source, boolean captureAllEntities) {
        JobExecutionProfile profile = source.executionProfile();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) return Result.failed("prefab Job runtime is unavailable");
        if (PrefabStructureDeployer.hasActiveJob(player)) {
            return Result.failed("player already has an active prefab Job");
        }
        try {
            // Removing the captured area needs retraction authority.
            PrefabServerPolicy.requireRetraction();
            String currentCaptureId = captureId;
            UUID blueprintId = PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint);
            BlueprintRegistrySavedData registry =
                    BlueprintRegistrySavedData.get(player.m_284548_());
            // An id that is already registered is refused, so a capture always targets a new
            // blueprint id.
            if (registry.get(blueprintId) != null) {
                return Result.failed("capture blueprint id already exists");
            }
            // Bounds are inclusive, so min x 3 and max x 7 give a width of 5.
            int sx = max.m_123341_() - min.m_123341_() + 1;
            int sy = max.m_123342_() - min.m_123342_() + 1;
            int sz = max.m_123343_() - min.m_123343_() + 1;
            // Double math so the volume cost cannot overflow before the cap.
            int raw = (int) Math.min(Integer.MAX_VALUE,
                    Math.ceil((double) sx * sy * sz
                            * PrefabStructureDeployer.soulCostPerBlock()));
            // Creative players pay nothing. Example: a 10x4x10 box is 400 blocks, and at 0.5 per
            // block that is 200 before capSoulCost applies.
            int soulCost = player.m_7500_() ? 0 : PrefabStructureDeployer.capSoulCost(player, raw);
            // Energy is only checked here; the charge travels in the request as a settlement with
            // delta -soulCost.
            if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
                return Result.failed("not enough soul energy: requires " + soulCost);
            }
            // The item is stamped before submission with state EMPTY, so these tags are already
            // set if submit later throws.
            PrefabBlueprintItem.setCaptureId(blueprint, currentCaptureId);
            PrefabBlueprintItem.setSourceType(blueprint, "captured");
            PrefabBlueprintItem.setDisplayName(blueprint, displayName);
            PrefabBlueprintItem.setSize(blueprint, sx, sy, sz);
            PrefabBlueprintItem.setState(blueprint,
                    PrefabBlueprintItem.BlueprintState.EMPTY);
            blueprint.m_41784_().m_128362_("BlueprintId", blueprintId);
            blueprint.m_41784_().m_128405_("FormatVersion", 2);
            // The display name stays out of the idempotency key.
            UUID requestId = PrefabRequestIdentity.stable("create", player.m_20148_(),
                    blueprintId, 0L,
                    player.m_284548_().m_46472_().m_135782_(), source.sourceId() + "/"
                            + min.m_121878_() + "/" + max.m_121878_() + "/" + currentCaptureId);
            // The settlement id comes from the request id, so resubmitting the same capture maps
            // to the same ledger record. All-entity capture needs both the flag and creative mode.
            CreateRequest request = new CreateRequest(source.context(player, requestId),
                    blueprintId, currentCaptureId, displayName, min, max, profile,
                    new SoulSettlement(PrefabRequestIdentity.settlement("create",
                            requestId), -soulCost), captureAllEntities && player.m_7500_());
            // Only the id of the prepared job record is handed back.
            PrefabJobRecord prepared = new PrefabRequestDispatcher(runtime).submit(player, request);
            return Result.started(prepared.jobId());
        } catch (IOException | RuntimeException exception) {
            return Result.failed(exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }

    /**
     * jobId is null on failure, and error is empty on success.
     */
    public record Result(boolean started, @Nullable UUID jobId, String error) {
        static Result started(UUID jobId) { return new Result(true, jobId, ""); }
        static Result failed(String error) { return new Result(false, null, error); }
    }
}
