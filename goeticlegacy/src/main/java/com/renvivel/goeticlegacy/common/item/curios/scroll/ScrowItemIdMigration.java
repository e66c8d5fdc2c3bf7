/*
 * Handles Forge's missing-mappings event for items in the goeticlegacy namespace. Twelve listed
 * scroll paths are pointed at the items now held in ModItems, so saved stacks under those ids load
 * as these items.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class ScrowItemIdMigration {
    private ScrowItemIdMigration() {}

    @SubscribeEvent
    public static void remap(final MissingMappingsEvent event) {
        // Only item mappings in this mod's own namespace are examined.
        for (MissingMappingsEvent.Mapping<Item> mapping
            : event.getMappings(ForgeRegistries.Keys.ITEMS, "goeticlegacy")) {
            // Matches on the path alone; the namespace is already fixed by the query.
            switch (mapping.getKey().m_135815_()) {
                case "briar_scroll" -> mapping.remap(ModItems.BRIAR_SCROLL.get());
                case "forbidden_scroll" -> mapping.remap(ModItems.FORBIDDEN_SCROLL.get());
                case "gales_scroll" -> mapping.remap(ModItems.GALES_SCROLL.get());
                case "golden_scroll" -> mapping.remap(ModItems.GOLDEN_SCROLL.get());
                case "golem_scroll" -> mapping.remap(ModItems.GOLEM_SCROLL.get());
                case "illager_scroll" -> mapping.remap(ModItems.ILLAGER_SCROLL.get());
                case "knot_scroll" -> mapping.remap(ModItems.KNOT_SCROLL.get());
                case "nameless_scroll" -> mapping.remap(ModItems.NAMELESS_SCROLL.get());
                case "nether_scroll" -> mapping.remap(ModItems.NETHER_SCROLL.get());
                case "rampaging_scroll" -> mapping.remap(ModItems.RAMPAGING_SCROLL.get());
                case "transfix_scroll" -> mapping.remap(ModItems.TRANSFIX_SCROLL.get());
                case "unholy_scroll" -> mapping.remap(ModItems.UNHOLY_SCROLL.get());
                // Any other missing id gets no remap from this handler.
                default -> {
                }
            }
        }
    }
}
