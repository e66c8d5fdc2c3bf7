/*
 * Debug-only client hooks that drive a shared EffectDebugSession from tick, render and logout
 * events. Ticks and previews run at the end of each client tick, anchors update once per frame
 * after entities, and logout clears the session. Each call is gated on the loader not running in
 * production, so none of these runs in a production environment.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class EffectDebugCommand {
    /**
     * The one session shared by all three handlers; it lives as long as the class, and only logout
     * empties it.
     */
    public static final EffectDebugSession SESSION = new EffectDebugSession();

    private EffectDebugCommand() { }

    /**
     * True only when FMLEnvironment reports a non-production run, so every handler below does
     * nothing in a production environment.
     */
    public static boolean enabled() { return !FMLEnvironment.production; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the session advances once per client tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END && !FMLEnvironment.production) {
            // The level from f_91073_ may be null here, for example before joining a world, so the
            // session's tick receives null in that case while previews are skipped below.
            SESSION.tick(Minecraft.m_91087_().f_91073_, enabled());
            if (Minecraft.m_91087_().f_91073_ != null) {
                SESSION.updatePreviews(Minecraft.m_91087_().f_91073_.m_46467_());
            }
        }
    }

    /**
     * HIGHEST priority lets the session place its anchors before other handlers of the same render
     * stage run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void updateAnchors(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (!enabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) SESSION.updateAnchors(mc.f_91073_, event.getPartialTick());
    }

    /**
     * Dropping session state on disconnect keeps data from one world from carrying into the next.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { SESSION.clear(); }
}
