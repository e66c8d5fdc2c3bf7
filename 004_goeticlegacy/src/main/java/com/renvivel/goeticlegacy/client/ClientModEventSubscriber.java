/*
 * Registers the mod's client-only key mapping with Forge: the class listens on the mod event bus
 * on the client side only, and when the key-mapping registration event fires it hands over the
 * single mapping held in ModKeyMappings so the game can bind it.
 */
package com.renvivel.goeticlegacy.client;

import com.renvivel.goeticlegacy.registries.ModKeyMappings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clientside event subscriber for the mod bus — registers client-side things
 * like KeyMappings here.
 */
@Mod.EventBusSubscriber(
        modid = "goeticlegacy",
        bus   = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public class ClientModEventSubscriber {

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ModKeyMappings.SCULK_HEART_ACTIVE_KEY);
    }
}
