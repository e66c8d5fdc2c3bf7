/*
 * Single entry point that wires every mod registry listed below to the given event bus.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.registries.common.SacrificeRegistry;

import net.minecraftforge.eventbus.api.IEventBus;

public class ModRegistries {
    /**
     * ModContents.init and SacrificeRegistry.registerDefaults take no bus and do their work during
     * this call. ModMenus is attached through its MENUS field because it defines no register
     * method.
     */
    public static void register(IEventBus eventBus) {
        ModItems.register(eventBus);
        ModBlocks.register(eventBus);
        ModBlockEntities.register(eventBus);
        ModTabs.register(eventBus);
        ModAttributes.register(eventBus);
        ModMenus.MENUS.register(eventBus);
        ModEffects.register(eventBus);
        ModEntities.register(eventBus);
        ModContents.init();
        ModEnchantments.register(eventBus);
        ModLootModifiers.register(eventBus);
        ModRecipes.register(eventBus);
        ModSounds.register(eventBus);
        ModStructureProcessors.register(eventBus);
        ModStructureWorkshopRegistries.register(eventBus);
        ModFeatures.register(eventBus);
        ModParticles.register(eventBus);
        SacrificeRegistry.registerDefaults();
    }
}
