/*
 * Asks the server to write a blueprint identified by an archive category and a record id. On the
 * server thread, a sender with a construction menu open has that menu write the record. Otherwise
 * the record is exported from BlueprintArchiveService, decoded, imported into a design store
 * backed by the active job runtime's blobs, and shown in a Blueprint Writing menu. Any exception
 * thrown on either path is sent back to the sender as a chat message.
 */
package com.renvivel.goeticlegacy.network.prefab;

import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveCategory;
import com.renvivel.goeticlegacy.common.prefab.archive.BlueprintArchiveService;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;
import com.renvivel.goeticlegacy.common.prefab.material.ConstructionDesignStore;
import com.renvivel.goeticlegacy.common.prefab.menu.BlueprintWritingMenu;
import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;
import com.renvivel.goeticlegacy.common.prefab.storage.PortableBlueprintFiles;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PacketWriteBlueprint(BlueprintArchiveCategory category, String recordId) {
    public static void encode(PacketWriteBlueprint packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.category);
        // decode passes the same 64 to its string reader. The two values must stay equal so that
        // both sides agree on the limit for the id.
        buf.m_130072_(packet.recordId, 64);
    }

    public static PacketWriteBlueprint decode(FriendlyByteBuf buf) {
        return new PacketWriteBlueprint(buf.m_130066_(BlueprintArchiveCategory.class),
                buf.m_130136_(64));
    }

    public static void handle(PacketWriteBlueprint packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The work is queued to run on the server thread, and without a sender there is no
            // player to act for or report to.
            if (player == null) return;
            try {
                // An open construction menu writes the archived blueprint
                // itself; otherwise the export is imported into the design
                // store and a Blueprint Writing menu is opened on it.
                if (player.f_36096_ instanceof ConstructionMenu construction) {
                    construction.writeArchivedBlueprint(player, packet.category, packet.recordId);
                } else {
                    PrefabJobRuntime runtime = PrefabJobRuntime.active();
                    // With no active job runtime, the request ends here and the player gets no
                    // message.
                    if (runtime == null) return;
                    BlueprintArchiveService.Export exported = BlueprintArchiveService.export(
                            player, packet.category, packet.recordId);
                    ConstructionDesignStore store = new ConstructionDesignStore(runtime.blobs());
                    BlueprintWritingMenu.open(player, store.get(store.importDesign(
                            PortableBlueprintFiles.decode(exported.bytes()))));
                }
            } catch (Exception failure) {
                // Report the failure to the player as a single chat line.
                player.m_213846_(Component.m_237113_("Blueprint: " + failure.getMessage()));
            }
        });
        // Marks the packet handled right away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
