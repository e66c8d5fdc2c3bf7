/*
 * Carries a speech state made of a dimension, speaker and session UUIDs, a duration, an elapsed
 * count and an active flag. After range checks on the receiving side, the state is forwarded to a
 * speech client. Field order must match between encode and decode.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.client.book.GodfatherSpeechClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public record PacketGodfatherSpeech(
        ResourceLocation dimension,
        UUID speaker,
        UUID session,
        int duration,
        int elapsed,
        boolean active
) {
    public static void encode(PacketGodfatherSpeech packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.speaker);
        buffer.m_130077_(packet.session);
        buffer.m_130130_(packet.duration);
        buffer.m_130130_(packet.elapsed);
        buffer.writeBoolean(packet.active);
    }

    public static PacketGodfatherSpeech decode(FriendlyByteBuf buffer) {
        return new PacketGodfatherSpeech(
                buffer.m_130281_(),
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean()
        );
    }

    public static void handle(PacketGodfatherSpeech packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Out-of-range values are dropped but still marked handled. Duration must be 1..72000 and
        // elapsed 0..duration, so duration 100 with elapsed 150 is ignored, while elapsed 100 is
        // accepted.
        if (packet.duration > 0
                && packet.duration <= 72000
                && packet.elapsed >= 0
                && packet.elapsed <= packet.duration) {
            context.enqueueWork(() -> {
                // The dist is checked inside the queued task, so the client receiver only runs on
                // a client dist.
                if (FMLEnvironment.dist.isClient()) {
                    GodfatherSpeechClient.receive(packet);
                }
            });
        }
        context.setPacketHandled(true);
    }
}
