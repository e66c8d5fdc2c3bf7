/*
 * Handles a client request to write an archived blueprint record, named by category and record id,
 * on the server thread. After a policy check, a player with a construction menu open has that menu
 * write the record. Otherwise, when a job runtime is active, the record is exported, its bytes are
 * decoded as a portable blueprint and imported into a design store backed by the runtime's blobs.
 * A blueprint-writing menu is then opened on the stored design. Any exception along either path is
 * shown to the player as a chat message.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.request.PrefabServerPolicy;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record PacketWriteBlueprint(
        BlueprintArchiveCategory category, String recordId) {
    public static void encode(
            PacketWriteBlueprint packet, FriendlyByteBuf buf) {
        // The category enum is written first and the record id second, with a 64-character limit
        // that decode also applies.
        buf.m_130068_(packet.category);
        buf.m_130072_(packet.recordId, 64);
    }

    public static PacketWriteBlueprint decode(FriendlyByteBuf buf) {
        return new PacketWriteBlueprint(
                buf.m_130066_(
                        BlueprintArchiveCategory.class),
                buf.m_130136_(64));
    }

    public static void handle(
            PacketWriteBlueprint packet,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            try {
                // The policy check runs before either path, so when it fails the exception reaches
                // the catch block and the player sees its message.
                PrefabServerPolicy.requireDesignCapture();
                AbstractContainerMenu openMenu =
                        player.f_36096_;
                if (openMenu instanceof ConstructionMenu construction) {
                    construction.writeArchivedBlueprint(
                            player,
                            packet.category,
                            packet.recordId);
                    return;
                }
                PrefabJobRuntime runtime =
                        PrefabJobRuntime.active();
                // With no active runtime the request ends quietly and no message is sent.
                if (runtime == null) {
                    return;
                }
                BlueprintArchiveService.Export exported =
                        BlueprintArchiveService.export(
                                player,
                                packet.category,
                                packet.recordId);
                ConstructionDesignStore store =
                        new ConstructionDesignStore(
                                runtime.blobs());
                // The calls run from the inside out: the exported bytes are decoded, the result is
                // imported into the store, the value that import returns is looked up with get,
                // and that design is what the menu opens.
                BlueprintWritingMenu.open(
                        player,
                        store.get(
                                store.importDesign(
                                        PortableBlueprintFiles
                                                .decode(
                                                        exported
                                                                .bytes()))));
            } catch (Exception failure) {
                player.m_213846_(
                        Component.m_237113_(
                                "Blueprint: "
                                        + failure.getMessage()));
            }
        });
        context.setPacketHandled(true);
    }
}
