/*
 * Holds follow-up Quaking tremors in a static pending list shared by schedule and the server tick
 * handler. Each schedule call queues two entries that keep the dimension and caster UUID, not the
 * entities. At the end of each server tick, entries whose dimension is gone are dropped. Due
 * entries are removed and fired only if the caster is still found in that level and alive. All
 * access goes through a lock on the list, and the list is emptied when the server stops.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell;
import com.Polarice3.Goety.init.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Schedules delayed, weaker echoes of a Quaking wall attack and fires them on the server tick.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AxisQuakingEchoes {
    /**
     * A single shared instance, used only to reach arcTremor for echoes.
     */
    private static final QuakingSpell ECHO_SPELL = new QuakingSpell();

    /**
     * Delays are in game ticks after the scheduling tick; the damage factors scale the original
     * hit, so damage 10 gives echoes of 5 and 3.
     */
    private static final int SECOND_DELAY = 7;
    private static final int THIRD_DELAY = 14;
    private static final float SECOND_DAMAGE = 0.5F;
    private static final float THIRD_DAMAGE = 0.3F;
    private static final int MAX_PENDING = 256;

    private static final List<Echo> PENDING = new ArrayList<>();

    private AxisQuakingEchoes() {
    }

    public static void schedule(ServerLevel level, LivingEntity caster, int wallDistance, float damage) {
        long now = level.m_46467_();
        synchronized (PENDING) {
            trimIfNeeded();
            // The due tick is measured on this level's game time, and the tick handler compares it
            // with the same level's time.
            PENDING.add(new Echo(level.m_46472_(), caster.m_20148_(), now + SECOND_DELAY,
                    wallDistance, damage * SECOND_DAMAGE));
            PENDING.add(new Echo(level.m_46472_(), caster.m_20148_(), now + THIRD_DELAY,
                    wallDistance, damage * THIRD_DAMAGE));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        synchronized (PENDING) {
            var iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                Echo echo = iterator.next();
                ServerLevel level = event.getServer().m_129880_(echo.dimension());
                if (level == null) {
                    iterator.remove();
                    continue;
                }
                // Entries not yet due stay queued and keep their position.
                if (level.m_46467_() < echo.dueTick()) {
                    continue;
                }
                // Removed before the caster lookup, so an echo whose caster is missing or dead is
                // discarded instead of retried.
                iterator.remove();
                Entity entity = level.m_8791_(echo.casterId());
                if (!(entity instanceof LivingEntity caster) || !caster.m_6084_()) {
                    continue;
                }
                fire(caster, echo.distance(), echo.damage());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drop echoes left over from the stopped server.
        synchronized (PENDING) {
            PENDING.clear();
        }
    }

    private static void fire(LivingEntity caster, int distance, float damage) {
        // Two tremor arcs: one at the wall distance, one a block nearer.
        int near = distance - 1;
        ECHO_SPELL.arcTremor(caster, 0.35F, distance, 5, 1.05F, -2.0F, 0.0F, 80, damage);
        ECHO_SPELL.arcTremor(caster, 0.35F, near, 5, 1.05F, -2.0F, 0.0F, 80, damage);

        // Sounds play in front of the caster, between the two arcs.
        float soundDistance = (distance + near) / 2.0F;
        // Minecraft yaw 0 faces +Z, so adding 90 degrees makes cos and sin point along the facing.
        // For yaw 0 and distance 5, the sound sits 4.5 blocks along +Z.
        double theta = Math.toRadians(caster.m_146908_()) + (Math.PI / 2D);
        double x = caster.m_20185_() + soundDistance * Math.cos(theta);
        double z = caster.m_20189_() + soundDistance * Math.sin(theta);
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // A single random pitch in the range 0.8 to 1.2 is shared by all three sounds.
        float pitch = 0.8F + level.f_46441_.m_188501_() * 0.4F;
        level.m_6263_(null, x, caster.m_20186_(), z, ModSounds.WALL_ERUPT.get(), SoundSource.PLAYERS, 0.8F, pitch);
        level.m_6263_(null, x, caster.m_20186_(), z, ModSounds.DIRT_DEBRIS.get(), SoundSource.PLAYERS, 0.65F, pitch);
        level.m_6263_(null, x, caster.m_20186_(), z, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.45F, pitch);
    }

    private static void trimIfNeeded() {
        // Drops the oldest entries first and leaves room for the two that schedule adds, so the
        // list never exceeds MAX_PENDING.
        while (PENDING.size() > MAX_PENDING - 2) {
            PENDING.remove(0);
        }
    }

    private record Echo(ResourceKey<Level> dimension, UUID casterId, long dueTick,
                        int distance, float damage) {
    }
}
