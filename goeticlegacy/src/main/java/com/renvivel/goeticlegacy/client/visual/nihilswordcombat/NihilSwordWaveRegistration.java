/*
 * Registers NihilSwordWaveRenderer as the renderer for the registered nihil sword wave entity type
 * when the client posts the renderer registration event.
 */
package com.renvivel.goeticlegacy.client.visual.nihilswordcombat;

import com.renvivel.goeticlegacy.registries.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client only, on the mod bus, which is where renderer registration events are posted.
 */
@Mod.EventBusSubscriber(
    modid = "goeticlegacy",
    value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NihilSwordWaveRegistration {

  @SubscribeEvent
  public static void register(EntityRenderersEvent.RegisterRenderers event) {
    // The raw EntityType cast drops the type argument, so the match between that type's entity
    // class and the renderer factory is left unchecked.
    event.registerEntityRenderer(
        (EntityType) ModEntities.NIHIL_SWORD_WAVE.get(),
        NihilSwordWaveRenderer::new);
  }
}
