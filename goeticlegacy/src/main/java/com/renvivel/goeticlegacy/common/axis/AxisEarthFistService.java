/*
 * Runs a gravity-slam spell as a tick-driven state machine whose whole state lives in the
 * persistent NBT of an AxisGravityCoreEntity. The cast methods find a ground point, spawn a core
 * with its tuning written into that NBT, and open an AxisCombatStream that is fed a GravityPlan.
 * tickCore then moves the core through THROWN, ANCHORING, ATTRACTING, ASSEMBLED, FALLING and
 * IMPACT, emitting plan, stage and impact messages on the stream. While attracting, the core
 * collects nearby surface blocks as samples, which player casts may break, and their average
 * hardness scales the damage. Failures before assembly go through ROLLBACK so broken blocks are
 * put back before finish removes the sphere, ends the stream and removes the core. STREAMS is a
 * static map keyed by core UUID; the cast methods refuse new cores once it holds 128 entries, and
 * the entity join, leave and server-stop handlers keep it in step.
 */
package com.renvivel.goeticlegacy.common.axis;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.Polarice3.Goety.common.entities.util.ModFallingBlock;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell;
import com.Polarice3.Goety.init.ModSounds;
import com.Polarice3.Goety.utils.ColorUtil;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravitySphereEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.entity.sage.SageStaffOrigin;
import com.renvivel.goeticlegacy.common.entity.sage.SageStunPolicy;
import com.renvivel.goeticlegacy.common.particle.CircleExplodeParticleOption;
import com.renvivel.goeticlegacy.common.particle.ShockwaveParticleOption;
import com.renvivel.goeticlegacy.common.particle.SlamParticleOption;
import com.renvivel.goeticlegacy.common.particle.SphereExplodeParticleOption;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyDamage;
import com.renvivel.goeticlegacy.registries.ModParticles;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class AxisEarthFistService {
    /**
     * Marker flag in a core's persistent data. tickCore and dismiss ignore cores without it, and
     * join only opens a stream for cores that carry it.
     */
    private static final String TAG = "AxisGravity";
    private static final Logger LOGGER = LoggerFactory.getLogger(AxisEarthFistService.class);
    /**
     * Length of the ATTRACTING phase for non-boss cores. tickAttracting spawns the sphere once the
     * phase age reaches this value, and recomputes AttractEnd as PhaseSince plus this value.
     */
    private static final int ATTRACT_TICKS = 104;
    /**
     * Only the first 42 ticks of a non-boss ATTRACTING phase collect samples (see
     * sampleWindowTicks). The remaining ticks of the 104-tick phase add no blocks.
     */
    private static final int SAMPLE_TICKS = 42;
    /**
     * IMPACT lasts 16 ticks, and the shockwave radius grows linearly over them. For a player cast
     * (wave radius 12), age 0 gives 12*1/16 = 0.75 and age 15 gives the full 12.
     */
    private static final int SHOCKWAVE_TICKS = 16;
    /**
     * Applied to both CenterDamage and WaveDamage when they are written, so the stored values are
     * already doubled.
     */
    private static final float DAMAGE_MULTIPLIER = 2.0f;
    /**
     * The average sample hardness at which hardnessDamageMultiplier reaches its cap of 2.0. For
     * example, an average of 3.0 gives 1 + 3/6 = 1.5.
     */
    private static final float HARDNESS_FOR_MAX_DAMAGE = 6.0f;
    /**
     * Stun length passed to SageStunPolicy for every entity that damageWithin actually hurts.
     */
    private static final int STUN_TICKS = 40;
    /**
     * Flag marking a core spawned by castBossCore. Expiry, owner binding, hold times, sampling
     * window, impact effects and wave radius all branch on it.
     */
    private static final String BOSS_CORE = "SageBarrageCore";
    /**
     * Shorter ATTRACTING phase for boss cores, used by setPhase, tickAttracting and the AttractEnd
     * value written at spawn.
     */
    private static final int BOSS_ATTRACT_TICKS = 48;
    /**
     * castBossCore stores SageExpire as the spawn tick plus this value. tickCore finishes the core
     * with EXPIRED once that tick is reached, whatever phase it is in.
     */
    private static final int BOSS_CORE_LIFETIME = 240;
    /**
     * Extra ASSEMBLED hold for the second core of a directed pair (index 1), so the two directed
     * shots leave 24 ticks apart.
     */
    public static final int BOSS_DIRECTED_STAGGER_TICKS = 24;
    /**
     * One stream per core UUID. stream() creates entries lazily, finish and leave remove them, and
     * stopped clears the map. A core that is ticked after its entry is removed simply gets a new
     * stream.
     */
    private static final Map<UUID, AxisCombatStream> STREAMS = new HashMap<>();

    private AxisEarthFistService() {
    }

    /**
     * Exposes the boss core lifetime that castBossCore uses for SageExpire, so callers can match
     * their own timing to it.
     */
    public static int bossCoreLifetimeTicks() {
        return BOSS_CORE_LIFETIME;
    }

    /**
     * Casts for any LivingEntity using the spell's stats. It returns false without spawning
     * anything when 128 streams are open, when no ground is found under the aim point, when the
     * column between origin and anchor is not loaded, or when m_7967_ rejects the core. On success
     * the core exists, its stream has observed and emitted the first plan, and a rumble has
     * played.
     */
    public static boolean cast(EarthFistSpell spell, ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats) {
        if (STREAMS.size() >= 128) {
            return false;
        }
        int range = stats.getRange();
        int potency = stats.getPotency();
        // An enchanted focus adds the caster's range and potency levels on top of the spell's
        // stats, before any derived value is computed.
        if (WandUtil.enchantedFocus(caster)) {
            range += WandUtil.getRangeLevel(caster);
            potency += WandUtil.getPotencyLevel(caster);
        }
        // Negative range is clamped to zero here so that distance, radius, impact radius and
        // MaxSamples never fall below their base values. The unclamped range still goes to
        // getTarget and rayTrace.
        int rangeLevel = Math.max(0, range);
        Vec3 forward = AxisCombatGeometry.horizontal(caster.m_20154_());
        // Distance for an aim point with no target and no block hit. For example, rangeLevel 5
        // gives min(24, 10 + 10) = 20, and rangeLevel 7 or more hits the cap of 24.
        double distance = Math.min(24.0d, 10.0d + rangeLevel * 2.0d);
        LivingEntity target = spell.getTarget(caster, range);
        HitResult hit = spell.rayTrace(level, caster, range, 3.0d);
        // The aim point comes from a living target first, then a block hit from rayTrace, and
        // otherwise a point straight ahead along the horizontal facing at the computed distance.
        Vec3 target_point = target != null ? target.m_20182_()
            : hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : caster.m_20182_().m_82549_(forward.m_82490_(distance));
        // Scan depth for surface. It spans the same two bounds that surface clamps against, plus
        // 16, so the downward scan can cross the whole column.
        int height = level.m_151558_() - level.m_141937_() + 16;
        // The scan starts 5 blocks above the aim point and stops at the first cell with a
        // non-empty collision shape. An aim point under a low overhang therefore lands on the
        // overhang, not on the floor beneath it.
        Vec3 ground = surface(level, target_point.f_82479_, target_point.f_82480_ + 5.0d, target_point.f_82481_, height);
        if (ground == null) {
            return false;
        }
        // The core hovers at hoverHeight(9) = 12.15 above the ground and starts 0.35 above it.
        // tickThrown then carries it up to this anchor.
        Vec3 anchor = ground.m_82520_(0.0d, hoverHeight(9.0d), 0.0d);
        Vec3 origin = ground.m_82520_(0.0d, 0.35d, 0.0d);
        // Every chunk the core will cross while rising must be loaded, checked with a 1-block
        // margin around the origin-to-anchor box. Otherwise the cast fails before any entity is
        // created.
        if (!AxisCombatGeometry.loaded(level, new AABB(origin, anchor).m_82400_(1.0d))) {
            return false;
        }
        AxisGravityCoreEntity core = new AxisGravityCoreEntity(level);
        core.setTrueOwner(caster);
        core.m_146884_(origin);
        core.m_20334_(0.0d, 1.35d, 0.0d);
        long tick = level.m_46467_();
        // For example, rangeLevel 5 gives radius 2.0 + 0.175 = 2.175 and impact radius 7.0 + 1.25
        // = 8.25. The caps of 2.35 and 10.0 are reached at rangeLevel 10 and 12.
        double radius = Math.min(2.35d, 2.0d + rangeLevel * 0.035d);
        double impact = Math.min(10.0d, 7.0d + rangeLevel * 0.25d);
        // Base damage from config, scaled by WandUtil.damageMultiply(). The center and wave values
        // below are derived from it together with potency.
        float damage = Config.read(Config.SPELLS.earthFistBaseDamage).floatValue() * WandUtil.damageMultiply();
        CompoundTag data = core.getPersistentData();
        // Each cast gets its own random Cast UUID. stream() uses it as the stream's cast id, and
        // rollback logs it.
        UUID cast = UUID.randomUUID();
        data.m_128379_(TAG, true);
        data.m_128362_("Cast", cast);
        data.m_128359_("Phase", AxisCombatData.GravityPhase.THROWN.name());
        data.m_128356_("PhaseSince", tick);
        data.m_128356_("ThrownAt", tick);
        // This AttractEnd is only an initial value. Both setPhase and tickAttracting overwrite it
        // with PhaseSince plus the attract length once ATTRACTING begins.
        data.m_128356_("AttractEnd", tick + 122L);
        putVec(data, "Anchor", anchor);
        data.m_128347_("Radius", radius);
        data.m_128347_("ImpactRadius", impact);
        // The sample cap grows by 8 per range level from 80, reaching 112 at rangeLevel 4.
        data.m_128405_("MaxSamples", Math.min(112, 80 + rangeLevel * 8));
        // With a combined damage d and potency p, the center hit stores (3d + 1.5p) * 2 and the
        // wave stores (d + 0.75p) * 2. For example, d = 5 and p = 2 give 36 and 13.
        data.m_128350_("CenterDamage", (3.0f * damage + 1.5f * potency) * DAMAGE_MULTIPLIER);
        data.m_128350_("WaveDamage", (damage + 0.75f * potency) * DAMAGE_MULTIPLIER);
        // Seed fixes where collectSamples probes for blocks, and it is also carried in every
        // GravityPlan.
        data.m_128356_("Seed", level.f_46441_.m_188505_());
        // Revision starts at 1. tickCore writes the stream's revision back each tick, and stream()
        // passes the stored value to any new stream for this core.
        data.m_128356_("Revision", 1L);
        // Blocks are only broken when the config allows it and the caster is a ServerPlayer,
        // because collectSamples needs a player for the permission and break-event checks. Every
        // other caster gets VISUAL_ONLY.
        data.m_128359_("Mode", (Config.read(Config.TOOLS.axisMundi.earthFistBreakBlocks)
            && caster instanceof ServerPlayer ? AxisCombatData.GravityMode.BREAK_BLOCKS
                                             : AxisCombatData.GravityMode.VISUAL_ONLY).name());
        // Samples holds collected blocks. WaveHits holds the UUIDs already damaged, which limits
        // each entity to one hit per core across both the center hit and the shockwave.
        data.m_128365_("Samples", new ListTag());
        data.m_128365_("WaveHits", new ListTag());
        // All data is written before m_7967_, so join, which runs as the entity is added, finds
        // TAG and the anchor and builds the stream with the right bounds. If m_7967_ rejects the
        // core, nothing else has happened.
        if (!level.m_7967_(core)) {
            return false;
        }
        // The stream must exist before plan() is observed and emitted. This first plan carries the
        // THROWN phase and an empty sample list.
        AxisCombatStream stream = stream(core, level);
        AxisCombatData.GravityPlan plan = plan(core, level);
        stream.observe(plan);
        stream.emit(plan);
        level.m_5594_(null, BlockPos.m_274446_(origin), ModSounds.RUMBLE.get(), SoundSource.PLAYERS, 1.2f, 0.72f);
        return true;
    }

    /**
     * Boss cast without extra geomancy effects. It delegates with a null context, so damageWithin
     * later uses plain m_6469_ damage.
     */
    public static boolean castBoss(ServerLevel level, LivingEntity boss, LivingEntity target) {
        return castBoss(level, boss, target, null);
    }

    /**
     * Single boss slam with fixed tuning: range 16 and potency 2, no block raycast, and always
     * VISUAL_ONLY, so it never breaks blocks. It fails like cast when the boss is missing or not
     * alive (m_6084_), when 128 streams are open, when no ground is found, or when the column is
     * unloaded.
     */
    public static boolean castBoss(ServerLevel level, LivingEntity boss, LivingEntity target, GeomancyCastContext effects) {
        if (level == null || boss == null || !boss.m_6084_() || STREAMS.size() >= 128) {
            return false;
        }
        int range = 16;
        int potency = 2;
        Vec3 forward = AxisCombatGeometry.horizontal(boss.m_20154_());
        // Fixed at 10 + 32 = 42 blocks ahead, which is more than the 24-block cap that cast
        // applies.
        double distance = 10.0D + range * 2.0D;
        // Only a living target is aimed at. Otherwise the point lies straight ahead of the boss,
        // with no fallback to a block hit.
        Vec3 target_point = target != null && target.m_6084_() ? target.m_20182_()
            : boss.m_20182_().m_82549_(forward.m_82490_(distance));
        int height = level.m_151558_() - level.m_141937_() + 16;
        Vec3 ground = surface(level, target_point.f_82479_, target_point.f_82480_ + 5.0D, target_point.f_82481_, height);
        if (ground == null) {
            return false;
        }
        Vec3 anchor = ground.m_82520_(0.0D, hoverHeight(9.0D), 0.0D);
        Vec3 origin = ground.m_82520_(0.0D, 0.35D, 0.0D);
        if (!AxisCombatGeometry.loaded(level, new AABB(origin, anchor).m_82400_(1.0D))) {
            return false;
        }
        AxisGravityCoreEntity core = new AxisGravityCoreEntity(level);
        core.setTrueOwner(boss);
        core.m_146884_(origin);
        core.m_20334_(0.0D, 1.35D, 0.0D);
        long tick = level.m_46467_();
        // Radius and impact radius equal the values cast produces at rangeLevel 0.
        double radius = 2.0D;
        double impact = 7.0D;
        float damage =
            Config.read(Config.SPELLS.earthFistBaseDamage).floatValue() * WandUtil.damageMultiply();
        CompoundTag data = core.getPersistentData();
        UUID cast = UUID.randomUUID();
        data.m_128379_(TAG, true);
        data.m_128362_("Cast", cast);
        data.m_128359_("Phase", AxisCombatData.GravityPhase.THROWN.name());
        data.m_128356_("PhaseSince", tick);
        data.m_128356_("ThrownAt", tick);
        data.m_128356_("AttractEnd", tick + 122L);
        putVec(data, "Anchor", anchor);
        data.m_128347_("Radius", radius);
        data.m_128347_("ImpactRadius", impact);
        // Fixed sample cap, between the player cast's 80 and 112.
        data.m_128405_("MaxSamples", 96);
        data.m_128350_("CenterDamage", (3.0f * damage + 1.5f * potency) * DAMAGE_MULTIPLIER);
        data.m_128350_("WaveDamage", (damage + 0.75f * potency) * DAMAGE_MULTIPLIER);
        data.m_128356_("Seed", level.f_46441_.m_188505_());
        data.m_128356_("Revision", 1L);
        data.m_128359_("Mode", AxisCombatData.GravityMode.VISUAL_ONLY.name());
        data.m_128365_("Samples", new ListTag());
        data.m_128365_("WaveHits", new ListTag());
        // The effect context is stored in the core's data. damageWithin and crystalSplash read it
        // back with GeomancyCastContext.read, and a non-null result routes damage through
        // GeomancyDamage.hurt.
        if (effects != null) {
            effects.write(data);
        }
        if (!level.m_7967_(core)) {
            return false;
        }
        AxisCombatStream stream = stream(core, level);
        AxisCombatData.GravityPlan plan = plan(core, level);
        stream.observe(plan);
        stream.emit(plan);
        level.m_5594_(null, BlockPos.m_274446_(origin), ModSounds.RUMBLE.get(), SoundSource.PLAYERS, 1.2F, 0.72F);
        return true;
    }

    /**
     * True only for a supported volley size (2, or 4 to 12) that still fits under the 128-stream
     * cap. For example, with 120 streams open, 8 cores fit (128) but 9 do not.
     */
    public static boolean canSpawnBossCores(int count) {
        return (count == 2 || count >= 4 && count <= 12)
            && STREAMS.size() + count <= 128;
    }

    public static boolean castBossCore(ServerLevel level, LivingEntity boss, LivingEntity target, Vec3 origin,
                                       Vec3 anchor, boolean directed, int index, int count,
                                       GeomancyCastContext effects) {
        return castBossCore(level, boss, target, origin, anchor, directed, index, count, effects, false);
    }

    /**
     * Spawns one core of a boss volley at caller-chosen origin and anchor points; no ground scan
     * is done here. It fails when boss or target is dead or in another level, when a point is not
     * finite or the two are more than 64 blocks apart (squared distance over 4096), when the index
     * is out of range, or when directed is not paired with count 2 (field cores need 4 to 12). It
     * also fails when the stream cap is reached, when a crystal core's owner is not a SageEntity
     * in PHASE_TWO_PLACEHOLDER with effects, or when the chunks are unloaded.
     */
    public static boolean castBossCore(ServerLevel level, LivingEntity boss, LivingEntity target, Vec3 origin,
                                       Vec3 anchor, boolean directed, int index, int count,
                                       GeomancyCastContext effects, boolean crystal) {
        if (level == null || boss == null || target == null || !boss.m_6084_() || !target.m_6084_()
            || boss.m_9236_() != level || target.m_9236_() != level
            || !finite(origin) || !finite(anchor) || origin.m_82557_(anchor) > 4096.0
            || index < 0 || index >= count || (directed && count != 2) || (!directed && (count < 4 || count > 12))
            || STREAMS.size() >= 128
            || (crystal && (!(boss instanceof SageEntity phase)
            || phase.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER || effects == null))
            || !AxisCombatGeometry.loaded(level, new AABB(origin, anchor).m_82400_(1.2D))) {
            return false;
        }
        AxisGravityCoreEntity core = new AxisGravityCoreEntity(level);
        core.setTrueOwner(boss);
        core.crystal(crystal);
        core.m_146884_(origin);
        long tick = level.m_46467_();
        // Field cores are staggered 10 ticks per index, so index 3 is thrown 30 ticks after
        // spawning. Directed cores all start at once.
        long thrownAt = tick + (directed ? 0 : index * 10L);
        // The value passed to m_6842_ is true only while a field core waits for its throw tick.
        // tickThrown sets it each tick until the throw starts, and impact sets it true again.
        core.m_6842_(thrownAt > tick);
        // Per-core share of the damage. For example, count 2 gives 1.0, count 4 gives 0.5, and any
        // count from 6 to 12 gives 2/6 ≈ 0.333, so larger volleys stop diluting further.
        float share = bossDamageShare(count);
        float damage =
            Config.read(Config.SPELLS.earthFistBaseDamage).floatValue() * WandUtil.damageMultiply();
        CompoundTag data = core.getPersistentData();
        data.m_128379_(TAG, true);
        data.m_128379_(BOSS_CORE, true);
        data.m_128379_("SageCrystalSlam", crystal);
        // The boss phase at spawn is recorded. tickCore ends the core with OWNER_INVALID as soon
        // as the boss reports a different phase.
        if (boss instanceof SageEntity phase) {
            data.m_128405_("SagePhase", phase.currentPhase().id());
        }
        data.m_128379_("SageDirected", directed);
        data.m_128405_("SageCoreIndex", index);
        data.m_128405_("SageCoreCount", count);
        data.m_128356_("SageExpire", tick + BOSS_CORE_LIFETIME);
        data.m_128362_("SageTarget", target.m_20148_());
        // Last known center of the target's box. tickDirected aims here when the stored target can
        // no longer be resolved as an enemy, and stream() uses it to size a directed core's
        // bounds.
        putVec(data, "SageAim", target.m_20191_().m_82399_());
        data.m_128362_("Cast", UUID.randomUUID());
        data.m_128359_("Phase", AxisCombatData.GravityPhase.THROWN.name());
        data.m_128356_("PhaseSince", thrownAt);
        data.m_128356_("ThrownAt", thrownAt);
        // Initial estimate of ThrownAt plus the 10-tick ANCHORING wait plus BOSS_ATTRACT_TICKS. It
        // is replaced with PhaseSince plus 48 once ATTRACTING starts.
        data.m_128356_("AttractEnd", thrownAt + 10L + BOSS_ATTRACT_TICKS);
        putVec(data, "Anchor", anchor);
        data.m_128347_("Radius", 1.1D);
        // Directed cores use 3.2 for both impact and wave radius. Field cores hit a wider 4.4 on
        // impact and ring out to 5.0.
        data.m_128347_("ImpactRadius", directed ? 3.2D : 4.4D);
        data.m_128347_("SageWaveRadius", directed ? 3.2D : 5.0D);
        data.m_128405_("MaxSamples", 32);
        // The crystal multiplier (1 for non-crystal cores) is multiplied by the directed or field
        // multiplier. For example, 1.5 * 0.8 gives 1.2 on top of the share.
        float slamMultiplier = crystal ? SageCombatTuning.configuredCrystalSlamDamageMultiplier() : 1.0f;
        float geometryMultiplier = directed
            ? SageCombatTuning.configuredSlamDirectedDamageMultiplier()
            : SageCombatTuning.configuredSlamFieldDamageMultiplier();
        slamMultiplier *= geometryMultiplier;
        // Potency is fixed at 2 for boss cores, so the center adds 3 and the wave adds 1.5 before
        // the doubling, the share and the slam multiplier.
        data.m_128350_("CenterDamage", (3.0f * damage + 1.5f * 2) * DAMAGE_MULTIPLIER * share * slamMultiplier);
        data.m_128350_("WaveDamage", (damage + 0.75f * 2) * DAMAGE_MULTIPLIER * share * slamMultiplier);
        data.m_128356_("Seed", level.f_46441_.m_188505_());
        data.m_128356_("Revision", 1L);
        data.m_128359_("Mode", AxisCombatData.GravityMode.VISUAL_ONLY.name());
        data.m_128365_("Samples", new ListTag());
        data.m_128365_("WaveHits", new ListTag());
        if (effects != null) {
            effects.write(data);
        }
        if (!level.m_7967_(core)) {
            return false;
        }
        AxisCombatStream stream = stream(core, level);
        AxisCombatData.GravityPlan plan = plan(core, level);
        stream.observe(plan);
        stream.emit(plan);
        // Only index 0 plays the rumble, so a volley of up to 12 cores plays a single sound.
        if (index == 0) {
            level.m_5594_(null, BlockPos.m_274446_(origin), ModSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.2F, 0.72F);
        }
        return true;
    }

    /**
     * Package-visible so the count rule can be checked directly. Invalid counts throw, but
     * castBossCore has already rejected them by this point.
     */
    static float bossDamageShare(int count) {
        if (count != 2 && (count < 4 || count > 12)) {
            throw new IllegalArgumentException("invalid Boss core count");
        }
        return 2.0F / Math.min(count, 6);
    }

    /**
     * Height of the anchor above the ground. The callers pass 9, which gives 12.15.
     */
    public static double hoverHeight(double roundOne) {
        return roundOne * 1.35D;
    }

    /**
     * Field cores and directed index 0 hold for 8 ticks, and directed index 1 holds for 8 + 24 =
     * 32. The index is clamped to 0..1 first, so a larger index still holds 32.
     */
    static int bossHoldTicks(boolean directed, int index) {
        return 8 + (directed ? Math.max(0, Math.min(1, index)) * BOSS_DIRECTED_STAGGER_TICKS : 0);
    }

    /**
     * A null vector counts as not finite, so each guard that calls this also rejects null
     * positions.
     */
    private static boolean finite(Vec3 position) {
        return position != null && Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_)
            && Double.isFinite(position.f_82481_);
    }

    /**
     * Advances one tagged core by a tick. The steps run in order: open or reuse the stream,
     * observe a fresh plan, run the boss expiry and owner checks, step the current phase, then
     * store the stream revision. Any early return skips that final revision write.
     */
    public static void tickCore(AxisGravityCoreEntity core, ServerLevel level) {
        CompoundTag data = core.getPersistentData();
        if (!data.m_128471_(TAG)) {
            return;
        }
        AxisCombatStream stream = stream(core, level);
        AxisCombatData.GravityPlan currentPlan = plan(core, level);
        stream.observe(currentPlan);
        stream.refreshGravityPresentation(currentPlan);
        AxisCombatData.GravityPhase phase = phase(data);
        long tick = level.m_46467_();
        // Boss expiry is checked before any owner or phase logic. A boss core is therefore
        // finished at SageExpire even if its owner cannot be resolved.
        if (data.m_128471_(BOSS_CORE) && tick >= data.m_128454_("SageExpire")) {
            finish(core, AxisCombatData.Reason.EXPIRED);
            return;
        }
        LivingEntity owner = core.getTrueOwner();
        // A boss core whose owner cannot be resolved does nothing this tick and does not use the
        // MissingOwner counter. Only SageExpire will end it.
        if (data.m_128471_(BOSS_CORE)) {
            if (owner == null) {
                return;
            }
            if (owner instanceof SageEntity bossOwner) {
                // Cores spawned without a SagePhase entry are treated as bound to PHASE_ONE.
                int boundPhase = data.m_128441_("SagePhase")
                    ? data.m_128451_("SagePhase") : SagePhase.PHASE_ONE.id();
                if (bossOwner.currentPhase().id() != boundPhase || bossOwner.m_21525_()) {
                    finish(core, AxisCombatData.Reason.OWNER_INVALID);
                    return;
                }
            }
        }
        // A non-boss core that loses its owner before ASSEMBLED waits up to 40 consecutive ticks
        // and then aborts. From ASSEMBLED on, the phases keep running without an owner, but
        // damageWithin deals no damage.
        if (owner == null && phase.ordinal() < AxisCombatData.GravityPhase.ASSEMBLED.ordinal()) {
            int missing = data.m_128451_("MissingOwner") + 1;
            data.m_128405_("MissingOwner", missing);
            if (missing >= 40) {
                abort(core, AxisCombatData.Reason.OWNER_INVALID);
            }
            return;
        }
        if (owner != null) {
            // The counter only counts consecutive missing ticks; any tick with an owner resets it.
            data.m_128405_("MissingOwner", 0);
            // ROLLBACK is exempt, so blocks are still restored after the owner dies or leaves the
            // level.
            if (phase != AxisCombatData.GravityPhase.ROLLBACK
                && (!owner.m_6084_() || owner.m_9236_() != level)) {
                abort(core, AxisCombatData.Reason.OWNER_INVALID);
                return;
            }
        }
        switch (phase) {
            case THROWN -> tickThrown(core, level, data, stream, tick);
            case ANCHORING -> {
                // ANCHORING is a fixed 10-tick pause at the anchor before attraction starts.
                if (tick - data.m_128454_("PhaseSince") >= 10L) {
                    setPhase(core, data, stream, AxisCombatData.GravityPhase.ATTRACTING, tick,
                        null, List.of());
                }
            }
            case ATTRACTING -> tickAttracting(core, level, data, stream, tick);
            case ASSEMBLED -> {
                AxisGravitySphereEntity sphere = sphere(core, level);
                // If the sphere has gone, abort finishes the core at once, because phases from
                // ASSEMBLED on skip ROLLBACK.
                if (sphere == null) {
                    abort(core, AxisCombatData.Reason.REMOVED);
                    return;
                }
                // Player cores hold 12 ticks before falling. Boss cores use bossHoldTicks, which
                // staggers the two shots of a directed pair.
                int hold = data.m_128471_(BOSS_CORE)
                    ? bossHoldTicks(data.m_128471_("SageDirected"),
                    data.m_128451_("SageCoreIndex")) : 12;
                if (tick - data.m_128454_("PhaseSince") >= hold) {
                    setPhase(core, data, stream, AxisCombatData.GravityPhase.FALLING, tick, sphere, List.of());
                }
            }
            case FALLING -> tickFalling(core, level, data, stream, tick);
            case IMPACT -> tickImpact(core, level, data, owner, tick);
            case ROLLBACK -> {
                // Restoration is retried every tick until rollback reports that every removed
                // block has been handled. The core then finishes with the reason stored by abort.
                if (rollback(core, level, data)) {
                    finish(core, removalReason(data));
                }
            }
        }
        // Stores the stream's current revision, so that a stream created later for this core
        // continues from it.
        data.m_128356_("Revision", stream.revision());
    }

    /**
     * Aborts with DISMISSED, which means a core still rising or attracting enters ROLLBACK while a
     * later one finishes at once. Cores on non-server levels or without TAG are ignored.
     */
    public static void dismiss(AxisGravityCoreEntity core) {
        if (core.m_9236_() instanceof ServerLevel && core.getPersistentData().m_128471_(TAG)) {
            abort(core, AxisCombatData.Reason.DISMISSED);
        }
    }

    private static void tickThrown(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
                                   AxisCombatStream stream, long tick) {
        // A core counts as pending before its throw tick, while the m_20145_ check is true, or
        // while it has no motion.
        boolean pending = tick < data.m_128454_("ThrownAt") || core.m_20145_()
            || core.m_20184_().m_82556_() == 0.0D;
        // While pending, a boss core's start point is recomputed every tick. A directed core
        // follows SageStaffOrigin, and a field core sits 0.35 above the ground found under its
        // anchor.
        if (data.m_128471_(BOSS_CORE) && pending
            && core.getTrueOwner() instanceof SageEntity boss) {
            Vec3 anchor = vec(data, "Anchor");
            Vec3 ground = data.m_128471_("SageDirected") ? null
                : AxisCombatGeometry.ground(level, anchor);
            Vec3 origin = data.m_128471_("SageDirected")
                ? SageStaffOrigin.current(boss)
                : ground == null ? null : ground.m_82520_(0.0D, 0.35D, 0.0D);
            // Any invalid start point ends the core with TRACKING_LOST through finish, not abort.
            // Boss cores are always visual-only, so there is nothing to roll back.
            if (!finite(origin) || !finite(anchor) || origin.m_82557_(anchor) > 4096.0D
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(origin))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(anchor))
                || !AxisCombatGeometry.loaded(level, new AABB(origin, anchor).m_82400_(1.2D))) {
                finish(core, AxisCombatData.Reason.TRACKING_LOST);
                return;
            }
            core.m_146884_(origin);
            core.m_20256_(Vec3.f_82478_);
        }
        // A boss core waiting for its staggered ThrownAt stays hidden and does not move toward the
        // anchor.
        if (data.m_128471_(BOSS_CORE) && tick < data.m_128454_("ThrownAt")) {
            core.m_6842_(true);
            return;
        }
        core.m_6842_(false);
        Vec3 anchor = vec(data, "Anchor");
        Vec3 delta = anchor.m_82546_(core.m_20182_());
        double distance = delta.m_82553_();
        // The core moves 1.35 per tick and snaps to the anchor once within that distance. A player
        // core starting 11.8 below its anchor moves 8 times (11.8 down to 1.0) and snaps on the
        // 9th tick.
        if (distance <= 1.35D) {
            core.m_146884_(anchor);
            core.m_20256_(Vec3.f_82478_);
            setPhase(core, data, stream, AxisCombatData.GravityPhase.ANCHORING, tick, null, List.of());
            return;
        }
        // The remaining offset is scaled to exactly 1.35, so the speed is constant whatever the
        // distance.
        Vec3 step = delta.m_82490_(1.35D / distance);
        core.m_20256_(step);
        core.m_146884_(core.m_20182_().m_82549_(step));
    }

    private static void tickAttracting(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
                                       AxisCombatStream stream, long tick) {
        // Age counts from the tick ATTRACTING began.
        long age = tick - data.m_128454_("PhaseSince");
        boolean boss = data.m_128471_(BOSS_CORE);
        long attractEnd = data.m_128454_("PhaseSince")
            + (boss ? BOSS_ATTRACT_TICKS : ATTRACT_TICKS);
        // The plan is re-emitted only when the stored AttractEnd differs from the value derived
        // from PhaseSince, so viewers always see the actual end tick.
        if (data.m_128454_("AttractEnd") != attractEnd) {
            data.m_128356_("AttractEnd", attractEnd);
            stream.emit(plan(core, level));
        }
        // Samples are only collected within the window (42 ticks for players, 8 for bosses). Each
        // call adds at most 4 blocks, and those are sent as an ATTRACTING stage.
        List<AxisCombatData.GravitySample> added = age < sampleWindowTicks(boss)
            ? collectSamples(core, level, data) : List.of();
        if (!added.isEmpty()) {
            stream.emit(
                new AxisCombatData.GravityStage(AxisCombatData.GravityPhase.ATTRACTING, tick, null,
                    added));
        }
        int attractTicks = data.m_128471_(BOSS_CORE) ? BOSS_ATTRACT_TICKS : ATTRACT_TICKS;
        // The sphere appears once the attract length has passed. For a player cast that is 104
        // ticks after ATTRACTING began.
        if (age < attractTicks) {
            return;
        }
        AxisGravitySphereEntity sphere = new AxisGravitySphereEntity(level);
        // The sphere takes the core's radius and crystal flag, and stores the core's UUID under
        // AxisCore.
        sphere.radius((float) data.m_128459_("Radius"));
        sphere.crystal(core.crystal());
        sphere.m_146884_(core.m_20182_());
        sphere.getPersistentData().m_128362_("AxisCore", core.m_20148_());
        // Boss spheres also receive the core UUID, the owner id, the expiry tick and the bound
        // phase (PHASE_ONE when none was stored).
        if (data.m_128471_(BOSS_CORE)) {
            sphere.bindBossLifecycle(core.m_20148_(), core.getOwnerId(),
                data.m_128454_("SageExpire"), data.m_128441_("SagePhase")
                ? data.m_128451_("SagePhase") : SagePhase.PHASE_ONE.id());
        }
        // If the sphere cannot be added, the core is still in ATTRACTING, so abort sends it into
        // ROLLBACK.
        if (!level.m_7967_(sphere)) {
            abort(core, AxisCombatData.Reason.REMOVED);
            return;
        }
        // Only the UUID is stored. sphere() resolves it again on each use, and returns null once
        // the sphere is gone.
        data.m_128362_("Sphere", sphere.m_20148_());
        setPhase(core, data, stream, AxisCombatData.GravityPhase.ASSEMBLED, tick, sphere, List.of());
        level.m_8767_(new ShockwaveParticleOption(0.9f, 0.2f, 0.8f, 0.5F,
            (float) data.m_128459_("Radius") * 3.4f, 0, 40, true), core.m_20185_(),
            core.m_20186_(), core.m_20189_(), 0, 0.0D, 0.0D, 0.0D, 0.0D);
        // Player cores and index 0 of a boss volley play the assembly sound; the other volley
        // cores stay silent.
        if (!data.m_128471_(BOSS_CORE) || data.m_128451_("SageCoreIndex") == 0) {
            level.m_5594_(null, core.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.35f,
                0.68f);
        }
    }

    private static void tickFalling(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
                                    AxisCombatStream stream, long tick) {
        AxisGravitySphereEntity sphere = sphere(core, level);
        if (sphere == null) {
            abort(core, AxisCombatData.Reason.REMOVED);
            return;
        }
        if (data.m_128471_(BOSS_CORE) && data.m_128471_("SageDirected")) {
            tickDirected(core, sphere, level, data, stream, tick);
            return;
        }
        long age = tick - data.m_128454_("PhaseSince");
        // Gravity ramps up from 0.05 by 0.0035 per tick and caps at 0.16 around age 32. Fall speed
        // is capped at 2.2 per tick. FallVelocity is read before it is first written, and it
        // starts the fall at rest.
        double gravity = Math.min(0.16d, 0.05d + age * 0.0035d);
        double velocity = Math.max(-2.2d, data.m_128459_("FallVelocity") - gravity);
        data.m_128347_("FallVelocity", velocity);
        Vec3 next = sphere.m_20182_().m_82520_(0.0d, velocity, 0.0d);
        double radius = data.m_128459_("Radius");
        Vec3 from = sphere.m_20182_().m_82520_(0.0d, -radius, 0.0d);
        Vec3 to = next.m_82520_(0.0d, -radius, 0.0d);
        // The clip runs along the sphere's bottom, one radius below the center, so contact is
        // found where the sphere would touch the ground.
        BlockHitResult blockHit = level.m_45547_(
            new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, core));
        // Landing also triggers when the next bottom would reach m_141937_. In that case that
        // value is used as the surface height.
        if (blockHit.m_6662_() == HitResult.Type.BLOCK || next.f_82480_ - radius <= level.m_141937_()) {
            double surfaceY =
                blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_().f_82480_ : level.m_141937_();
            // Sphere and core are placed one radius above the surface, while the impact point sits
            // 0.08 above it so that particles and damage start at ground level.
            Vec3 center = new Vec3(next.f_82479_, surfaceY + radius, next.f_82481_);
            Vec3 impactCenter = new Vec3(next.f_82479_, surfaceY + 0.08d, next.f_82481_);
            sphere.m_146884_(center);
            core.m_146884_(center);
            setPhase(core, data, stream, AxisCombatData.GravityPhase.IMPACT, tick, sphere, List.of());
            impact(core, level, data, stream, impactCenter, tick);
            return;
        }
        // A fall that has found no surface after 120 ticks impacts where it is, without snapping
        // to any surface.
        if (age > 120L) {
            setPhase(core, data, stream, AxisCombatData.GravityPhase.IMPACT, tick, sphere, List.of());
            impact(core, level, data, stream, next, tick);
            return;
        }
        sphere.m_146884_(next);
        core.m_146884_(next);
    }

    /**
     * Flies a directed boss core in a straight line instead of dropping it. The sphere is treated
     * as a point moving against every block and enemy box grown by the sphere radius, and it
     * impacts at the first entry found along the step.
     */
    private static void tickDirected(AxisGravityCoreEntity core, AxisGravitySphereEntity sphere,
                                     ServerLevel level, CompoundTag data, AxisCombatStream stream,
                                     long tick) {
        Vec3 from = sphere.m_20182_();
        // Launch happens once. The flight vector is fixed on the first FALLING tick and reused
        // after that, so the shot does not home in on the target.
        if (!data.m_128471_("SageLaunched")) {
            LivingEntity owner = core.getTrueOwner();
            // The stored target is only used when it still resolves to a LivingEntity that counts
            // as an enemy of a present owner. Otherwise the shot aims at the saved SageAim point.
            LivingEntity target = data.m_128403_("SageTarget")
                && level.m_8791_(data.m_128342_("SageTarget")) instanceof LivingEntity candidate
                && owner != null && AxisCombatGeometry.enemy(owner, candidate) ? candidate : null;
            Vec3 aim = target == null ? vec(data, "SageAim") : target.m_20191_().m_82399_();
            Vec3 direction = aim.m_82546_(from);
            // A near-zero direction would normalize badly, so it falls back to +Z.
            if (direction.m_82556_() < 1.0e-8D) {
                direction = new Vec3(0.0d, 0.0d, 1.0d);
            }
            // The flight vector is the unit direction scaled to 1.15 blocks per tick.
            putVec(data, "SageFlight", direction.m_82541_().m_82490_(1.15d));
            data.m_128379_("SageLaunched", true);
            level.m_5594_(null, core.m_20183_(), ModSounds.WALL_ERUPT.get(), SoundSource.HOSTILE,
                0.9f, 0.8f);
        }
        Vec3 to = from.m_82549_(vec(data, "SageFlight"));
        double radius = data.m_128459_("Radius");
        AABB sweep = new AABB(from, to).m_82400_(radius);
        // If the swept box leaves loaded chunks or fails the m_6857_ check, the shot ends as
        // EXPIRED without any impact.
        if (!AxisCombatGeometry.loaded(level, sweep)
            || !level.m_6857_().m_61935_(sweep)) {
            finish(core, AxisCombatData.Reason.EXPIRED);
            return;
        }
        double traveled = from.m_82554_(to);
        // hit starts just past the step length, so a step with no collision keeps hit above
        // traveled and the sphere moves on.
        double hit = traveled + 1.0d;
        for (VoxelShape shape : level.m_186434_(core, sweep)) {
            for (AABB box : shape.m_83299_()) {
                hit = Math.min(hit, sweepEntry(from, to, box, radius));
            }
        }
        LivingEntity owner = core.getTrueOwner();
        if (owner != null) {
            for (LivingEntity candidate : level.m_6443_(LivingEntity.class, sweep,
                entity -> AxisCombatGeometry.enemy(owner, entity))) {
                hit = Math.min(hit, sweepEntry(from, to, candidate.m_20191_(), radius));
            }
        }
        // The impact center lies along the flight at the nearest entry distance. A start point
        // already inside a grown box gives 0, which means an impact at the current position.
        if (hit <= traveled) {
            Vec3 center = from.m_82549_(to.m_82546_(from).m_82541_().m_82490_(hit));
            sphere.m_146884_(center);
            core.m_146884_(center);
            setPhase(core, data, stream, AxisCombatData.GravityPhase.IMPACT, tick, sphere, List.of());
            impact(core, level, data, stream, center, tick);
            return;
        }
        // A directed shot that has flown more than 90 ticks since launch ends as EXPIRED without
        // an impact.
        if (tick - data.m_128454_("PhaseSince") > 90L) {
            finish(core, AxisCombatData.Reason.EXPIRED);
            return;
        }
        sphere.m_146884_(to);
        core.m_146884_(to);
    }

    /**
     * Returns 0 when the start point is already inside the box grown by radius, otherwise the
     * distance from the start to the point where the segment enters that box. A segment that
     * misses gives positive infinity, which never wins the minimum in tickDirected.
     */
    static double sweepEntry(Vec3 from, Vec3 to, AABB originalBox, double radius) {
        AABB box = originalBox.m_82400_(radius);
        if (box.m_82390_(from)) {
            return 0.0d;
        }
        return box.m_82371_(from, to).map(from::m_82554_)
            .orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * Records the impact tick and point that tickImpact reads, emits the impact, and removes the
     * sphere. It then chooses the effects: a boss slam for boss cores, a bomb burst for plain
     * player cores, and only a sound for crystal non-boss cores. Finally it applies the center hit
     * and the crystal splash.
     */
    private static void impact(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
                               AxisCombatStream stream, Vec3 center, long tick) {
        data.m_128356_("ImpactAt", tick);
        putVec(data, "Impact", center);
        stream.emit(new AxisCombatData.GravityImpact(center, data.m_128459_("ImpactRadius"), tick));
        AxisGravitySphereEntity sphere = sphere(core, level);
        if (sphere != null) {
            sphere.m_146870_();
        }
        // The Sphere key is removed, so from now on sphere() returns null and finish finds no
        // sphere to remove.
        data.m_128473_("Sphere");
        core.m_6842_(true);
        if (data.m_128471_(BOSS_CORE)) {
            bossSlamImpact(level, center, data, core.crystal());
        } else if (!core.crystal()) {
            // Only non-boss cores reach this call, so it receives 64 debris particles, ground fire
            // and volume 4.0. For example, impact radius 8.25 gives a burst radius of min(8, 5.94)
            // = 5.94.
            totemicBombImpact(level, center,
                (float) Math.min(8.0d, data.m_128459_("ImpactRadius") * 0.72d),
                data.m_128471_(BOSS_CORE) ? 16 : 64, !data.m_128471_("SageDirected"),
                data.m_128471_(BOSS_CORE) ? 1.1F : 4.0F);
        } else {
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_144242_, SoundSource.HOSTILE,
                1.4F, 0.6F);
        }
        // Boss cores get their ring from bossSlamImpact, so these two wide particle effects are
        // reserved for player casts.
        if (!data.m_128471_(BOSS_CORE)) {
            level.m_8767_(new ShockwaveParticleOption(0.9f, 0.2f, 0.8f, 0.5F,
                (float) Math.min(15.0d, data.m_128459_("ImpactRadius") * 1.5d), 0, 40, true),
                center.f_82479_, center.f_82480_, center.f_82481_, 0, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(new SlamParticleOption(0.9f, 0.2f, 0.8f,
                (float) Math.min(12.0d, data.m_128459_("ImpactRadius") * 1.15d), 30),
                center.f_82479_, center.f_82480_ + 0.25d, center.f_82481_, 0, 0.0D, 0.0D, 0.0D,
                0.0D);
        }
        // The center hit uses the full impact radius and the center falloff. Entities it damages
        // are marked in WaveHits, so the shockwave skips them.
        damageWithin(core, level, core.getTrueOwner(), center,
            data.m_128459_("ImpactRadius"), data.m_128457_("CenterDamage"), data, true);
        crystalSplash(core, level, data, center);
    }

    /**
     * Boss slam effects: a single ring sized from SageWaveRadius, plus one sound whose event and
     * pitch depend on the crystal flag. For example, a wave radius of 5.0 gives a ring size of 5.0
     * / 0.75 ≈ 6.67.
     */
    private static void bossSlamImpact(ServerLevel level, Vec3 center, CompoundTag data, boolean crystal) {
        ColorUtil color = new ColorUtil(crystal ? 13527295 : 16746757);
        level.m_8767_(new ShockwaveParticleOption(color.red, color.green, color.blue, 0.5F,
                (float) (data.m_128459_("SageWaveRadius") / 0.75D), 0, 16, false),
            center.f_82479_, center.f_82480_ + 0.08D, center.f_82481_, 0, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_5594_(null, BlockPos.m_274446_(center), crystal ? SoundEvents.f_144242_
                : SoundEvents.f_11913_, SoundSource.HOSTILE, 1.1F,
            crystal ? 0.85F : 0.64F);
    }

    /**
     * Bosses sample for 8 ticks, every other caster for 42.
     */
    static int sampleWindowTicks(boolean boss) {
        return boss ? 8 : SAMPLE_TICKS;
    }

    /**
     * Fires once per core. SageCrystalBurst is set before the owner checks, so a burst skipped
     * because the boss is dead or the m_21525_ check fails is never retried.
     */
    private static void crystalSplash(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
                                      Vec3 center) {
        if (!core.crystal() || data.m_128471_("SageCrystalBurst")) {
            return;
        }
        data.m_128379_("SageCrystalBurst", true);
        if (!(core.getTrueOwner() instanceof SageEntity boss) || !boss.m_6084_() || boss.m_21525_()) {
            return;
        }
        GeomancyCastContext cast = GeomancyCastContext.read(data);
        if (cast == null) {
            return;
        }
        // The shells get a SLAM-sourced context with policy NONE, keeping the magic multiplier,
        // rules and schools of the stored cast.
        GeomancyCastContext splash = new GeomancyCastContext(GeomancyCastContext.Source.SLAM,
            GeomancyCastContext.Policy.NONE, cast.magicMultiplier(), cast.rules(), cast.schools());
        // Fires 3 or 4 shells spaced evenly around a random starting angle. Each one leaves 0.5
        // out from a point 0.75 above the impact, angled 0.45 upward.
        int count = 3 + level.f_46441_.m_188503_(2);
        double offset = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        for (int i = 0; i < count; i++) {
            double yaw = offset + i * Math.PI * 2.0D / count;
            Vec3 direction = new Vec3(Math.cos(yaw), 0.45D, Math.sin(yaw));
            AxisBossProjectiles.launch(level, boss, AxisCombatData.ProjectileRole.SHELL,
                center.m_82520_(0.0D, 0.75D, 0.0D).m_82549_(direction.m_82490_(0.5D)),
                direction, null, splash,
                SageCombatTuning.configuredCrystalSlamSplashDamage(), 1.5F, 0.65D, 80);
        }
    }

    /**
     * Bomb impact presentation: particles and sound only.
     */
    public static void totemicBombImpact(ServerLevel level, Vec3 center, float radius,
                                         int debrisCount, boolean groundFire, float volume) {
        ColorUtil orange = new ColorUtil(16746757);
        level.m_8767_(new CircleExplodeParticleOption(orange.red, orange.green, orange.blue,
            radius, 1), center.f_82479_, center.f_82480_, center.f_82481_, 0, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(new SphereExplodeParticleOption(orange.red, orange.green, orange.blue,
            radius, 1), center.f_82479_, center.f_82480_, center.f_82481_, 0, 0.0D, 0.0D, 0.0D, 0.0D);
        ColorUtil ash = new ColorUtil(11312015);
        for (int i = 0; i < debrisCount; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // Taking the square root of a uniform value spreads the debris evenly over a disc of
            // radius 2.2, instead of bunching it near the center.
            double distance = Math.sqrt(level.f_46441_.m_188500_()) * 2.2D;
            level.m_8767_(ModParticles.BIG_CULT_SPELL.get(),
                center.f_82479_ + Math.cos(angle) * distance,
                center.f_82480_ + level.f_46441_.m_188500_() * 1.5D,
                center.f_82481_ + Math.sin(angle) * distance, 0,
                ash.red, ash.green, ash.blue, 1.0D);
            // When groundFire is on, each debris particle also places a ground-fire particle at
            // the same angle and distance, at impact height.
            if (groundFire) {
                level.m_8767_(ModParticles.BIG_FIRE_GROUND.get(),
                    center.f_82479_ + Math.cos(angle) * distance, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * distance, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        // Pitch varies between 0.58 and 0.70 on each call.
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
            SoundSource.PLAYERS, volume, 0.58F + level.f_46441_.m_188501_() * 0.12F);
    }

    private static void tickImpact(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data,
                                   LivingEntity owner, long tick) {
        // Age counts from ImpactAt. The core finishes with COMPLETED at age 16, after 16 shockwave
        // ticks.
        long age = tick - data.m_128454_("ImpactAt");
        if (age >= SHOCKWAVE_TICKS) {
            finish(core, AxisCombatData.Reason.COMPLETED);
            return;
        }
        Vec3 center = vec(data, "Impact");
        // The wave radius is fixed at 12 for player cores and taken from SageWaveRadius for boss
        // cores.
        double waveRadius = data.m_128471_(BOSS_CORE) ? data.m_128459_("SageWaveRadius") : 12.0D;
        double radius = waveRadius * (age + 1) / SHOCKWAVE_TICKS;
        // Quake rings are spawned every tick for player cores and every 4th tick for boss field
        // cores. Directed shots never spawn them.
        if (!data.m_128471_("SageDirected")
            && (!data.m_128471_(BOSS_CORE) || age % 4L == 0L)) {
            quakeRing(level, center, radius, (int) age, core.crystal(), data.m_128471_(BOSS_CORE));
        }
        // Shockwave damage is tried each tick within the growing radius. WaveHits limits every
        // entity to one hit, and an entity whose damage failed can still be hit on a later tick.
        damageWithin(core, level, owner, center, radius, data.m_128457_("WaveDamage"), data, false);
    }

    private static void quakeRing(ServerLevel level, Vec3 center, double radius, int age, boolean crystal,
                                  boolean boss) {
        // Boss rings use a fixed 6 (crystal) or 8 blocks. Player rings use ceil(r * π * 1.2),
        // clamped to 12..48; for example, r = 12 gives ceil(45.24) = 46.
        int count = boss ? (crystal ? 6 : 8)
            : Math.min(48, Math.max(12, (int) Math.ceil(radius * Math.PI * 1.2D)));
        for (int i = 0; i < count; i++) {
            // Each tick only every other ring slot is used, and the parity flips with age, so two
            // consecutive ticks together cover the whole ring.
            if (((i + age) & 1) != 0) {
                continue;
            }
            double yaw = Math.PI * 2.0D * i / count;
            // Ground is probed from 2 blocks above each ring point, and the block just under that
            // surface becomes the falling block's state.
            Vec3 ground = AxisCombatGeometry.ground(level,
                center.m_82520_(Math.cos(yaw) * radius, 2.0D, Math.sin(yaw) * radius));
            if (ground == null) {
                continue;
            }
            BlockPos support =
                BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - 0.05D, ground.f_82481_);
            BlockState state = level.m_8055_(support);
            // Support blocks are skipped when m_60795_ or m_155947_ is true or when their fluid
            // state is not empty. The support block itself is left in place; only a copy is
            // launched.
            if (state.m_60795_() || state.m_155947_()
                || !state.m_60819_().m_76178_()) {
                continue;
            }
            ModFallingBlock block = new ModFallingBlock(level, ground.m_82520_(0.0D, 0.04D, 0.0D), state,
                (float) ((boss && crystal ? 0.13D : 0.2D) + level.f_46441_.m_188583_() * 0.1D));
            if (crystal) {
                block.getPersistentData().m_128379_("SageCrystalSlam", true);
            }
            level.m_7967_(block);
        }
        // Sounds play every 4th tick at the ring's +X edge, with one shared random pitch between
        // 0.8 and 1.2.
        if ((age & 3) == 0) {
            BlockPos sound = BlockPos.m_274446_(center.m_82520_(radius, 0.0D, 0.0D));
            float pitch = 0.8f + level.f_46441_.m_188501_() * 0.4f;
            level.m_5594_(null, sound, ModSounds.WALL_ERUPT.get(), SoundSource.PLAYERS, 1.0f, pitch);
            level.m_5594_(null, sound, ModSounds.DIRT_DEBRIS.get(), SoundSource.PLAYERS, 1.0f,
                pitch);
            level.m_5594_(null, sound, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0f, pitch);
        }
    }

    /**
     * Hurts every enemy of owner within radius of center that is visible from it and not yet in
     * WaveHits. Candidates come from a cube query and are then filtered by true distance. Boss
     * cores measure to the target's box center, other cores to the entity position. Without an
     * owner, nothing is damaged.
     */
    private static void damageWithin(AxisGravityCoreEntity core, ServerLevel level, LivingEntity owner,
                                     Vec3 center, double radius, float baseDamage, CompoundTag data, boolean centerHit) {
        if (owner == null) {
            return;
        }
        for (LivingEntity target : level.m_45976_(LivingEntity.class,
            new AABB(center, center).m_82400_(radius))) {
            if (!AxisCombatGeometry.enemy(owner, target) || wasHit(data, target.m_20148_())) {
                continue;
            }
            Vec3 targetPoint =
                data.m_128471_(BOSS_CORE) ? target.m_20191_().m_82399_() : target.m_20182_();
            double distance = targetPoint.m_82554_(center);
            if (distance > radius
                || !AxisCombatGeometry.visible(level, core, center, target.m_20191_().m_82399_())) {
                continue;
            }
            // The hardness multiplier from collected samples applies to both the center hit and
            // the wave.
            float hardnessMultiplier = hardnessDamageMultiplier(data);
            // The center hit falls to 65% at its edge. The wave's falloff is measured against at
            // least 12. For example, a boss wave of radius 5 hitting at distance 5 deals 1 - 0.6 *
            // 5/12 = 75%.
            float damage = centerHit
                ? baseDamage * hardnessMultiplier * (float) (1.0d - 0.35d * distance / radius)
                : baseDamage * hardnessMultiplier * (float) (1.0d - 0.60d * distance / Math.max(12.0d, radius));
            DamageSource source = level.m_269111_().m_269036_(core, owner);
            GeomancyCastContext effects = GeomancyCastContext.read(data);
            // With a stored effect context, damage goes through GeomancyDamage.hurt with the
            // core's data; without one, it goes through plain m_6469_.
            boolean damaged = effects == null
                ? target.m_6469_(source, damage)
                : GeomancyDamage.hurt(target, source, damage, effects, data);
            // Only hits that succeed are marked, stunned and pushed. An entity that took no damage
            // can still be hit again on a later shockwave tick.
            if (!damaged) {
                continue;
            }
            markHit(data, target.m_20148_());
            // Sage owners stun through applyHit with the effect context. Every other owner applies
            // a plain STUNNED effect for the same 40 ticks.
            if (owner instanceof SageEntity) {
                SageStunPolicy.applyHit(owner, target, STUN_TICKS, effects);
            } else {
                SageStunPolicy.apply(owner, target,
                    new MobEffectInstance(GoetyEffects.STUNNED.get(), STUN_TICKS));
            }
            // The push is horizontal and outward from the center, stronger for the center hit
            // (1.25 sideways, 0.65 up) than for the wave (0.75 and 0.28).
            Vec3 out = AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(center));
            double force = centerHit ? 1.25d : 0.75d;
            MobUtil.push(target, out.f_82479_ * force, centerHit ? 0.65d : 0.28d, out.f_82481_ * force);
        }
    }

    /**
     * Probes 8 points per call on a spiral around the anchor, keeps blocks that are solid, have no
     * fluid, nothing returned by m_7702_, non-negative hardness and at least one side touching
     * air, and takes up to 4 of them. Blocks with more exposed faces win first, then softer ones,
     * then nearer ones. In BREAK_BLOCKS mode a block is only sampled once it has actually been
     * removed.
     */
    private static List<AxisCombatData.GravitySample> collectSamples(AxisGravityCoreEntity core,
                                                                     ServerLevel level, CompoundTag data) {
        ListTag stored = data.m_128437_("Samples", 10);
        if (stored.size() >= data.m_128451_("MaxSamples")) {
            return List.of();
        }
        // Positions already stored are never sampled twice. The same set also stops a block from
        // being taken twice within one call.
        Set<Long> used = new HashSet<>();
        for (int i = 0; i < stored.size(); i++) {
            used.add(stored.m_128728_(i).m_128454_("Pos"));
        }
        Vec3 anchor = vec(data, "Anchor");
        long seed = data.m_128454_("Seed");
        // SampleCursor persists between ticks, so each call continues the spiral where the
        // previous one stopped instead of probing the same 8 points.
        int cursor = data.m_128451_("SampleCursor");
        List<Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < 8; i++, cursor++) {
            double angle = cursor * 2.399963229728653D + ((seed >>> 12) & 1023L) * 0.003D;
            // The offset is 1.5 + 12.5 * sqrt(k / 1023), where k is built from the cursor and the
            // seed and lies in 0..1023. That puts every probe between 1.5 and 14 blocks out.
            double radial = 1.5D + 12.5D * Math.sqrt((((cursor * 37L) + (seed & 0xFFL)) & 1023L) / 1023.0D);
            // The scan starts 1 below the anchor and checks 19 cells downward. With the 12.15
            // hover, that reaches from about 11 blocks above the cast's ground to about 8 below
            // it.
            Vec3 ground = surface(level, anchor.f_82479_ + Math.cos(angle) * radial, anchor.f_82480_ - 1.0D,
                anchor.f_82481_ + Math.sin(angle) * radial, 18);
            if (ground == null) {
                continue;
            }
            BlockPos pos = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_ - 0.05D,
                ground.f_82481_);
            if (used.contains(pos.m_121878_())) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            float hardness = state.m_60800_(level, pos);
            // Negative hardness is rejected, so blocks that report it are never sampled or broken.
            if (hardness < 0 || state.m_60795_() || !state.m_60819_().m_76178_()
                || level.m_7702_(pos) != null) {
                continue;
            }
            int exposed = 0;
            for (Direction direction : Direction.values()) {
                if (level.m_8055_(pos.m_121945_(direction)).m_60795_()) {
                    exposed++;
                }
            }
            if (exposed == 0) {
                continue;
            }
            candidates.add(new Candidate(pos, state, exposed, hardness,
                pos.m_123331_(BlockPos.m_274446_(anchor))));
        }
        data.m_128405_("SampleCursor", cursor);
        candidates.sort(Comparator.comparingInt(Candidate::exposed).reversed()
            .thenComparingDouble(Candidate::hardness).thenComparingDouble(Candidate::distance));
        List<AxisCombatData.GravitySample> added = new ArrayList<>();
        // At most 4 blocks per call, and never more than the room left under MaxSamples.
        int limit = Math.min(4, data.m_128451_("MaxSamples") - stored.size());
        for (Candidate candidate : candidates) {
            if (added.size() >= limit || !used.add(candidate.pos.m_121878_())) {
                continue;
            }
            boolean removed = false;
            if (mode(data) == AxisCombatData.GravityMode.BREAK_BLOCKS) {
                // A block is only broken when the owner is a ServerPlayer who passes the m_36204_
                // check, the Forge break event is not cancelled (-1), and replacing the block with
                // Blocks.f_50016_'s default state succeeds. Otherwise the candidate is skipped but
                // stays in the used set for this call.
                if (!(core.getTrueOwner() instanceof ServerPlayer player)
                    || !player.m_36204_(candidate.pos, Direction.UP, ItemStack.f_41583_)
                    || ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player,
                    candidate.pos) == -1 || !level.m_7731_(candidate.pos,
                    Blocks.f_50016_.m_49966_(), 3)) {
                    continue;
                }
                removed = true;
            }
            CompoundTag sample = new CompoundTag();
            sample.m_128356_("Pos", candidate.pos.m_121878_());
            // Both the numeric state id and the full BlockState NBT are stored. rollback prefers
            // the NBT, and visualSamples sends the id.
            sample.m_128405_("State", Block.m_49956_(candidate.state));
            sample.m_128365_("BlockState", NbtUtils.m_129202_(candidate.state));
            sample.m_128379_("Removed", removed);
            stored.add(sample);
            // Running hardness totals feed hardnessDamageMultiplier. Negative values could not
            // reach here, but are floored at zero anyway.
            data.m_128347_("HardnessTotal",
                data.m_128459_("HardnessTotal") + Math.max(0.0f, candidate.hardness));
            data.m_128405_("HardnessCount", data.m_128451_("HardnessCount") + 1);
            added.add(new AxisCombatData.GravitySample(candidate.pos, Block.m_49956_(candidate.state)));
        }
        return List.copyOf(added);
    }

    /**
     * Gives 1 + min(1, average hardness / 6), so the value stays between 1.0 and 2.0. For example,
     * an average of 1.5 gives 1.25 and anything of 6 or more gives 2.0. With no samples the result
     * is 1.0.
     */
    static float hardnessDamageMultiplier(CompoundTag data) {
        int count = data.m_128451_("HardnessCount");
        if (count <= 0) {
            return 1.0f;
        }
        double averageHardness = Math.max(0.0d, data.m_128459_("HardnessTotal") / count);
        return 1.0f + (float) Math.min(1.0d, averageHardness / HARDNESS_FOR_MAX_DAMAGE);
    }

    /**
     * Writes the new phase and its start tick, then emits messages in a fixed order: the plan
     * first, then the stage. Entering ATTRACTING resets AttractEnd before its plan is sent. Boss
     * cores also send a plan on every other phase change, so their landing preview stays current.
     */
    private static void setPhase(AxisGravityCoreEntity core, CompoundTag data, AxisCombatStream stream,
                                 AxisCombatData.GravityPhase phase, long tick, AxisGravitySphereEntity sphere,
                                 List<AxisCombatData.GravitySample> samples) {
        data.m_128359_("Phase", phase.name());
        data.m_128356_("PhaseSince", tick);
        if (phase == AxisCombatData.GravityPhase.ATTRACTING) {
            data.m_128356_("AttractEnd",
                tick + (data.m_128471_(BOSS_CORE) ? BOSS_ATTRACT_TICKS : ATTRACT_TICKS));
            stream.emit(plan(core, (ServerLevel) core.m_9236_()));
        }
        if (data.m_128471_(BOSS_CORE) && phase != AxisCombatData.GravityPhase.ATTRACTING) {
            stream.emit(plan(core, (ServerLevel) core.m_9236_()));
        }
        stream.emit(new AxisCombatData.GravityStage(phase, tick, sphere == null ? null : ref(sphere), samples));
    }

    /**
     * Aborting does nothing for a core already removed or already in ROLLBACK. A core before
     * ASSEMBLED is moved into ROLLBACK with the reason stored. A BREAK_BLOCKS core then waits for
     * tickCore to restore its blocks; any other core, including those at ASSEMBLED or later, is
     * finished at once.
     */
    private static void abort(AxisGravityCoreEntity core, AxisCombatData.Reason reason) {
        if (core.m_213877_()) {
            return;
        }
        CompoundTag data = core.getPersistentData();
        // A core already in ROLLBACK is left to tickCore, which finishes it with the stored reason
        // once every removed block is restored.
        if (phase(data) == AxisCombatData.GravityPhase.ROLLBACK) {
            return;
        }
        if (phase(data).ordinal() < AxisCombatData.GravityPhase.ASSEMBLED.ordinal()) {
            data.m_128359_("Phase", AxisCombatData.GravityPhase.ROLLBACK.name());
            data.m_128359_("RemovalReason", reason.name());
            stream(core, (ServerLevel) core.m_9236_()).emit(
                new AxisCombatData.GravityStage(AxisCombatData.GravityPhase.ROLLBACK,
                    core.m_9236_().m_46467_(), null, List.of()));
            if (mode(data) == AxisCombatData.GravityMode.BREAK_BLOCKS) {
                return;
            }
        }
        finish(core, reason);
    }

    /**
     * Puts back every removed and not yet restored sample, and returns true only when none is
     * still waiting on an unloaded position. Each block goes to the lowest free spot from its
     * position up to 3 above. If none of those is free, an item of the block is dropped above the
     * position instead, and the sample is still marked Restored so it is not tried again.
     */
    private static boolean rollback(AxisGravityCoreEntity core, ServerLevel level, CompoundTag data) {
        ListTag samples = data.m_128437_("Samples", 10);
        boolean complete = true;
        for (int i = 0; i < samples.size(); i++) {
            CompoundTag sample = samples.m_128728_(i);
            if (!sample.m_128471_("Removed") || sample.m_128471_("Restored")) {
                continue;
            }
            BlockPos original = BlockPos.m_122022_(sample.m_128454_("Pos"));
            // Unloaded positions leave the sample pending. The core stays in ROLLBACK and tries
            // again on later ticks.
            if (!level.m_46805_(original)) {
                complete = false;
                continue;
            }
            // The full BlockState NBT is used when present, with the numeric state id as fallback.
            BlockState state = sample.m_128425_("BlockState", 10) ? NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(), sample.m_128469_("BlockState"))
                : Block.m_49803_(sample.m_128451_("State"));
            BlockPos restore = restorePosition(level, original);
            if (restore != null && level.m_7731_(restore, state, 3)) {
                sample.m_128379_("Restored", true);
                continue;
            }
            ItemStack fallback = new ItemStack(state.m_60734_());
            // Blocks without an item form produce an empty stack, and nothing is dropped for them.
            if (!fallback.m_41619_()) {
                Block.m_49840_(level, original.m_7494_(), fallback);
            }
            sample.m_128379_("Restored", true);
            LOGGER.warn("Axis gravity rollback could not restore {} for cast {}; emitted fallback item",
                original, data.m_128403_("Cast") ? data.m_128342_("Cast") : core.m_20148_());
        }
        return complete;
    }

    /**
     * Tries the sample position and up to 3 blocks above it, returning the first cell where
     * m_60795_ or m_247087_ is true. Returns null when all four are occupied.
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
     * Ends a core on server levels only. It removes any resolvable sphere, takes the stream out of
     * STREAMS and ends it, then removes the core. Every reason except COMPLETED passes true as
     * end's second argument.
     */
    private static void finish(AxisGravityCoreEntity core, AxisCombatData.Reason reason) {
        if (!(core.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        AxisGravitySphereEntity sphere = sphere(core, level);
        if (sphere != null) {
            sphere.m_146870_();
        }
        // Removing the stream here means the leave handler finds nothing when the core's removal
        // follows, so the stream is ended only once.
        AxisCombatStream stream = STREAMS.remove(core.m_20148_());
        if (stream != null) {
            stream.end(reason, reason != AxisCombatData.Reason.COMPLETED, false, 0L);
        }
        core.m_146870_();
    }

    /**
     * Builds a snapshot of the core's NBT for the stream: references to core and sphere, anchor,
     * radius, mode, phase timing, seed, the collected samples, and the boss preview.
     */
    private static AxisCombatData.GravityPlan plan(AxisGravityCoreEntity core, ServerLevel level) {
        CompoundTag data = core.getPersistentData();
        return new AxisCombatData.GravityPlan(ref(core), optionalRef(sphere(core, level)), vec(data, "Anchor"),
            data.m_128459_("Radius"), mode(data), phase(data), data.m_128454_("PhaseSince"),
            data.m_128454_("ThrownAt"), data.m_128454_("AttractEnd"), data.m_128454_("Seed"),
            visualSamples(data), bossPresentation(core, level, data));
    }

    private static AxisCombatData.GravityPresentation bossPresentation(AxisGravityCoreEntity core,
                                                                       ServerLevel level,
                                                                       CompoundTag data) {
        // Only boss cores carry a presentation; every other core sends null.
        if (!data.m_128471_(BOSS_CORE)) {
            return null;
        }
        AxisCombatData.GravityLanding landing = null;
        AxisCombatData.GravityPhase phase = phase(data);
        // A landing preview exists only for boss field cores before IMPACT. It traces straight
        // down from the sphere's bottom, using the live core position while FALLING and the anchor
        // before that.
        if (!data.m_128471_("SageDirected")
            && phase.ordinal() < AxisCombatData.GravityPhase.IMPACT.ordinal()) {
            Vec3 anchor = phase == AxisCombatData.GravityPhase.FALLING ? core.m_20182_()
                : vec(data, "Anchor");
            Vec3 bottom = anchor.m_82520_(0.0D, -data.m_128459_("Radius"), 0.0D);
            if (level.m_46805_(BlockPos.m_274446_(bottom))) {
                BlockHitResult surface = level.m_45547_(new ClipContext(bottom,
                    new Vec3(bottom.f_82479_, level.m_141937_(), bottom.f_82481_),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, core));
                if (surface.m_6662_() == HitResult.Type.BLOCK) {
                    // Predicted drop tick: AttractEnd + 8 while attracting, PhaseSince + 8 while
                    // assembled, PhaseSince while falling, and 0 in THROWN or ANCHORING. The 8
                    // matches the hold that bossHoldTicks gives field cores; for example,
                    // AttractEnd 1000 gives 1008.
                    long drop = phase == AxisCombatData.GravityPhase.ATTRACTING
                        ? data.m_128454_("AttractEnd") + bossHoldTicks(false, 0)
                        : phase == AxisCombatData.GravityPhase.ASSEMBLED
                        ? data.m_128454_("PhaseSince") + bossHoldTicks(false, 0)
                        : phase == AxisCombatData.GravityPhase.FALLING ? data.m_128454_("PhaseSince") : 0L;
                    landing = new AxisCombatData.GravityLanding(surface.m_82450_()
                        .m_82520_(0.0D, 0.08D, 0.0D), data.m_128459_("ImpactRadius"),
                        data.m_128459_("SageWaveRadius"), drop);
                }
            }
        }
        return new AxisCombatData.GravityPresentation(core.crystal(), landing);
    }

    /**
     * Converts at most the first 160 stored samples into position and state-id pairs for the
     * stream.
     */
    static List<AxisCombatData.GravitySample> visualSamples(CompoundTag data) {
        ListTag list = data.m_128437_("Samples", 10);
        int size = Math.min(list.size(), 160);
        List<AxisCombatData.GravitySample> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            CompoundTag sample = list.m_128728_(i);
            result.add(new AxisCombatData.GravitySample(BlockPos.m_122022_(sample.m_128454_("Pos")),
                sample.m_128451_("State")));
        }
        return List.copyOf(result);
    }

    /**
     * Returns null when no Sphere UUID is stored, when the UUID no longer resolves in this level,
     * or when the entity it finds is not a sphere.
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
     * Returns the core's stream, creating it on first use. The stream takes the Cast UUID (or the
     * core's own UUID when none is stored), bounds from the anchor, and the stored Revision.
     */
    private static AxisCombatStream stream(AxisGravityCoreEntity core, ServerLevel level) {
        return STREAMS.computeIfAbsent(core.m_20148_(), id -> {
            CompoundTag data = core.getPersistentData();
            UUID cast = data.m_128403_("Cast") ? data.m_128342_("Cast") : id;
            Vec3 anchor = vec(data, "Anchor");
            // A directed boss core's bounds cover anchor to aim point plus the core's own box,
            // padded by 16. Boss field cores cover core position to anchor, and player cores only
            // the anchor point, both padded by 32.
            AABB bounds = data.m_128471_(BOSS_CORE) && data.m_128471_("SageDirected")
                ? new AABB(anchor, vec(data, "SageAim"))
                    .m_82367_(core.m_20191_()).m_82400_(16.0d)
                : (data.m_128471_(BOSS_CORE) ? new AABB(core.m_20182_(), anchor)
                : new AABB(anchor, anchor)).m_82400_(32.0d);
            return new AxisCombatStream(level, cast, id, bounds, data.m_128454_("Revision"));
        });
    }

    /**
     * Walks down from startY, clamped to one below m_151558_, checking at most depth + 1 cells and
     * stopping below m_141937_. It returns x and z unchanged, with y set to the top of the first
     * non-empty collision shape; a block whose shape tops out at 0.5 in cell 64 gives 64.5. An
     * unloaded cell, or no hit at all, gives null.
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
     * A stored name that matches no constant reads as ROLLBACK. A core with corrupt phase data
     * then goes through restoration and finish instead of ticking an unknown phase.
     */
    private static AxisCombatData.GravityPhase phase(CompoundTag data) {
        try {
            return AxisCombatData.GravityPhase.valueOf(data.m_128461_("Phase"));
        } catch (IllegalArgumentException ignored) {
            return AxisCombatData.GravityPhase.ROLLBACK;
        }
    }

    /**
     * An unreadable mode falls back to VISUAL_ONLY, so such a core never breaks blocks.
     */
    private static AxisCombatData.GravityMode mode(CompoundTag data) {
        try {
            return AxisCombatData.GravityMode.valueOf(data.m_128461_("Mode"));
        } catch (IllegalArgumentException ignored) {
            return AxisCombatData.GravityMode.VISUAL_ONLY;
        }
    }

    /**
     * An unreadable removal reason falls back to REMOVED when a rolled-back core finishes.
     */
    private static AxisCombatData.Reason removalReason(CompoundTag data) {
        try {
            return AxisCombatData.Reason.valueOf(data.m_128461_("RemovalReason"));
        } catch (IllegalArgumentException ignored) {
            return AxisCombatData.Reason.REMOVED;
        }
    }

    /**
     * Pairs the entity's m_19879_ value with its UUID for stream messages.
     */
    private static AxisCombatData.EntityRef ref(Entity entity) {
        return new AxisCombatData.EntityRef(entity.m_19879_(), entity.m_20148_());
    }

    private static AxisCombatData.EntityRef optionalRef(Entity entity) {
        return entity == null ? null : ref(entity);
    }

    /**
     * A vector is stored as three doubles under the prefix plus X, Y and Z. vec reads the same
     * three keys back.
     */
    private static void putVec(CompoundTag data, String prefix, Vec3 vector) {
        data.m_128347_(prefix + "X", vector.f_82479_);
        data.m_128347_(prefix + "Y", vector.f_82480_);
        data.m_128347_(prefix + "Z", vector.f_82481_);
    }

    private static Vec3 vec(CompoundTag data, String prefix) {
        return new Vec3(data.m_128459_(prefix + "X"), data.m_128459_(prefix + "Y"),
            data.m_128459_(prefix + "Z"));
    }

    /**
     * Linear scan over the UUIDs stored as strings (tag type 8) in WaveHits.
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

    /**
     * Appends to the WaveHits list fetched from data, which persists the hit together with the
     * core.
     */
    private static void markHit(CompoundTag data, UUID id) {
        data.m_128437_("WaveHits", 8).add(StringTag.m_129297_(id.toString()));
    }

    /**
     * Reopens a stream for a tagged core as it joins a server level, for example after its chunk
     * reloads. The stream continues from the Revision stored in the core.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof AxisGravityCoreEntity core
            && core.getPersistentData().m_128471_(TAG)) {
            stream(core, (ServerLevel) event.getLevel());
        }
    }

    /**
     * Takes the core's stream out of the map when the core leaves a server level. Unloading with
     * the chunk only marks tracking as lost, while any other departure ends the stream as REMOVED.
     * Cores already finished have no entry, so they return early.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()
            || !(event.getEntity() instanceof AxisGravityCoreEntity core)) {
            return;
        }
        AxisCombatStream stream = STREAMS.remove(core.m_20148_());
        if (stream == null) {
            return;
        }
        if (core.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            stream.trackingLost();
        } else {
            stream.end(AxisCombatData.Reason.REMOVED, true, false, 0L);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops all streams without ending them individually.
        STREAMS.clear();
    }

    /**
     * One sampling candidate. The distance is whatever m_123331_ gives against the anchor block,
     * and it is used only as the last sort key.
     */
    private record Candidate(BlockPos pos, BlockState state, int exposed, float hardness,
                             double distance) {
    }
}
