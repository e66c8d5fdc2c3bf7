/*
 * On the client, draws extra effects only while the player is in the mind_court or personal_court
 * dimension. At the AFTER_LEVEL stage it draws the MindCourtEffects in both dimensions. In
 * personal_court only, it then draws the megastructure proxy and the court boundary.
 */
package com.renvivel.goeticlegacy.event.client;

import com.renvivel.goeticlegacy.client.megastructure.MegastructureProxyRenderer;
import com.renvivel.goeticlegacy.client.mindmirror.MindCourtEffects;
import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtBoundaryRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class RenderLevelHandler {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        
        Minecraft mc = Minecraft.m_91087_();
        // With no level or local player loaded there is nothing to draw into.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        ResourceLocation dimId = mc.f_91073_.m_46472_().m_135782_();
        boolean inMindCourt = dimId.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"));
        boolean inPersonalCourt = dimId.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"));

        // The event fires for every dimension, so all other dimensions return here.
        if (!inMindCourt && !inPersonalCourt) return;

        // The event fires once per render stage, so this filter keeps each effect drawn once per
        // frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            MindCourtEffects.renderAfterLevel(mc.f_91073_, event.getPartialTick(), mc.f_91063_.m_109153_(), event.getProjectionMatrix());
            if (inPersonalCourt) {
                // The two personal_court renderers run after the mind court effects and get the
                // whole event.
                MegastructureProxyRenderer.render(event);
                PersonalCourtBoundaryRenderer.render(event);
            }
        }
    }
}
