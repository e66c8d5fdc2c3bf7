/*
 * Wires every registry holder of the mod to the mod event bus in one place, then seeds the default
 * sacrifice entries.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.registries.common.SacrificeRegistry;

import net.minecraftforge.eventbus.api.IEventBus;

public class ModRegistries {
    public static void register(IEventBus modBus) {
        ModItems.register(modBus);
        ModBlocks.register(modBus);
        ModBlockEntities.register(modBus);
        ModTabs.register(modBus);
        ModAttributes.register(modBus);
        // ModMenus exposes its register directly and has no register(modBus) helper, so the bus is
        // passed to MENUS itself.
        ModMenus.MENUS.register(modBus);
        ModEffects.register(modBus);
        ModEntities.register(modBus);
        // This is the only step that gets no event bus. It runs between entity and enchantment
        // registration.
        ModContents.init();
        ModEnchantments.register(modBus);
        ModLootModifiers.register(modBus);
        ModRecipes.register(modBus);
        ModSounds.register(modBus);
        ModStructureProcessors.register(modBus);
        ModStructureWorkshopRegistries.register(modBus);
        ModFeatures.register(modBus);

        // Runs last, after every deferred register above has been attached to the bus.
        SacrificeRegistry.registerDefaults();
    }
}
