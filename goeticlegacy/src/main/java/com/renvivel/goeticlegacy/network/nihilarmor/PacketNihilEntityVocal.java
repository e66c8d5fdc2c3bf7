/*
 * Transmits a positioned entity sound to the client, with its dimension, entity, world position,
 * sound id, category, volume, pitch, seed and a Kind tag. The compact constructor rejects null
 * fields and out-of-range numbers. decode rebuilds the position from three doubles and passes
 * through that constructor, so malformed input throws while decoding. handle posts a
 * NihilEntityVocalEvent on the Forge event bus rather than calling a client helper.
 */
package com.renvivel.goeticlegacy.network.nihilarmor;

import com.renvivel.goeticlegacy.api.event.NihilEntityVocalEvent;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketNihilEntityVocal(ResourceLocation dimension, int entityId, UUID entityUuid, Vec3 position,
        ResourceLocation sound, SoundSource category, float volume, float pitch, long seed, Kind kind) {
    /**
     * Tags which kind of vocal this is. It is written and read with the same enum class.
     */
    public enum Kind {
        DEATH,
        HURT,
        ANGER
    }

    public PacketNihilEntityVocal {
        // Each position component must be finite. f_82479_ and f_82481_ are capped at 3.2E7 in
        // magnitude and f_82480_ at 2.0E7. Volume must be in 0..16 and pitch in (0, 8]. Example:
        // pitch 0 throws, while volume 16 with pitch 8 passes.
        if (dimension == null || entityUuid == null || position == null || sound == null
                || category == null || kind == null || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_) || !Double.isFinite(position.f_82481_)
                || Math.abs(position.f_82479_) > 3.2E7 || Math.abs(position.f_82481_) > 3.2E7
                || Math.abs(position.f_82480_) > 2.0E7 || !Float.isFinite(volume) || volume < 0
                || volume > 16 || !Float.isFinite(pitch) || pitch <= 0 || pitch > 8)
            throw new IllegalArgumentException("Invalid positioned Void vocal");
    }

    public static void encode(PacketNihilEntityVocal packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        // The three position doubles go out in the order decode passes them to the Vec3
        // constructor.
        buffer.writeDouble(packet.position.f_82479_);
        buffer.writeDouble(packet.position.f_82480_);
        buffer.writeDouble(packet.position.f_82481_);
        buffer.m_130085_(packet.sound);
        buffer.m_130068_(packet.category);
        buffer.writeFloat(packet.volume);
        buffer.writeFloat(packet.pitch);
        buffer.writeLong(packet.seed);
        buffer.m_130068_(packet.kind);
    }

    public static PacketNihilEntityVocal decode(FriendlyByteBuf buffer) {
        // Reads back in encode order, ending with the Kind tag after the seed.
        return new PacketNihilEntityVocal(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130281_(), buffer.m_130066_(SoundSource.class),
                buffer.readFloat(), buffer.readFloat(), buffer.readLong(), buffer.m_130066_(Kind.class));
    }

    public static void handle(PacketNihilEntityVocal packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        // The event is posted on the main thread via enqueueWork, and listeners decide what to
        // play.
        ctx.enqueueWork(() -> MinecraftForge.EVENT_BUS.post(new NihilEntityVocalEvent(packet)));
        ctx.setPacketHandled(true);
    }
}
