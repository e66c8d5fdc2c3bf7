/*
 * Handles a client's confirmation of a name for a captured region, on the server thread. The
 * handler finds the staff the player holds, the blueprint in the staff's first slot, and the
 * capture id stored on the staff. It then starts either a copy job or a capture-and-remove job for
 * the named bounds. When a job starts, a copy of the blueprint is projected into the staff slot
 * and the player's inventory menu is synced. A failed create deletes the capture and resets the
 * blueprint to empty, while a failed copy only reports the error.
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
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packet sent from client to server when the user confirms a blueprint name.
 */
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

    public static void encode(PacketSetBlueprintName msg, FriendlyByteBuf buf) {
        // The name is written with a 64-character limit, followed by the min and max corners, and
        // decode reads them with the same limit and in the same order.
        buf.m_130072_(msg.displayName, 64);
        buf.m_130064_(msg.min);
        buf.m_130064_(msg.max);
    }

    public static PacketSetBlueprintName decode(FriendlyByteBuf buf) {
        return new PacketSetBlueprintName(buf.m_130136_(64), buf.m_130135_(), buf.m_130135_());
    }

    public static void handle(PacketSetBlueprintName msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Server side - save the capture with an operator-provided name.
            var player = ctx.get().getSender();
            // With no sending player there is no staff to read, so the packet is ignored.
            if (player == null)
                return;

            // Find the staff the player is holding: main hand first, then off hand.
            ItemStack staff = player.m_21205_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                staff = player.m_21206_();
                if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                    LOGGER.warn(
                            "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): no staff is currently held; bounds={}..{}",
                            player.m_7755_().getString(), player.m_20148_(), msg.min, msg.max);
                    return;
                }
            }
            // A staff without the blueprint-slot capability is logged and rejected before any
            // staff state changes.
            var blueprintSlots = VoidShapingStaff.BlueprintSlotHandler.get(staff);
            if (blueprintSlots == null) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): held staff has no blueprint-slot capability",
                        player.m_7755_().getString(), player.m_20148_());
                return;
            }
            // Only slot 0 is checked, so a blueprint held anywhere else on the staff is not used.
            ItemStack blueprint = blueprintSlots.getStackInSlot(0);
            if (!(blueprint.m_41720_() instanceof PrefabBlueprintItem)) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): staff blueprint slot is {}",
                        player.m_7755_().getString(), player.m_20148_(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            // Read the capture id stored on the staff, then clear it.
            String captureId = StaffState.getCreateCaptureId(staff);
            boolean captureAllEntities = StaffState.getCreateCaptureAllEntities(staff);
            // The id is cleared before it is checked, so a repeated naming packet finds no id and
            // is rejected rather than starting a second job for the same capture.
            StaffState.clearCreateCaptureId(staff);
            if (captureId == null || captureId.isEmpty()) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] Rejected create/copy naming packet for player {} (uuid={}): staff capture id is missing; blueprint={}",
                        player.m_7755_().getString(), player.m_20148_(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            // Calculate sizes
            int sx = msg.max.m_123341_() - msg.min.m_123341_() + 1;
            int sy = msg.max.m_123342_() - msg.min.m_123342_() + 1;
            int sz = msg.max.m_123343_() - msg.min.m_123343_() + 1;

            // A staff with no tag defaults to action 3, and because only action 4 selects the copy
            // path, any value other than 4 takes the create path.
            byte currentAction = staff.m_41783_() != null ? staff.m_41783_().m_128445_("GoeticBlueprintAction")
                    : (byte) 3;

            LOGGER.info(
                    "[PrefabBlueprintSync] Processing named blueprint for player {} (uuid={}, action={}, captureId={}, bounds={}..{}, blueprintBefore={})",
                    player.m_7755_().getString(), player.m_20148_(), currentAction, captureId, msg.min, msg.max,
                    BlueprintItemDiagnostics.summarize(blueprint));

            TransactionalCaptureRemoveBridge.Result result;
            // The copy path returns from inside this branch, so the create code below runs only
            // when the action is not 4.
            if (currentAction == 4) {
                var copyResult = TransactionalCopyBridge.start(player, blueprint, captureId, msg.displayName, msg.min,
                        msg.max, StaffPrefabInteractionSource.freeze(player), captureAllEntities);
                // On a failed copy the capture and the blueprint are left as they are, and the
                // player is only sent the error.
                if (!copyResult.started()) {
                    LOGGER.warn(
                            "[PrefabBlueprintSync] COPY submission failed for player {} (uuid={}, captureId={}, error={}, blueprint={})",
                            player.m_7755_().getString(), player.m_20148_(), captureId, copyResult.error(),
                            BlueprintItemDiagnostics.summarize(blueprint));
                    player.m_213846_(
                            Component.m_237110_("command.goeticlegacy.prefab.failed", copyResult.error()));
                    return;
                }
                // The slot is given a copy of the blueprint stack, not the stack itself.
                blueprintSlots.setProjectedBlueprint(blueprint.m_41777_());
                // Syncing the inventory menu sends the updated staff contents to the client.
                player.f_36095_.m_38946_();
                LOGGER.info(
                        "[PrefabBlueprintSync] COPY committed and staff sync requested for player {} (uuid={}, requestId={}, blueprintAfter={})",
                        player.m_7755_().getString(), player.m_20148_(), copyResult.requestId(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                return;
            }

            // The frozen interaction source is taken from the player at this moment and handed to
            // the job, along with the entity-capture flag read from the staff earlier.
            result = TransactionalCaptureRemoveBridge.start(
                    player,
                    blueprint,
                    captureId,
                    msg.displayName,
                    msg.min,
                    msg.max,
                    StaffPrefabInteractionSource.freeze(player),
                    captureAllEntities);
            if (!result.started()) {
                LOGGER.warn(
                        "[PrefabBlueprintSync] CREATE submission failed for player {} (uuid={}, captureId={}, error={}, blueprintBeforeClear={})",
                        player.m_7755_().getString(), player.m_20148_(), captureId, result.error(),
                        BlueprintItemDiagnostics.summarize(blueprint));
                // Submission failed: drop the capture and reset the blueprint to empty.
                CaptureManager.deleteCapture(captureId);
                // The blueprint is cleared in steps: structure data, name, size 0×0×0 and finally
                // the EMPTY state. After that it is projected and synced just as on success, so
                // the client sees the reset.
                PrefabBlueprintItem.clearStructureData(blueprint);
                PrefabBlueprintItem.setDisplayName(blueprint, null);
                PrefabBlueprintItem.setSize(blueprint, 0, 0, 0);
                PrefabBlueprintItem.setState(blueprint, PrefabBlueprintItem.BlueprintState.EMPTY);
                blueprintSlots.setProjectedBlueprint(blueprint.m_41777_());
                player.f_36095_.m_38946_();
                player.m_213846_(
                        Component.m_237110_("command.goeticlegacy.prefab.failed", result.error()));
                return;
            }
            // The job id is shown in chat only when debug job messages are turned on in config;
            // otherwise the player gets no message on success.
            if (Config.read(Config.PREFAB_CONFIG.debugJobMessages)) {
                player.m_213846_(Component.m_237110_(
                        "command.goeticlegacy.prefab.capture_remove_started",
                        result.jobId().toString()));
            }

            // Project the pending blueprint into the staff slot.
            blueprintSlots.setProjectedBlueprint(blueprint.m_41777_());
            // Sync the player's inventory menu.
            player.f_36095_.m_38946_();
            LOGGER.info(
                    "[PrefabBlueprintSync] CREATE job accepted and pending staff sync requested for player {} (uuid={}, jobId={}, blueprintPending={})",
                    player.m_7755_().getString(), player.m_20148_(), result.jobId(),
                    BlueprintItemDiagnostics.summarize(blueprint));
        });
        // The packet is marked handled straight away, while the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
