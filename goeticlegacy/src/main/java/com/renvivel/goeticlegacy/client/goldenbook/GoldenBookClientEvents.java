/*
 * Two client listeners on the Forge bus. The first cancels every pre-overlay HUD event while the
 * golden book screen is open. The second frees the bloom targets when an unloading level returns
 * true from m_5776_.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "goeticlegacy",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoldenBookClientEvents {
  private GoldenBookClientEvents() {}

  @SubscribeEvent
  public static void hideHud(RenderGuiOverlayEvent.Pre event) {
    if (Minecraft.m_91087_().f_91080_ instanceof GoldenBookScreen) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void unload(LevelEvent.Unload event) {
    if (event.getLevel().m_5776_()) GoldenBookBloom.reset();
  }
}
