/*
 * Draws a ground warning circle, as an area-of-effect particle, under each pending sage thunder
 * warning and each meteor with a boss landing point in the client level. At the end of every
 * client tick it scans the rendered entities and keeps one particle per entity UUID in CIRCLES. If
 * a tracked particle has died, a new one replaces it. Particles whose entity stops qualifying are
 * removed. Circles take a cobalt tint when they sit on the floor of a live starfall pool. All
 * tracked particles are dropped when the client level changes, when the player logs out, and when
 * resources reload.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.renvivel.goeticlegacy.common.axis.SageThunderWarning;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;
import com.renvivel.goeticlegacy.common.particle.AoEParticleOption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageLandingDanger {

    /**
     * Holds one particle per source entity UUID. Any key missing from a tick's live set is removed
     * at the end of that tick.
     */
    private static final Map<UUID, Particle> CIRCLES = new HashMap<>();
    /**
     * The level the stored particles belong to. A mismatch on the next tick clears them, so
     * circles never carry over into another world.
     */
    private static ClientLevel ownerLevel;

    private SageLandingDanger() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // The level check runs before the null and pause check, so leaving a world (level becomes
        // null) still releases every particle.
        if (ownerLevel != level) {
            clear();
            ownerLevel = level;
        }
        // While the game is paused nothing is scanned or pruned, so existing circles stay
        // untouched.
        if (level == null || minecraft.m_91104_()) {
            return;
        }
        // UUIDs of entities that qualify this tick. Every CIRCLES entry not in this set is removed
        // below.
        HashSet<UUID> live = new HashSet<>();
        long gameTime = level.m_46467_();
        for (Entity entity : level.m_104735_()) {
            Vec3 center;
            float radius;
            int duration;
            int elapsed;
            boolean persistent;
            if (entity instanceof MagicLightningTrap trap
                    && trap instanceof SageThunderWarning source
                    && source.sageWarning() != null) {
                SageThunderWarning.Projection projection = source.sageWarning();
                // Once the release tick is reached the warning is skipped, which also removes its
                // circle at the end of the tick.
                if (gameTime >= projection.release()) {
                    continue;
                }
                center = projection.point();
                radius = (float) projection.radius();
                duration = trap.getDuration();
                // Elapsed ticks are the duration minus the ticks left before release, never below
                // zero. Example: duration 40, release 1000 and gameTime 990 give 40 - 10 = 30
                // elapsed ticks.
                elapsed = (int) Math.max(0L, duration - (projection.release() - gameTime));
                persistent = false;
            } else if (entity instanceof MeteorEntity meteor
                    && meteor.bossLanding() != null) {
                center = meteor.bossLanding();
                radius = (float) meteor.landingDangerRadius();
                // Meteor circles use a fixed 200-tick duration with no catch-up. Because they are
                // persistent, createNativeCircle sets their lifetime to Integer.MAX_VALUE.
                duration = 200;
                elapsed = 0;
                persistent = true;
            } else {
                continue;
            }
            // Rejects removed entities, a radius that is non-finite or outside (0, 8], a duration
            // outside 1..200, and centers more than 96 blocks from the camera. The distance test
            // compares squared values.
            if (entity.m_213877_() || !Float.isFinite(radius)
                    || radius <= 0.0F || radius > 8.0F
                    || duration <= 0 || duration > 200
                    || minecraft.f_91063_.m_109153_().m_90583_()
                    .m_82557_(center) > 96.0D * 96.0D) {
                continue;
            }
            // The entity is marked live even if creation fails below. In that case nothing is
            // stored, so creation is simply retried next tick.
            live.add(entity.m_20148_());
            Particle circle = CIRCLES.get(entity.m_20148_());
            // A living particle is only recoloured, so the cobalt tint follows pools as they
            // appear or vanish. Its size and timing are left alone.
            if (circle != null && circle.m_107276_()) {
                styleForStarfall(circle, center, 1.0F, 1.0F, 1.0F);
                continue;
            }
            // A missing or dead particle is replaced. For thunder warnings the elapsed catch-up
            // keeps the new circle in step with the release tick.
            circle = createNativeCircle(
                    center, radius, duration, elapsed,
                    persistent, 1.0F, 1.0F, 1.0F);
            if (circle == null) {
                continue;
            }
            CIRCLES.put(entity.m_20148_(), circle);
        }
        Iterator<Map.Entry<UUID, Particle>> iterator =
                CIRCLES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Particle> circle = iterator.next();
            if (!live.contains(circle.getKey())) {
                // The particle is removed from the engine before its map entry is dropped, so no
                // untracked circle keeps rendering.
                circle.getValue().m_107274_();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Called on a level change, on logout and on resource reload. Resetting ownerLevel makes the
     * next tick adopt the current level.
     */
    private static void clear() {
        for (Particle circle : CIRCLES.values()) {
            circle.m_107274_();
        }
        CIRCLES.clear();
        ownerLevel = null;
    }

    @Mod.EventBusSubscriber(
            modid = "goeticlegacy",
            value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // Clearing is queued onto the client thread with execute, the same thread that ticks
            // CIRCLES and its particles.
            event.registerReloadListener(
                    (ResourceManagerReloadListener) resources ->
                            Minecraft.m_91087_().execute(SageLandingDanger::clear));
        }
    }

    /**
     * Persistent circles use the two-argument option. Others use the four-argument option with a
     * per-tick value of radius / duration; for example, radius 4 over 40 ticks gives 0.1. Returns
     * null when the particle engine creates nothing.
     */
    public static Particle createNativeCircle(
            Vec3 center, float radius, int duration, int elapsed,
            boolean persistent, float red, float green, float blue) {
        AoEParticleOption option = persistent
                ? new AoEParticleOption(radius, duration)
                : new AoEParticleOption(
                        radius, radius / duration, 0.0F, duration);
        // The particle is spawned 0.1 blocks above the given center.
        Particle circle = Minecraft.m_91087_().f_91061_.m_107370_(
                option, center.f_82479_, center.f_82480_ + 0.1D,
                center.f_82481_, red, green, blue);
        if (circle == null) {
            return null;
        }
        if (persistent) {
            circle.m_107257_(Integer.MAX_VALUE);
        } else {
            // Advancing the new particle by the elapsed ticks at once makes a circle recreated
            // mid-warning match how far the warning has already run.
            for (int i = 0; i < elapsed; i++) {
                circle.m_5989_();
            }
        }
        styleForStarfall(circle, center, red, green, blue);
        return circle;
    }

    /**
     * Searches for starfall pools within 8 blocks horizontally and 6 vertically. A pool matches
     * when it is live, its center is within 8 blocks horizontally (64 squared), and its floor at
     * the center's block column is finite and within 0.5 of the center's y. A match scales the
     * colour by 0.16, 0.28 and 0.52; otherwise the colour is applied unchanged.
     */
    private static void styleForStarfall(
            Particle circle, Vec3 center,
            float red, float green, float blue) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        boolean cobalt = false;
        if (level != null) {
            for (StarfallPoolEntity pool : level.m_45976_(
                    StarfallPoolEntity.class, new AABB(center, center)
                            .m_82377_(8.0D, 6.0D, 8.0D))) {
                double x = center.f_82479_ - pool.m_20185_();
                double z = center.f_82481_ - pool.m_20189_();
                double floor = pool.floor(
                        Mth.m_14107_(center.f_82479_),
                        Mth.m_14107_(center.f_82481_));
                if (pool.live() && x * x + z * z <= 64.0D
                        && Double.isFinite(floor)
                        && Math.abs(floor - center.f_82480_) < 0.5D) {
                    cobalt = true;
                    break;
                }
            }
        }
        circle.m_107253_(
                red * (cobalt ? 0.16F : 1.0F),
                green * (cobalt ? 0.28F : 1.0F),
                blue * (cobalt ? 0.52F : 1.0F));
    }
}
