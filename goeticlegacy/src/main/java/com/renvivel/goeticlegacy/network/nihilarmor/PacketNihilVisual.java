/*
 * Sends non-spatial Nihil visual state for one entity to the client: a mark duration in ticks and
 * an evade flag. The explicit canonical constructor bounds the tick count. Since decode goes
 * through it, out-of-range received values throw while decoding. handle forwards client-bound
 * packets to ClientDistUtil on the main thread.
 */
package com.renvivel.goeticlegacy.network.nihilarmor;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Transfers non-spatial Nihil visual feedback for an entity. */
public record PacketNihilVisual(ResourceLocation dimension, int entityId, UUID entityUuid,
        int markedTicks, boolean evade) {
    public PacketNihilVisual(ResourceLocation dimension, int entityId, UUID entityUuid, int markedTicks,
            boolean evade) {
        // Valid range is 0..600 inclusive. Example: 600 is accepted and 601 or -1 throws.
        if (markedTicks < 0 || markedTicks > 600)
            throw new IllegalArgumentException("Void projection duration outside 0..600");
        this.dimension = dimension;
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.markedTicks = markedTicks;
        this.evade = evade;
    }

    public static void encode(PacketNihilVisual p, FriendlyByteBuf buffer) {
        buffer.m_130085_(p.dimension);
        buffer.m_130130_(p.entityId);
        buffer.m_130077_(p.entityUuid);
        buffer.m_130130_(p.markedTicks);
        buffer.writeBoolean(p.evade);
    }

    public static PacketNihilVisual decode(FriendlyByteBuf buffer) {
        // The read order mirrors encode: dimension, entity id, UUID, marked ticks, evade.
        return new PacketNihilVisual(buffer.m_130281_(), buffer.m_130242_(),
                buffer.m_130259_(), buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(PacketNihilVisual p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Packets not bound for the client return early and are not marked handled.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        ctx.enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient())
                ClientDistUtil.nihilVisual(p);
        });
        ctx.setPacketHandled(true);
    }
}
