/*
 * Carries a meteor impact from the server to the client. It holds the dimension, an id, a tick,
 * the position, surface-normal and velocity vectors, whether a block was hit, a tier from 0 to 2
 * and a radius. On the client, handle passes the packet to ClientDistUtil.meteorImpact on the main
 * thread.
 */
package com.renvivel.goeticlegacy.network.meteor;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketMeteorImpact(ResourceLocation dimension, UUID id, long tick, Vec3 position, Vec3 normal, Vec3 velocity, boolean block, int tier, float radius) {
    /**
     * Tier is checked in the canonical constructor, so a tier outside 0 to 2 throws both when the
     * server builds the packet and when decode rebuilds it.
     */
    public PacketMeteorImpact(ResourceLocation dimension, UUID id, long tick, Vec3 position, Vec3 normal, Vec3 velocity,
                              boolean block, int tier, float radius) {
        if (tier < 0 || tier > 2) throw new IllegalArgumentException("Invalid meteor tier");
        this.dimension = dimension;
        this.id = id;
        this.tick = tick;
        this.position = position;
        this.normal = normal;
        this.velocity = velocity;
        this.block = block;
        this.tier = tier;
        this.radius = radius;
    }

    public static void encode(PacketMeteorImpact p, FriendlyByteBuf b) {
        b.m_130085_(p.dimension);
        b.m_130077_(p.id);
        b.writeLong(p.tick);
        vec(b, p.position);
        vec(b, p.normal);
        vec(b, p.velocity);
        b.writeBoolean(p.block);
        // Tier is written as one byte and read back unsigned, which holds 0 to 2 without loss.
        b.writeByte(p.tier);
        b.writeFloat(p.radius);
    }

    public static PacketMeteorImpact decode(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the three vec reads give position, normal and
        // velocity in the order encode wrote them.
        return new PacketMeteorImpact(b.m_130281_(), b.m_130259_(), b.readLong(), vec(b), vec(b), vec(b), b.readBoolean(), b.readUnsignedByte(), b.readFloat());
    }

    private static void vec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_);
        b.writeDouble(v.f_82480_);
        b.writeDouble(v.f_82481_);
    }

    /**
     * Rejects NaN or infinite components, and this check applies to all three vectors read, not
     * only the position.
     */
    private static Vec3 vec(FriendlyByteBuf b) {
        double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Non-finite meteor position");
        }
        return new Vec3(x, y, z);
    }

    public static void handle(PacketMeteorImpact p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Packets arriving in any other direction are ignored and are not marked handled.
        if (c.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        c.enqueueWork(() -> {
            // The dist check keeps the client-only call from running on a dedicated server.
            if (FMLEnvironment.dist.isClient()) ClientDistUtil.meteorImpact(p);
        });
        c.setPacketHandled(true);
    }
}
