/*
 * Runs a server-side earth-fist cast as a state machine kept in a core entity's persistent NBT.
 * cast() spawns the core with all its parameters, and tickCore then moves it each tick through
 * THROWN, ANCHORING, ATTRACTING, ASSEMBLED, FALLING and IMPACT, or through ROLLBACK when a cast is
 * aborted early. During attraction, surface blocks around the anchor are sampled, and in break
 * mode removed, before a sphere entity forms, falls, explodes and sends out an expanding damaging
 * shockwave. A static map holds one AxisCombatStream per live core UUID, and every phase change
 * and the impact are emitted to it. Rollback puts removed blocks back when a cast ends before the
 * sphere assembles.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.client.particles.CircleExplodeParticleOption;
import com.Polarice3.Goety.client.particles.ModParticleTypes;
import com.Polarice3.Goety.client.particles.ShockwaveParticleOption;
import com.Polarice3.Goety.client.particles.SphereExplodeParticleOption;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.EntityRef;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.GravityImpact;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.GravityMode;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.GravityPhase;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.GravityPlan;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.GravitySample;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.GravityStage;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData.Reason;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravitySphereEntity;
import com.renvivel.goeticlegacy.utils.goety.GoetyParticleHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the static join, leave and stopped handlers below on the event bus for this mod id.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisEarthFistService {
    /**
     * Marker flag in a core's persistent data; tickCore, dismiss and join ignore any core without
     * it.
     */
    private static final String TAG = "AxisGravity";
    private static final Logger LOGGER = LoggerFactory.getLogger(AxisEarthFistService.class);

    /**
     * Ticks spent in ATTRACTING before the sphere spawns; cast also adds 18 to it to work out
     * AttractEnd from the throw time.
     */
    private static final int ATTRACT_TICKS = 104;
    /**
     * Samples are collected only during the first 42 ticks of ATTRACTING, at most 4 per tick, and
     * are further capped by MaxSamples.
     */
    private static final int SAMPLE_TICKS = 42;
    /**
     * Length of the post-impact shockwave; the ring grows by 12/16 blocks per tick and reaches 12
     * on age 15.
     */
    private static final int SHOCKWAVE_TICKS = 16;
    /**
     * Multiplier applied to both the center and the wave damage.
     */
    private static final float DAMAGE_MULTIPLIER = 2.0F;
    /**
     * Average sample hardness at which the hardness damage bonus saturates.
     */
    private static final float HARDNESS_FOR_MAX_DAMAGE = 6.0F;
    /**
     * Stun length applied to every target that is successfully damaged.
     */
    private static final int STUN_TICKS = 40;
    /**
     * Live streams keyed by core UUID, created lazily by stream(); cast refuses new casts once 128
     * entries exist.
     */
    private static final Map<UUID, AxisCombatStream> STREAMS = new HashMap<>();

    private AxisEarthFistService() {
    }

    /**
     * Picks a target point, finds the floor under it, builds the core's full state and spawns it,
     * then opens its stream and emits the first plan. It returns false with no core left behind if
     * the stream cap is reached, no floor is found, the column isn't loaded or the spawn is
     * rejected; only a successful cast plays the rumble.
     */
    public static boolean cast(EarthFistSpell spell, ServerLevel level, LivingEntity caster, ItemStack staff,
            SpellStat stats) {
        if (STREAMS.size() >= 128) {
            return false;
        }
        int range = stats.getRange();
        int potency = stats.getPotency();
        // An enchanted focus adds its range and potency levels on top of the spell stats.
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            potency += WandUtil.getPotencyLevel(caster);
        }
        // Clamped copy used by the scaling formulas below; the raw range is still what targeting
        // receives.
        int rangeLevel = Math.max(0, range);

        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        // Fallback throw distance, for example range 5 gives 10 + 10 = 20 blocks, and range 7 or
        // more hits the 24 cap.
        double distance = Math.min(24.0, 10.0 + rangeLevel * 2.0);
        LivingEntity target = spell.getTarget(caster, range);
        HitResult aimedBlock = spell.rayTrace(level, caster, range, 3.0);
        // Priority order: the targeted entity's position, then the aimed block hit, then a point
        // that far ahead horizontally.
        Vec3 projected = target != null
                ? target.m_20182_()
                : aimedBlock.m_6662_() == HitResult.Type.BLOCK
                ? aimedBlock.m_82450_()
                : caster.m_20182_().m_82549_(forward.m_82490_(distance));
        // Full build height plus 16, so a downward scan starting anywhere can reach the world
        // bottom.
        int worldDepth = level.m_151558_() - level.m_141937_() + 16;
        // Scanning starts 5 blocks above the point so ground slightly higher than the hit is still
        // found.
        Vec3 floor = surface(level, projected.f_82479_, projected.f_82480_ + 5.0, projected.f_82481_, worldDepth);
        if (floor == null) {
            return false;
        }
        // The core hovers 9 blocks above the floor at the anchor and launches from just above the
        // floor at the origin.
        Vec3 anchor = floor.m_82520_(0.0, 9.0, 0.0);
        Vec3 origin = floor.m_82520_(0.0, 0.35, 0.0);
        // Every chunk touched by the flight column, with a 1-block margin, must be loaded before
        // anything is spawned.
        if (!AxisCombatGeometry.loaded(level, new AABB(origin, anchor).m_82400_(1.0))) {
            return false;
        }

        AxisGravityCoreEntity core = new AxisGravityCoreEntity(level);
        core.setTrueOwner(caster);
        core.m_146884_(origin);
        // Initial upward speed matches the 1.35 per-tick step that tickThrown uses.
        core.m_20334_(0.0, 1.35, 0.0);

        long now = level.m_46467_();
        // Example at rangeLevel 5: sphere radius 2.175 and impact radius 8.25; the caps of 2.35
        // and 10 are reached at about levels 10 and 12.
        double radius = Math.min(2.35, 2.0 + rangeLevel * 0.035);
        double impactRadius = Math.min(10.0, 7.0 + rangeLevel * 0.25);
        float baseDamage = ((Double) SpellConfig.EarthFistDamage.get()).floatValue() * WandUtil.damageMultiply();
        CompoundTag data = core.getPersistentData();
        UUID cast = UUID.randomUUID();
        // The tag is set before spawning, so the join handler already builds the stream during the
        // spawn, and stream() below returns that same instance.
        data.m_128379_(TAG, true);
        data.m_128362_("Cast", cast);
        data.m_128359_("Phase", GravityPhase.THROWN.name());
        data.m_128356_("PhaseSince", now);
        data.m_128356_("ThrownAt", now);
        // Counted from the throw time, so it also covers the flight and anchoring; here it is only
        // passed on through the plan.
        data.m_128356_("AttractEnd", now + ATTRACT_TICKS + 18L);
        putVec(data, "Anchor", anchor);
        data.m_128347_("Radius", radius);
        data.m_128347_("ImpactRadius", impactRadius);
        // 80 samples at level 0, plus 8 per level, reaching the 112 cap at level 4.
        data.m_128405_("MaxSamples", Math.min(112, 80 + rangeLevel * 8));
        // Example with config damage 5, damage multiplier 1 and potency 2: centre (15 + 3) × 2 =
        // 36 and wave (5 + 1.5) × 2 = 13, both before the hardness multiplier.
        data.m_128350_("CenterDamage", (baseDamage * 3.0F + potency * 1.5F) * DAMAGE_MULTIPLIER);
        data.m_128350_("WaveDamage", (baseDamage + potency * 0.75F) * DAMAGE_MULTIPLIER);
        data.m_128356_("Seed", level.f_46441_.m_188505_());
        data.m_128356_("Revision", 1L);
        // Blocks are broken only when the config allows it and the caster is a server player; any
        // other caster gets the visual-only mode.
        data.m_128359_("Mode",
                ((Boolean) Config.AXIS_MUNDI.earthFistBreakBlocks.get()).booleanValue()
                        && caster instanceof ServerPlayer
                        ? GravityMode.BREAK_BLOCKS.name()
                        : GravityMode.VISUAL_ONLY.name());
        // Empty typed lists so later reads of Samples and WaveHits always find a list.
        data.m_128365_("Samples", new ListTag());
        data.m_128365_("WaveHits", new ListTag());

        if (!level.m_7967_(core)) {
            return false;
        }
        // The plan is observed first and then emitted, so the stream holds the initial state
        // before anything watches it.
        AxisCombatStream stream = stream(core, level);
        GravityPlan plan = plan(core, level);
        stream.observe(plan);
        stream.emit(plan);
        level.m_5594_(null, BlockPos.m_274446_(origin), (SoundEvent) ModSounds.RUMBLE.get(),
                SoundSource.PLAYERS, 1.2F, 0.72F);
        return true;
    }

    /**
     * Per-tick driver for one core. It refreshes the stream's plan, checks the owner, then
     * dispatches on the stored phase. Revision is written back at the end so a stream rebuilt
     * later by stream() continues from the same count.
     */
    public static void tickCore(AxisGravityCoreEntity core, ServerLevel level) {
        CompoundTag data = core.getPersistentData();
        if (!data.m_128471_(TAG)) {
            return;
        }
        AxisCombatStream stream = stream(core, level);
        stream.observe(plan(core, level));
        GravityPhase phase = phase(data);
        long now = level.m_46467_();
        LivingEntity owner = core.getTrueOwner();
        // Before assembly, a missing owner is tolerated for up to 40 consecutive ticks, and the
        // phase does not advance while waiting. From ASSEMBLED on, a null owner lets the sphere
        // keep falling, but damageWithin then deals no damage.
        if (owner == null && phase.ordinal() < GravityPhase.ASSEMBLED.ordinal()) {
            int missing = data.m_128451_("MissingOwner") + 1;
            data.m_128405_("MissingOwner", missing);
            if (missing >= 40) {
                abort(core, Reason.OWNER_INVALID);
            }
            return;
        }
        if (owner != null) {
            data.m_128405_("MissingOwner", 0);
            // A dead owner, or one in another level, aborts the cast at any phase.
            if (!owner.m_6084_() || owner.m_9236_() != level) {
                abort(core, Reason.OWNER_INVALID);
                return;
            }
        }
        switch (phase) {
            case THROWN -> tickThrown(core, data, stream, now);
            case ANCHORING -> {
                // ANCHORING is a fixed 10-tick pause at the anchor.
                if (now - data.m_128454_("PhaseSince") >= 10L) {
                    setPhase(core, data, stream, GravityPhase.ATTRACTING, now, null, List.of());
                }
            }
            case ATTRACTING -> tickAttracting(core, level, data, stream, now);
            case ASSEMBLED -> {
                AxisGravitySphereEntity sphere = sphere(core, level);
                if (sphere == null) {
                    abort(core, Reason.REMOVED);
                    return;
                }
                // The assembled sphere hangs for 12 ticks before it starts to fall; losing it in
                // that window aborts the cast.
                if (now - data.m_128454_("PhaseSince") >= 12L) {
                    setPhase(core, data, stream, GravityPhase.FALLING, now, sphere, List.of());
                }
            }
            case FALLING -> tickFalling(core, level, data, stream, now);
            case IMPACT -> tickImpact(core, level, data, owner, now);
            // Rollback is retried every tick until every removed block is accounted for, then the
            // core finishes with the stored reason.
            case ROLLBACK -> {
                if (rollback(core, level, data)) {
                    finish(core, removalReason(data));
                }
            }
        }
        data.m_128356_("Revision", stream.revision());
    }

    public static void dismiss(AxisGravityCoreEntity core) {
        if (core.m_9236_() instanceof ServerLevel && core.getPersistentData().m_128471_(TAG)) {
            abort(core, Reason.DISMISSED);
        }
    }

    /**
     * Moves the core straight toward the anchor at 1.35 blocks per tick and snaps onto it once
     * within one step, so it never overshoots. From an origin 8.65 below the anchor, it snaps on
     * the seventh tick when 0.55 remains.
     */
    private static void tickThrown(AxisGravityCoreEntity core, CompoundTag data, AxisCombatStream stream, long now) {
        Vec3 anchor = vec(data, "Anchor");
        Vec3 delta = anchor.m_82546_(core.m_20182_());
        double distance = delta.m_82553_();
        if (distance <= 1.35) {
            core.m_146884_(anchor);
            core.m_20256_(Vec3.f_82478_);
            setPhase(core, data, stream, GravityPhase.ANCHORING, now, null, List.of());
            return;
        }
        Vec3 motion = delta.m_82490_(1.35 / distance);
        core.m_20256_(motion);
        core.m_146884_(core.m_20182_().m_82549_(motion));
    }

    /**
     * Collects samples during the early part of the phase, and once ATTRACT_TICKS have passed,
     * spawns the sphere and moves to ASSEMBLED.
     */
    private static void tickAttracting(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
            AxisCombatStream stream, long now) {
        long phaseAge = now - data.m_128454_("PhaseSince");
        List<GravitySample> added = phaseAge < SAMPLE_TICKS ? collectSamples(core, level, data) : List.of();
        if (!added.isEmpty()) {
            // An attracting stage is emitted only on ticks that actually added samples.
            stream.emit(new GravityStage(GravityPhase.ATTRACTING, now, null, added));
        }
        if (phaseAge < ATTRACT_TICKS) {
            return;
        }
        // The sphere stores the core's UUID and the core stores the sphere's, and sphere() later
        // follows the core-side link.
        AxisGravitySphereEntity sphere = new AxisGravitySphereEntity(level);
        sphere.radius((float) data.m_128459_("Radius"));
        sphere.m_146884_(core.m_20182_());
        sphere.getPersistentData().m_128362_("AxisCore", core.m_20148_());
        // If the spawn is rejected, the phase is still ATTRACTING, so abort goes through rollback.
        if (!level.m_7967_(sphere)) {
            abort(core, Reason.REMOVED);
            return;
        }
        data.m_128362_("Sphere", sphere.m_20148_());
        setPhase(core, data, stream, GravityPhase.ASSEMBLED, now, sphere, List.of());
        level.m_8767_(
                new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.5F, (float) data.m_128459_("Radius") * 3.4F, 0, 40, true),
                core.m_20185_(), core.m_20186_(), core.m_20189_(), 0, 0.0, 0.0, 0.0, 0.0);
        level.m_5594_(null, core.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.35F, 0.68F);
    }

    /**
     * Drops the sphere with growing gravity: 0.05 plus 0.0035 per tick, capped at 0.16 from about
     * age 32, with fall speed capped at 2.2 per tick. A missing FallVelocity reads as 0 on the
     * first tick. Each step sweeps from the sphere's bottom along the move and stops at the first
     * collider block.
     */
    private static void tickFalling(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
            AxisCombatStream stream, long now) {
        AxisGravitySphereEntity sphere = sphere(core, level);
        if (sphere == null) {
            abort(core, Reason.REMOVED);
            return;
        }
        long age = now - data.m_128454_("PhaseSince");
        double gravity = Math.min(0.16, 0.05 + age * 0.0035);
        double velocity = Math.max(-2.2, data.m_128459_("FallVelocity") - gravity);
        data.m_128347_("FallVelocity", velocity);
        Vec3 next = sphere.m_20182_().m_82520_(0.0, velocity, 0.0);
        double radius = data.m_128459_("Radius");
        Vec3 from = sphere.m_20182_().m_82520_(0.0, -radius, 0.0);
        Vec3 to = next.m_82520_(0.0, -radius, 0.0);
        BlockHitResult hit = level.m_45547_(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, core));
        // With no hit above the world bottom the sphere just moves on; after 120 ticks of falling
        // it detonates in place at the next position instead.
        if (hit.m_6662_() != HitResult.Type.BLOCK && !(next.f_82480_ - radius <= level.m_141937_())) {
            if (age > 120L) {
                setPhase(core, data, stream, GravityPhase.IMPACT, now, sphere, List.of());
                impact(core, level, data, stream, next, now);
            } else {
                sphere.m_146884_(next);
                core.m_146884_(next);
            }
            return;
        }
        // On a block hit the sphere rests on the hit height; on reaching the world bottom it rests
        // on the minimum build height.
        double floorY = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : level.m_141937_();
        Vec3 center = new Vec3(next.f_82479_, floorY + radius, next.f_82481_);
        // The blast point sits just above the floor, while the sphere's centre rests one radius
        // higher.
        Vec3 impactPoint = new Vec3(next.f_82479_, floorY + 0.08, next.f_82481_);
        sphere.m_146884_(center);
        core.m_146884_(center);
        setPhase(core, data, stream, GravityPhase.IMPACT, now, sphere, List.of());
        impact(core, level, data, stream, impactPoint, now);
    }

    /**
     * Records the impact tick and point for tickImpact, emits the impact, removes the sphere and
     * clears its link, plays the blast effects and deals the centre damage once.
     */
    private static void impact(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
            AxisCombatStream stream, Vec3 center, long now) {
        data.m_128356_("ImpactAt", now);
        putVec(data, "Impact", center);
        stream.emit(new GravityImpact(center, data.m_128459_("ImpactRadius"), now));
        AxisGravitySphereEntity sphere = sphere(core, level);
        if (sphere != null) {
            sphere.m_146870_();
        }
        data.m_128473_("Sphere");
        core.m_6842_(true);
        // Visual power is 72% of the impact radius, capped at 8; for example, 8.25 gives 5.94.
        totemicBombImpact(level, center, (float) Math.min(8.0, data.m_128459_("ImpactRadius") * 0.72));
        level.m_8767_(
                new ShockwaveParticleOption(0.9F, 0.2F, 0.8F, 0.5F,
                        (float) Math.min(15.0, data.m_128459_("ImpactRadius") * 1.5), 0, 40, true),
                center.f_82479_, center.f_82480_, center.f_82481_, 0, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(
                GoetyParticleHelper.createSlam(0.9F, 0.2F, 0.8F,
                        (float) Math.min(12.0, data.m_128459_("ImpactRadius") * 1.15), 30),
                center.f_82479_, center.f_82480_ + 0.25, center.f_82481_, 0, 0.0, 0.0, 0.0, 0.0);
        // The centre hit uses the full impact radius and marks every target it damages, so those
        // targets are skipped by the later wave.
        damageWithin(core, level, core.getTrueOwner(), center, data.m_128459_("ImpactRadius"),
                data.m_128457_("CenterDamage"), data, true);
    }

    /**
     * Orange circle and sphere explosions, ash and ground-fire particles and
     * an explosion sound at the impact point.
     */
    private static void totemicBombImpact(ServerLevel level, Vec3 center, float power) {
        ColorUtil orange = new ColorUtil(16746757);
        level.m_8767_(
                new CircleExplodeParticleOption(orange.red, orange.green, orange.blue, power, 1),
                center.f_82479_, center.f_82480_, center.f_82481_, 0, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(
                new SphereExplodeParticleOption(orange.red, orange.green, orange.blue, power, 1),
                center.f_82479_, center.f_82480_, center.f_82481_, 0, 0.0, 0.0, 0.0, 0.0);
        ColorUtil ash = new ColorUtil(11312015);
        // Taking the square root of a uniform value spreads the 64 points evenly over a disc of
        // radius 2.2 instead of bunching them at the centre.
        for (int i = 0; i < 64; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double spread = Math.sqrt(level.f_46441_.m_188500_()) * 2.2;
            level.m_8767_((SimpleParticleType) ModParticleTypes.BIG_CULT_SPELL.get(),
                    center.f_82479_ + Math.cos(angle) * spread, center.f_82480_ + level.f_46441_.m_188500_() * 1.5,
                    center.f_82481_ + Math.sin(angle) * spread, 0, ash.red, ash.green, ash.blue, 1.0);
            level.m_8767_((SimpleParticleType) ModParticleTypes.BIG_FIRE_GROUND.get(),
                    center.f_82479_ + Math.cos(angle) * spread, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * spread, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.m_5594_(null, BlockPos.m_274446_(center),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F,
                0.58F + level.f_46441_.m_188501_() * 0.12F);
    }

    /**
     * Runs the shockwave for SHOCKWAVE_TICKS after impact and then finishes the cast as COMPLETED.
     * The ring radius ignores ImpactRadius: age 0 gives 0.75, age 7 gives 6 and age 15 gives 12.
     */
    private static void tickImpact(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data, LivingEntity owner,
            long now) {
        long age = now - data.m_128454_("ImpactAt");
        if (age >= SHOCKWAVE_TICKS) {
            finish(core, Reason.COMPLETED);
            return;
        }
        Vec3 center = vec(data, "Impact");
        double radius = 12.0 * (age + 1L) / SHOCKWAVE_TICKS;
        quakeRing(level, center, radius, (int) age);
        // Shares the WaveHits list with the centre hit, so each entity is damaged at most once per
        // cast.
        damageWithin(core, level, owner, center, radius, data.m_128457_("WaveDamage"), data, false);
    }

    /**
     * The advancing shockwave ring: throws up copies of the surface blocks
     * along the ring as falling-block entities (every other point, alternating
     * per tick) and plays eruption sounds every fourth tick. The world's
     * blocks themselves are left in place.
     */
    private static void quakeRing(ServerLevel level, Vec3 center, double radius, int age) {
        // Point count follows the ring's circumference, clamped to 12–48; for example, radius 6
        // gives ceil(22.6) = 23.
        int count = Math.min(48, Math.max(12, (int) Math.ceil(radius * Math.PI * 1.2)));
        for (int i = 0; i < count; i++) {
            // Parity with age skips every other point, and the skipped set swaps each tick.
            if (((i + age) & 1) != 0) {
                continue;
            }
            double angle = Math.PI * 2.0 * i / count;
            // Probing starts 2 blocks above the ring height so slightly raised ground is still
            // found.
            Vec3 ground = AxisCombatGeometry.ground(level, center.m_82520_(Math.cos(angle) * radius, 2.0,
                    Math.sin(angle) * radius));
            if (ground == null) {
                continue;
            }
            BlockPos floor = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - 0.05, ground.f_82481_);
            BlockState state = level.m_8055_(floor);
            // Air, block-entity and fluid-holding states are not copied into falling blocks.
            if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()) {
                continue;
            }
            level.m_7967_(new ModFallingBlock(level, ground.m_82520_(0.0, 0.04, 0.0), state,
                    (float) (0.2 + level.f_46441_.m_188583_() * 0.1)));
        }
        // The sounds play on ages 0, 4, 8 and 12, at the ring's edge on the positive-X side.
        if ((age & 3) == 0) {
            BlockPos sound = BlockPos.m_274446_(center.m_82520_(radius, 0.0, 0.0));
            float pitch = 0.8F + level.f_46441_.m_188501_() * 0.4F;
            level.m_5594_(null, sound, (SoundEvent) ModSounds.WALL_ERUPT.get(), SoundSource.PLAYERS, 1.0F, pitch);
            level.m_5594_(null, sound, (SoundEvent) ModSounds.DIRT_DEBRIS.get(), SoundSource.PLAYERS, 1.0F, pitch);
            level.m_5594_(null, sound, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, pitch);
        }
    }

    /**
     * Damages enemies of the owner inside the radius that have not been hit yet and are visible
     * from the centre. The box query is a cube, so the distance check trims its corners. Falloff
     * is 1 − 0.35·d/r for the centre hit and 1 − 0.6·d/max(12, r) for the wave; for example, a
     * base of 36, a multiplier of 1.5, d 4 and r 8.25 give about 44.8.
     */
    private static void damageWithin(AxisGravityCoreEntity core, ServerLevel level, LivingEntity owner, Vec3 center,
            double radius, float baseDamage, CompoundTag data, boolean centerHit) {
        if (owner == null) {
            return;
        }
        for (LivingEntity target : level.m_45976_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius))) {
            if (!AxisCombatGeometry.enemy(owner, target) || wasHit(data, target.m_20148_())) {
                continue;
            }
            double distance = target.m_20182_().m_82554_(center);
            if (distance > radius || !AxisCombatGeometry.visible(level, core, center, target.m_20191_().m_82399_())) {
                continue;
            }
            float hardnessMultiplier = hardnessDamageMultiplier(data);
            float damage = centerHit
                    ? baseDamage * hardnessMultiplier * (float) (1.0 - 0.35 * distance / radius)
                    : baseDamage * hardnessMultiplier * (float) (1.0 - 0.6 * distance / Math.max(12.0, radius));
            // Only a hit that lands marks the target, so a rejected hit can still land on a later
            // wave tick.
            if (target.m_6469_(level.m_269111_().m_269036_(core, owner), damage)) {
                markHit(data, target.m_20148_());
                target.m_7292_(new MobEffectInstance((MobEffect) GoetyEffects.STUNNED.get(), STUN_TICKS));
                Vec3 out = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(center));
                // The centre blast throws targets harder and higher than the wave.
                double force = centerHit ? 1.25 : 0.75;
                MobUtil.push(target, out.f_82479_ * force, centerHit ? 0.65 : 0.28, out.f_82481_ * force);
            }
        }
    }

    /**
     * Probes 8 ground points per call, placed by the seed and a cursor persisted in the data, and
     * keeps up to 4 of the best: most exposed faces first, then softer, then nearer. It returns
     * only the samples added on this call.
     */
    private static List<GravitySample> collectSamples(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data) {
        ListTag stored = data.m_128437_("Samples", 10);
        if (stored.size() >= data.m_128451_("MaxSamples")) {
            return List.of();
        }
        // Holds the packed positions already stored; adding to it later also rejects duplicates
        // inside the current batch.
        Set<Long> used = new HashSet<>();
        for (int i = 0; i < stored.size(); i++) {
            used.add(stored.m_128728_(i).m_128454_("Pos"));
        }
        Vec3 anchor = vec(data, "Anchor");
        long seed = data.m_128454_("Seed");
        int cursor = data.m_128451_("SampleCursor");
        List<Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < 8; i++, cursor++) {
            // Each cursor step turns by a fixed angle, and the seed adds a per-cast offset of up
            // to 1023 × 0.003 radians.
            double angle = cursor * 2.399963229728653 + (((seed >>> 12) & 0x3FFL) * 0.003);
            // Distance from the anchor ranges from 1.5 to 14, and the square root spreads points
            // evenly over the area; cursor 0 with a seed low byte of 0 gives 1.5.
            double radial = 1.5 + 12.5 * Math.sqrt((((cursor * 37L + (seed & 0xFFL)) & 0x3FFL)) / 1023.0);
            // Starts 1 below the anchor, which is 8 above the floor, and scans 19 positions
            // downward.
            Vec3 surface = surface(level, anchor.f_82479_ + Math.cos(angle) * radial, anchor.f_82480_ - 1.0,
                    anchor.f_82481_ + Math.sin(angle) * radial, 18);
            if (surface == null) {
                continue;
            }
            // Going 0.05 below the found top selects the block that owns that surface.
            BlockPos pos = BlockPos.m_274561_(surface.f_82479_, surface.f_82480_ - 0.05, surface.f_82481_);
            if (used.contains(pos.m_121878_())) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            float hardness = state.m_60800_(level, pos);
            // Unbreakable blocks with negative hardness, air, fluids and block entities are never
            // sampled.
            if (hardness < 0.0F || state.m_60795_() || !state.m_60819_().m_76178_() || level.m_7702_(pos) != null) {
                continue;
            }
            // Counts neighbouring air faces; a fully buried block is skipped.
            int exposed = 0;
            for (Direction direction : Direction.values()) {
                if (level.m_8055_(pos.m_121945_(direction)).m_60795_()) {
                    exposed++;
                }
            }
            if (exposed <= 0) {
                continue;
            }
            candidates.add(
                    new Candidate(pos, state, exposed, hardness, pos.m_123331_(BlockPos.m_274446_(anchor))));
        }
        // The cursor is saved even when every probe fails, so the next tick tries new points.
        data.m_128405_("SampleCursor", cursor);
        candidates.sort(
                Comparator.comparingInt(Candidate::exposed).reversed().thenComparingDouble(Candidate::hardness)
                        .thenComparingDouble(Candidate::distance));
        List<GravitySample> added = new ArrayList<>();
        // At most 4 per tick and never beyond the remaining MaxSamples capacity.
        int limit = Math.min(4, data.m_128451_("MaxSamples") - stored.size());
        for (Candidate candidate : candidates) {
            if (added.size() >= limit || !used.add(candidate.pos.m_121878_())) {
                continue;
            }
            boolean removed = false;
            // In break mode, the owner must be a server player allowed to edit here, the break
            // event must not be cancelled, and setting air must succeed. Any failure skips the
            // candidate without storing it.
            if (mode(data) == GravityMode.BREAK_BLOCKS) {
                if (!(core.getTrueOwner() instanceof ServerPlayer player)
                        || !player.m_36204_(candidate.pos, Direction.UP, ItemStack.f_41583_)
                        || ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player,
                        candidate.pos) == -1
                        || !level.m_7731_(candidate.pos, Blocks.f_50016_.m_49966_(), 3)) {
                    continue;
                }
                removed = true;
            }
            // Both the numeric state id and the full state NBT are kept; rollback prefers the NBT
            // form, and the visual view uses the id.
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", candidate.pos.m_121878_());
            entry.m_128405_("State", Block.m_49956_(candidate.state));
            entry.m_128365_("BlockState", NbtUtils.m_129202_(candidate.state));
            // Removed is true only for blocks actually broken, and rollback skips all others.
            entry.m_128379_("Removed", removed);
            stored.add(entry);
            // Running hardness totals feed hardnessDamageMultiplier.
            data.m_128347_("HardnessTotal", data.m_128459_("HardnessTotal") + Math.max(0.0F, candidate.hardness));
            data.m_128405_("HardnessCount", data.m_128451_("HardnessCount") + 1);
            added.add(new GravitySample(candidate.pos, Block.m_49956_(candidate.state)));
        }
        return List.copyOf(added);
    }

    /**
     * 1.0 with no samples, otherwise rising linearly with the average sample
     * hardness up to 2.0 at {@link #HARDNESS_FOR_MAX_DAMAGE}.
     */
    static float hardnessDamageMultiplier(CompoundTag data) {
        int count = data.m_128451_("HardnessCount");
        if (count <= 0) {
            return 1.0F;
        }
        // Example: a total of 9 over 3 samples averages 3, giving a multiplier of 1.5.
        double average = Math.max(0.0, data.m_128459_("HardnessTotal") / count);
        return 1.0F + (float) Math.min(1.0, average / HARDNESS_FOR_MAX_DAMAGE);
    }

    /**
     * Every phase-age check measures from the PhaseSince written here, so each transition restarts
     * that clock.
     */
    private static void setPhase(AxisGravityCoreEntity core, CompoundTag data, AxisCombatStream stream,
            GravityPhase phase, long now, AxisGravitySphereEntity sphere, List<GravitySample> samples) {
        data.m_128359_("Phase", phase.name());
        data.m_128356_("PhaseSince", now);
        stream.emit(new GravityStage(phase, now, sphere == null ? null : ref(sphere), samples));
    }

    /**
     * Ends a cast for the given reason, routing through rollback when blocks may need restoring.
     * Cores that are already removed are ignored.
     */
    private static void abort(AxisGravityCoreEntity core, Reason reason) {
        if (core.m_213877_()) {
            return;
        }
        CompoundTag data = core.getPersistentData();
        // A core already in ROLLBACK keeps restoring blocks and ends only once the rollback is
        // complete, with the reason stored by the first abort.
        if (phase(data) == GravityPhase.ROLLBACK) {
            if (rollback(core, (ServerLevel) core.m_9236_(), data)) {
                finish(core, removalReason(data));
            }
            return;
        }
        // Before assembly the reason is stored and the phase becomes ROLLBACK without resetting
        // PhaseSince. In break mode the core stays alive so tickCore keeps calling rollback; in
        // visual mode it finishes at once.
        if (phase(data).ordinal() < GravityPhase.ASSEMBLED.ordinal()) {
            data.m_128359_("Phase", GravityPhase.ROLLBACK.name());
            data.m_128359_("RemovalReason", reason.name());
            stream(core, (ServerLevel) core.m_9236_()).emit(
                    new GravityStage(GravityPhase.ROLLBACK, core.m_9236_().m_46467_(), null, List.of()));
            if (mode(data) == GravityMode.BREAK_BLOCKS) {
                return;
            }
        }
        finish(core, reason);
    }

    /**
     * Restores each removed, not yet restored sample. Unloaded positions leave the result false so
     * they are retried on later ticks. A block that cannot be placed is dropped as an item above
     * its position and still marked restored, so it is never retried. Returns true once nothing is
     * pending.
     */
    private static boolean rollback(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data) {
        ListTag samples = data.m_128437_("Samples", 10);
        boolean complete = true;
        for (int i = 0; i < samples.size(); i++) {
            CompoundTag entry = samples.m_128728_(i);
            if (!entry.m_128471_("Removed") || entry.m_128471_("Restored")) {
                continue;
            }
            BlockPos original = BlockPos.m_122022_(entry.m_128454_("Pos"));
            if (!level.m_46805_(original)) {
                complete = false;
                continue;
            }
            // Prefers the stored full state and falls back to the numeric state id.
            BlockState state = entry.m_128425_("BlockState", 10)
                    ? NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                    entry.m_128469_("BlockState"))
                    : Block.m_49803_(entry.m_128451_("State"));
            BlockPos restore = restorePosition(level, original);
            if (restore == null || !level.m_7731_(restore, state, 3)) {
                ItemStack fallback = new ItemStack(state.m_60734_());
                // Blocks with no item form give an empty stack, and nothing is dropped for them.
                if (!fallback.m_41619_()) {
                    Block.m_49840_(level, original.m_7494_(), fallback);
                }
                entry.m_128379_("Restored", true);
                LOGGER.warn("Axis gravity rollback could not restore {} for cast {}; emitted fallback item", original,
                        data.m_128403_("Cast") ? data.m_128342_("Cast") : core.m_20148_());
                continue;
            }
            entry.m_128379_("Restored", true);
        }
        return complete;
    }

    /**
     * Returns the first of the original position and up to 3 blocks above it that is air or
     * replaceable, or null if all 4 are occupied.
     */
    private static BlockPos restorePosition(ServerLevel level, BlockPos original) {
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos candidate = original.m_6630_(dy);
            BlockState existing = level.m_8055_(candidate);
            if (existing.m_60795_() || existing.m_247087_()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Discards the sphere, ends the stream and discards the core, but only in a server level. The
     * stream is removed before the core goes, so the leave handler finds nothing and does not end
     * it a second time.
     */
    private static void finish(AxisGravityCoreEntity core, Reason reason) {
        if (core.m_9236_() instanceof ServerLevel level) {
            AxisGravitySphereEntity sphere = sphere(core, level);
            if (sphere != null) {
                sphere.m_146870_();
            }
            AxisCombatStream stream = STREAMS.remove(core.m_20148_());
            if (stream != null) {
                // Any reason other than COMPLETED is reported to the stream as an abnormal end.
                stream.end(reason, reason != Reason.COMPLETED, false, 0L);
            }
            core.m_146870_();
        }
    }

    /**
     * Snapshot of the stored state for the stream; the sphere reference is null when no sphere is
     * linked.
     */
    private static GravityPlan plan(AxisGravityCoreEntity core, ServerLevel level) {
        CompoundTag data = core.getPersistentData();
        return new GravityPlan(ref(core), optionalRef(sphere(core, level)), vec(data, "Anchor"),
                data.m_128459_("Radius"), mode(data), phase(data), data.m_128454_("PhaseSince"),
                data.m_128454_("ThrownAt"), data.m_128454_("AttractEnd"), data.m_128454_("Seed"),
                visualSamples(data));
    }

    /**
     * Maximum number of stored samples sent out as the visual view; rollback
     * always reads the full stored list.
     */
    private static final int VISUAL_SAMPLE_CAP = 160;

    /**
     * Reads a bounded prefix (see {@link #VISUAL_SAMPLE_CAP}) of the stored
     * sample list as the visual view.
     */
    static List<GravitySample> visualSamples(CompoundTag data) {
        // Entries beyond the cap are left out of the view but stay in storage.
        ListTag list = data.m_128437_("Samples", 10);
        int size = Math.min(list.size(), VISUAL_SAMPLE_CAP);
        List<GravitySample> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            CompoundTag entry = list.m_128728_(i);
            result.add(new GravitySample(
                    BlockPos.m_122022_(entry.m_128454_("Pos")), entry.m_128451_("State")));
        }
        return List.copyOf(result);
    }

    /**
     * Returns null when no link is stored, the entity is not found in this level, or it is not a
     * sphere.
     */
    private static AxisGravitySphereEntity sphere(AxisGravityCoreEntity core, ServerLevel level) {
        CompoundTag data = core.getPersistentData();
        if (!data.m_128403_("Sphere")) {
            return null;
        }
        Entity entity = level.m_8791_(data.m_128342_("Sphere"));
        return entity instanceof AxisGravitySphereEntity sphere ? sphere : null;
    }

    /**
     * Creates the stream once per core UUID. It uses the Cast id when present or else the core
     * UUID, a 32-block box around the anchor, and the saved Revision as the starting count.
     */
    private static AxisCombatStream stream(AxisGravityCoreEntity core, ServerLevel level) {
        return STREAMS.computeIfAbsent(core.m_20148_(), id -> {
            CompoundTag data = core.getPersistentData();
            UUID cast = data.m_128403_("Cast") ? data.m_128342_("Cast") : id;
            Vec3 anchor = vec(data, "Anchor");
            return new AxisCombatStream(level, cast, id, new AABB(anchor, anchor).m_82400_(32.0),
                    data.m_128454_("Revision"));
        });
    }

    /**
     * Scans downward from startY, clamped below the top, for up to depth + 1 blocks without going
     * below the minimum height. It returns null on an unloaded position or when no block is found.
     * Otherwise it returns the top of the first non-empty collision shape at the original x and z;
     * a bottom slab at y 64 gives 64.5.
     */
    private static Vec3 surface(ServerLevel level, double x, double startY, double z, int depth) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos((int) Math.floor(x),
                Math.min(level.m_151558_() - 1, (int) Math.floor(startY)), (int) Math.floor(z));
        for (int i = 0; i <= depth && pos.m_123342_() >= level.m_141937_(); i++) {
            if (!level.m_46805_(pos)) {
                return null;
            }
            BlockState state = level.m_8055_(pos);
            if (!state.m_60812_(level, pos).m_83281_()) {
                return new Vec3(x,
                        pos.m_123342_() + state.m_60812_(level, pos).m_83297_(Direction.Axis.Y), z);
            }
            pos.m_122173_(Direction.DOWN);
        }
        return null;
    }

    /**
     * A missing or unknown phase name is treated as ROLLBACK, so the core unwinds instead of
     * advancing.
     */
    private static GravityPhase phase(CompoundTag data) {
        try {
            return GravityPhase.valueOf(data.m_128461_("Phase"));
        } catch (IllegalArgumentException ignored) {
            return GravityPhase.ROLLBACK;
        }
    }

    /**
     * A missing or unknown mode falls back to VISUAL_ONLY, which never breaks blocks.
     */
    private static GravityMode mode(CompoundTag data) {
        try {
            return GravityMode.valueOf(data.m_128461_("Mode"));
        } catch (IllegalArgumentException ignored) {
            return GravityMode.VISUAL_ONLY;
        }
    }

    /**
     * A missing or unknown reason falls back to REMOVED.
     */
    private static Reason removalReason(CompoundTag data) {
        try {
            return Reason.valueOf(data.m_128461_("RemovalReason"));
        } catch (IllegalArgumentException ignored) {
            return Reason.REMOVED;
        }
    }

    private static EntityRef ref(Entity entity) {
        return new EntityRef(entity.m_19879_(), entity.m_20148_());
    }

    private static EntityRef optionalRef(Entity entity) {
        return entity == null ? null : ref(entity);
    }

    /**
     * Stores a vector as three doubles under the key plus X, Y and Z, and vec reads them back the
     * same way.
     */
    private static void putVec(CompoundTag data, String key, Vec3 value) {
        data.m_128347_(key + "X", value.f_82479_);
        data.m_128347_(key + "Y", value.f_82480_);
        data.m_128347_(key + "Z", value.f_82481_);
    }

    private static Vec3 vec(CompoundTag data, String key) {
        return new Vec3(data.m_128459_(key + "X"), data.m_128459_(key + "Y"), data.m_128459_(key + "Z"));
    }

    /**
     * Linear scan of the UUID strings in WaveHits; the list holds at most one entry per damaged
     * entity.
     */
    private static boolean wasHit(CompoundTag data, UUID id) {
        ListTag hits = data.m_128437_("WaveHits", 8);
        for (int i = 0; i < hits.size(); i++) {
            if (hits.m_128778_(i).equals(id.toString())) {
                return true;
            }
        }
        return false;
    }

    private static void markHit(CompoundTag data, UUID id) {
        data.m_128437_("WaveHits", 8).add(StringTag.m_129297_(id.toString()));
    }

    /**
     * Rebuilds the stream for a tagged core when it enters a server level, such as when its chunk
     * loads again.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof AxisGravityCoreEntity core
                && core.getPersistentData().m_128471_(TAG)) {
            stream(core, (ServerLevel) event.getLevel());
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof AxisGravityCoreEntity core)) {
            return;
        }
        AxisCombatStream stream = STREAMS.remove(core.m_20148_());
        if (stream == null) {
            return;
        }
        // A core unloaded with its chunk stays saved, so the stream is only told tracking was lost
        // and is rebuilt on join; any other removal ends it as REMOVED.
        if (core.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            stream.trackingLost();
        } else {
            stream.end(Reason.REMOVED, true, false, 0L);
        }
    }

    /**
     * Drops every stream when the server stops so none carries over into the next server start.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        STREAMS.clear();
    }

    /**
     * One probed block: the packed position and state to store, plus the sort keys of exposed
     * faces, hardness and squared distance to the anchor.
     */
    private record Candidate(BlockPos pos, BlockState state, int exposed, float hardness, double distance) {
    }
}
