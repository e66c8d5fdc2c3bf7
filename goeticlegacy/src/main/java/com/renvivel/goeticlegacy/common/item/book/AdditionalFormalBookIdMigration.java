/*
 * Redirects saved item ids in the goeticlegacy namespace that are missing from the registry to
 * current items. Both wind_book and gale_force_tome map to WIND_BOOK. Paths not listed here, such
 * as godfather_book, are left for FormalBookIdMigration, which handles the same event.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AdditionalFormalBookIdMigration {
    private AdditionalFormalBookIdMigration() {}

    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS,
                "goeticlegacy")) {
            // Only the path is compared, because getMappings already limits entries to this
            // namespace.
            switch (mapping.getKey().m_135815_()) {
                case "wind_book", "gale_force_tome" -> mapping.remap(ModItems.WIND_BOOK.get());
                case "bygone_book" -> mapping.remap(ModItems.BYGONE_BOOK.get());
                case "golden_library" -> mapping.remap(ModItems.GOLDEN_LIBRARY.get());
                case "vizier_book" -> mapping.remap(ModItems.VIZIER_BOOK.get());
                case "mind_court_key" -> mapping.remap(ModItems.MIND_COURT_KEY.get());
                case "stone_book" -> mapping.remap(ModItems.STONE_BOOK.get());
                // Unmatched mappings are not touched here.
                default -> {
                }
            }
        }
    }
}
