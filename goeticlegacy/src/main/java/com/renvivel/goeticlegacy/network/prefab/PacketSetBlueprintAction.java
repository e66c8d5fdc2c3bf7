/*
 * Applies a client's choice of staff action and preference bytes on the server. handle picks the
 * stack for the hand named in the packet, validates the requested action against creative mode
 * with validatedAction, stores it under GoeticBlueprintAction (the key PacketSetBlueprintName
 * reads), forces the placement preset and forwards the preference bytes to
 * StaffPreferenceService.updateLegacy. When the action changed, shouldCancelSession makes it
 * cancel the player's interaction session. Without a staff in that hand, only the preferences are
 * updated, and only while f_36096_ is a ConstructionMenu.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferenceService;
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

    /**
     * The shorter constructors fill each omitted trailing byte with -1; encode still writes all
     * seven fields, so the wire layout is the same for every constructor.
     */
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
     * Order matches decode: action, hand flag, then the five bytes; change both together.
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
                buf.readByte(),
                buf.readBoolean(),
                buf.readByte(),
                buf.readByte(),
                buf.readByte(),
                buf.readByte(),
                buf.readByte()
        );
    }

    public static void handle(PacketSetBlueprintAction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            InteractionHand hand = msg.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                // Without a staff in the named hand the action is dropped, but preferences still
                // go through while f_36096_ is a ConstructionMenu.
                if (player.f_36096_ instanceof ConstructionMenu) {
                    StaffPreferenceService.updateLegacy(player, msg.speedPreset, msg.blockCheck, msg.effectsEnabled, msg.interactionMode);
                }
                return;
            }

            byte previousAction = StaffState.getBlueprintAction(staff);
            // Example: a survival player asking for 4 gets 0 here, as does any value outside 0 to
            // 5, so the stored action is always one of 0 to 5.
            byte effectiveAction = validatedAction(msg.action, player.m_7500_());
            // m_21253_ is called only when the action really changes and the player checks pass
            // with m_21211_ being this same staff stack, and before the new action is written.
            if (previousAction != effectiveAction && player.m_6117_() && player.m_21211_() == staff) {
                player.m_21253_();
            }
            staff.m_41784_().m_128344_("GoeticBlueprintAction", effectiveAction);
            // The packet's placement preset is ignored; the preset is always set to 1.
            StaffState.setPlacementPreset(staff, (byte) 1);
            StaffPreferenceService.updateLegacy(player, msg.speedPreset,
                    msg.blockCheck, msg.effectsEnabled, msg.interactionMode);
            // Any action that is not a selection action clears the stored first create position.
            if (!StaffState.isSelectionAction(effectiveAction)) {
                StaffState.clearCreatePos1(staff);
            }
            // Example: previous 2 with requested 4 in survival gives effective 0, which differs
            // from 2, so the session is cancelled; re-sending the current action cancels nothing.
            if (shouldCancelSession(previousAction, effectiveAction)) {
                PrefabInteractionSessionManager.cancel(player, "staff mode changed");
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Passes 0 for both interaction modes, so only a change of action decides.
     */
    static boolean shouldCancelSession(byte previousAction, byte effectiveAction) {
        return shouldCancelSession(previousAction, effectiveAction, (byte) 0, (byte) 0);
    }

    /**
     * Maps any byte to a storable action: 0, 1, 2, 3 and 5 pass through and everything else
     * becomes 0.
     */
    static byte validatedAction(byte action, boolean creative) {
        return switch (action) {
            case 0, 1, 2, 3, 5 -> action;
            // Action 4 is only allowed in creative mode.
            case 4 -> creative ? action : (byte) 0;
            default -> (byte) 0;
        };
    }

    /**
     * True when either the action or the interaction mode differs; equal pairs never cancel.
     */
    static boolean shouldCancelSession(byte previousAction, byte effectiveAction,
                                       byte previousInteractionMode, byte effectiveInteractionMode) {
        return previousAction != effectiveAction
                || previousInteractionMode != effectiveInteractionMode;
    }
}
