/*
 * Asks the client to rebuild the prefab sections of one chunk column between two section heights.
 * The packet carries an operation id, the chunk X and Z, and the lowest and highest section Y. Its
 * handler forwards the four coordinates to ClientDistUtil.rebuildPrefabSections.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

public record PacketRebuildPrefabSections(UUID operationId, int chunkX, int chunkZ, int minSectionY,
                                          int maxSectionY) {

    /**
     * Five values are written in a fixed order that decode reads back by position.
     */
    public static void encode(PacketRebuildPrefabSections message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.operationId);
        buffer.m_130130_(message.chunkX);
        buffer.m_130130_(message.chunkZ);
        buffer.m_130130_(message.minSectionY);
        buffer.m_130130_(message.maxSectionY);
    }

    public static PacketRebuildPrefabSections decode(FriendlyByteBuf buffer) {
        return new PacketRebuildPrefabSections(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    public static void handle(PacketRebuildPrefabSections message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The dist check keeps the client-side call from running when this handler executes
            // outside a client environment.
            if (FMLEnvironment.dist.isClient()) {
                ClientDistUtil.rebuildPrefabSections(
                        message.chunkX, message.chunkZ, message.minSectionY, message.maxSectionY);
            }
        });
        context.setPacketHandled(true);
    }
}
