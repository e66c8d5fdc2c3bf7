/*
 * Carries a player's UUID, dimension and a small progress state to clients: an apple reward count
 * and two flags. Clients pass it to a client helper on the main thread. encode and decode keep one
 * field order.
 */
package com.renvivel.goeticlegacy.network.item;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketSlotConsumableProgress(
        UUID playerId,
        ResourceLocation dimension,
        int appleRewards,
        boolean tearsUsed,
        boolean bookRead
) {
    public static void encode(PacketSlotConsumableProgress packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        buffer.m_130085_(packet.dimension);
        // The count is masked to 0..7 on both sides, so larger values wrap: 9 is sent as 9 & 7 =
        // 1, and 8 arrives as 0.
        buffer.writeByte(packet.appleRewards & 0x07);
        buffer.writeBoolean(packet.tearsUsed);
        buffer.writeBoolean(packet.bookRead);
    }

    public static PacketSlotConsumableProgress decode(FriendlyByteBuf buffer) {
        return new PacketSlotConsumableProgress(
                buffer.m_130259_(),
                buffer.m_130281_(),
                buffer.readUnsignedByte() & 0x07,
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    public static void handle(PacketSlotConsumableProgress packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Server-bound copies are consumed without action. The nested supplier keeps the client
        // helper off non-client dists.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ClientDistUtil.slotConsumableProgress(packet)
            ));
        }
        context.setPacketHandled(true);
    }
}
