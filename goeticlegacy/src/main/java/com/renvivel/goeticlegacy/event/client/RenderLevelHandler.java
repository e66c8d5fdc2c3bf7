/*
 * Client render hooks for two mod dimensions, mind_court and personal_court. After the level is
 * drawn, both get MindCourtEffects, and personal_court also draws the megastructure proxy and its
 * boundary. A fog handler replaces the personal_court terrain fog distances according to
 * ClientSkyConfig and cancels the event so that these values are used.
 */
package com.renvivel.goeticlegacy.event.client;

import com.renvivel.goeticlegacy.client.megastructure.MegastructureProxyRenderer;
import com.renvivel.goeticlegacy.client.mindmirror.MindCourtEffects;
import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;
import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtBoundaryRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client render hooks for mod dimensions. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class RenderLevelHandler
{
    /**
     * Far plane used when the sky config turns fog off, with the near plane at 0.
     */
    private static final float NO_PERSONAL_COURT_FOG_DISTANCE = 5_000.0F;
    /**
     * When fog is on, it runs from 200 to 300.
     */
    private static final float PERSONAL_COURT_FOG_START = 200.0F;
    private static final float PERSONAL_COURT_FOG_END = 300.0F;

    // ====================================================================================
    // RENDER LEVEL STAGE (AFTER_LEVEL)
    // ====================================================================================

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event)
    {
        Minecraft mc = Minecraft.m_91087_();
        // Skips until both a level and a local player exist.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        ResourceLocation dimId = mc.f_91073_.m_46472_().m_135782_();
        boolean inMindCourt = dimId.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "mind_court"));
        boolean inPersonalCourt = dimId.equals(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"));
        if (!inMindCourt && !inPersonalCourt) return;

        // The handler receives every stage, but only AFTER_LEVEL draws anything.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL)
        {
            MindCourtEffects.renderAfterLevel(
                mc.f_91073_, event.getPartialTick(), mc.f_91063_.m_109153_(), event.getProjectionMatrix());
            if (inPersonalCourt)
            {
                MegastructureProxyRenderer.render(event);
                PersonalCourtBoundaryRenderer.render(event);
            }
        }
    }

    // ====================================================================================
    // RENDER FOG
    // ====================================================================================

    /** Overrides Personal Court terrain fog distances depending on the client sky config. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPersonalCourtFog(ViewportEvent.RenderFog event)
    {
        Minecraft mc = Minecraft.m_91087_();
        // Only terrain fog with the camera's fog type NONE is changed; every other mode and fog
        // type keeps its normal handling.
        if (mc.f_91073_ == null
            || !isPersonalCourt(mc.f_91073_.m_46472_().m_135782_())
            || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
            || event.getCamera().m_167685_() != FogType.NONE)
        {
            return;
        }

        if (ClientSkyConfig.fog())
        {
            event.setNearPlaneDistance(PERSONAL_COURT_FOG_START);
            event.setFarPlaneDistance(PERSONAL_COURT_FOG_END);
        }
        else
        {
            event.setNearPlaneDistance(0.0F);
            event.setFarPlaneDistance(NO_PERSONAL_COURT_FOG_DISTANCE);
        }
        // Forge applies the new near and far distances only when this event is cancelled.
        event.setCanceled(true);
    }

    /**
     * Uses the same id test as inPersonalCourt in onRenderLevelStage.
     */
    private static boolean isPersonalCourt(ResourceLocation dimension)
    {
        return dimension.equals(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court"));
    }
}
