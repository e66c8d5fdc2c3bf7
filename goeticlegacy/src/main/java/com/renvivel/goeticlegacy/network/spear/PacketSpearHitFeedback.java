package com.renvivel.goeticlegacy.network.spear;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C packet — triggers the spear hit feedback for the given attacker entity on the client.
 *
 * The work is delegated to a client-side utility.
 */
public class PacketSpearHitFeedback {

    private final int attackerId;

    public PacketSpearHitFeedback(int attackerId) {
        this.attackerId = attackerId;
    }

    public static void encode(PacketSpearHitFeedback msg, FriendlyByteBuf buf) {
        // One int written here, one read in decode; the two must stay symmetric.
        buf.m_130130_(msg.attackerId);
    }

    public static PacketSpearHitFeedback decode(FriendlyByteBuf buf) {
        return new PacketSpearHitFeedback(buf.m_130242_());
    }

    public static void handle(PacketSpearHitFeedback msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread via enqueueWork; the packet is marked handled whether or not
        // feedback plays.
        ctx.get().enqueueWork(() ->
                ClientDistUtil.spearHitFeedback(msg.attackerId)
        );
        ctx.get().setPacketHandled(true);
    }
}
