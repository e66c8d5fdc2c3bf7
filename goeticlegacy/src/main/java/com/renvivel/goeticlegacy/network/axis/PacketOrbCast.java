/*
 * Sends the state of an orb cast from the server to the client. This covers the owner, dimension,
 * session, revision, hand, focus, timing and phase. handle drops packets that did not arrive
 * client-bound, checks the values with valid(), and only then passes the packet to
 * ClientDistUtil.orbCastState.
 */
package com.renvivel.goeticlegacy.network.axis;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketOrbCast(ResourceLocation dimension, UUID owner, long session, int revision,
        InteractionHand hand, ResourceLocation focus, int age, int duration, int chargeTicks, int phase) {

    /**
     * These are the phase codes that valid() accepts, from CHARGE (0) up to FLASH (3).
     */
    public static final int CHARGE = 0, SUSTAIN = 1, DRAIN = 2, FLASH = 3;

    /**
     * Each field is written in record order, and decode reads them back in that same order. The
     * two ResourceLocation fields use the m_130085_/m_130281_ pair.
     */
    public static void encode(PacketOrbCast p, FriendlyByteBuf b) {
        b.m_130085_(p.dimension);
        b.m_130077_(p.owner);
        b.writeLong(p.session);
        b.m_130130_(p.revision);
        b.m_130068_(p.hand);
        b.m_130085_(p.focus);
        b.m_130130_(p.age);
        b.m_130130_(p.duration);
        b.m_130130_(p.chargeTicks);
        b.m_130130_(p.phase);
    }

    public static PacketOrbCast decode(FriendlyByteBuf b) {
        return new PacketOrbCast(b.m_130281_(), b.m_130259_(), b.readLong(), b.m_130242_(),
                b.m_130066_(InteractionHand.class), b.m_130281_(), b.m_130242_(), b.m_130242_(),
                b.m_130242_(), b.m_130242_());
    }

    /**
     * Timing is capped at 72000 ticks. chargeTicks may not exceed duration, so duration 100 with
     * chargeTicks 120 fails. session must be positive, so a session of 0 is rejected.
     */
    public boolean valid() {
        return session > 0 && revision >= 0 && age >= 0 && age <= 72000 && duration >= 0 && duration <= 72000
                && chargeTicks >= 0 && chargeTicks <= duration && phase >= CHARGE && phase <= FLASH;
    }

    public static void handle(PacketOrbCast p, Supplier<NetworkEvent.Context> supplier) {
        var c = supplier.get();
        // Because of the early return, a packet arriving in any other direction is never marked
        // handled.
        if (c.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        c.enqueueWork(() -> { if (p.valid() && FMLEnvironment.dist.isClient()) ClientDistUtil.orbCastState(p); });
        c.setPacketHandled(true);
    }
}
