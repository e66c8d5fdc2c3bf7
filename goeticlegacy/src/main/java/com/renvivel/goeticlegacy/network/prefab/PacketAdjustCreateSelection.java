/*
 * Moves one corner of the selection held on a Void Shaping Staff to a position sent by the client.
 * handle looks for the staff in the main hand and then in the off hand. It changes nothing unless
 * the staff is in a selection action and already has a first corner. The first corner is set
 * through StaffState; the other is written directly into the ChargeTarget X, Y and Z tags.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketAdjustCreateSelection {

    private final boolean adjustPos1;
    private final BlockPos newPos;

    public PacketAdjustCreateSelection(boolean adjustPos1, BlockPos newPos) {
        this.adjustPos1 = adjustPos1;
        this.newPos = newPos;
    }

    public static void encode(PacketAdjustCreateSelection msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.adjustPos1);
        buf.m_130064_(msg.newPos);
    }

    public static PacketAdjustCreateSelection decode(FriendlyByteBuf buf) {
        return new PacketAdjustCreateSelection(buf.readBoolean(), buf.m_130135_());
    }

    public static void handle(PacketAdjustCreateSelection msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack staff = player.m_21205_();
            // When both hands hold a staff, the main-hand one is adjusted.
            if (staff.m_41720_() instanceof VoidShapingStaff == false) {
                staff = player.m_21206_();
                if (staff.m_41720_() instanceof VoidShapingStaff == false) return;
            }

            byte action = StaffState.getBlueprintAction(staff);
            if (StaffState.isSelectionAction(action) == false) return;
            // Without a first corner there is no selection to adjust, so the packet is ignored.
            if (StaffState.hasCreatePos1(staff) == false) return;

            if (msg.adjustPos1) {
                StaffState.setCreatePos1(staff, msg.newPos);
            } else {
                CompoundTag tag = staff.m_41784_();
                tag.m_128405_("ChargeTargetX", msg.newPos.m_123341_());
                tag.m_128405_("ChargeTargetY", msg.newPos.m_123342_());
                tag.m_128405_("ChargeTargetZ", msg.newPos.m_123343_());
            }

            // Toggle dirty flag
            CompoundTag tag = staff.m_41784_();
            // Flipping instead of setting means the value differs after each accepted packet, so
            // the tag changes even when the position stays the same.
            tag.m_128379_("goeticlegacy-dirty", !tag.m_128471_("goeticlegacy-dirty"));
        });
        ctx.get().setPacketHandled(true);
    }
}
