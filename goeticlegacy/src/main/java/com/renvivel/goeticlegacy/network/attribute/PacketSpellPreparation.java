/*
 * Carries a hand, a spell class string, a tick count and a focus item stack. handle passes the
 * whole packet to ClientDistUtil.spellPreparation on the main thread, with no check of direction
 * or values.
 */
package com.renvivel.goeticlegacy.network.attribute;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PacketSpellPreparation(InteractionHand hand, String spellClass, int ticks, ItemStack focus) {


    /**
     * decode reads the fields back in the same order: the hand as an enum, then the string, the
     * int and the stack. Reordering either method breaks the other.
     */
    public static void encode(PacketSpellPreparation packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand);
        buffer.m_130070_(packet.spellClass);
        buffer.m_130130_(packet.ticks);
        buffer.m_130055_(packet.focus);
    }

    public static PacketSpellPreparation decode(FriendlyByteBuf buffer) {
        return new PacketSpellPreparation(buffer.m_130066_(InteractionHand.class), buffer.m_130277_(), buffer.m_130242_(),
                buffer.m_130267_());
    }

    public static void handle(PacketSpellPreparation packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientDistUtil.spellPreparation(packet));
        context.setPacketHandled(true);
    }

}
