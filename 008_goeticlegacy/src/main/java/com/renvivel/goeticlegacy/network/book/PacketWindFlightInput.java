/*
 * Serialises a flight-input message made of a dimension id, a UUID token, a sequence number, two
 * byte-sized axis values and two flags, and rebuilds it on the receiving side. The buffer carries
 * no tags, so encode and decode must keep the same field order. decode rejects any sequence below
 * one by throwing.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightInput;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record PacketWindFlightInput(
        ResourceLocation dimension,
        UUID token,
        long sequence,
        WindFlightInput input
) {
    public static void encode(PacketWindFlightInput packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.token);
        buffer.writeLong(packet.sequence);
        // writeByte keeps only the low eight bits, and decode reads them back with sign extension,
        // so each axis survives the round trip only within -128..127; for example, 200 would
        // arrive as -56.
        buffer.writeByte(packet.input.forward());
        buffer.writeByte(packet.input.strafe());
        buffer.writeBoolean(packet.input.jump());
        buffer.writeBoolean(packet.input.sneak());
    }

    public static PacketWindFlightInput decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        UUID token = buffer.m_130259_();
        long sequence = buffer.readLong();
        if (sequence <= 0) {
            throw new IllegalArgumentException("Invalid wind flight sequence");
        }
        WindFlightInput input = new WindFlightInput(
                buffer.readByte(),
                buffer.readByte(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
        return new PacketWindFlightInput(dimension, token, sequence, input);
    }

    public static void handle(PacketWindFlightInput packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.setPacketHandled(true);
    }
}
