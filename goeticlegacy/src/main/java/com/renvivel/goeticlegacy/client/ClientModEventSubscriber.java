/*
 * Client-only mod-bus subscriber that registers the sculk heart key mapping during
 * RegisterKeyMappingsEvent. Because value is Dist.CLIENT, the class is never subscribed on a
 * dedicated server, where key mappings do not exist.
 */
package com.renvivel.goeticlegacy.client;

import com.renvivel.goeticlegacy.GoeticLegacy;
import com.renvivel.goeticlegacy.client.input.ModKeyMappings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = GoeticLegacy.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEventSubscriber {

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ModKeyMappings.SCULK_HEART_ACTIVE_KEY);
    }
}
