/*
 * Client-side store for workshop catalog data. request asks the server for a page, and the sync
 * packet that comes back goes into accept. accept files the page by kind and page number, stores
 * any detail by id, and raises generation. Screens read page and detail and watch generation to
 * notice new data. An invalidated sync clears everything. All state is static and shared.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogRequest;
import com.renvivel.goeticlegacy.network.structureworkshop.PacketWorkshopCatalogSync;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class WorkshopCatalogClientCache {
    /**
     * Holds one inner map per Kind, filled by the static block, so PAGES.get(kind) in accept and
     * page is never null.
     */
    private static final EnumMap<PacketWorkshopCatalogRequest.Kind, Map<Integer, Page>> PAGES = new EnumMap<>(PacketWorkshopCatalogRequest.Kind.class);
    private static final Map<UUID, CompoundTag> DETAILS = new HashMap<>();
    private static long generation;

    static {
        for (PacketWorkshopCatalogRequest.Kind kind : PacketWorkshopCatalogRequest.Kind.values())
            PAGES.put(kind, new HashMap<>());
    }

    private WorkshopCatalogClientCache() {
    }

    public static void accept(PacketWorkshopCatalogSync packet) {
        // Invalidation stores nothing from the packet and only wipes both caches.
        if (packet.invalidated()) {
            PAGES.values().forEach(Map::clear);
            DETAILS.clear();
            generation++;
            return;
        }
        List<CompoundTag> entries = new ArrayList<>();
        ListTag values = packet.payload().m_128437_("Entries", 10);
        for (int i = 0; i < values.size(); i++) entries.add(values.m_128728_(i).m_6426_());
        // A later sync for the same kind and page replaces the earlier Page.
        PAGES.get(packet.kind()).put(packet.page(),
                new Page(entries, packet.page(), packet.totalPages(), packet.totalEntries()));
        // A detail is stored only when the packet names an id and its payload holds a compound
        // under Detail.
        if (packet.detailId() != null && packet.payload().m_128425_("Detail", 10))
            DETAILS.put(packet.detailId(), packet.payload().m_128469_("Detail").m_6426_());
        generation++;
    }

    public static void request(PacketWorkshopCatalogRequest.Kind kind, int page, int pageSize, @Nullable UUID detailId) {
        ModNetwork.INSTANCE.sendToServer(
                new PacketWorkshopCatalogRequest(kind, page, pageSize, detailId));
    }

    @Nullable
    public static Page page(PacketWorkshopCatalogRequest.Kind kind, int page) {
        // Null until a sync for this kind and page arrives, and again after an invalidation.
        return PAGES.get(kind).get(page);
    }

    @Nullable
    public static CompoundTag detail(UUID id) {
        CompoundTag value = DETAILS.get(id);
        return value == null ? null : value.m_6426_();
    }

    public static long generation() {
        return generation;
    }
    public record Page(List<CompoundTag> entries,int page,int totalPages,int totalEntries){
        /**
         * List.copyOf makes entries unmodifiable, so later changes to the caller's list do not
         * reach the Page.
         */
        public Page{entries=List.copyOf(entries);}
    }
}
