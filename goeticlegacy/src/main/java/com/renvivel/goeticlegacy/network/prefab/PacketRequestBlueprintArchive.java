/*
 * Answers a client's archive request on the server's main thread. handle takes the sender, gets
 * that player's entries from BlueprintArchiveService.list and sends them back through ModNetwork
 * to that player alone. If listing or sending throws, the player gets a chat message with the
 * exception text in place of the sync packet.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client request for the sender's blueprint archive. Carries no data; the server answers with
 * the full list in a PacketSyncBlueprintArchive sent to that player only.
 */
public record PacketRequestBlueprintArchive() {

    public static void encode(PacketRequestBlueprintArchive packet, FriendlyByteBuf buffer) {
    }

    public static PacketRequestBlueprintArchive decode(FriendlyByteBuf buffer) {
        return new PacketRequestBlueprintArchive();
    }

    public static void handle(PacketRequestBlueprintArchive packet,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no archive to list and no one to reply to.
            if (player == null) {
                return;
            }
            // The catch covers both the lookup and the send. A null exception message shows up as
            // "Blueprint archive: null", because of string concatenation.
            try {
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
