/*
 * Server-to-client description of a soul deflection. It carries the dimension, the entity's int id
 * and UUID, owner and target ids, and three vectors for position, velocity and power. Each vector
 * is stored as three doubles by write and rebuilt by read, and handle forwards client-bound
 * packets to ClientDistUtil.lanternSoulDeflection on the main thread.
 */
package com.renvivel.goeticlegacy.network.lantern;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketLanternSoulDeflection(ResourceLocation dimension, int entityId, UUID entityUuid, int ownerId, int targetId, Vec3 position, Vec3 velocity, Vec3 power) {
    public static void encode(final PacketLanternSoulDeflection packet, final FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension); buffer.m_130130_(packet.entityId); buffer.m_130077_(packet.entityUuid);
        buffer.m_130130_(packet.ownerId); buffer.m_130130_(packet.targetId);
        write(buffer, packet.position); write(buffer, packet.velocity); write(buffer, packet.power);
    }
    public static PacketLanternSoulDeflection decode(final FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so this call reads fields in the order encode
        // wrote them, and the three read calls yield position, velocity and power in turn.
        return new PacketLanternSoulDeflection(buffer.m_130281_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_(), read(buffer), read(buffer), read(buffer));
    }
    private static void write(final FriendlyByteBuf buffer, final Vec3 vector) { buffer.writeDouble(vector.f_82479_); buffer.writeDouble(vector.f_82480_); buffer.writeDouble(vector.f_82481_); }
    private static Vec3 read(final FriendlyByteBuf buffer) {
        final double x = buffer.readDouble(), y = buffer.readDouble(), z = buffer.readDouble();
        // A single NaN or infinite component rejects the whole packet during decode, so no Vec3 is
        // built from such values.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("Non-finite soul deflection vector");
        return new Vec3(x, y, z);
    }
    public static void handle(final PacketLanternSoulDeflection packet, final Supplier<NetworkEvent.Context> supplier) {
        final var context = supplier.get();
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        // The dist check keeps the client utility from running in a process that is not a client.
        context.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.lanternSoulDeflection(packet); });
        context.setPacketHandled(true);
    }
}
