/*
 * Runs timed ground-rift attacks on the server. Each cast is planned when it starts, stored under
 * its caster's UUID in a static map, and advanced on every end-phase server tick. Two outward
 * waves run first: the first starts at once and the second SECOND_DELAY ticks later, each lasting
 * WAVE_TICKS ticks and hitting targets whose rift progress falls in that tick's band. From
 * OPEN_DELAY the rift stays open for OPEN_DURATION ticks, pulling enemies toward its axis and
 * hurting them at intervals. Phase changes and wave lanes go out through each cast's
 * AxisCombatStream. The radial boss variant keeps six spoke casts under one map entry, and they
 * share one hit budget.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageStunPolicy;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing to the Forge bus lets the static serverTick and serverStopped handlers receive
 * events with no instance.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisQuakingRift {
    /**
     * Each wave sweeps from the center to the rim over this many ticks. At age a it covers the
     * progress band (a/12, (a+1)/12].
     */
    private static final int WAVE_TICKS = 12;
    /**
     * Wave one covers ticks 0–11 and wave two covers ticks 14–25. OPEN then begins at 26, right
     * after wave two ends, and the cast expires at 126.
     */
    private static final int SECOND_DELAY = 14;
    private static final int OPEN_DELAY = 26;
    private static final int OPEN_DURATION = 100;
    /**
     * Holds at most one entry per caster UUID. A radial cast is stored as one entry, its primary
     * spoke.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private AxisQuakingRift() {
    }

    /**
     * Passing no GeomancyCastContext sends all damage through the plain hurt path.
     */
    public static boolean cast(ServerLevel level, LivingEntity caster, float damage, double majorRadius,
                               double minorRadius) {
        return cast(level, caster, damage, majorRadius, minorRadius, null);
    }

    public static boolean cast(ServerLevel level, LivingEntity caster, float damage, double majorRadius,
                               double minorRadius, GeomancyCastContext effects) {
        // The rift is grounded 1.25 blocks along the caster's horizontal forward vector.
        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        return begin(level, caster, caster.m_20182_().m_82549_(forward.m_82490_(1.25D)), forward, damage, majorRadius,
                minorRadius, effects);
    }

    public static boolean castBoss(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 forward, float damage,
                                   double majorRadius, double minorRadius,
                                   GeomancyCastContext effects) {
        // Rejects null or mismatched level and caster, a caster failing m_6084_, and non-finite
        // vectors. It also rejects a forward whose m_165925_ is under 1e-8, negative or non-finite
        // damage, majorRadius outside (0, 32], and minorRadius outside (0, majorRadius]. For
        // example, major 8 with minor 10 returns false.
        if (level == null || caster == null || !caster.m_6084_() || caster.m_9236_() != level || !finite(origin)
                || !finite(forward) || forward.m_165925_() < 1.0e-8D || !Float.isFinite(damage)
                || damage < 0.0F || !Double.isFinite(majorRadius) || majorRadius <= 0.0D
                || majorRadius > 32.0D || !Double.isFinite(minorRadius) || minorRadius <= 0.0D
                || minorRadius > majorRadius) {
            return false;
        }
        return begin(level, caster, origin, AxisCombatGeometry.horizontal(forward), damage, majorRadius,
                minorRadius, effects);
    }

    /**
     * Reports whether this caster still owns an unexpired rift in the supplied dimension.
     */
    public static boolean hasActiveCast(ServerLevel level, LivingEntity caster) {
        Cast current = CASTS.get(caster.m_20148_());
        // An expired entry is still in the map until the next server tick removes it, so the tick
        // comparison is needed to report it as inactive.
        return current != null && current.dimension.equals(level.m_46472_())
                && level.m_46467_() < current.plan.expireTick();
    }

    /**
     * Boss-owned radial variant that uses one stream per 60 degree spoke.
     */
    public static boolean castBossRadial(ServerLevel level, LivingEntity caster, Vec3 origin,
                                         Vec3 forward, float damage, double majorRadius,
                                         double minorRadius, GeomancyCastContext effects) {
        // The checks are the same as in castBoss.
        if (level == null || caster == null || !caster.m_6084_() || caster.m_9236_() != level || !finite(origin)
                || !finite(forward) || forward.m_165925_() < 1.0e-8D || !Float.isFinite(damage)
                || damage < 0.0F || !Double.isFinite(majorRadius) || majorRadius <= 0.0D
                || majorRadius > 32.0D || !Double.isFinite(minorRadius) || minorRadius <= 0.0D
                || minorRadius > majorRadius) {
            return false;
        }
        Cast current = CASTS.get(caster.m_20148_());
        // A radial cast refuses to start while this caster still has an unexpired cast in the same
        // dimension. Compare begin, which accepts any same-dimension entry.
        if (current != null && current.dimension.equals(level.m_46472_())
                && level.m_46467_() < current.plan.expireTick()) {
            return false;
        }
        // A leftover entry (expired, or in another dimension) has every spoke ended and is removed
        // before replacement. The two-argument remove deletes it only if it is still mapped to
        // this exact cast.
        if (current != null) {
            for (Cast spoke : current.spokes()) {
                spoke.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
            }
            CASTS.remove(caster.m_20148_(), current);
        }
        // There is a global cap of 16 map entries, checked after this caster's stale entry has
        // been cleared. Each radial cast counts as one entry.
        if (CASTS.size() >= 16) {
            return false;
        }
        Vec3 center = AxisCombatGeometry.ground(level, origin);
        if (center == null) {
            return false;
        }
        long now = level.m_46467_();
        UUID castId = UUID.randomUUID();
        // The six streams share one box that reaches majorRadius out horizontally and 3 blocks up
        // and down from the center.
        AABB bounds = new AABB(center, center).m_82377_(majorRadius, 3.0D, majorRadius);
        List<Cast> spokes = new ArrayList<>(6);
        // All six spokes share one budget, so a target takes at most one hit per wave and one
        // sustain cooldown across the whole radial cast.
        HitBudget budget = new HitBudget();
        for (Vec3 direction : bossRadialDirections(forward)) {
            UUID instanceId = UUID.randomUUID();
            AxisCombatData.RiftPlan plan = new AxisCombatData.RiftPlan(center, direction, majorRadius,
                    minorRadius, now, now + SECOND_DELAY, now + OPEN_DELAY,
                    now + OPEN_DELAY + OPEN_DURATION);
            Cast spoke = new Cast(level.m_46472_(), caster.m_20148_(), plan,
                    new AxisCombatStream(level, castId, instanceId, bounds, 1L), damage,
                    effects, budget);
            // Only the first spoke plays tremor sounds, which keeps the sound at one copy instead
            // of six. terrainDebrisTurn runs 0–5 so that debris is staggered by wave age.
            spoke.audible = spokes.isEmpty();
            spoke.terrainDebrisTurn = spokes.size();
            spokes.add(spoke);
        }
        // Only the primary goes into the map. serverTick reaches the other spokes through its
        // radialSpokes list.
        Cast primary = spokes.get(0);
        primary.radialSpokes = List.copyOf(spokes);
        CASTS.put(caster.m_20148_(), primary);
        for (Cast spoke : spokes) {
            spoke.stream.observe(spoke.plan);
            spoke.stream.emit(new AxisCombatData.RiftState(AxisCombatData.RiftPhase.WAVE_ONE, now));
        }
        return true;
    }

    /** Six-spoke layout, 60 degrees apart, starting at the horizontal forward direction. */
    public static List<Vec3> bossRadialDirections(Vec3 forward) {
        // Each direction is the forward vector rotated by index × 60° in the horizontal plane: x'
        // = x·cos a + z·sin a and z' = z·cos a − x·sin a. For forward (1,0,0), index 1 gives (0.5,
        // 0, −0.866) and index 3 gives (−1, 0, 0).
        Vec3 first = AxisCombatGeometry.horizontal(forward);
        List<Vec3> directions = new ArrayList<>(6);
        for (int index = 0; index < 6; index++) {
            double angle = Math.PI * index / 3.0D;
            directions.add(new Vec3(first.f_82479_ * Math.cos(angle) + first.f_82481_ * Math.sin(angle),
                    0.0D,
                    first.f_82481_ * Math.cos(angle) - first.f_82479_ * Math.sin(angle)));
        }
        return List.copyOf(directions);
    }

    /**
     * A null vector counts as not finite, so the callers reject it.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    private static boolean begin(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 forward,
                                 float damage, double majorRadius, double minorRadius,
                                 GeomancyCastContext effects) {
        // Any existing entry in the same dimension makes this return true without starting a new
        // rift, even if that entry has expired but is not yet cleaned up. An entry from another
        // dimension is overwritten by the put below.
        Cast current = CASTS.get(caster.m_20148_());
        if (current != null && current.dimension.equals(level.m_46472_())) {
            return true;
        }
        Vec3 center = AxisCombatGeometry.ground(level, origin);
        if (center == null) {
            return false;
        }
        long now = level.m_46467_();
        // A single cast uses the same UUID for both the cast id and the instance id of its stream.
        UUID id = UUID.randomUUID();
        AxisCombatData.RiftPlan plan = new AxisCombatData.RiftPlan(center, forward, majorRadius,
                minorRadius, now, now + SECOND_DELAY, now + OPEN_DELAY,
                now + OPEN_DELAY + OPEN_DURATION);
        // This stream box reaches 1 block below and 3 above the center, majorRadius out on each
        // horizontal side.
        AABB bounds = new AABB(center.f_82479_ - majorRadius, center.f_82480_ - 1.0D, center.f_82481_ - majorRadius,
                center.f_82479_ + majorRadius, center.f_82480_ + 3.0D, center.f_82481_ + majorRadius);
        Cast created = new Cast(level.m_46472_(), caster.m_20148_(), plan,
                new AxisCombatStream(level, id, id, bounds, 1L), damage, effects);
        CASTS.put(caster.m_20148_(), created);
        created.stream.observe(plan);
        created.stream.emit(new AxisCombatData.RiftState(AxisCombatData.RiftPhase.WAVE_ONE, now));
        return true;
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            ServerLevel level = event.getServer().m_129880_(cast.dimension);
            // A missing level, or an owner that is absent, not a LivingEntity or failing m_6084_,
            // ends every spoke with OWNER_INVALID. The iterator's remove drops the entry without
            // breaking the ongoing iteration.
            if (level == null || !(level.m_8791_(cast.owner) instanceof LivingEntity owner)
                    || !owner.m_6084_()) {
                for (Cast spoke : cast.spokes()) {
                    spoke.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                }
                iterator.remove();
                continue;
            }
            // A radial boss cast stops once the sage leaves phase one or loses its AI.
            if (!cast.radialSpokes.isEmpty() && owner instanceof SageEntity sage
                    && (sage.currentPhase() != SagePhase.PHASE_ONE || sage.m_21525_())) {
                for (Cast spoke : cast.spokes()) {
                    spoke.stream.end(AxisCombatData.Reason.OWNER_INVALID, true, false, 0L);
                }
                iterator.remove();
                continue;
            }
            long now = level.m_46467_();
            // On expiry, each spoke emits CLOSING before its stream is ended with EXPIRED.
            if (now >= cast.plan.expireTick()) {
                for (Cast spoke : cast.spokes()) {
                    spoke.stream.emit(new AxisCombatData.RiftState(AxisCombatData.RiftPhase.CLOSING, now));
                    spoke.stream.end(AxisCombatData.Reason.EXPIRED, false, false, 0L);
                }
                iterator.remove();
                continue;
            }
            // This set is cleared once per cast per tick, so across all spokes a target is pulled
            // by at most one spoke each tick.
            cast.budget.sustainTouched.clear();
            // Spokes share one target query and one hit budget.
            List<LivingEntity> targets = level.m_45976_(LivingEntity.class, ellipseBounds(cast.plan));
            for (Cast spoke : cast.spokes()) {
                spoke.stream.observe(spoke.plan);
                // The announce flags make sure WAVE_TWO and OPEN are emitted exactly once per
                // spoke.
                if (!spoke.secondAnnounced && now >= spoke.plan.waveTwoTick()) {
                    spoke.secondAnnounced = true;
                    spoke.stream.emit(new AxisCombatData.RiftState(AxisCombatData.RiftPhase.WAVE_TWO, now));
                }
                if (!spoke.openAnnounced && now >= spoke.plan.openTick()) {
                    spoke.openAnnounced = true;
                    spoke.stream.emit(new AxisCombatData.RiftState(AxisCombatData.RiftPhase.OPEN, now));
                }
                // Both waves are advanced every tick, and advanceWave ignores ticks outside its
                // own twelve-tick window.
                advanceWave(level, owner, spoke, 0, spoke.plan.waveOneTick(), now, targets);
                advanceWave(level, owner, spoke, 1, spoke.plan.waveTwoTick(), now, targets);
                if (now >= spoke.plan.openTick()) {
                    sustain(owner, spoke, now, targets);
                }
            }
        }
    }

    private static void advanceWave(ServerLevel level, LivingEntity owner, Cast cast, int wave, long start,
                                    long now, List<LivingEntity> targets) {
        // Age counts ticks since this wave's start. For example, wave two starting at t0+14 has
        // age 6 at t0+20, so its band is (0.5, 0.583]. Targets inside that band are hit.
        int age = (int) (now - start);
        if (age < 0 || age >= WAVE_TICKS) {
            return;
        }
        double outer = (age + 1.0D) / WAVE_TICKS;
        double inner = age / (double) WAVE_TICKS;
        List<Integer> liveLanes = popTerrain(level, cast, outer, age, wave);
        cast.stream.emit(new AxisCombatData.RiftWave(wave, now, liveLanes));
        // Sound plays at ages 0, 4 and 8, and only on the audible spoke.
        if (age % 4 == 0 && cast.audible) {
            tremorSound(level, cast.plan, outer, wave);
        }
        for (LivingEntity target : targets) {
            // A target's UUID is recorded before it is hurt, so a target whose hit fails is not
            // tried again in this wave.
            if (!AxisCombatGeometry.enemy(owner, target) || cast.waveHits[wave].contains(target.m_20148_())) {
                continue;
            }
            double normalized = AxisRiftWaveGeometry.progress(cast.plan, target.m_20182_());
            if (normalized <= inner || normalized > outer) {
                continue;
            }
            cast.waveHits[wave].add(target.m_20148_());
            // Motion is captured before the hit. m_20256_ is then given that motion scaled by
            // 0.35, followed by an outward push of 0.38 horizontally and 0.16 upward. Stun lasts
            // 15 ticks on wave one and 22 ticks on wave two.
            Vec3 motion = target.m_20184_();
            if (hurt(owner, target, cast, cast.damage * 1.25F, cast.waveReceipts[wave])) {
                SageStunPolicy.apply(owner, target, wave == 0 ? 15 : 22);
                target.m_20256_(motion.m_82490_(0.35D));
                Vec3 push = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(cast.plan.center()));
                MobUtil.push(target, push.f_82479_ * 0.38D, 0.16D, push.f_82481_ * 0.38D);
            }
        }
    }

    private static List<Integer> popTerrain(ServerLevel level, Cast cast, double progress, int age,
                                            int wave) {
        // Lane ids 0–20 cover three lobes of seven cross positions each. Ids 0–6 are lobe −1, 7–13
        // are lobe 0, and 14–20 are lobe 1.
        List<Integer> live = new ArrayList<>();
        Set<BlockPos> raised = new HashSet<>();
        int[] raisedPerLobe = new int[3];
        int laneId = 0;
        for (int lobe = -1; lobe <= 1; lobe++) {
            for (int across = -3; across <= 3; across++, laneId++) {
                // A checkerboard by age samples only lanes where laneId + age is even, so
                // alternate lanes are sampled on alternate ticks.
                if (((laneId + age) & 1) != 0) {
                    continue;
                }
                Vec3 raw = AxisRiftWaveGeometry.sample(cast.plan, laneId, progress, age);
                Vec3 ground = AxisCombatGeometry.ground(level, raw);
                if (ground == null) {
                    continue;
                }
                BlockPos floor = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - 0.05D, ground.f_82481_);
                BlockState state = level.m_8055_(floor);
                BlockPos above = floor.m_7494_();
                // The lane is skipped unless the floor state passes the m_60795_ and m_155947_
                // checks, has an empty fluid state, and the block above has an empty collision
                // shape.
                if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()
                        || !level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                    continue;
                }
                // A lane that passes counts as live even when it raises no debris.
                live.add(laneId);
                int lobeIndex = lobe + 1;
                // Only every third candidate emits debris, and each of the three lobes emits at most
                // once per tick.
                if ((age & 1) == wave && raised.add(floor)
                        && ((laneId + age) % 3) == 0
                        && emitsTerrainDebris(cast.terrainDebrisTurn, age)
                        && raisedPerLobe[lobeIndex] < 1) {
                    // Seeding from the stream's instance id together with the floor position and
                    // the wave gives a popUp that is repeatable per block. It also differs between
                    // spokes.
                    long streamSeed = cast.stream.instanceId.getMostSignificantBits()
                            ^ cast.stream.instanceId.getLeastSignificantBits();
                    long hash = mix64(floor.m_121878_() ^ streamSeed ^ ((long) wave << 48));
                    float variation = ((hash >>> 24) & 0xFFL) / 255.0F;
                    // The hash byte maps to 0–1, giving a popUp of 0.14–0.20 on wave zero and
                    // 0.22–0.30 on wave one.
                    float popUp = wave == 0 ? 0.14F + variation * 0.06F : 0.22F + variation * 0.08F;
                    level.m_7967_(new ModFallingBlock(level,
                            ground.m_82520_(0.0D, 0.04D, 0.0D), state, popUp));
                    raisedPerLobe[lobeIndex]++;
                }
            }
        }
        return List.copyOf(live);
    }

    /**
     * Xor-shift and multiply rounds spread every input bit over the output, so neighbouring packed
     * positions give unrelated bytes.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    private static void tremorSound(ServerLevel level, AxisCombatData.RiftPlan plan, double progress,
                                    int wave) {
        // Sound sits on the forward axis at majorRadius × progress, tracking the wave front.
        Vec3 point = plan.center().m_82549_(plan.forward().m_82490_(plan.majorRadius() * progress));
        BlockPos pos = BlockPos.m_274446_(point);
        // Pitch ranges from 0.8 to 1.2, minus 0.1 on wave two.
        float pitch = 0.8F + level.f_46441_.m_188501_() * 0.4F - wave * 0.1F;
        level.m_5594_(null, pos, ModSounds.WALL_ERUPT.get(), SoundSource.PLAYERS, 1.0F, pitch);
        level.m_5594_(null, pos, ModSounds.DIRT_DEBRIS.get(), SoundSource.PLAYERS, 1.0F, pitch);
        level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, pitch);
    }

    private static void sustain(LivingEntity owner, Cast cast, long now,
                                List<LivingEntity> targets) {
        // The side vector is the forward vector turned 90° horizontally, and lateral is the signed
        // offset from the rift's axis line.
        Vec3 side = new Vec3(cast.plan.forward().f_82481_, 0.0D, -cast.plan.forward().f_82479_);
        for (LivingEntity target : targets) {
            if (!AxisCombatGeometry.enemy(owner, target)
                    || AxisRiftWaveGeometry.progress(cast.plan, target.m_20182_()) > 1.0D
                    || !cast.budget.sustainTouched.add(target.m_20148_())) {
                continue;
            }
            Vec3 relative = target.m_20182_().m_82546_(cast.plan.center());
            double lateral = relative.m_82526_(side);
            // The pull toward the axis grows at 0.055 per block and is capped at 0.32. For
            // example, 4 blocks off gives 0.22, and 6 or more gives 0.32.
            double pull = Math.min(0.32D, Math.abs(lateral) * 0.055D);
            Vec3 velocity = target.m_20184_();
            // Horizontal speed is cut to 35% and vertical speed is clamped at zero or below, so a
            // target cannot rise while held.
            target.m_20334_(velocity.f_82479_ * 0.35D - Math.signum(lateral) * side.f_82479_ * pull,
                    Math.min(velocity.f_82480_, 0.0D),
                    velocity.f_82481_ * 0.35D - Math.signum(lateral) * side.f_82481_ * pull);
            Long last = cast.sustainHits.get(target.m_20148_());
            // Sustain damage lands at most once every 20 ticks per target across all spokes, at
            // 0.55× damage, with a 12-tick stun and a fresh receipt each time.
            if (last == null || now - last >= 20L) {
                cast.sustainHits.put(target.m_20148_(), now);
                if (hurt(owner, target, cast, cast.damage * 0.55F, new CompoundTag())) {
                    SageStunPolicy.apply(owner, target, 12);
                }
            }
        }
    }

    /**
     * Rotates terrain debris across boss spokes so each spoke emits only on its own pair of wave ticks.
     */
    static boolean emitsTerrainDebris(int spokeIndex, int waveAge) {
        // Single casts use −1 and always emit. Spoke i emits only at ages 2i and 2i+1, so spoke 2
        // emits at ages 4 and 5.
        return spokeIndex < 0 || (waveAge / 2) == spokeIndex;
    }

    private static AABB ellipseBounds(AxisCombatData.RiftPlan plan) {
        // The target query box reaches 1 below and 2.5 above the center, majorRadius out
        // horizontally.
        return new AABB(plan.center().f_82479_ - plan.majorRadius(), plan.center().f_82480_ - 1.0D,
                plan.center().f_82481_ - plan.majorRadius(), plan.center().f_82479_ + plan.majorRadius(),
                plan.center().f_82480_ + 2.5D, plan.center().f_82481_ + plan.majorRadius());
    }

    private static boolean hurt(LivingEntity owner, LivingEntity target, Cast cast, float amount,
                                CompoundTag receipt) {
        // With no effects context the target is hurt directly by a source built from the owner.
        // Otherwise GeomancyDamage handles the hit and records to the receipt. The boolean result
        // gates the stun and knockback.
        return cast.effects == null
                ? target.m_6469_(owner.m_269291_().m_269333_(owner), amount)
                : GeomancyDamage.hurt(target, owner.m_269291_().m_269333_(owner), amount,
                cast.effects, receipt);
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Clearing the map stops casts from carrying over into the next server run within the same
        // process.
        CASTS.clear();
    }

    /**
     * This is per-spoke state. The receipt, wave-hit and sustain-hit fields are aliases into the
     * budget, which radial spokes share.
     */
    private static final class Cast {
        final ResourceKey<Level> dimension;
        final UUID owner;
        final AxisCombatData.RiftPlan plan;
        final AxisCombatStream stream;
        final float damage;
        final GeomancyCastContext effects;
        final CompoundTag[] waveReceipts;
        final Set<UUID>[] waveHits;
        final Map<UUID, Long> sustainHits;
        final HitBudget budget;
        /**
         * The list is empty for single casts and for non-primary spokes. Only the primary holds
         * the full spoke list.
         */
        List<Cast> radialSpokes = List.of();
        boolean secondAnnounced;
        boolean openAnnounced;
        boolean audible = true;
        /**
         * A value of −1 means debris is not restricted by turn.
         */
        int terrainDebrisTurn = -1;

        Cast(ResourceKey<Level> dimension, UUID owner, AxisCombatData.RiftPlan plan,
             AxisCombatStream stream, float damage, GeomancyCastContext effects) {
            // A single cast gets a budget of its own.
            this(dimension, owner, plan, stream, damage, effects, new HitBudget());
        }

        Cast(ResourceKey<Level> dimension, UUID owner, AxisCombatData.RiftPlan plan,
             AxisCombatStream stream, float damage, GeomancyCastContext effects,
             HitBudget budget) {
            this.dimension = dimension;
            this.owner = owner;
            this.plan = plan;
            this.stream = stream;
            this.damage = damage;
            this.effects = effects;
            this.budget = budget;
            this.waveReceipts = budget.waveReceipts;
            this.waveHits = budget.waveHits;
            this.sustainHits = budget.sustainHits;
        }

        List<Cast> spokes() {
            // A single cast is its own only spoke, so callers can loop over spokes() without a
            // special case.
            return radialSpokes.isEmpty() ? List.of(this) : radialSpokes;
        }
    }

    private static final class HitBudget {
        /**
         * Index 0 belongs to wave one and index 1 to wave two. sustainTouched is per tick, while
         * sustainHits persists for the cast's lifetime.
         */
        final CompoundTag[] waveReceipts = {new CompoundTag(), new CompoundTag()};
        final Set<UUID>[] waveHits = new Set[]{new HashSet<>(), new HashSet<>()};
        final Map<UUID, Long> sustainHits = new HashMap<>();
        final Set<UUID> sustainTouched = new HashSet<>();
    }
}
