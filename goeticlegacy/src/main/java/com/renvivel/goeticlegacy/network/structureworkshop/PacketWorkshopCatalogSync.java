/*
 * Sends a catalog page, or an invalidation signal, from server to client. On the client, handle
 * passes the decoded record to WorkshopCatalogClientCache.accept on the work queue. Entries travel
 * in a single CompoundTag payload, together with the page, the total counts and an optional detail
 * id. invalidate builds the signal for a single player.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.structureworkshop.WorkshopCatalogClientCache;
import com.renvivel.goeticlegacy.network.ModNetwork;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record PacketWorkshopCatalogSync(boolean invalidated, PacketWorkshopCatalogRequest.Kind kind,
        int page, int totalPages, int totalEntries, CompoundTag payload,
        @Nullable UUID detailId) {
    public static void encode(PacketWorkshopCatalogSync packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.invalidated); buffer.m_130068_(packet.kind);
        buffer.m_130130_(packet.page); buffer.m_130130_(packet.totalPages);
        buffer.m_130130_(packet.totalEntries); buffer.m_130079_(packet.payload);
        buffer.writeBoolean(packet.detailId != null); if (packet.detailId != null) buffer.m_130077_(packet.detailId);
    }

    public static PacketWorkshopCatalogSync decode(FriendlyByteBuf buffer) {
        boolean invalidated = buffer.readBoolean();
        PacketWorkshopCatalogRequest.Kind kind = buffer.m_130066_(PacketWorkshopCatalogRequest.Kind.class);
        // Reads must follow encode's order: flag, kind, three ints, tag, then the optional UUID.
        int page = buffer.m_130242_(); int pages = buffer.m_130242_(); int total = buffer.m_130242_();
        // A null tag read back is replaced with an empty CompoundTag, so the cache always gets a
        // non-null payload.
        CompoundTag payload = buffer.m_130260_();
        return new PacketWorkshopCatalogSync(invalidated, kind, page, pages, total,
                payload == null ? new CompoundTag() : payload,
                buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public static void handle(PacketWorkshopCatalogSync packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get(); context.enqueueWork(() ->
                WorkshopCatalogClientCache.accept(packet)); context.setPacketHandled(true);
    }

    /**
     * Sends invalidated true to this player only, with kind MODULE, zero counts, an empty tag and
     * no detail id.
     */
    public static void invalidate(ServerPlayer player) {
        ModNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketWorkshopCatalogSync(
                true, PacketWorkshopCatalogRequest.Kind.MODULE, 0, 0, 0, new CompoundTag(), null));
    }
}
