/*
 * Server-to-client request for a short Void projection on one entity, carrying markedTicks and an
 * evade flag; handle forwards the record to ClientDistUtil.voidVisual on a client, after rejecting
 * any other direction.
 */
package com.renvivel.goeticlegacy.network.voidarmor;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * 短暫虛空投影。markedTicks 只接受 0 到 600 tick。
 */
public record PacketVoidVisual(ResourceLocation dimension, int entityId, UUID entityUuid, int markedTicks, boolean evade) {

    /**
     * Checked on construction and therefore also on decode: markedTicks 0 and 600 pass, while 601
     * or -1 throws before handle is reached.
     */
    public PacketVoidVisual {
        if (markedTicks < 0 || markedTicks > 600) {
            throw new IllegalArgumentException("Void projection duration outside 0..600");
        }
    }

    public static void encode(PacketVoidVisual msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.entityId);
        buf.m_130077_(msg.entityUuid);
        buf.m_130130_(msg.markedTicks);
        // evade is the last field both written and read; a new field must be added at the same
        // position in encode and decode.
        buf.writeBoolean(msg.evade);
    }

    public static PacketVoidVisual decode(FriendlyByteBuf buf) {
        return new PacketVoidVisual(buf.m_130281_(), buf.m_130242_(), buf.m_130259_(),
            buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(PacketVoidVisual msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // A copy sent to the server returns without being marked handled.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        ctx.enqueueWork(() -> {
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.voidVisual(msg);
            }
        });
        ctx.setPacketHandled(true);
    }
}
