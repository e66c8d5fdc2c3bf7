/*
 * Sends the golden scroll maximum to the client. encode and decode carry it as a single int.
 * handle enqueues work that drops values outside 0 to 19 or runs off the client, and otherwise
 * hands the packet to ClientDistUtil.goldenScrollRules.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends the golden scroll maximum to the client; values outside 0 to 19 are ignored.
 */
public record PacketGoldenScrollRules(int maximum) {

    public static void encode(PacketGoldenScrollRules packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.maximum);
    }

    public static PacketGoldenScrollRules decode(FriendlyByteBuf buf) {
        return new PacketGoldenScrollRules(buf.m_130242_());
    }

    public static void handle(PacketGoldenScrollRules packet, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            return;
        }
        ctx.enqueueWork(() -> {
            int limit = packet.maximum;
            if (limit < 0 || limit > 19 || !FMLEnvironment.dist.isClient()) {
                return;
            }
            ClientDistUtil.goldenScrollRules(packet);
        });
        // Reached only for client-bound packets, whether or not the maximum later passes its
        // check.
        ctx.setPacketHandled(true);
    }
}
