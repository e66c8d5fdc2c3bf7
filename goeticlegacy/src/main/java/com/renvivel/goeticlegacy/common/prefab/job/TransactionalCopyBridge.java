/*
 * Starts a creative-only copy of a world region into a blueprint, as a COPY request on the active
 * prefab job runtime, with no soul-energy settlement. The full overload checks the runtime,
 * creative mode and server policy. It adds capture and container-content permission checks when
 * the blueprint is not yet registered, and reuses the blueprint id as the request id. Only after
 * submission does it stamp the item as READY. Any exception becomes a failed Result with its
 * message or class name.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import com.renvivel.goeticlegacy.common.prefab.blueprint.BlueprintRegistrySavedData;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.request.CopyRequest;
import com.renvivel.goeticlegacy.common.prefab.request.FixedPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabRequestDispatcher;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Creative-only copy entry point; submits a COPY request through the Job runtime. */
public final class TransactionalCopyBridge {
    private TransactionalCopyBridge() {}

    /** Callers with only a profile get a FORCE_OVERWRITE legacy source. */
    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
            String displayName, BlockPos min, BlockPos max, JobExecutionProfile profile) {
        FixedPrefabInteractionSource source = new FixedPrefabInteractionSource(
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "legacy_bridge"), profile,
                BlockPlacementPolicy.FORCE_OVERWRITE);
        return start(player, blueprint, captureId, displayName, min, max, source);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
            String displayName, BlockPos min, BlockPos max,
            PrefabInteractionSource source) {
        // All-entity capture is off by default.
        return start(player, blueprint, captureId, displayName, min, max, source, false);
    }

    public static Result start(ServerPlayer player, ItemStack blueprint, String captureId,
            String displayName, BlockPos min, BlockPos max,
            PrefabInteractionSource source, boolean captureAllEntities) {
        JobExecutionProfile profile = source.executionProfile();
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null) return Result.failed("prefab Job runtime is unavailable");
        // This runs before the try, so non-creative players are refused before any policy check;
        // the creative test in the request below then always passes.
        if (!player.m_7500_()) return Result.failed("COPY is creative-only");
        try {
            PrefabServerPolicy.requireEnabled();
            // A blueprint not yet in the registry needs design-capture and container-content permission.
            UUID existingId = PrefabBlueprintItem.getBlueprintUUID(blueprint);
            // A missing id and an unregistered id both count as a new blueprint.
            if (existingId == null
                    || BlueprintRegistrySavedData.get(player.m_284548_()).get(existingId) == null) {
                PrefabServerPolicy.requireDesignCapture();
                PrefabServerPolicy.requireContainerContents(true);
            }
            // The blueprint id doubles as the request id.
            UUID requestId = PrefabBlueprintItem.getOrCreateBlueprintUUID(blueprint);
            CopyRequest request = new CopyRequest(source.context(player, requestId),
                    requestId, captureId, displayName, min, max, profile,
                    captureAllEntities && player.m_7500_());
            // The tags below are written only after submit returns, so a rejected submission
            // leaves them unchanged.
            new PrefabRequestDispatcher(runtime).submit(player, request);
            // Inclusive bounds: a region from y 64 to y 70 is 7 blocks high.
            int sx = max.m_123341_() - min.m_123341_() + 1;
            int sy = max.m_123342_() - min.m_123342_() + 1;
            int sz = max.m_123343_() - min.m_123343_() + 1;
            blueprint.m_41784_().m_128362_("BlueprintId", requestId);
            blueprint.m_41784_().m_128405_("FormatVersion", 2);
            PrefabBlueprintItem.setCaptureId(blueprint, captureId);
            PrefabBlueprintItem.setSourceType(blueprint, "captured");
            PrefabBlueprintItem.setDisplayName(blueprint, displayName);
            PrefabBlueprintItem.setSize(blueprint, sx, sy, sz);
            // The item is marked READY, whereas capture-and-remove leaves it EMPTY.
            PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.READY);
            return Result.started(requestId);
        } catch (Exception failure) {
            return Result.failed(failure.getMessage() == null
                    ? failure.getClass().getSimpleName() : failure.getMessage());
        }
    }

    /**
     * requestId is null on failure, and error is empty on success.
     */
    public record Result(boolean started, @Nullable UUID requestId, String error) {
        static Result started(UUID requestId) { return new Result(true, requestId, ""); }
        static Result failed(String error) { return new Result(false, null, error); }
    }
}
