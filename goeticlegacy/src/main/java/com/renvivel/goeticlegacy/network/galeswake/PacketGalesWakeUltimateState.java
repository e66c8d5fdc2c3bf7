/*
 * Server-to-client snapshot of one player's Gale's Wake ultimate. It holds the phase, the long
 * timestamps start, draw, cancelAt and cooldownEnd, and the center, eye and look vectors. The
 * client handler forwards the decoded record on the main thread to
 * ClientDistUtil.galesWakeUltimateState. Here serial comes before revision, the reverse of
 * PacketGalesWakeState, and decode follows this packet's own order.
 */
package com.renvivel.goeticlegacy.network.galeswake;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PacketGalesWakeUltimateState(ResourceLocation dimension, UUID player, long serial, long revision,
                                           int sequence, GalesWakeUltimateState.Phase phase, long start, long draw,
                                           long cancelAt, long cooldownEnd, Vec3 center, Vec3 eye, Vec3 look) {

    public static void encode(PacketGalesWakeUltimateState packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.player);
        buffer.writeLong(packet.serial);
        buffer.writeLong(packet.revision);
        buffer.m_130130_(packet.sequence);
        // The phase enum sits between sequence and the four timestamps, and decode reads it with
        // the Phase class at the same point.
        buffer.m_130068_(packet.phase);
        buffer.writeLong(packet.start);
        buffer.writeLong(packet.draw);
        buffer.writeLong(packet.cancelAt);
        buffer.writeLong(packet.cooldownEnd);
        // Writes x, y and z of center, eye and look in that order, nine doubles in all. decode
        // builds the three Vec3 values from consecutive reads, so this array order must match its
        // argument order. Each vector is dereferenced, so none may be null.
        for (Vec3 vector : new Vec3[]{packet.center, packet.eye, packet.look}) {
            buffer.writeDouble(vector.f_82479_);
            buffer.writeDouble(vector.f_82480_);
            buffer.writeDouble(vector.f_82481_);
        }
    }

    public static PacketGalesWakeUltimateState decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, which is what makes these chained
        // reads line up with the write order in encode.
        return new PacketGalesWakeUltimateState(buffer.m_130281_(), buffer.m_130259_(), buffer.readLong(),
                buffer.readLong(), buffer.m_130242_(), buffer.m_130066_(GalesWakeUltimateState.Phase.class),
                buffer.readLong(), buffer.readLong(), buffer.readLong(), buffer.readLong(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(PacketGalesWakeUltimateState packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientDistUtil.galesWakeUltimateState(packet));
        context.setPacketHandled(true);
    }
}
