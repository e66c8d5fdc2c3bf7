/*
 * Runs every registry setup the mod has, in one fixed order, handing each the mod event bus so its
 * deferred entries are added when Forge fires the registry events.
 */
package com.renvivel.goeticlegacy.registries;

import net.minecraftforge.eventbus.api.IEventBus;

public class ModRegistries {
    public static void register(IEventBus bus) {
        ModItems.register(bus);
        ModBlocks.register(bus);
        RuinBlocks.register(bus);
        RuinFluids.register(bus);
        SculptureBlocks.register(bus);
        ModBlockEntities.register(bus);
        ModTabs.register(bus);
        ModAttributes.register(bus);
        // ModMenus has no register method, so its public MENUS register is attached here directly.
        ModMenus.MENUS.register(bus);
        ModEffects.register(bus);
        ModEntities.register(bus);
        // The only call here that is not given the bus.
        ModContents.init();
        ModEnchantments.register(bus);
        com.renvivel.goeticlegacy.registries.ModLootModifiers.register(bus);
        ModRecipes.register(bus);
        ModNightCubeRituals.register(bus);
        ModRitualTypes.register(bus);
        ModSounds.register(bus);
        ModStructureProcessors.register(bus);
        ModStructureWorkshopRegistries.register(bus);
        ModFeatures.register(bus);
        ModSageArenaStructures.register(bus);
        ModParticles.register(bus);
    }
}
