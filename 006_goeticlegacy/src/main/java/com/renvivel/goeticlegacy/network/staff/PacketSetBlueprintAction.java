/*
 * Sends the chosen blueprint action and placement preset from client to server and stores both on
 * the staff in the named hand. The server writes them only if that hand holds a staff. Choosing
 * any action other than create also clears the stored first corner.
 */
package com.renvivel.goeticlegacy.network.staff;

import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.staff.StaffState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketSetBlueprintAction {
    private final byte action;
    private final boolean mainHand;
    /**
     * Written into the staff as received, with no conversion.
     */
    private final byte placementPreset;

    public PacketSetBlueprintAction(byte action, boolean mainHand, byte placementPreset) {
        this.action = action;
        this.mainHand = mainHand;
        this.placementPreset = placementPreset;
    }

    public static void encode(PacketSetBlueprintAction msg, FriendlyByteBuf buf) {
        // The order is action, hand flag, then preset, and decode reads them in the same order.
        buf.writeByte(msg.action);
        buf.writeBoolean(msg.mainHand);
        buf.writeByte(msg.placementPreset);
    }

    public static PacketSetBlueprintAction decode(FriendlyByteBuf buf) {
        return new PacketSetBlueprintAction(buf.readByte(), buf.readBoolean(), buf.readByte());
    }

    public static void handle(PacketSetBlueprintAction msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            InteractionHand hand = msg.mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack staff = player.m_21120_(hand);

            if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;

            // Written under the same key StaffState reads, with the byte exactly as received.
            staff.m_41784_().m_128344_("GoeticBlueprintAction", msg.action);
            StaffState.setPlacementPreset(staff, msg.placementPreset);

            // Reset create state when switching to non-create action
            if (msg.action != StaffState.ACTION_CREATE) {
                // Only the first corner is cleared here; any capture id stays on the stack.
                StaffState.clearCreatePos1(staff);
            }
        });
        // Marks the packet handled once the work has been queued.
        ctx.get().setPacketHandled(true);
    }
}
