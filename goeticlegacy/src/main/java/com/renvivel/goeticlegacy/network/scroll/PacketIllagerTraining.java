/*
 * Carries a player UUID, a corrected flag and a list of up to 4096 resource ids from server to
 * client. The list is copied and capped in the constructor, and capped again in decode before
 * anything is allocated. handle passes the packet to ClientDistUtil only when it arrives in the
 * client direction on a client distribution, and otherwise just marks it handled.
 */
package com.renvivel.goeticlegacy.network.scroll;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record PacketIllagerTraining(UUID player, boolean corrected, List<ResourceLocation> trained) {
    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
     * the packet, and it throws on null elements.
     */
    public PacketIllagerTraining {
        trained = List.copyOf(trained);
        if (trained.size() > 4096) {
            throw new IllegalArgumentException("Training ledger too large");
        }
    }

    public static void encode(PacketIllagerTraining packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.player);
        buffer.writeBoolean(packet.corrected);
        // The count comes before the ids so decode knows how many strings to read, and each id is
        // written as its namespace:path text.
        buffer.m_130130_(packet.trained.size());
        for (ResourceLocation id : packet.trained) {
            buffer.m_130072_(id.toString(), 256);
        }
    }

    public static PacketIllagerTraining decode(FriendlyByteBuf buffer) {
        UUID player = buffer.m_130259_();
        boolean corrected = buffer.readBoolean();
        int count = buffer.m_130242_();
        // The count is checked before the ArrayList is sized, so a negative or huge count cannot
        // force a bad allocation.
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Invalid training count");
        }
        List<ResourceLocation> trained = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // A malformed id makes the ResourceLocation constructor throw, which fails decoding of
            // the whole packet.
            trained.add(new ResourceLocation(buffer.m_130136_(256)));
        }
        return new PacketIllagerTraining(player, corrected, trained);
    }

    public static void handle(PacketIllagerTraining packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets travelling in any other direction are marked handled without doing anything.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> {
                // The dist check keeps the client-only ClientDistUtil call from running on a
                // dedicated server.
                if (FMLEnvironment.dist.isClient()) {
                    ClientDistUtil.receiveIllagerTraining(packet);
                }
            });
        }
        context.setPacketHandled(true);
    }
}
