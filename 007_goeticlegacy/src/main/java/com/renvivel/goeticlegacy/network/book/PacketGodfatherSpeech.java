/*
 * Carries a speech timing update (dimension, speaker, session, duration, elapsed, active flag) to
 * the client. encode and decode must keep the same field order, and handle drops out-of-range
 * timings before queueing the client-side display on the main thread.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public record PacketGodfatherSpeech(ResourceLocation dimension, UUID speaker, UUID session, int duration, int elapsed,
        boolean active) {
    public static void encode(PacketGodfatherSpeech packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.speaker);
        buffer.m_130077_(packet.session);
        buffer.m_130130_(packet.duration);
        buffer.m_130130_(packet.elapsed);
        buffer.writeBoolean(packet.active);
    }

    public static PacketGodfatherSpeech decode(FriendlyByteBuf buffer) {
        return new PacketGodfatherSpeech(buffer.m_130281_(), buffer.m_130259_(), buffer.m_130259_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(PacketGodfatherSpeech packet, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // Accepts only 1 ≤ duration ≤ 72,000 and 0 ≤ elapsed ≤ duration; for example, duration 200
        // with elapsed 250 is ignored but still marked handled.
        if (packet.duration > 0 && packet.duration <= 72_000 && packet.elapsed >= 0 && packet.elapsed <= packet.duration) {
            context.enqueueWork(() -> {
                // The dist check keeps ClientDistUtil from being called on a dedicated server.
                if (FMLEnvironment.dist.isClient()) ClientDistUtil.receiveGodfatherSpeech(packet);
            });
        }
        context.setPacketHandled(true);
    }
}
