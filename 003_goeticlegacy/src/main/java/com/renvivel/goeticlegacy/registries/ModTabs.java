/*
 * Registers one creative tab whose icon is the night cube and whose contents are every entry in
 * ModItems.ITEMS, so new items appear in it without extra code.
 */
package com.renvivel.goeticlegacy.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "goeticlegacy");

    public static final RegistryObject<CreativeModeTab> MAIN_TAB = TABS.register(
            "goetic_legacy",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.goeticlegacy.goetic_legacy"))
                    .m_257737_(() -> ModItems.NIGHT_CUBE.get().m_7968_())
                    .m_257501_((params, output) -> {
                        ModItems.ITEMS.getEntries().forEach(item -> output.m_246326_(item.get()));
                    })
                    .m_257652_()
    );

    public static void register(IEventBus bus) {
        TABS.register(bus);
    }
}
