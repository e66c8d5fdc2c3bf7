/*
 * Validates and submits a capture-style create request for the block region between two corners,
 * charging soul energy through a settlement. The first overload wraps a fixed legacy_bridge source
 * with FORCE_OVERWRITE placement and defers to the second. The checks run in order: the runtime
 * must be present, the player must have no active prefab job, the blueprint id must not be
 * registered yet, and the soul energy must suffice. Any failure returns a failed Result instead of
 * throwing. Only after these pass is the stack stamped with capture metadata and the request
 * dispatched.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.CreateRequest;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestIdentity;
import com.renvivel.goeticlegacy.common.prefab.structure.PrefabStructureDeployer;
import com.renvivel.goeticlegacy.utils.goety.GoetySoulEnergyHelper;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TransactionalCaptureRemoveBridge {
    private TransactionalCaptureRemoveBridge() {}

    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
                               String displayName, BlockPos min, BlockPos max,
                               JobExecutionProfile executionProfile) {
        var source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy",
                        "legacy_bridge"),
                executionProfile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
        return start(player, blueprint, captureId, displayName, min, max, source);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
                               String displayName, BlockPos min, BlockPos max,
                               PrefabInteractionSource source) {
        var executionProfile = source.executionProfile();
        var runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            return Result.failed("prefab Job runtime is unavailable");
        }
        if (PrefabStructureDeployer.hasActiveJob(player)) {
            return Result.failed("player already has an active prefab Job");
        }
        try {
            UUID blueprintId = PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint);
            BlueprintRegistrySavedData registry = BlueprintRegistrySavedData.get(player.m_284548_());
            // A registry entry for this id means it is already in use, so capturing onto it is
            // refused.
            if (registry.get(blueprintId) != null) {
                return Result.failed("capture blueprint id already exists");
            }

            // Spans count both corners, so corner coordinates 10 and 12 give 3; this requires min
            // not to exceed max on any axis.
            int sx = max.m_123341_() - min.m_123341_() + 1;
            int sy = max.m_123342_() - min.m_123342_() + 1;
            int sz = max.m_123343_() - min.m_123343_() + 1;
            // The product is taken in double so large spans cannot overflow int, then rounded up
            // and clamped; e.g. 27 blocks at 0.5 per block gives 13.5, stored as 14.
            int raw = (int) Math.min(Integer.MAX_VALUE,
                    Math.ceil((double) sx * sy * sz
                            * PrefabStructureDeployer.soulCostPerBlock()));
            // When m_7500_() is true the capture is free; otherwise the raw figure passes through
            // capSoulCost before the balance check.
            int soulCost = player.m_7500_() ? 0 : PrefabStructureDeployer.capSoulCost(player, raw);
            if (soulCost > 0 && !GoetySoulEnergyHelper.hasSoulEnergy(player, soulCost)) {
                return Result.failed("not enough soul energy: requires " + soulCost);
            }

            PrefabBlueprintItem.setCaptureId(blueprint, captureId);
            PrefabBlueprintItem.setSourceType(blueprint, "captured");
            PrefabBlueprintItem.setDisplayName(blueprint, displayName);
            PrefabBlueprintItem.setSize(blueprint, sx, sy, sz);
            PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.EMPTY);
            blueprint.m_41784_().m_128362_("BlueprintId", blueprintId);
            blueprint.m_41784_().m_128405_("FormatVersion", 2);

            // The payload joins the source id, both corners' m_121878_ values and the capture id,
            // so a different region or capture id gives different identity input; revision is
            // fixed at 0L.
            UUID requestId = PrefabRequestIdentity.stable("create", player.m_20148_(), blueprintId, 0L,
                    player.m_284548_().m_46472_().m_135782_(),
                    source.sourceId() + "/" + min.m_121878_() + "/" + max.m_121878_() + "/" + captureId);
            // The settlement delta is the negated cost, so a cost of 14 is recorded as -14 and a
            // free capture as 0.
            var request = new CreateRequest(source.context(player, requestId), blueprintId,
                    captureId, displayName, min, max, executionProfile,
                    new SoulSettlement(PrefabRequestIdentity.settlement("create", requestId), -soulCost));
            PrefabJobRecord prepared = new PrefabRequestDispatcher(runtime).submit(player, request);
            return Result.started(prepared.jobId());
        } catch (IOException | RuntimeException exception) {
            return Result.failed(exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }

    /**
     * started() pairs true with the job id and an empty error; failed() pairs false with a null
     * id.
     */
    public record Result(boolean started, @Nullable UUID jobId, String error) {
        static Result started(UUID jobId) { return new Result(true, jobId, ""); }
        static Result failed(String error) { return new Result(false, null, error); }
    }
}
