/*
 * Forwards the mod-bus shader and reload-listener registration events to
 * NihilFirstPersonComposite's package-private hooks, because that class's own annotation
 * subscribes it to the game bus instead.
 */
package com.renvivel.goeticlegacy.client.visual.nihilmark;

import java.io.IOException;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Register first-person shader resources on the mod bus. */
@Mod.EventBusSubscriber(
    modid = "goeticlegacy",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class NihilFirstPersonResources {
    private NihilFirstPersonResources() {
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        NihilFirstPersonComposite.shaders(event);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        NihilFirstPersonComposite.reload(event);
    }
}
