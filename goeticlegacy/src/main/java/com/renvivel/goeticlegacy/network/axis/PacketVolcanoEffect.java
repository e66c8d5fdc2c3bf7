/*
 * Sends one volcano effect event to the client: a role and kind code, a ground shell flag, and
 * position, normal and velocity vectors, tagged with a dimension, id and tick. The compact
 * constructor limits role and kind, and the vector reader refuses non-finite coordinates. A
 * malformed packet therefore throws during decode instead of reaching
 * ClientDistUtil.volcanoEffect.
 */
package com.renvivel.goeticlegacy.network.axis;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketVolcanoEffect(ResourceLocation dimension, UUID id, long tick, int role, int kind, boolean groundShell,
        Vec3 position, Vec3 normal, Vec3 velocity) {

    /**
     * This check runs both when the sender builds the packet and when decode rebuilds it, so role
     * must be 1 to 3 and kind 0 to 4 on both sides.
     */
    public PacketVolcanoEffect {
        if (role < 1 || role > 3 || kind < 0 || kind > 4) throw new IllegalArgumentException("Invalid volcano event");
    }
    public static void encode(PacketVolcanoEffect packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension); buffer.m_130077_(packet.id); buffer.writeLong(packet.tick);
        // role and kind are written as single bytes and read back unsigned, giving 0 to 255. For
        // example, a kind byte of 5 decodes and then fails the constructor check.
        buffer.writeByte(packet.role); buffer.writeByte(packet.kind); buffer.writeBoolean(packet.groundShell);
        vector(buffer, packet.position); vector(buffer, packet.normal); vector(buffer, packet.velocity);
    }

    public static PacketVolcanoEffect decode(FriendlyByteBuf buffer) {
        return new PacketVolcanoEffect(buffer.m_130281_(), buffer.m_130259_(), buffer.readLong(),
                buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readBoolean(), vector(buffer),
                vector(buffer), vector(buffer));
    }

    /**
     * Overloaded with the reader below: this version writes three doubles, and the other reads
     * them back in the same order.
     */
    private static void vector(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_); buffer.writeDouble(vector.f_82480_); buffer.writeDouble(vector.f_82481_);
    }
    private static Vec3 vector(FriendlyByteBuf buffer) {
        double x = buffer.readDouble(), y = buffer.readDouble(), z = buffer.readDouble();
        // NaN or infinite values are refused only when reading, so a non-finite vector encodes but
        // fails decode on the client.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("Non-finite volcano vector");
        return new Vec3(x, y, z);
    }

    public static void handle(PacketVolcanoEffect packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        // The dist check keeps ClientDistUtil from being called outside the client, even though
        // the direction check has already passed.
        context.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.volcanoEffect(packet); });
        context.setPacketHandled(true);
    }
}
