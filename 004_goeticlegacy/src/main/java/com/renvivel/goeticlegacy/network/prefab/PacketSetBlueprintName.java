/*
 * Handles a client request that names the blueprint in a staff's slot and starts the capture or
 * copy job for the chosen bounds. encode and decode move the name and two corner positions, and
 * handle does the work on the queued task: it finds a VoidShapingStaff in the stack from m_21205_
 * or else m_21206_, reads slot 0 of its BlueprintSlotHandler and requires a PrefabBlueprintItem
 * there. It then takes and clears the capture id kept in StaffState and, by the byte stored under
 * GoeticBlueprintAction, starts TransactionalCopyBridge for 4 or TransactionalCaptureRemoveBridge
 * for any other value. After a started job, and after a failed create, a copy of the blueprint is
 * projected back to the slot handler.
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

/**
 * Client -> Server: set the display name on the Blueprint item in the staff's
 * internal slot.  Also carries creation-selection bounds for the server to
 * execute the capture job.
 */
public class PacketSetBlueprintName {

    private static final Logger LOGGER = LoggerFactory.getLogger(PacketSetBlueprintName.class);

    /**
     * Requested name; encode and decode pass the same 64 with it, so change both together.
     */
    private final String displayName;
    /**
     * Selection corners from the client; handle passes them unchanged to whichever bridge starts
     * the job and logs them when the packet is rejected.
     */
    private final BlockPos min;
    private final BlockPos max;

    public PacketSetBlueprintName(String displayName, BlockPos min, BlockPos max) {
        this.displayName = displayName;
        this.min = min;
        this.max = max;
    }

