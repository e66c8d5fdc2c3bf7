/*
 * Single entry point that attaches every content register to the mod event bus, so mod setup needs
 * only this one call.
 */
package com.renvivel.goeticlegacy.registries;

import net.minecraftforge.eventbus.api.IEventBus;

public class ModRegistries {
    public static void register(IEventBus bus) {
        ModItems.register(bus);
        ModBlocks.register(bus);
        ModTabs.register(bus);
        ModAttributes.register(bus);
        ModMenus.MENUS.register(bus);
        ModContents.init();
        ModEnchantments.register(bus);
        ModLootModifiers.register(bus);
    }
}
