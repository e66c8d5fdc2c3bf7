/*
 * Applies a client's staff settings to the VoidShapingStaff held in the chosen hand. The packet
 * carries an action byte, a hand flag and five optional setting bytes, where -1 means leave
 * unchanged; the shorter constructors fill the trailing ones with -1. On the server the handler
 * stores the action and applies each setting that was sent. It then either cancels the player's
 * prefab interaction session, when the action or interaction mode changed, or refreshes the
 * session's options from StaffPrefabInteractionSource.freeze(staff).
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketSetBlueprintAction {
    private final byte action;
    private final boolean mainHand;
    private final byte placementPreset;
    private final byte speedPreset;
    private final byte blockCheck;
    private final byte effectsEnabled;
    private final byte interactionMode;

    public PacketSetBlueprintAction(byte action, boolean mainHand, byte placementPreset) {
        this(action, mainHand, placementPreset, (byte) -1, (byte) -1, (byte) -1, (byte) -1);
    }

    public PacketSetBlueprintAction(byte action, boolean mainHand, byte placementPreset, byte speedPreset) {
        this(action, mainHand, placementPreset, speedPreset, (byte) -1, (byte) -1, (byte) -1);
    }

    public PacketSetBlueprintAction(byte action, boolean mainHand, byte placementPreset, byte speedPreset, byte blockCheck) {
        this(action, mainHand, placementPreset, speedPreset, blockCheck, (byte) -1, (byte) -1);
    }

    public PacketSetBlueprintAction(byte action, boolean mainHand, byte placementPreset, byte speedPreset, byte blockCheck, byte effectsEnabled) {
        this(action, mainHand, placementPreset, speedPreset, blockCheck, effectsEnabled, (byte) -1);
    }

    public PacketSetBlueprintAction(byte action, boolean mainHand, byte placementPreset, byte speedPreset, byte blockCheck, byte effectsEnabled, byte interactionMode) {
        this.action = action;
        this.mainHand = mainHand;
        this.placementPreset = placementPreset;
        this.speedPreset = speedPreset;
        this.blockCheck = blockCheck;
        this.effectsEnabled = effectsEnabled;
        this.interactionMode = interactionMode;
    }

    /**
     * All seven fields are written as single bytes or a boolean in this order, and decode reads
     * them back by position, so adding a field means changing both methods together.
     */
    public static void encode(PacketSetBlueprintAction msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.writeBoolean(msg.mainHand);
        buf.writeByte(msg.placementPreset);
        buf.writeByte(msg.speedPreset);
        buf.writeByte(msg.blockCheck);
        buf.writeByte(msg.effectsEnabled);
        buf.writeByte(msg.interactionMode);
    }

    public static PacketSetBlueprintAction decode(FriendlyByteBuf buf) {
        return new PacketSetBlueprintAction(
                buf.readByte(), buf.readBoolean(), buf.readByte(),
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte());
    }

    public static void handle(PacketSetBlueprintAction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            InteractionHand hand = msg.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);
            // Nothing happens unless the stack in the chosen hand is a VoidShapingStaff, so a
            // packet naming the wrong hand is ignored.
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;

            // Both previous values are read before any write, because shouldCancelSession compares
            // them with what is stored afterwards.
            byte previousAction = StaffState.getBlueprintAction(staff);
            byte previousInteractionMode = StaffState.getInteractionMode(staff);
            byte effectiveAction = msg.action;
            // Action 4 is creative-only; other players fall back to action 0
            if (effectiveAction == 4 && !player.m_7500_()) {
                effectiveAction = 0;
            }

            staff.m_41784_().m_128344_("GoeticBlueprintAction", effectiveAction);
            StaffState.setPlacementPreset(staff, (byte) 1);
            // Bytes are signed: -1, and any sent value from 128 to 255, read as negative and are
            // skipped, so only 0 to 127 are applied. The same rule holds for the three checks
            // below.
            if (msg.speedPreset >= 0) {
                StaffState.setSpeedPreset(staff, msg.speedPreset);
            }
            if (msg.blockCheck >= 0) {
                StaffState.setBlockReplaceCheck(staff, msg.blockCheck);
            }
            if (msg.effectsEnabled >= 0) {
                // Only exactly 1 turns effects on; a sent 0 or 2 both turn them off.
                StaffState.setEffectsEnabled(staff, msg.effectsEnabled == 1);
            }
            if (msg.interactionMode >= 0) {
                StaffState.setInteractionMode(staff, msg.interactionMode);
            }
            // This tests the requested action, not effectiveAction. Requests for action 3 or 4
            // keep the stored create pos1, and every other action clears it.
            if (msg.action != 3 && msg.action != 4) {
                StaffState.clearCreatePos1(staff);
            }

            // The new mode is read back from the staff rather than taken from the packet. A
            // skipped mode (-1) therefore compares the unchanged stored value and cannot trigger a
            // cancel on its own.
            if (shouldCancelSession(
                previousAction, effectiveAction, previousInteractionMode, StaffState.getInteractionMode(staff))) {
                PrefabInteractionSessionManager.cancel(player, "staff mode changed");
            } else {
                PrefabInteractionSessionManager.refreshOptions(
                    player, StaffPrefabInteractionSource.freeze(staff));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Compares actions only, because both modes are passed as 0. For example, (2, 2) gives false
     * and (2, 3) gives true.
     */
    static boolean shouldCancelSession(byte previousAction, byte effectiveAction) {
        return shouldCancelSession(previousAction, effectiveAction, (byte) 0, (byte) 0);
    }

    /**
     * Cancel when either value differs. For example, action 1 to 1 with mode 0 to 1 cancels, while
     * an identical action and mode keep the session and refresh its options instead.
     */
    static boolean shouldCancelSession(byte previousAction, byte effectiveAction,
                                       byte previousInteractionMode, byte effectiveInteractionMode) {
        return previousAction != effectiveAction || previousInteractionMode != effectiveInteractionMode;
    }
}
