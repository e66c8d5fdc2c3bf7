/*
 * Server-to-client notice of a missed attack on an entity named by dimension, numeric id and UUID.
 * encode and decode use the same field order; handle accepts only the server-to-client direction
 * and, on a client, passes the record to ClientDistUtil.voidAttackFailure on the main thread.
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
 * 擊空通知，只在 client 端處理。
 */
public record PacketVoidAttackFailure(ResourceLocation dimension, int entityId, UUID entityUuid) {

    public static void encode(PacketVoidAttackFailure msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.entityId);
        buf.m_130077_(msg.entityUuid);
    }

    public static PacketVoidAttackFailure decode(FriendlyByteBuf buf) {
        return new PacketVoidAttackFailure(buf.m_130281_(), buf.m_130242_(), buf.m_130259_());
    }

    public static void handle(PacketVoidAttackFailure msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // A copy arriving at the server returns before setPacketHandled, so it is not marked
        // handled.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT)
            return;
        ctx.enqueueWork(() -> {
            // FMLEnvironment.dist is the physical side, so on a dedicated server the client
            // utility is not called.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.voidAttackFailure(msg);
            }
        });
        ctx.setPacketHandled(true);
    }
}
