/*
 * Forwards shader registration and reload-listener registration to VoidFirstPersonComposite; those
 * events arrive on the mod bus, while the composite's own class-level subscriber uses the default
 * bus.
 */
package com.renvivel.goeticlegacy.client.visual.voidmark;

import java.io.IOException;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "goeticlegacy",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidFirstPersonResources {
    private VoidFirstPersonResources() {
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        VoidFirstPersonComposite.shaders(event);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        VoidFirstPersonComposite.reload(event);
    }
}
