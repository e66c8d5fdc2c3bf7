/*
 * Redirects missing goeticlegacy item ids for five books to their current registry entries. It
 * handles the same event as AdditionalFormalBookIdMigration, but the two cover disjoint paths, so
 * each mapping is remapped by at most one of them.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class FormalBookIdMigration {
    private FormalBookIdMigration() {
    }

    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping
                : event.getMappings(ForgeRegistries.Keys.ITEMS, "goeticlegacy")) {
            // Compared by path only; getMappings already fixes the namespace.
            switch (mapping.getKey().m_135815_()) {
                case "godfather_book" -> mapping.remap(ModItems.GODFATHER_BOOK.get());
                case "peeping_book" -> mapping.remap(ModItems.PEEPING_BOOK.get());
                case "divination_book" -> mapping.remap(ModItems.DIVINATION_BOOK.get());
                case "patriarch_book" -> mapping.remap(ModItems.PATRIARCH_BOOK.get());
                case "lost_book" -> mapping.remap(ModItems.LOST_BOOK.get());
                // Other paths stay unmapped by this handler.
                default -> {
                }
            }
        }
    }
}
