/*
 * Tells the client to play the biome conversion effect around a block position with a given
 * radius. The client handler passes both values to ClientDistUtil on the main thread, and only on
 * the client dist.
 */
package com.renvivel.goeticlegacy.network.biome;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public class PacketBiomeConversion {

    private final BlockPos center;
    private final int radius;

    public PacketBiomeConversion(BlockPos center, int radius) {
        this.center = center;
        this.radius = radius;
    }

    public static void encode(PacketBiomeConversion msg, FriendlyByteBuf buf) {
        // Position first, then radius; decode reads them back in this same order.
        buf.m_130064_(msg.center);
        buf.m_130130_(msg.radius);
    }

    public static PacketBiomeConversion decode(FriendlyByteBuf buf) {
        return new PacketBiomeConversion(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(PacketBiomeConversion msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Keeps client-only effect code from being reached on a dedicated server.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.showBiomeConversionEffect(msg.center, msg.radius);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
