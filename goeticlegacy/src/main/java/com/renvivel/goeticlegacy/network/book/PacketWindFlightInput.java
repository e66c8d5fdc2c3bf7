/*
 * Client-to-server message carrying one wind-flight input sample: the dimension, a token UUID, a
 * sequence number, and a WindFlightInput made of forward, strafe, jump and sneak. decode rejects
 * non-positive sequences. handle passes accepted samples for the sending player to
 * WindFlightService.acceptInput on the main thread, and drops anything that is not server-bound or
 * has no sender.
 */
package com.renvivel.goeticlegacy.network.book;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightInput;
import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketWindFlightInput(
        ResourceLocation dimension,
        UUID token,
        long sequence,
        WindFlightInput input) {

    public static void encode(PacketWindFlightInput packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.token);
        buffer.writeLong(packet.sequence);
        // forward and strafe each take one byte on the wire and come back from readByte in the
        // range -128..127. decode reads them in this same order, followed by the two booleans.
        buffer.writeByte(packet.input.forward());
        buffer.writeByte(packet.input.strafe());
        buffer.writeBoolean(packet.input.jump());
        buffer.writeBoolean(packet.input.sneak());
    }

    public static PacketWindFlightInput decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        UUID token = buffer.m_130259_();
        long sequence = buffer.readLong();
        // A sequence of 0 or below throws before the input bytes are read, which rejects the
        // packet; 1 is the smallest value accepted.
        if (sequence <= 0) throw new IllegalArgumentException("Invalid wind flight sequence");
        WindFlightInput input = new WindFlightInput(
                buffer.readByte(),
                buffer.readByte(),
                buffer.readBoolean(),
                buffer.readBoolean());
        return new PacketWindFlightInput(dimension, token, sequence, input);
    }

    public static void handle(
            PacketWindFlightInput packet,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER && player != null) {
            // The dimension, token and sequence go to acceptInput along with the input, so the
            // service can match the sample against the sender's flight.
            context.enqueueWork(() -> WindFlightService.acceptInput(
                    player,
                    packet.dimension,
                    packet.token,
                    packet.sequence,
                    packet.input));
        }
        context.setPacketHandled(true);
    }
}
