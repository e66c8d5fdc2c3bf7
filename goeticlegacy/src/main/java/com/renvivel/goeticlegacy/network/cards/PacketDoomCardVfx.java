/*
 * Carries one Doom Card VFX anchor from server to client: the record validates its fields on
 * construction, writes and reads them in a fixed order, and on the client hands them to
 * ClientDistUtil.doomCardVfx on the main thread. Because decode builds the record through the same
 * validating constructor, a packet with bad values throws while decoding.
 */
package com.renvivel.goeticlegacy.network.cards;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-bound projection of one Doom Card VFX anchor.
 */
public record PacketDoomCardVfx(boolean release, UUID playerId, ResourceLocation dimension,
        Vec3 targetPos, float targetWidth, float targetHeight, int tier, boolean offhand,
        long startedAt) {
    public PacketDoomCardVfx {
        // Reject malformed packets before they reach renderer sizing.
        if (playerId == null || dimension == null || !isValidPosition(targetPos)
                || !Float.isFinite(targetWidth)
                || targetWidth <= 0.0F || targetWidth > 64.0F
                || !Float.isFinite(targetHeight)
                || targetHeight <= 0.0F || targetHeight > 64.0F
                || tier < 1 || tier > 10) {
            // Width and height must be finite and in (0, 64], tier must be in 1..10 and the
            // position must pass isValidPosition. For example, width 0 or tier 11 throws.
            throw new IllegalArgumentException("Invalid Doom Card VFX projection");
        }
    }

    /**
     * The write order is the wire format and must mirror decode: release flag, UUID, dimension id,
     * x/y/z doubles, width, height, tier as a var-int, offhand flag, start time.
     */
    public static void encode(PacketDoomCardVfx packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.release);
        buf.m_130077_(packet.playerId);
        buf.m_130085_(packet.dimension);
        buf.writeDouble(packet.targetPos.f_82479_);
        buf.writeDouble(packet.targetPos.f_82480_);
        buf.writeDouble(packet.targetPos.f_82481_);
        buf.writeFloat(packet.targetWidth);
        buf.writeFloat(packet.targetHeight);
        buf.m_130130_(packet.tier);
        buf.writeBoolean(packet.offhand);
        buf.writeLong(packet.startedAt);
    }

    public static PacketDoomCardVfx decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads follow encode's order
        // exactly.
        return new PacketDoomCardVfx(
                buf.readBoolean(), buf.m_130259_(), buf.m_130281_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.readBoolean(), buf.readLong());
    }

    public static void handle(PacketDoomCardVfx packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // A packet arriving in any other direction is marked handled and dropped without running
        // work.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }

        context.enqueueWork(() -> {
            // On a non-client dist the queued work does nothing, so the client dispatch only runs
            // on a physical client.
            if (!FMLEnvironment.dist.isClient()) {
                return;
            }
            ClientDistUtil.doomCardVfx(packet);
        });
        context.setPacketHandled(true);
    }

    /**
     * Fails on null, NaN or infinite coordinates, or on any axis whose absolute value is above
     * 3.2E07; the bound is inclusive, so exactly 3.2E07 passes.
     */
    public static boolean isValidPosition(Vec3 position) {
        return position != null
                && Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_)
                && Math.abs(position.f_82479_) <= 3.2E07
                && Math.abs(position.f_82480_) <= 3.2E07
                && Math.abs(position.f_82481_) <= 3.2E07;
    }
}
