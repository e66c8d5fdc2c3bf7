/*
 * Server-to-client update of a player's design capture selection: whether it is active, its anchor
 * and an optional first corner. The handler passes the three values to the client utility only
 * when running on the client dist.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PacketDesignCaptureSelection(
        boolean active,
        BlockPos anchor,
        @Nullable BlockPos first) {

    public static void encode(PacketDesignCaptureSelection packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.m_130064_(packet.anchor);
        // The first corner is optional, so a presence flag precedes it. Decode reads the active
        // flag and the anchor before this flag to keep the same order.
        buffer.writeBoolean(packet.first != null);
        if (packet.first != null) {
            buffer.m_130064_(packet.first);
        }
    }

    public static PacketDesignCaptureSelection decode(FriendlyByteBuf buffer) {
        boolean active = buffer.readBoolean();
        BlockPos anchor = buffer.m_130135_();
        return new PacketDesignCaptureSelection(active, anchor,
                buffer.readBoolean() ? buffer.m_130135_() : null);
    }

    public static void handle(PacketDesignCaptureSelection packet,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier is the form DistExecutor expects; the inner lambda runs only on the
        // client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDistUtil.designCaptureSelection(
                        packet.active, packet.anchor, packet.first)));
        context.setPacketHandled(true);
    }
}
