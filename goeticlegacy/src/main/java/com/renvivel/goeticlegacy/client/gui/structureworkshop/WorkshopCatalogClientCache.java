/*
 * Client-side store for workshop catalog replies: request sends a query to the server, and accept
 * files each reply under its kind and page number, with an optional detail tag per id. generation
 * rises on every accepted packet and invalidationGeneration only on invalidating ones, so screens
 * can poll these counters to notice new data or a cleared cache.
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
    public record Page(List<CompoundTag> entries, int page, int totalPages, int totalEntries) {
        /**
         * Keeps an unmodifiable copy, so later changes to the caller's list do not reach the
         * cached page.
         */
        public Page { entries = List.copyOf(entries); }
    }

    private static final EnumMap<PacketWorkshopCatalogRequest.Kind, Map<Integer, Page>> PAGES = new EnumMap<>(PacketWorkshopCatalogRequest.Kind.class);
    private static final Map<UUID, CompoundTag> DETAILS = new HashMap<>();
    private static final Map<UUID, Long> DETAIL_RESPONSES = new HashMap<>();
    private static long generation;
    private static long invalidationGeneration;

    static {
        // Gives every kind its own empty map up front, so accept and page can call PAGES.get(kind)
        // without a null check.
        for (PacketWorkshopCatalogRequest.Kind kind : PacketWorkshopCatalogRequest.Kind.values()) {
            PAGES.put(kind, new HashMap<>());
        }
    }

    private WorkshopCatalogClientCache() {}

    public static void accept(PacketWorkshopCatalogSync packet) {
        if (packet.invalidated()) {
            // Invalidation empties all pages and details but leaves DETAIL_RESPONSES, so
            // detailResponse still reports the last stamp for an id.
            PAGES.values().forEach(Map::clear);
            DETAILS.clear();
            generation++;
            invalidationGeneration++;
            return;
        }
        List<CompoundTag> entries = new ArrayList<>();
        // 10 is the compound tag type id
        ListTag values = packet.payload().m_128437_("Entries", 10);
        for (int i = 0; i < values.size(); i++) entries.add(values.m_128728_(i).m_6426_());
        // A later packet for the same kind and page replaces the earlier page.
        PAGES.get(packet.kind()).put(packet.page(), new Page(entries, packet.page(), packet.totalPages(), packet.totalEntries()));
        if (packet.detailId() != null && packet.payload().m_128425_("Detail", 10)) {
            DETAILS.put(packet.detailId(), packet.payload().m_128469_("Detail").m_6426_());
            // Stamps the detail with the generation this call ends on: with generation at 4 the
            // stamp is 5, which matches generation() after the increment below.
            DETAIL_RESPONSES.put(packet.detailId(), generation + 1);
        }
        generation++;
    }

    public static void request(PacketWorkshopCatalogRequest.Kind kind, int page, int pageSize, @Nullable UUID detailId) {
        ModNetwork.INSTANCE.sendToServer(new PacketWorkshopCatalogRequest(kind, page, pageSize, detailId));
    }

    @Nullable public static Page page(PacketWorkshopCatalogRequest.Kind kind, int page) { return PAGES.get(kind).get(page); }
    @Nullable public static CompoundTag detail(UUID id) { CompoundTag value = DETAILS.get(id); return value == null ? null : value.m_6426_(); }
    public static long generation() { return generation; }
    public static long detailResponse(UUID id) { return DETAIL_RESPONSES.getOrDefault(id, 0L); }
    public static long invalidationGeneration() { return invalidationGeneration; }
}
