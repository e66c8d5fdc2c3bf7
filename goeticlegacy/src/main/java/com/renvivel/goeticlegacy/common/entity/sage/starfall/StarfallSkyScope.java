/*
 * Picks which nearby Starfall scene's sky, if any, applies to a player, and forwards tracking
 * start and stop into scenes. forPlayer scans tracked scenes near the eye that are past charging
 * and inside their sky window. It keeps the nearest, breaking ties by UUID, and returns it only if
 * revealed. target reuses that choice, so a player in overlapping skies answers to one scene only.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chooses which Starfall sky, if any, a player currently sees. */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class StarfallSkyScope {
    /**
     * Serves both as the half-size of the search box and, squared, as the distance limit.
     */
    public static final double RANGE = 256.0;
    public static final int UPDATE_TICKS = 5;
    private StarfallSkyScope() {
    }

    public static boolean applicable(SageStarfallEntity scene, Vec3 eye, double time) {
        // For example, started 1000 with skyTicks 200 applies from tick 1000 through 1199.
        return !scene.m_213877_() && !scene.charging() && time >= scene.started()
                && time - scene.started() < scene.skyTicks() && scene.m_20238_(eye) < RANGE * RANGE;
    }

    public static boolean precedes(SageStarfallEntity next, SageStarfallEntity best, Vec3 eye) {
        if (best == null) return true;
        int distance = Double.compare(next.m_20238_(eye), best.m_20238_(eye));
        // At equal distance the lower UUID wins, so the choice is deterministic.
        return distance < 0 || distance == 0 && next.m_20148_().compareTo(best.m_20148_()) < 0;
    }

    public static boolean revealed(SageStarfallEntity scene, double time) {
        // Converts ticks to seconds, so 40 ticks gives 2.0; both reveal and retreat must be
        // positive.
        double elapsed = (time - scene.started()) / 20.0;
        return scene.reveal(elapsed) > 0 && scene.retreat(elapsed) > 0;
    }

    public static SageStarfallEntity forPlayer(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        double time = player.m_9236_().m_46467_();
        SageStarfallEntity best = null;
        for (SageStarfallEntity scene : player.m_284548_().m_45976_(SageStarfallEntity.class,
                new AABB(eye, eye).m_82400_(RANGE))) {
            if (scene.trackedBy(player.m_20148_()) && applicable(scene, eye, time)
                    && precedes(scene, best, eye)) best = scene;
        }
        return best == null || !revealed(best, time) ? null : best;
    }

    public static boolean target(SageStarfallEntity scene, ServerPlayer player) {
        SageEntity owner = scene.boundaryOwner(player.m_284548_());
        // Besides the owner and player-state checks, the player must be in the scene's dimension
        // and have this scene as their chosen sky.
        return owner != null && !owner.m_7307_(player) && owner.m_6779_(player)
                && player.m_6084_() && !player.m_213877_() && !player.m_7500_()
                && !player.m_5833_() && player.m_9236_() == scene.m_9236_()
                && forPlayer(player) == scene;
    }

    @SubscribeEvent public static void start(PlayerEvent.StartTracking event) {
        // Tracking start and stop feed trackedBy, which forPlayer requires.
        if (event.getTarget() instanceof SageStarfallEntity scene)
            scene.trackViewer(event.getEntity().m_20148_(), true);
    }

    @SubscribeEvent public static void stop(PlayerEvent.StopTracking event) {
        if (event.getTarget() instanceof SageStarfallEntity scene)
            scene.trackViewer(event.getEntity().m_20148_(), false);
    }
}
