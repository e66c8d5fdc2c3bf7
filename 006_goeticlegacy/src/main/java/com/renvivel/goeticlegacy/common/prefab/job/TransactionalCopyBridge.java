/*
 * Submits a copy request for a region onto a blueprint item, with no soul cost and no registry or
 * active-job check. The JobExecutionProfile overload wraps a fixed legacy_bridge source with
 * FORCE_OVERWRITE placement and defers to the PrefabInteractionSource overload. There the request
 * is dispatched first, and the stack is stamped as a READY captured blueprint only after submit
 * returns. Any exception becomes a failed Result.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.CopyRequest;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TransactionalCopyBridge {
    private TransactionalCopyBridge() {}

    public static Result start(ServerPlayer player, ItemStack blueprint, String sourceCaptureId, String displayName,
                               BlockPos min, BlockPos max, JobExecutionProfile executionProfile) {
        var source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy",
                        "legacy_bridge"),
                executionProfile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
        return start(player, blueprint, sourceCaptureId, displayName, min, max, source);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, String sourceCaptureId, String displayName,
                               BlockPos min, BlockPos max, PrefabInteractionSource source) {
        var executionProfile = source.executionProfile();
        var runtime = PrefabJobRuntime.active();
        if (runtime == null) {
            return Result.failed("prefab Job runtime is unavailable");
        }
        // The copy path is refused outright whenever m_7500_() is false, before any item work.
        if (!player.m_7500_()) {
            return Result.failed("COPY is creative-only");
        }
        try {
            UUID blueprintId = PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint);
            // The request id is the blueprint id itself, so the Result hands back the blueprint
            // UUID rather than anything returned by submit.
            UUID requestId = blueprintId;
            var request = new CopyRequest(source.context(player, requestId), blueprintId,
                    sourceCaptureId, displayName, min, max, executionProfile);
            new PrefabRequestDispatcher(runtime).submit(player, request);
            // Sizes are computed only after dispatch and count both corners, so 5 to 9 gives 5.
            int sx = max.m_123341_() - min.m_123341_() + 1;
            int sy = max.m_123342_() - min.m_123342_() + 1;
            int sz = max.m_123343_() - min.m_123343_() + 1;
            blueprint.m_41784_().m_128362_("BlueprintId", blueprintId);
            blueprint.m_41784_().m_128405_("FormatVersion", 2);
            PrefabBlueprintItem.setCaptureId(blueprint, sourceCaptureId);
            PrefabBlueprintItem.setSourceType(blueprint, "captured");
            PrefabBlueprintItem.setDisplayName(blueprint, displayName);
            PrefabBlueprintItem.setSize(blueprint, sx, sy, sz);
            // The blueprint is marked READY at once, unlike the capture path, which leaves it
            // EMPTY.
            PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.READY);
            return Result.started(requestId);
        } catch (Exception failure) {
            return Result.failed(failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage());
        }
    }

    public record Result(boolean started, @Nullable UUID requestId, String error) {
        static Result started(UUID requestId) { return new Result(true, requestId, ""); }
        static Result failed(String error) { return new Result(false, null, error); }
    }
}
