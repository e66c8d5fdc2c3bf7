/*
 * Once client setup runs, ties the bag and scroll menu types to their screens, so opening either
 * menu on the client builds the matching screen from the menu, player inventory and title.
 */
package com.renvivel.goeticlegacy.client.gui;

import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GoldenScrollClientRegistration {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Register the screens on the main thread rather than the parallel setup thread.
        event.enqueueWork(() -> {
            MenuScreens.register(ModMenus.GOLDEN_BAG.get(), GoldenBagScreen::new);
            MenuScreens.register(ModMenus.GOLDEN_SCROLL.get(), GoldenScrollScreen::new);
        });
    }
}
