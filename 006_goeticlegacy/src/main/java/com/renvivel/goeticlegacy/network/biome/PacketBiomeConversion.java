/*
 * Carries a block position and an integer radius to a client. There, `handle` triggers
 * ClientDistUtil's biome conversion effect on the main thread. `encode` and `decode` keep the
 * order position, then radius.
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
        buf.m_130064_(msg.center);
        buf.m_130130_(msg.radius);
    }

    public static PacketBiomeConversion decode(FriendlyByteBuf buf) {
        return new PacketBiomeConversion(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(PacketBiomeConversion msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Checking the distribution inside the queued task keeps the client utility from being
            // called on a dedicated server. There, the packet is marked handled and nothing else
            // happens.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.showBiomeConversionEffect(msg.center, msg.radius);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
