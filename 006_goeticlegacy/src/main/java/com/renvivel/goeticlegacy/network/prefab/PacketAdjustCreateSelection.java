/*
 * Server-side handler that moves one corner of a held VoidShapingStaff's create selection to a
 * position chosen by the client. encode writes the flag and then the position, and decode reads
 * them back in the same order, so the two methods must stay in step. handle runs on the server
 * work queue and only applies the move when the blueprint action is 3 or 4 and a first corner
 * already exists. The first corner is stored through StaffState, while the second is written
 * directly onto the stack as three ChargeTarget integer tags.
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
    /**
     * True moves the first corner and false moves the second; no other selection value can be
     * changed through this packet.
     */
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

            // The staff may be in either held stack, so the second stack is tried when the first
            // is not a staff, and the packet is dropped silently when neither is.
            ItemStack staff = player.m_21205_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                staff = player.m_21206_();
                if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;
            }

            // Only blueprint actions 3 and 4 allow dragging pos1 or pos2
            byte action = StaffState.getBlueprintAction(staff);
            if (action != 3 && action != 4) return;

            // Adjusting requires an active selection (pos1 set)
            if (!StaffState.hasCreatePos1(staff)) return;

            if (msg.adjustPos1) {
                StaffState.setCreatePos1(staff, msg.newPos);
            } else {
                // Stash adjusted pos2 in NBT
                net.minecraft.nbt.CompoundTag tag = staff.m_41784_();
                // Each coordinate gets its own int entry, so every write fully replaces any second
                // corner stored earlier.
                tag.m_128405_("ChargeTargetX", msg.newPos.m_123341_());
                tag.m_128405_("ChargeTargetY", msg.newPos.m_123342_());
                tag.m_128405_("ChargeTargetZ", msg.newPos.m_123343_());
            }

            net.minecraft.nbt.CompoundTag staffTag = staff.m_41784_();
            // Inverting the flag instead of setting it to true makes the stored value differ after
            // every edit, so the tag changes even when the new position equals the old one.
            staffTag.m_128379_("goeticlegacy-dirty", !staffTag.m_128471_("goeticlegacy-dirty"));
        });
        // The packet is marked handled at once, while the queued work runs later on the main
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
