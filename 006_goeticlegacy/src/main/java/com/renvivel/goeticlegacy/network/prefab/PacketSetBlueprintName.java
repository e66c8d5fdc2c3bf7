/*
 * Server handler for a client request that names a blueprint whose bounds were picked with the
 * staff. It finds the VoidShapingStaff in the main hand, or else in the off hand. It reads the
 * PrefabBlueprintItem from slot 0 of the staff's blueprint slot handler and takes the staff's
 * stored create-capture id. A byte action in the staff's tag then sends the request to
 * TransactionalCopyBridge when it is 4, or to TransactionalCaptureRemoveBridge for any other
 * value. The early rejections log a warning and return without changing the blueprint item, while
 * a failed create start also deletes the capture and resets the blueprint.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.prefab.item.BlueprintItemDiagnostics;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalCaptureRemoveBridge;
import com.renvivel.goeticlegacy.common.prefab.job.TransactionalCopyBridge;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.structure.CaptureManager;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketSetBlueprintName {

    private static final Logger LOGGER = LoggerFactory.getLogger(PacketSetBlueprintName.class);

    private final String displayName;
    private final BlockPos min;
    private final BlockPos max;

    public PacketSetBlueprintName(String displayName, BlockPos min, BlockPos max) {
        this.displayName = displayName;
        this.min = min;
        this.max = max;
    }

    /**
     * Writes the name with 64 as the extra argument, then min, then max. Decode reads them in this
     * exact order with the same 64, so the two methods must change together.
     */
    public static void encode(PacketSetBlueprintName msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.displayName, 64);
        buf.m_130064_(msg.min);
        buf.m_130064_(msg.max);
    }

    /**
     * The field order mirrors encode, and changing one side without the other shifts every
     * following read.
     */
    public static PacketSetBlueprintName decode(FriendlyByteBuf buf) {
        return new PacketSetBlueprintName(
                buf.m_130136_(64), buf.m_130135_(), buf.m_130135_());
    }

    /**
     * The lambda runs later through enqueueWork, but setPacketHandled at the end runs as soon as
     * the work is queued, before any of the checks below.
     */
    public static void handle(PacketSetBlueprintName msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A packet with no sending player is dropped.
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // The main hand is checked first, and the off hand is only looked at when the main
            // hand holds no staff. A staff in both hands therefore resolves to the main-hand one.
            ItemStack staff = player.m_21205_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                staff = player.m_21206_();
                if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                    LOGGER.warn(
                            "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): "
                                    + "no staff is currently held; bounds={}..{}",
                            player.m_7755_().getString(), player.m_20148_(), msg.min, msg.max);
                    return;
                }
            }

            // Only slot 0 of this handler is read as the blueprint. The same handler receives
            // setProjectedBlueprint on the copy success path and on both create outcomes.
            VoidShapingStaff.BlueprintSlotHandler h = VoidShapingStaff.BlueprintSlotHandler.get(staff);
            if (h == null) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): "
                                + "held staff has no blueprint-slot capability",
                        player.m_7755_().getString(), player.m_20148_());
                return;
            }

            ItemStack blueprint = h.getStackInSlot(0);
            if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): "
                                + "staff blueprint slot is {}",
                        player.m_7755_().getString(), player.m_20148_(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            // clearCreateCaptureId is called before the id is checked, so it runs even when the
            // packet is rejected just below for a missing or empty id.
            String captureId = StaffState.getCreateCaptureId(staff);
            StaffState.clearCreateCaptureId(staff);
            if (captureId == null || captureId.isEmpty()) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): "
                                + "staff capture id is missing; blueprint={}",
                        player.m_7755_().getString(), player.m_20148_(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            int sx = msg.max.m_123341_() - msg.min.m_123341_() + 1;
            int sy = msg.max.m_123342_() - msg.min.m_123342_() + 1;
            int sz = msg.max.m_123343_() - msg.min.m_123343_() + 1;
            // A staff without a tag falls back to 3. Only 4 takes the copy branch, so 3 or any
            // other stored value goes on to the create branch.
            byte currentAction = staff.m_41783_() != null ? staff.m_41783_().m_128445_("GoeticBlueprintAction")
                    : (byte) 3;
            LOGGER.info(
                    "[PrefabBlueprintSync] Processing named blueprint for player {} (uuid={}, action={}, captureId={}, "
                            + "bounds={}..{}, blueprintBefore={})",
                    player.m_7755_().getString(), player.m_20148_(), currentAction, captureId,
                    msg.min, msg.max, BlueprintItemDiagnostics.summarize(blueprint));

            // ════ COPY ════
            if (currentAction == 4) {
                // Copy path: the bridge gets the player, the blueprint, the capture id, the
                // requested name, both bounds and the result of
                // StaffPrefabInteractionSource.freeze(staff).
                TransactionalCopyBridge.Result result = TransactionalCopyBridge.start(
                        player, blueprint, captureId, msg.displayName, msg.min, msg.max,
                        StaffPrefabInteractionSource.freeze(staff));
                // On a failed copy start, the player gets the failed message with the bridge's
                // error, and the blueprint is not reset, unlike on the create path.
                if (!result.started()) {
                    LOGGER.warn(
                            "[PrefabBlueprintSync] COPY submission failed for player {} (uuid={}, captureId={}, "
                                    + "error={}, blueprint={})",
                            player.m_7755_().getString(), player.m_20148_(), captureId,
                            result.error(), BlueprintItemDiagnostics.summarize(blueprint));
                    player.m_213846_(
                            Component.m_237110_("command.goeticlegacy.prefab.failed", new Object[]{result.error()}));
                    return;
                }

                // On success, the handler gets blueprint.m_41777_() as its projected blueprint,
                // and then the player's menu call follows. The same pair of steps ends both create
                // outcomes.
                h.setProjectedBlueprint(blueprint.m_41777_());
                player.f_36095_.m_38946_();
                LOGGER.info(
                        "[PrefabBlueprintSync] COPY committed and staff sync requested for player {} "
                                + "(uuid={}, requestId={}, blueprintAfter={})",
                        player.m_7755_().getString(), player.m_20148_(), result.requestId(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            // ════ CREATE ════
            TransactionalCaptureRemoveBridge.Result result = TransactionalCaptureRemoveBridge.start(
                    player, blueprint, captureId, msg.displayName, msg.min, msg.max,
                    StaffPrefabInteractionSource.freeze(staff));
            if (!result.started()) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] CREATE submission failed for player {} (uuid={}, captureId={}, "
                                + "error={}, blueprintBeforeClear={})",
                        player.m_7755_().getString(), player.m_20148_(), captureId,
                        result.error(), BlueprintItemDiagnostics.summarize(blueprint));
                // A failed create start undoes the capture. The id is deleted from CaptureManager,
                // and the blueprint loses its structure data and name, gets size 0,0,0 and is set
                // back to EMPTY before it is projected to the handler.
                CaptureManager.deleteCapture(captureId);
                PrefabBlueprintItem.clearStructureData(blueprint);
                PrefabBlueprintItem.setDisplayName(blueprint, null);
                PrefabBlueprintItem.setSize(blueprint, 0, 0, 0);
                PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.EMPTY);
                h.setProjectedBlueprint(blueprint.m_41777_());
                player.f_36095_.m_38946_();
                player.m_213846_(Component.m_237110_("command.goeticlegacy.prefab.failed", new Object[]{result.error()}));
                return;
            }

            // The chat message with the job id is only sent when debugJobMessages is on. The
            // projection and menu steps below run either way.
            if (Config.PREFAB_CONFIG.debugJobMessages.get()) {
                player.m_213846_(Component.m_237110_(
                        "command.goeticlegacy.prefab.capture_remove_started",
                        new Object[]{result.jobId().toString()}));
            }
            h.setProjectedBlueprint(blueprint.m_41777_());
            player.f_36095_.m_38946_();
            LOGGER.info(
                    "[PrefabBlueprintSync] CREATE job accepted and pending staff sync requested for player {} "
                            + "(uuid={}, jobId={}, blueprintPending={})",
                    player.m_7755_().getString(), player.m_20148_(), result.jobId(),
                    BlueprintItemDiagnostics.summarize(blueprint));
        });
        ctx.get().setPacketHandled(true);
    }
}
