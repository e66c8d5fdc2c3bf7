/*
 * Client request to change one blueprint archive record, handled on the server thread. The action,
 * design flag, record id, expected revision and name go to the archive service unchanged. After a
 * successful change, the server sends the player a full archive listing. On any exception it sends
 * only a chat message with the reason.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveAction;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketMutateBlueprintArchive(
        BlueprintArchiveAction action,
        boolean design,
        UUID recordId,
        long expectedRevision,
        String name) {

    public static void encode(PacketMutateBlueprintArchive packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.writeBoolean(packet.design);
        buffer.m_130077_(packet.recordId);
        buffer.m_130103_(packet.expectedRevision);
        // The name is capped at 256 characters here and in decode; the two limits must match.
        buffer.m_130072_(packet.name, 256);
    }

    public static PacketMutateBlueprintArchive decode(FriendlyByteBuf buffer) {
        return new PacketMutateBlueprintArchive(
                buffer.m_130066_(BlueprintArchiveAction.class),
                buffer.readBoolean(),
                buffer.m_130259_(),
                buffer.m_130258_(),
                buffer.m_130136_(256));
    }

    public static void handle(PacketMutateBlueprintArchive packet,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            try {
                BlueprintArchiveService.mutate(
                        player, packet.action, packet.design, packet.recordId,
                        packet.expectedRevision, packet.name);
                // The listing is sent only after mutate returns, so a failed change leaves the
                // client with its previous listing.
                ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new PacketSyncBlueprintArchive(BlueprintArchiveService.list(player)));
            } catch (Exception exception) {
                player.m_213846_(
                        Component.m_237113_("Blueprint archive: " + exception.getMessage()));
            }
        });
        context.setPacketHandled(true);
    }
}
