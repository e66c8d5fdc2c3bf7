/*
 * Server-to-client snapshot of one player's Gale's Wake combat state in a dimension, tagged with
 * revision and serial counters and the last input sequence. The client handler passes the whole
 * record on the main thread to ClientDistUtil.galesWakeState. encode writes the fourteen
 * components in declaration order, and decode reads them back in the same order into the record
 * constructor, which assigns them by position. Adding or moving a field therefore means changing
 * all three together.
 */
package com.renvivel.goeticlegacy.network.galeswake;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record PacketGalesWakeState(ResourceLocation dimension, UUID player, long revision, long serial, int inputSequence,
                                   long serverTick, int stage, double start, double duration, int nextStage, double lastEnd,
                                   boolean attempted, boolean cancelled, boolean held) {

    public static void encode(PacketGalesWakeState packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.player);
        buffer.writeLong(packet.revision);
        buffer.writeLong(packet.serial);
        // inputSequence and nextStage use a different write call from stage, which uses writeInt,
        // so decode must pair each field with its matching read: m_130242_ for these two and
        // readInt for stage.
        buffer.m_130130_(packet.inputSequence);
        buffer.writeLong(packet.serverTick);
        buffer.writeInt(packet.stage);
        buffer.writeDouble(packet.start);
        buffer.writeDouble(packet.duration);
        buffer.m_130130_(packet.nextStage);
        buffer.writeDouble(packet.lastEnd);
        buffer.writeBoolean(packet.attempted);
        buffer.writeBoolean(packet.cancelled);
        buffer.writeBoolean(packet.held);
    }

    public static PacketGalesWakeState decode(FriendlyByteBuf buffer) {
        return new PacketGalesWakeState(buffer.m_130281_(), buffer.m_130259_(), buffer.readLong(), buffer.readLong(),
                buffer.m_130242_(), buffer.readLong(), buffer.readInt(), buffer.readDouble(), buffer.readDouble(),
                buffer.m_130242_(), buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(PacketGalesWakeState packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientDistUtil.galesWakeState(packet));
        context.setPacketHandled(true);
    }
}
