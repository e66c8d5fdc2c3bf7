/*
 * Sends the state of a stellar charge cast (owner, dimension, start, timing, yaw, projectile id
 * and stopped flag) to the client. handle ignores packets that did not arrive client-bound. It
 * forwards the decoded values to ClientDistUtil.stellarChargeState on the main thread without
 * range checks.
 */
package com.renvivel.goeticlegacy.network.axis;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketStellarCharge(ResourceLocation dimension, UUID owner, long started, int castTicks,
        int durationTicks, float yaw, int projectileId, boolean stopped) {

    /**
     * The write order and types must match decode. Two values use the m_130130_ writer, while
     * projectileId uses a plain writeInt, so changing one side alone shifts every field after it.
     */
    public static void encode(PacketStellarCharge p, FriendlyByteBuf b) {
        b.m_130085_(p.dimension); b.m_130077_(p.owner); b.writeLong(p.started);
        b.m_130130_(p.castTicks); b.m_130130_(p.durationTicks); b.writeFloat(p.yaw);
        b.writeInt(p.projectileId); b.writeBoolean(p.stopped);
    }
    public static PacketStellarCharge decode(FriendlyByteBuf b) {
        return new PacketStellarCharge(b.m_130281_(), b.m_130259_(), b.readLong(),
                b.m_130242_(), b.m_130242_(), b.readFloat(), b.readInt(), b.readBoolean());
    }
    public static void handle(PacketStellarCharge p, Supplier<NetworkEvent.Context> supplier) {
        var c = supplier.get();
        // Packets in any other direction return here without being marked handled or queued.
        if (c.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        c.enqueueWork(() -> { if (FMLEnvironment.dist.isClient()) ClientDistUtil.stellarChargeState(p); });
        c.setPacketHandled(true);
    }
}
