/*
 * Asks the server for one page of the module, pool or assembly catalog, optionally with the id of
 * one entry to detail. The compact constructor clamps page and page size whenever a record is
 * built, so decoded values are clamped again on the server. The optional UUID is framed by a
 * presence flag, and handle forwards the request to the active runtime's sendCatalogPage.
 */
package com.renvivel.goeticlegacy.network.structureworkshop;

import com.renvivel.goeticlegacy.common.structureworkshop.runtime.StructureWorkshopRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client request for one page of the workshop catalog. */
public record PacketWorkshopCatalogRequest(Kind kind, int page, int pageSize, @Nullable UUID detailId) {
    public enum Kind { MODULE, POOL, ASSEMBLY }

    /**
     * Runs both when the client creates the record and when decode builds it. A negative page
     * becomes 0 and the size is held to 1 through 32, so 100 becomes 32 and 0 becomes 1.
     */
    public PacketWorkshopCatalogRequest {
        page = Math.max(0, page);
        pageSize = Math.max(1, Math.min(32, pageSize));
    }

    public static void encode(PacketWorkshopCatalogRequest packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.kind); buffer.m_130130_(packet.page); buffer.m_130130_(packet.pageSize);
        // The boolean tells decode whether a UUID follows, so a null detailId survives the round
        // trip.
        buffer.writeBoolean(packet.detailId != null); if (packet.detailId != null) buffer.m_130077_(packet.detailId);
    }

    public static PacketWorkshopCatalogRequest decode(FriendlyByteBuf buffer) {
        Kind kind = buffer.m_130066_(Kind.class);
        int page = buffer.m_130242_();
        int size = buffer.m_130242_();
        return new PacketWorkshopCatalogRequest(kind, page, size,
                buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public static void handle(PacketWorkshopCatalogRequest packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_150110_().f_35937_) return;
            try {
                StructureWorkshopRuntime runtime = StructureWorkshopRuntime.active();
                // With no runtime the request is ignored with no reply or message, unlike the tool
                // actions, which report the missing runtime.
                if (runtime != null) runtime.sendCatalogPage(player, packet.kind, packet.page,
                        packet.pageSize, packet.detailId);
            } catch (Exception failure) {
                player.m_5661_(PacketWorkshopAction.failureMessage(failure).m_130940_(ChatFormatting.RED), false);
            }
        }); context.setPacketHandled(true);
    }
}
