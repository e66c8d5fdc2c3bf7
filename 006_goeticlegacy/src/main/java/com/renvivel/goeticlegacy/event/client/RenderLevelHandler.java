/*
 * Client-only render hook for the goeticlegacy mind_court and personal_court dimensions. It draws
 * MindCourtEffects at the AFTER_LEVEL stage in both dimensions. In personal_court it then also
 * renders the megastructure proxies and the court boundary.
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
        var mc = Minecraft.m_91087_();
        // Both the client level and the local player must exist, since the dimension id and camera
        // come from them; either can be null, for example before a world is loaded.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        ResourceLocation dimId = mc.f_91073_.m_46472_().m_135782_();

        boolean isManager = dimId.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"));
        boolean isPersonal = dimId.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"));
        
        if (!isManager && !isPersonal) return;

        // The listener fires for every render stage, and only AFTER_LEVEL draws, so each effect is
        // drawn once per frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            MindCourtEffects.renderAfterLevel(
                mc.f_91073_, 
                event.getPartialTick(), 
                mc.f_91063_.m_109153_(), 
                event.getProjectionMatrix()
            );
            // In personal_court the proxies and the boundary are drawn after MindCourtEffects, in
            // that order.
            if (isPersonal) {
                MegastructureProxyRenderer.render(event);
                PersonalCourtBoundaryRenderer.render(event);
            }
        }
    }
}