    /**
     * Writes the name, then min, then max; decode reads in that same order, so a new field must go
     * in the same place in both.
     */
    public static void encode(PacketSetBlueprintName msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.displayName, 64);
        buf.m_130064_(msg.min);
        buf.m_130064_(msg.max);
    }

    /**
     * Java evaluates constructor arguments left to right, so the three reads run in the order
     * encode wrote them.
     */
    public static PacketSetBlueprintName decode(FriendlyByteBuf buf) {
        return new PacketSetBlueprintName(
                buf.m_130136_(64),
                buf.m_130135_(),
                buf.m_130135_()
        );
    }

    /**
     * The body is queued through enqueueWork, while setPacketHandled at the end is called at once,
     * before the queued work runs.
     */
    public static void handle(PacketSetBlueprintName msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack staff = player.m_21205_();
            // The stack from m_21205_ is tried first and m_21206_ only when that is not a staff,
            // so the first wins when both hold one.
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                staff = player.m_21206_();
                if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                    LOGGER.warn("[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): no staff is currently held; bounds={}..{}",
                            player.m_7755_().getString(), player.m_20148_(), msg.min, msg.max);
                    return;
                }
            }

            // This and the other early rejections return before the capture id is cleared, so the
            // stored id stays for a later packet.
            VoidShapingStaff.BlueprintSlotHandler slotHandler = VoidShapingStaff.BlueprintSlotHandler.get(staff);
            if (slotHandler == null) {
                LOGGER.warn("[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): held staff has no blueprint-slot capability",
                        player.m_7755_().getString(), player.m_20148_());
                return;
            }

            ItemStack blueprint = slotHandler.getStackInSlot(0);
            if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
                LOGGER.warn("[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): staff blueprint slot is {}",
                        player.m_7755_().getString(), player.m_20148_(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            // Server starts the capture or copy job for the stored capture id.
            String captureId = StaffState.getCreateCaptureId(staff);
            // Passed to whichever bridge runs, together with the capture id read just above.
            boolean captureAllEntities = StaffState.getCreateCaptureAllEntities(staff);
            // Clear the stored captureId so stale values cannot be reused by later name packets.
            StaffState.clearCreateCaptureId(staff);

            // The id is already cleared here, so even a rejected packet leaves nothing to reuse;
            // null and empty ids are treated alike and only logged.
            if (captureId != null && !captureId.isEmpty()) {
                int sx = msg.max.m_123341_() - msg.min.m_123341_() + 1;
                int sy = msg.max.m_123342_() - msg.min.m_123342_() + 1;
                int sz = msg.max.m_123343_() - msg.min.m_123343_() + 1;

                // With no tag the action counts as 3, which is not 4 and so takes the create
                // branch; only a stored 4, which PacketSetBlueprintAction.validatedAction allows
                // just in creative mode, selects copy.
                byte currentAction = staff.m_41783_() != null
                        ? staff.m_41783_().m_128445_("GoeticBlueprintAction")
                        : (byte) 3;

                LOGGER.info("[PrefabBlueprintSync] Processing named blueprint for player {} (uuid={}, action={}, captureId={}, bounds={}..{}, blueprintBefore={})",
                        player.m_7755_().getString(), player.m_20148_(), currentAction, captureId,
                        msg.min, msg.max, BlueprintItemDiagnostics.summarize(blueprint));

                if (currentAction == 4) {
                    TransactionalCopyBridge.Result result =
                            TransactionalCopyBridge.start(
                                    player, blueprint, captureId, msg.displayName,
                                    msg.min, msg.max,
                                    StaffPrefabInteractionSource.freeze(player),
                                    captureAllEntities);
                    // A copy that fails to start leaves the blueprint as it was and projects
                    // nothing, unlike a failed create below.
                    if (!result.started()) {
                        LOGGER.warn("[PrefabBlueprintSync] COPY submission failed for player {} (uuid={}, captureId={}, error={}, blueprint={})",
                                player.m_7755_().getString(), player.m_20148_(), captureId, result.error(),
                                BlueprintItemDiagnostics.summarize(blueprint));
                        player.m_213846_(Component.m_237110_(
                                "command.goeticlegacy.prefab.failed", result.error()));
                        return;
                    }
                    // The slot handler gets a copy made by m_41777_, not the live stack, and the
                    // m_38946_ call that follows is what the log reports as the staff sync
                    // request.
                    slotHandler.setProjectedBlueprint(blueprint.m_41777_());
                    player.f_36095_.m_38946_();
                    LOGGER.info("[PrefabBlueprintSync] COPY committed and staff sync requested for player {} (uuid={}, requestId={}, blueprintAfter={})",
                            player.m_7755_().getString(), player.m_20148_(), result.requestId(),
                            BlueprintItemDiagnostics.summarize(blueprint));
                } else {
                    TransactionalCaptureRemoveBridge.Result result =
                            TransactionalCaptureRemoveBridge.start(
                                    player, blueprint, captureId, msg.displayName, msg.min, msg.max,
                                    StaffPrefabInteractionSource.freeze(player),
                                    captureAllEntities);
                    if (!result.started()) {
                        LOGGER.warn("[PrefabBlueprintSync] CREATE submission failed for player {} (uuid={}, captureId={}, error={}, blueprintBeforeClear={})",
                                player.m_7755_().getString(), player.m_20148_(), captureId, result.error(),
                                BlueprintItemDiagnostics.summarize(blueprint));
                        // A create that fails to start is rolled back: the capture is deleted by
                        // id, the blueprint's structure data, name and size are wiped, it is set
                        // EMPTY, and that empty copy is projected so the slot shows no pending
                        // blueprint.
                        CaptureManager.deleteCapture(captureId);
                        PrefabBlueprintItem.clearStructureData(blueprint);
                        PrefabBlueprintItem.setDisplayName(blueprint, null);
                        PrefabBlueprintItem.setSize(blueprint, 0, 0, 0);
                        PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.EMPTY);
                        slotHandler.setProjectedBlueprint(blueprint.m_41777_());
                        player.f_36095_.m_38946_();
                        player.m_213846_(Component.m_237110_(
                                "command.goeticlegacy.prefab.failed", result.error()));
                        return;
                    }
                    // The job id is shown to the player only when debugJobMessages is on; the log
                    // line below records it either way.
                    if (Config.PREFAB_CONFIG.debugJobMessages.get()) {
                        player.m_213846_(Component.m_237110_(
                                "command.goeticlegacy.prefab.capture_remove_started",
                                result.jobId().toString()));
                    }
                    // Here the projected copy is the blueprint as the bridge left it, which the
                    // log calls pending.
                    slotHandler.setProjectedBlueprint(blueprint.m_41777_());
                    player.f_36095_.m_38946_();
                    LOGGER.info("[PrefabBlueprintSync] CREATE job accepted and pending staff sync requested for player {} (uuid={}, jobId={}, blueprintPending={})",
                            player.m_7755_().getString(), player.m_20148_(), result.jobId(),
                            BlueprintItemDiagnostics.summarize(blueprint));
                }
            } else {
                LOGGER.warn("[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): staff capture id is missing; blueprint={}",
                        player.m_7755_().getString(), player.m_20148_(), BlueprintItemDiagnostics.summarize(blueprint));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
