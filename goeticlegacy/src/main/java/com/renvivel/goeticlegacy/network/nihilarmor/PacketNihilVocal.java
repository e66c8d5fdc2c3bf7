/*
 * Transmits an entity-tied sound without a position to the client, carrying its dimension, entity,
 * sound id, category, volume, pitch and seed. The compact constructor rejects nulls and
 * out-of-range volume or pitch, and decode goes through it, so bad input fails on receipt. handle
 * posts a NihilVocalEvent on the Forge event bus for listeners to act on.
 */
package com.renvivel.goeticlegacy.network.nihilarmor;

import com.renvivel.goeticlegacy.api.event.NihilVocalEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketNihilVocal(ResourceLocation dimension, int entityId, UUID entityUuid,
        ResourceLocation sound, SoundSource category, float volume, float pitch, long seed) {
    public PacketNihilVocal {
        // Volume must be finite and in 0..16, and pitch finite and in (0, 8]. Example: volume 16.5
        // or pitch 0 throws, while volume 0 passes.
        if (dimension == null || entityUuid == null || sound == null || category == null
                || !Float.isFinite(volume) || volume < 0 || volume > 16
                || !Float.isFinite(pitch) || pitch <= 0 || pitch > 8)
            throw new IllegalArgumentException("Invalid Void vocal receipt");
    }

    public static void encode(PacketNihilVocal packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.m_130085_(packet.sound);
        buffer.m_130068_(packet.category);
        buffer.writeFloat(packet.volume);
        buffer.writeFloat(packet.pitch);
        buffer.writeLong(packet.seed);
    }

    public static PacketNihilVocal decode(FriendlyByteBuf buffer) {
        // Reads in encode order. The category enum is rebuilt from SoundSource.class.
        return new PacketNihilVocal(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(),
                buffer.m_130281_(), buffer.m_130066_(SoundSource.class), buffer.readFloat(),
                buffer.readFloat(), buffer.readLong());
    }

    public static void handle(PacketNihilVocal packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        // Posts on the main thread through enqueueWork, with no dist check. Handling is left to
        // subscribers.
        ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new NihilVocalEvent(packet)));
        ctx.setPacketHandled(true);
    }
}
