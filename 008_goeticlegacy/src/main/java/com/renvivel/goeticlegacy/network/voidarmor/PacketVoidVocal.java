/*
 * Server-to-client sound cue for one entity: dimension, id and UUID pick the entity, then a sound
 * id, SoundSource category, volume, pitch and seed. Instead of calling a client utility, handle
 * posts a VoidVocalEvent wrapping the record on the Forge event bus, so subscribers to that event
 * decide what to play.
 */
package com.renvivel.goeticlegacy.network.voidarmor;

import com.renvivel.goeticlegacy.api.event.VoidVocalEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** 虛空聲線，只在 client 端處理，交給 VoidVocalEvent。 */
public record PacketVoidVocal(
    ResourceLocation dimension,
    int entityId,
    UUID entityUuid,
    ResourceLocation sound,
    SoundSource category,
    float volume,
    float pitch,
    long seed
) {
    /**
     * Validation runs on construction and so on decode: null ids or category, NaN or infinite
     * floats, volume outside 0..16 and pitch not in (0, 8] all throw, e.g. pitch 0 fails while
     * pitch 8 and volume 16 pass.
     */
    public PacketVoidVocal {
        if (dimension == null || entityUuid == null || sound == null || category == null
            || !Float.isFinite(volume) || volume < 0 || volume > 16
            || !Float.isFinite(pitch) || pitch <= 0 || pitch > 8) {
            throw new IllegalArgumentException("Invalid Void vocal receipt");
        }
    }

    public static void encode(PacketVoidVocal packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.m_130085_(packet.sound);
        buffer.m_130068_(packet.category);
        buffer.writeFloat(packet.volume);
        buffer.writeFloat(packet.pitch);
        buffer.writeLong(packet.seed);
    }

    public static PacketVoidVocal decode(FriendlyByteBuf buffer) {
        return new PacketVoidVocal(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(),
            buffer.m_130281_(), buffer.m_130066_(SoundSource.class), buffer.readFloat(),
            buffer.readFloat(), buffer.readLong());
    }

    public static void handle(PacketVoidVocal packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        // There is no physical-side check as in the other Void packets; the event is posted on
        // whichever side processes this client-bound packet.
        context.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new VoidVocalEvent(packet)));
        context.setPacketHandled(true);
    }
}
