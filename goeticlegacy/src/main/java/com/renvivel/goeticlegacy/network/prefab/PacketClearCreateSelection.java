/*
 * Server handler that clears both corners of the create selection on a held VoidShapingStaff. The
 * first corner is cleared through StaffState, and the second by removing the three ChargeTarget
 * integer keys that the adjust-selection packet writes. The packet has no payload.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class PacketClearCreateSelection {
    public static void encode(PacketClearCreateSelection msg, FriendlyByteBuf buf) {}

    public static PacketClearCreateSelection decode(FriendlyByteBuf buf) {
        return new PacketClearCreateSelection();
    }

    public static void handle(PacketClearCreateSelection msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ItemStack staff = player.m_21205_();
            if (!(staff.m_41720_() instanceof VoidShapingStaff)) {
                staff = player.m_21206_();
                if (!(staff.m_41720_() instanceof VoidShapingStaff)) return;
            }

            // Clear pos1 and pos2
            StaffState.clearCreatePos1(staff);
            // This accessor can return null, so the key removals are skipped when the stack has no
            // tag at all.
            net.minecraft.nbt.CompoundTag tag = staff.m_41783_();
            if (tag != null) {
                tag.m_128473_("ChargeTargetX");
                tag.m_128473_("ChargeTargetY");
                tag.m_128473_("ChargeTargetZ");
            }

            // The flag is flipped even when no selection existed, so the staff's tag changes on
            // every clear request.
            net.minecraft.nbt.CompoundTag staffTag = staff.m_41784_();
            staffTag.m_128379_("goeticlegacy-dirty", !staffTag.m_128471_("goeticlegacy-dirty"));
        });
        ctx.get().setPacketHandled(true);
    }
}
