/*
 * Draws every message slot on top of the HUD after it renders, and again after any open screen
 * renders, so messages stay visible while a screen is open.
 */
package com.renvivel.goeticlegacy.client.message;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public class MessageOverlay {

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        MessageRenderer.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        MessageRenderer.render(event.getGuiGraphics());
    }
}
