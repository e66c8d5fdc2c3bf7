/*
 * Sends a night cube effect packet to players near the altar whenever either night cube recipe
 * starts, finishes or is interrupted. A start sends true with the recipe duration, while finish
 * and interrupt both send false with 0.
 */
package com.renvivel.goeticlegacy.event.ritual;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.nightcube.PacketNightCubeRitualEffect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class NightCubeRitualHandler {
    private static final ResourceLocation TARGET = ResourceLocation.parse("goeticlegacy:ritual/night_cube");
    private static final ResourceLocation TARGET_FALLBACK = ResourceLocation.parse("goeticlegacy:ritual/night_cube_fallback");

    private NightCubeRitualHandler() {
    }

    @SubscribeEvent
    public static void onRitualStarted(RitualStartedEvent event) {
        if (!matches(event))
            return;
        float durationSec = event.getRecipe().getDuration();
        sendToNearby(event, true, durationSec);
    }

    @SubscribeEvent
    public static void onRitualFinished(RitualFinishedEvent event) {
        if (!matches(event))
            return;
        sendToNearby(event, false, 0.0f);
    }

    @SubscribeEvent
    public static void onRitualInterrupted(RitualInterruptedEvent event) {
        if (!matches(event))
            return;
        sendToNearby(event, false, 0.0f);
    }

    /**
     * The main id and the fallback id trigger exactly the same packets.
     */
    private static boolean matches(RitualBaseEvent event) {
        ResourceLocation id = event.getRecipeId();
        return TARGET.equals(id) || TARGET_FALLBACK.equals(id);
    }

    /**
     * Does nothing outside a ServerLevel. Otherwise it builds one packet and sends it to each
     * player in the level whose m_20238_ against the block centre is below 64.0 * 64.0 = 4096;
     * players at or beyond that value get nothing.
     */
    private static void sendToNearby(RitualBaseEvent event, boolean start, float durationSec) {
        if (event.getLevel() instanceof ServerLevel level) {
            net.minecraft.world.phys.Vec3 center = event.getPos().m_252807_();
            PacketNightCubeRitualEffect packet = new PacketNightCubeRitualEffect(event.getPos(), start, durationSec);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20238_(center) < 64.0 * 64.0) {
                    ModNetwork.INSTANCE.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                            packet);
                }
            }
        }
    }
}
