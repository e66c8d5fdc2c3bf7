/*
 * Runs a timed earth-rift attack for each caster. cast() plans a rift on the ground just ahead of
 * the caster, stores it in a static map keyed by caster UUID, and sends the plan and the WAVE_ONE
 * state to an AxisCombatStream. At each server tick end, serverTick walks the stored casts and
 * ends any whose owner is gone or whose plan has expired. Otherwise it announces the later phases
 * once each, drives both 12-tick shockwaves through advanceWave, and runs the lingering pull and
 * damage of sustain once the rift is open. Each wave hits an enemy at most once, when the front
 * passes it.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.MobUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisQuakingRift {
    /**
     * The wave front covers one twelfth of progress per tick.
     */
    private static final int WAVE_TICKS = 12;
    /**
     * These are offsets from the cast tick. A cast at tick 1000 is stamped 1014 for the second
     * wave, 1026 for opening and 1126 for expiry.
     */
    private static final int SECOND_DELAY = 14;
    private static final int OPEN_DELAY = 26;
    private static final int OPEN_DURATION = 100;
    /**
     * Because put replaces by owner UUID, one caster has at most one stored rift.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private AxisQuakingRift() {}

    /**
     * Returns true when a rift is running for this caster; an existing rift in the same dimension
     * is left unchanged. Returns false only when no ground is found 1.25 blocks ahead along the
     * caster's horizontal facing.
     */
    public static boolean cast(ServerLevel level, LivingEntity caster, float damage, double majorRadius,
            double minorRadius) {
        Cast current = CASTS.get(caster.m_20148_());
        // A cast in another dimension does not block this one; put replaces it below.
        if (current != null && current.dimension.equals(level.m_46472_())) {
            return true;
        }
        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        Vec3 center = AxisCombatGeometry.ground(level, caster.m_20182_().m_82549_(forward.m_82490_(1.25)));
        if (center == null) {
            return false;
        }
        long now = level.m_46467_();
        UUID instanceId = UUID.randomUUID();
        AxisCombatData.RiftPlan plan = new AxisCombatData.RiftPlan(
                center, forward, majorRadius, minorRadius, now, now + SECOND_DELAY, now + OPEN_DELAY,
                now + OPEN_DELAY + OPEN_DURATION);
        AABB bounds = new AABB(
                center.f_82479_ - majorRadius, center.f_82480_ - 1.0, center.f_82481_ - majorRadius,
                center.f_82479_ + majorRadius, center.f_82480_ + 3.0, center.f_82481_ + majorRadius);
        Cast created = new Cast(level.m_46472_(), caster.m_20148_(), plan,
                new AxisCombatStream(level, instanceId, instanceId, bounds, 1L), damage);
        CASTS.put(caster.m_20148_(), created);
        created.stream.observe(plan);
        created.stream.emit(new AxisCombatData.RiftState(
                AxisCombatData.RiftPhase.WAVE_ONE, now));
        return true;
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each cast advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            ServerLevel level = event.getServer().m_129880_(cast.dimension);
            // If the level is missing, or the owner is not found there as a LivingEntity, or it
            // fails m_6084_, the stream ends with OWNER_INVALID and the cast is dropped.
            // iterator.remove keeps the loop over the map valid.
            if (level == null || !(level.m_8791_(cast.owner) instanceof LivingEntity owner) || !owner.m_6084_()) {
                cast.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                iterator.remove();
                continue;
            }
            long now = level.m_46467_();
            cast.stream.observe(cast.plan);
            // Expiry is checked before the waves and sustain, so the last tick only emits CLOSING.
            if (now >= cast.plan.expireTick()) {
                cast.stream.emit(new AxisCombatData.RiftState(
                        AxisCombatData.RiftPhase.CLOSING, now));
                cast.stream.end(AxisCombatData.Reason.EXPIRED, false, false, 0L);
                iterator.remove();
                continue;
            }
            // Each flag makes its phase state fire once, on the first tick at or past its mark.
            if (!cast.secondAnnounced && now >= cast.plan.waveTwoTick()) {
                cast.secondAnnounced = true;
                cast.stream.emit(new AxisCombatData.RiftState(
                        AxisCombatData.RiftPhase.WAVE_TWO, now));
            }
            if (!cast.openAnnounced && now >= cast.plan.openTick()) {
                cast.openAnnounced = true;
                cast.stream.emit(new AxisCombatData.RiftState(
                        AxisCombatData.RiftPhase.OPEN, now));
            }
            // Both waves are called every tick. With these constants, wave one acts at ages 0–11
            // after the cast and wave two at 14–25, so they never overlap.
            advanceWave(level, owner, cast, 0, cast.plan.waveOneTick(), now);
            advanceWave(level, owner, cast, 1, cast.plan.waveTwoTick(), now);
            if (now >= cast.plan.openTick()) {
                sustain(level, owner, cast, now);
            }
        }
    }

    /**
     * Age is the number of ticks since startTick. The front covers the progress slice (age/12,
     * (age+1)/12]; age 3, for example, covers 0.25 to 0.333. Enemies inside that slice take 1.25×
     * damage.
     */
    private static void advanceWave(ServerLevel level, LivingEntity owner, Cast cast,
                                    int wave, long startTick, long now) {
        int age = (int) (now - startTick);
        if (age < 0 || age >= WAVE_TICKS) return;
        double start = age / (double) WAVE_TICKS;
        double end = (age + 1) / (double) WAVE_TICKS;
        List<Integer> liveLanes = popTerrain(level, cast, end, age, wave);
        cast.stream.emit(new AxisCombatData.RiftWave(wave, now, liveLanes));
        // Tremors play at ages 0, 4 and 8, at the current front.
        if (age % 4 == 0) tremorSound(level, cast.plan, end, wave);

        AABB bounds = ellipseBounds(cast.plan);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, bounds)) {
            // A point outside the shape gets progress 2.0, so it never falls inside a slice.
            if (!AxisCombatGeometry.enemy(owner, target)
                    || cast.waveHits[wave].contains(target.m_20148_())) {
                continue;
            }
            double progress = AxisRiftWaveGeometry.progress(cast.plan, target.m_20182_());
            if (progress <= start || progress > end) continue;
            cast.waveHits[wave].add(target.m_20148_());
            // Velocity is read before the hit. A successful hit resets it to 35% of that value and
            // then pushes the target horizontally away from the centre.
            Vec3 motion = target.m_20184_();
            if (target.m_6469_(owner.m_269291_().m_269333_(owner), cast.damage * 1.25F)) {
                target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(),
                        wave == 0 ? 15 : 22, 0, false, false));
                target.m_20256_(motion.m_82490_(0.35));
                Vec3 away = AxisCombatGeometry.horizontal(target.m_20182_()
                        .m_82546_(cast.plan.center()));
                MobUtil.push(target, away.f_82479_ * 0.38, 0.16, away.f_82481_ * 0.38);
            }
        }
    }

    /**
     * Each tick this samples the lanes whose laneId + age is even, alternating between ticks, and
     * returns those whose floor passes the checks. Debris rises only on even ages for wave 0 and
     * odd ages for wave 1, where laneId + age is also divisible by 3, so by 6, with at most one
     * block per lobe. At age 0, laneIds 0, 6, 12 and 18 qualify, but the first lobe keeps only 0.
     */
    private static List<Integer> popTerrain(ServerLevel level, Cast cast, double progress,
                                            int age, int wave) {
        List<Integer> live = new ArrayList<>();
        Set<BlockPos> raised = new HashSet<>();
        int[] raisedPerLobe = new int[AxisRiftWaveGeometry.LOBES];
        int laneId = 0;
        for (int lobe = -1; lobe <= 1; lobe++) {
            for (int lane = -3; lane <= 3; lane++, laneId++) {
                if (((laneId + age) & 1) != 0) continue;
                Vec3 raw = AxisRiftWaveGeometry.sample(cast.plan, laneId, progress, age);
                Vec3 ground = AxisCombatGeometry.ground(level, raw);
                if (ground == null) continue;
                BlockPos floor = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - 0.05, ground.f_82481_);
                BlockState state = level.m_8055_(floor);
                BlockPos above = floor.m_7494_();
                // A lane whose floor or the block above it fails these checks is not live and
                // raises nothing.
                if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()
                        || !level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                    continue;
                }
                live.add(laneId);
                int lobeIndex = lobe + 1;
                // The raised set stops one floor block being lifted twice in the same call.
                if ((age & 1) != wave || !raised.add(floor)
                        || ((laneId + age) % 3) != 0 || raisedPerLobe[lobeIndex] >= 1) {
                    continue;
                }
                // Mixing the random instance id, the floor position and the wave gives a
                // repeatable pop height for a block within one cast and wave.
                long streamSeed = cast.stream.instanceId.getMostSignificantBits()
                        ^ cast.stream.instanceId.getLeastSignificantBits();
                long hash = mix64(floor.m_121878_() ^ streamSeed ^ ((long) wave << 48));
                // One byte of the hash gives a variation of 0..1, so the pop is 0.14–0.20 for wave
                // 0 and 0.22–0.30 for wave 1.
                float variation = ((hash >>> 24) & 0xFF) / 255.0F;
                float popUp = wave == 0 ? 0.14F + variation * 0.06F : 0.22F + variation * 0.08F;
                level.m_7967_(new ModFallingBlock(level, ground.m_82520_(0.0, 0.04, 0.0),
                        state, popUp));
                raisedPerLobe[lobeIndex]++;
            }
        }
        return List.copyOf(live);
    }

    // 64-bit finalizer mix for deterministic per-block variation
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * Plays three sounds at majorRadius × progress along the centre axis. Pitch is 0.8 plus a
     * random term scaled by 0.4, lowered by 0.1 for the second wave.
     */
    private static void tremorSound(ServerLevel level, AxisCombatData.RiftPlan plan,
                                    double progress, int wave) {
        Vec3 point = plan.center().m_82549_(plan.forward().m_82490_(plan.majorRadius() * progress));
        BlockPos pos = BlockPos.m_274446_(point);
        float pitch = 0.8F + level.f_46441_.m_188501_() * 0.4F - wave * 0.1F;
        level.m_5594_(null, pos, ModSounds.WALL_ERUPT.get(), SoundSource.PLAYERS, 1.0F, pitch);
        level.m_5594_(null, pos, ModSounds.DIRT_DEBRIS.get(), SoundSource.PLAYERS, 1.0F, pitch);
        level.m_5594_(null, pos, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.0F, pitch);
    }

    /**
     * Every tick, each enemy with progress ≤ 1 has its horizontal motion damped to 35% and is
     * pulled toward the centre line. Its upward motion is zeroed and it is stunned again for 12
     * ticks.
     */
    private static void sustain(ServerLevel level, LivingEntity owner, Cast cast, long now) {
        AABB bounds = ellipseBounds(cast.plan);
        // This is forward turned a right angle horizontally, so the dot product with it gives the
        // signed distance from the axis.
        Vec3 side = new Vec3(cast.plan.forward().f_82481_, 0.0, -cast.plan.forward().f_82479_);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, bounds)) {
            if (!AxisCombatGeometry.enemy(owner, target)) continue;
            double progress = AxisRiftWaveGeometry.progress(cast.plan, target.m_20182_());
            if (progress > 1.0) continue;
            Vec3 relative = target.m_20182_().m_82546_(cast.plan.center());
            double sideways = relative.m_82526_(side);
            // Pull is 0.055 per block off the axis, capped at 0.32: 4 blocks gives 0.22, while 7
            // blocks gives 0.385, capped to 0.32. Subtracting signum × side aims the pull back
            // toward the axis.
            double pull = Math.min(0.32, Math.abs(sideways) * 0.055);
            Vec3 motion = target.m_20184_();
            target.m_20334_(motion.f_82479_ * 0.35 - Math.signum(sideways) * side.f_82479_ * pull,
                    Math.min(motion.f_82480_, 0.0),
                    motion.f_82481_ * 0.35 - Math.signum(sideways) * side.f_82481_ * pull);
            Long last = cast.sustainHits.get(target.m_20148_());
            // The stun is applied before the cooldown check, so it holds even on ticks without
            // damage.
            target.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(), 12, 0, false, false));
            if (last != null && now - last < 20L) continue;
            // The tick is stored only when the hurt call succeeds, so a rejected hit is tried
            // again on the next tick.
            if (target.m_6469_(owner.m_269291_().m_269333_(owner), cast.damage * 0.55F)) {
                cast.sustainHits.put(target.m_20148_(), now);
            }
        }
    }

    /**
     * This box is majorRadius each way from the centre and runs from 1 below to 2.5 above, lower
     * than the stream bounds.
     */
    private static AABB ellipseBounds(AxisCombatData.RiftPlan plan) {
        return new AABB(
                plan.center().f_82479_ - plan.majorRadius(), plan.center().f_82480_ - 1.0,
                plan.center().f_82481_ - plan.majorRadius(),
                plan.center().f_82479_ + plan.majorRadius(), plan.center().f_82480_ + 2.5,
                plan.center().f_82481_ + plan.majorRadius());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    /**
     * Holds mutable per-cast state. waveHits[0] and waveHits[1] record who each wave has hit,
     * sustainHits stores each target's last sustained hit tick, and the flags record which phases
     * were announced.
     */
    private static final class Cast {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final AxisCombatData.RiftPlan plan;
        final AxisCombatStream stream;
        final float damage;
        final Set<UUID>[] waveHits;
        final Map<UUID, Long> sustainHits = new HashMap<>();
        boolean secondAnnounced;
        boolean openAnnounced;

        Cast(ResourceKey<Level> dimension, UUID owner, AxisCombatData.RiftPlan plan,
             AxisCombatStream stream, float damage) {
            this.dimension = dimension;
            this.owner = owner;
            this.plan = plan;
            this.stream = stream;
            this.damage = damage;
            this.waveHits = new Set[] { new HashSet<>(), new HashSet<>() };
        }
    }
}
