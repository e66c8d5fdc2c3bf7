/*
 * Collects the boss's combat numbers and the small rules that turn them into decisions. It holds
 * fixed constants, accessors that read live configuration, a per-spell Timing table, and helpers
 * that map uniform rolls in [0,1) to choices and tick intervals. The configured accessors call
 * Config.read on every use and never consult the constants with matching names. timing(spell) is
 * the base table; timing(spell, phaseTwo) overrides the basics and drops Meteor Shower;
 * fieldTiming stretches phase-two Thunderstorm for extra rounds. phaseTwoCompositeSlots and
 * phaseTwoCompositeDuration build on those lookups to lay out and size a multi-spell cast. The
 * class keeps no mutable fields of its own.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBarricadeService;
import com.renvivel.goeticlegacy.common.axis.AxisEarthFistService;
import com.renvivel.goeticlegacy.common.axis.AxisScatterService;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyHitRules;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusMath;

import java.util.List;

/**
 * Sage combat values, timings and deterministic selection rules.
 */
public final class SageCombatTuning {
    public static final int BASIC_GAP_TICKS = 10;
    /**
     * These two match the duration and recovery of the phase-two basic Timing that timing(spell,
     * true) builds, but that record writes 16 and 2 as literals rather than reading these fields.
     */
    public static final int PHASE_TWO_BASIC_DURATION_TICKS = 16;
    public static final int PHASE_TWO_BASIC_GAP_TICKS = 2;
    /**
     * phaseTwoBasicSpell returns Basic Shot for rolls under this value and Basic Meteor otherwise,
     * so the Meteor share follows from this value alone.
     */
    public static final double PHASE_TWO_MISSILE_CHANCE = 0.6;
    public static final double PHASE_TWO_METEOR_CHANCE = 0.4;
    public static final float PHASE_TWO_METEOR_DAMAGE = 11.0F;
    public static final double PHASE_TWO_METEOR_SPEED = 1.8;
    public static final double PHASE_TWO_METEOR_RADIUS = 1.5;
    public static final int PHASE_TWO_METEOR_LIFETIME_TICKS = 100;
    public static final float PHASE_TWO_CORRUPTION_DAMAGE = 9.0F;
    public static final int PHASE_TWO_CORRUPTION_PULSE_TICKS = 5;
    public static final int PHASE_TWO_CORRUPTION_END_TICK = 18;
    /**
     * 80 equals the release tick of the Corruption Ray and Burrowing Ray entries in timing.
     * CORRUPTION_CHANNEL_TICKS and BURROWING_CHANNEL_TICKS equal those entries' pulseEnd minus
     * that release: 320 - 80 and 240 - 80.
     */
    public static final int RAY_WINDUP_TICKS = 80;
    public static final int BURROWING_CHANNEL_TICKS = 160;
    public static final int CORRUPTION_CHANNEL_TICKS = 240;
    /**
     * Equals the pulse interval of the two rays in the timing table.
     */
    public static final int CORRUPTION_PULSE_TICKS = 10;
    public static final int PHASE_TWO_FIELD_CHANNEL_TICKS = 200;
    /**
     * 200 is Stellar Charge's pulseEnd of 240 minus its release of 40. phaseTwoCompositeDuration
     * adds the same span to a Stellar Charge slot's release tick.
     */
    public static final int STELLAR_CHANNEL_TICKS = 200;
    /**
     * phaseTwoMainWeight picks between these two Stellar Charge weights using its below-half flag.
     */
    public static final int PHASE_TWO_STELLAR_WEIGHT = 32;
    public static final int PHASE_TWO_BELOW_HALF_STELLAR_WEIGHT = 24;
    /**
     * parallelArea returns NONE for any occurrence roll at or above this value, so with a uniform
     * roll at most three quarters of eligible below-half casts gain a parallel field.
     */
    public static final double PHASE_TWO_PARALLEL_AREA_CHANCE = 0.75;
    public static final int HALF_HEALTH_TOWER_GAP_TICKS = 20;
    public static final int HALF_HEALTH_TOWER_WINDOW_TICKS = 600;
    /**
     * Read by phaseTwoMainWeight. Corruption Ray keeps its weight of 8 below half, while
     * Thunderstorm's 14 drops to zero there.
     */
    public static final int PHASE_TWO_CORRUPTION_WEIGHT = 8;
    public static final int PHASE_TWO_RAY_ARRAY_WEIGHT = 0;
    public static final int PHASE_TWO_THUNDER_WEIGHT = 14;
    public static final int PHASE_TWO_OTHER_SKILLS_BEFORE_AREA = 2;
    /**
     * skillRestTicks picks among these four values. Area skills rest 120 ticks, or 80 below half;
     * other skills rest 80, or 60 below half.
     */
    public static final int SKILL_REST_TICKS = 80;
    public static final int AREA_SKILL_REST_TICKS = 120;
    public static final int BELOW_HALF_SKILL_REST_TICKS = 60;
    public static final int BELOW_HALF_AREA_REST_TICKS = 80;
    public static final int AREA_HIT_STUN_TICKS = 100;
    public static final int SLAM_HIT_STUN_TICKS = 30;
    public static final int SLAM_AREA_CORES = 10;
    public static final int SLAM_BELOW_HALF_CORES = 12;
    public static final int SLAM_AREA_DURATION_TICKS = 260;
    public static final double SLAM_AREA_MIN_LENGTH = 18.0;
    public static final double SLAM_AREA_SIDE_RADIUS = 18.0;
    public static final double SLAM_CORE_MAX_DISTANCE = 64.0;
    public static final float SLAM_FIELD_DAMAGE_MULTIPLIER = 1.35F;
    public static final float SLAM_DIRECTED_DAMAGE_MULTIPLIER = 0.075F;
    public static final double SLAM_FIELD_IMPACT_RADIUS = 4.4;
    public static final double SLAM_FIELD_WAVE_RADIUS = 5.0;
    public static final float STELLAR_DAMAGE = 11.0F;
    public static final double STELLAR_SPEED = 1.8;
    public static final double STELLAR_RADIUS = 1.5;
    public static final int STELLAR_LIFETIME_TICKS = 100;
    public static final float STELLAR_HEADING_LERP = 0.3F;
    public static final int STELLAR_SYNC_INTERVAL_TICKS = 2;
    /**
     * 80 is also the Thunderstorm pulse interval in timing and the per-round extension that
     * fieldTiming adds; both of those are written as literals.
     */
    public static final int PHASE_TWO_THUNDER_BATCH_TICKS = 80;
    /**
     * thunderstormRounds returns this value below half. fieldTiming accepts only 1 or 3 rounds, so
     * any other count here would make fieldTiming throw.
     */
    public static final int THUNDERSTORM_BELOW_HALF_ROUNDS = 3;
    public static final int MAX_CAST_DURATION_TICKS = 1600;
    public static final int THUNDERSTORM_WARNING_TICKS = 40;
    public static final int THUNDERSTORM_STAGGER_TICKS = 80;
    public static final int THUNDERSTORM_MAX_WARNING_TICKS = 120;
    /**
     * 144 is Thunderstorm's single-round pulseEnd of 184 minus its release of 40.
     */
    public static final int THUNDERSTORM_CHANNEL_TICKS = 144;
    public static final double THUNDERSTORM_FALL_SPEED = 2.0;
    public static final int THUNDERSTORM_MAX_LANDINGS = 20;
    public static final int RAY_ARRAY_ACTIVE_TICKS = 240;
    public static final double RAY_ARRAY_ROTATION_DEGREES_PER_TICK = 0.35;
    /**
     * Equals the Six-fold Ray Array release in timing. RAY_ARRAY_ACTIVE_TICKS is its pulseEnd of
     * 264 minus this release.
     */
    public static final int RAY_ARRAY_RELEASE_TICK = 24;
    public static final float RAY_ARRAY_DAMAGE = 12.0F;
    public static final double SLAM_HOVER_MULTIPLIER = 1.35;
    public static final double SLAM_HOVER_EXTRA_HEIGHT = 1.5;
    public static final float CRYSTAL_SLAM_DAMAGE_MULTIPLIER = 1.35F;
    public static final float CRYSTAL_SLAM_SPLASH_DAMAGE = 10.0F;
    public static final double CRYSTAL_SLAM_SPLASH_SPEED = 0.65;
    public static final int CRYSTAL_SLAM_SPLASH_LIFETIME = 80;
    public static final int METEOR_BATCH_SIZE = 2;
    public static final int FIELD_RECOVERY_TICKS = 20;
    public static final int MIN_BASICS_BETWEEN_SPECIALS = 2;
    /**
     * The RANDOM values act as exclusive spans because specialGapTicks truncates. A span of 51
     * gives a largest gap of 150, and 31 gives a largest gap of 90.
     */
    public static final int SPECIAL_GAP_MIN = 100;
    public static final int SPECIAL_GAP_RANDOM = 51;
    public static final int HALF_HEALTH_SPECIAL_GAP_MIN = 60;
    public static final int HALF_HEALTH_SPECIAL_GAP_RANDOM = 31;
    public static final int HALF_HEALTH_MIN_BASICS_BETWEEN_SPECIALS = 1;
    /**
     * phaseTwoSpecialReady raises the basics required below half from 3 to 4. specialReady instead
     * lowers its own requirement from 2 to 1 at half health.
     */
    public static final int PHASE_TWO_MIN_BASICS_BETWEEN_SPECIALS = 3;
    public static final int PHASE_TWO_BELOW_HALF_MIN_BASICS_BETWEEN_SPECIALS = 4;
    public static final int PHASE_TWO_SPECIAL_GAP_MIN = 20;
    public static final int PHASE_TWO_SPECIAL_GAP_RANDOM = 17;
    /**
     * Equals the release tick of the basic entries in both phases.
     */
    public static final int BASIC_RELEASE_TICK = 10;
    /**
     * scatterField returns this spec when halfHealth is false and SCATTER_BELOW_HALF otherwise.
     * The two specs differ only in their first, second, fifth and sixth arguments.
     */
    public static final AxisScatterService.BossFieldSpec SCATTER_ABOVE_HALF = new AxisScatterService.BossFieldSpec(16,
            4, 12, 200, 2.0, 8.0, 8);
    public static final AxisScatterService.BossFieldSpec SCATTER_BELOW_HALF = new AxisScatterService.BossFieldSpec(24,
            6, 12, 200, 3.0, 13.0, 8);
    public static final int TELEPORT_COOLDOWN = 600;
    public static final int BLINK_COOLDOWN = 160;
    public static final double TELEPORT_DISTANCE_SCALE = 0.85;
    public static final float VOLCANO_HEALTH = 50.0F;
    public static final int VOLCANO_MAX_ACTIVE = 4;
    public static final double STUN_CHANCE = 0.2;
    public static final int STUN_GRACE_TICKS = 60;
    public static final double STATUS_PROC_CHANCE = 0.5;
    public static final int MOBILITY_RETRY_TICKS = 40;
    public static final int DAMAGE_WINDOW_TICKS = 80;
    public static final int DAMAGE_HITS_TO_EVADE = 3;
    public static final int EVASION_LIFETIME_TICKS = 200;
    public static final int EVASION_CANCEL_RECOVERY_TICKS = 10;
    public static final int EVASION_WALK_LIMIT_TICKS = 100;
    public static final int EVASION_WALK_STALL_TICKS = 25;
    public static final int CAST_PRESSURE_WINDOW_TICKS = 40;
    public static final float CAST_EMERGENCY_LOSS_FRACTION = 0.25F;
    public static final int CAST_MIN_CHANNEL_TICKS = 120;
    public static final int CAST_RELEASE_READY_WAIT_TICKS = 20;
    public static final double BEAM_MAX_STEP_DISTANCE = 4.0;
    /**
     * pressureGraceTicks returns this for Ministrous Recruit before it consults the spell's
     * timing.
     */
    public static final int RECRUIT_PRESSURE_GRACE_TICKS = 48;
    public static final int SUMMON_FAILURE_RETRY_TICKS = 80;
    public static final int SUPPLY_REPLACEMENT_TICKS = 200;
    public static final int SUPPLY_OBSERVATION_TICKS = 20;
    /**
     * volcanoWeight triples its base weight while the reserved count is under this value.
     */
    public static final int VOLCANO_DESIRED_COUNT = 2;
    public static final int ARCANE_INVULNERABILITY_TICKS = 15;
    public static final float ARCANE_DAMAGE_CAP = 20.0F;
    public static final double DAMAGE_AREA_RADIUS = 3.0;
    public static final double EVASION_CLEARANCE = 6.0;
    public static final int BLOCKED_TELEPORT_TICKS = 60;
    public static final double QUAKE_LENGTH = 12.0;
    public static final double BEAM_TURN_DEGREES_PER_TICK = 2.0;
    public static final AxisBarricadeService.BossWallSpec BARRIER_WALL_SPEC = new AxisBarricadeService.BossWallSpec(3.0,
            2.75, 3.5, 5);
    /**
     * barrierWallShape adds this to BARRIER_TARGET_SQUARE_CHANCE to get its second cut point. If
     * the two together exceeded 1, the cross wall could never be chosen.
     */
    public static final double BARRIER_SELF_ARC_CHANCE = 0.35;
    public static final double BARRIER_TARGET_SQUARE_CHANCE = 0.35;
    public static final double SLAM_FIELD_MIN_RADIUS = 5.0;
    public static final double SLAM_FIELD_MAX_RADIUS = 12.0;
    public static final int SLAM_FIELD_STAGGER_TICKS = 10;
    public static final double SLAM_HEIGHT_OFFSET_MIN = 1.0;
    public static final double SLAM_HEIGHT_OFFSET_MAX = 1.5;
    public static final double QUAKE_CROWD_RADIUS = 10.0;
    public static final int QUAKE_CROWD_THRESHOLD = 4;
    public static final int QUAKE_CROWD_EVALUATION_TICKS = 150;
    public static final int QUAKE_CROWD_FAILURE_LIMIT = 2;
    public static final int QUAKE_CROWD_RETRY_TICKS = 80;
    public static final int QUAKE_CROWD_SUPPRESSION_TICKS = 600;
    public static final int QUAKE_NORMAL_WEIGHT = 16;
    public static final int QUAKE_SUPPRESSED_WEIGHT = 4;
    public static final float BASIC_DAMAGE = 18.0F;
    public static final float BASIC_AMETHYST_CHILD_DAMAGE = 16.0F;
    public static final float BASIC_AMETHYST_FRAGMENT_DAMAGE = 12.0F;
    public static final float BASIC_AMETHYST_MISSILE_DAMAGE = 20.0F;
    public static final float PHASE_TWO_BASIC_DAMAGE = 15.0F;
    public static final float BASIC_MOTHER_DAMAGE = 12.0F;
    public static final float BASIC_CHILD_DAMAGE = 5.7F;
    public static final float BASIC_RADIUS = 2.0F;
    public static final double BASIC_SPEED = 1.25;
    public static final int PROJECTILE_LIFETIME = 100;
    public static final int HALF_HEALTH_TURRET_RETRY_TICKS = 40;
    public static final int SPIRIT_SWARM_COOLDOWN_TICKS = 800;
    public static final int SPIRIT_SWARM_RETRY_TICKS = 80;
    public static final int STATUE_SQUAD_INTERVAL_TICKS = 240;
    public static final int STATUE_GATE_REVEAL_TICKS = 4;
    public static final int STATUE_SMALL_GATE_TICKS = 100;
    public static final int STATUE_EXIT_INTERVAL_TICKS = 24;
    public static final int STATUE_EXIT_TRAVEL_TICKS = 24;
    public static final int GOLEM_HALF_HEALTH_COUNT = 2;
    public static final double PHASE_ONE_GOLEM_HEALTH_FRACTION = 0.8;
    public static final float GOLEM_HEALTH = 80.0F;
    public static final double GOLEM_ARMOR = 16.0;
    public static final double GOLEM_TOUGHNESS = 8.0;
    /**
     * 576 is 24 squared, so it pairs with squared distances and gives a range of 24.
     */
    public static final double GOLEM_LINK_RANGE_SQR = 576.0;
    public static final double GOLEM_DAMAGE_MULTIPLIER = 0.5;
    public static final int GOLEM_REINFORCEMENT_CHECK_TICKS = 400;
    public static final int GOLEM_REINFORCEMENT_COOLDOWN_TICKS = 600;
    public static final double GOLEM_REINFORCEMENT_CHANCE = 0.25;
    public static final int TOWER_LOCK_CYCLE_TICKS = 200;
    public static final int TOWER_LOCK_ON_TICKS = 100;
    public static final int TOWER_LOCK_FADE_TICKS = 10;
    public static final int GOLEM_GATE_REVEAL_TICKS = 35;
    public static final int GOLEM_EXIT_TRAVEL_TICKS = 40;
    public static final int GOLEM_EXIT_INTERVAL_TICKS = 48;
    public static final int GOLEM_GATE_TICKS = 160;
    public static final int SUMMON_FOLLOW_RETRY_TICKS = 40;
    public static final double STATUE_FOLLOW_DISTANCE = 64.0;
    public static final double STATUE_GATE_FOLLOW_DISTANCE = 24.0;
    public static final double TURRET_FOLLOW_DISTANCE = 20.0;
    public static final int STATUE_WAVE_COOLDOWN_TICKS = 600;
    public static final int STATUE_SUMMON_RETRY_TICKS = 80;
    public static final int STATUE_MAX_REGULAR = 24;
    public static final int STATUE_MAX_ACTIVE = 26;
    public static final int STATUE_MAX_SAVED_MEMBERS = 60;
    public static final int SUMMON_LIFETIME_TICKS = 12000;
    public static final int STATUE_LIFETIME_TICKS = 12000;
    public static final int CAVALRY_LIFETIME_TICKS = 1800;
    public static final int CAVALRY_SUMMON_WINDOW_TICKS = 30;
    public static final double CAVALRY_PHASE_ONE_HEALTH_FRACTION = 0.8;
    public static final double CAVALRY_SUPPORT_CHANCE = 0.35;
    public static final int CAVALRY_REPLACEMENT_DELAY_TICKS = 400;
    public static final int CAVALRY_RETRY_TICKS = 80;
    public static final float CAVALRY_RIDER_HEALTH = 32.0F;
    public static final float CAVALRY_RIDER_PHASE_TWO_HEALTH = 40.0F;
    public static final double CAVALRY_RIDER_DAMAGE = 10.0;
    public static final double CAVALRY_RIDER_PHASE_TWO_DAMAGE = 14.0;
    public static final float CAVALRY_SHIELD_FRONT_MULTIPLIER = 0.4F;
    public static final float CAVALRY_SHIELD_SIDE_MULTIPLIER = 0.65F;
    public static final float CAVALRY_SHIELD_REAR_MULTIPLIER = 0.85F;
    public static final double CAVALRY_RIDER_ARMOR = 12.0;
    public static final double CAVALRY_RIDER_PHASE_TWO_ARMOR = 16.0;
    public static final double CAVALRY_RIDER_TOUGHNESS = 6.0;
    public static final double CAVALRY_RIDER_PHASE_TWO_TOUGHNESS = 8.0;
    public static final double CAVALRY_RIDER_SPEED = 0.3;
    public static final double CAVALRY_RIDER_PHASE_TWO_SPEED = 0.36;
    public static final float CAVALRY_HORSE_HEALTH = 32.0F;
    public static final float CAVALRY_HORSE_PHASE_TWO_HEALTH = 40.0F;
    public static final double CAVALRY_HORSE_ARMOR = 10.0;
    public static final double CAVALRY_HORSE_PHASE_TWO_ARMOR = 14.0;
    public static final double CAVALRY_HORSE_TOUGHNESS = 6.0;
    public static final double CAVALRY_HORSE_PHASE_TWO_TOUGHNESS = 8.0;
    public static final double CAVALRY_HORSE_SPEED = 0.34;
    public static final double CAVALRY_HORSE_PHASE_TWO_SPEED = 0.38;
    public static final double STATUE_SUMMON_RADIUS = 16.0;
    public static final float TOWER_CORE_HEALTH = 100.0F;
    public static final double TOWER_CORE_ARMOR = 12.0;
    public static final double TOWER_CORE_ARMOR_TOUGHNESS = 4.0;
    public static final int TOWER_MAX_ACTIVE = 4;
    /**
     * attemptParallelTower caps towers with configuredBossTowerMaxActive, not with this constant.
     */
    public static final int BOSS_TOWER_MAX_ACTIVE = 3;
    /**
     * attemptParallelTower compares its roll against this value only once at least one tower is
     * already occupied.
     */
    public static final double TOWER_LONG_CAST_CHANCE = 0.35;
    public static final float TOWER_MINIMUM_BUILD_MULTIPLIER = 2.0F;
    public static final float TOWER_MAXIMUM_BUILD_MULTIPLIER = 4.0F;
    public static final int TOWER_RETRACTION_INTERVAL_TICKS = 2;
    public static final float TOWER_RETRACTION_BLOCK_MULTIPLIER = 0.125F;
    public static final int TOWER_TARGET_RETRY_TICKS = 40;
    public static final int TOWER_PROTECTION_LEASE_TICKS = 6;
    public static final int TOWER_ATTACK_INTERVAL_TICKS = 80;
    public static final double TOWER_ATTACK_RANGE = 48.0;
    public static final double TOWER_ATTACK_MAX_DOWNWARD_DEGREES = 45.0;
    public static final int TOWER_ATTACK_WARMUP_TICKS = 60;
    public static final int TOWER_SUMMON_WARMUP_TICKS = 60;
    public static final int TOWER_ATTACK_CHANNEL_TICKS = 40;
    public static final int TOWER_ATTACK_PULSE_TICKS = 10;
    public static final int TOWER_SUMMON_INTERVAL_TICKS = 160;
    public static final double TOWER_SUMMON_RADIUS = 12.0;
    public static final int TOWER_LIFETIME_TICKS = 12000;
    public static final int TOWER_COOLDOWN_TICKS = 1600;
    public static final int TOWER_RETRY_TICKS = 80;
    public static final int TOWER_RELEASE_TICK = 84;
    public static final int TOWER_HEAL_INTERVAL_TICKS = 40;
    public static final float TOWER_HEAL_FRACTION = 0.015F;
    /**
     * 2304 is 48 squared, the same reach as TOWER_ATTACK_RANGE when compared against squared
     * distances.
     */
    public static final double TOWER_HEAL_RANGE_SQR = 2304.0;
    public static final float TOWER_HEAL_NOTICE_HEALTH = 0.95F;
    public static final float TOWER_HEAL_LOW_HEALTH = 0.7F;
    public static final float TOWER_HEAL_CRITICAL_HEALTH = 0.35F;
    public static final float TOWER_LOCK_MAX_HEALTH = 0.7F;
    public static final int TOWER_HEAL_WEIGHT = 1;
    public static final int TOWER_HEAL_LOW_WEIGHT = 4;
    public static final int TOWER_HEAL_CRITICAL_WEIGHT = 8;
    public static final int TOWER_LOCK_WEIGHT = 5;
    public static final int TOWER_SUMMON_LOW_COUNT = 6;
    public static final int TOWER_SUMMON_MAX_COUNT = 12;
    public static final int TOWER_SUMMON_WEIGHT = 4;
    public static final int TOWER_SUMMON_EXISTING_WEIGHT = 2;
    public static final int TOWER_ATTACK_WEIGHT = 4;
    public static final double SPIRIT_SUMMON_RADIUS = 24.0;
    public static final double SPIRIT_SUMMON_MIN_DISTANCE = 8.0;
    public static final double SPIRIT_PORTAL_SEPARATION = 6.0;
    public static final double SPIRIT_ATTRACTION_RANGE = 6.0;
    public static final double SPIRIT_ABSORPTION_GAP = 2.0;
    public static final double SPIRIT_WANDER_OWNER_BIAS = 0.45;
    public static final double SPIRIT_WANDER_SPEED = 0.45;
    public static final double SPIRIT_FOLLOW_SPEED = 0.8;
    public static final int SPIRIT_PORTAL_COUNT = 3;
    public static final int SPIRIT_PER_PORTAL = 2;
    public static final double BOSS_SPIRIT_HEALTH = 12.0;
    public static final float SPIRIT_ABSORPTION_HEAL_FRACTION = 0.07F;
    public static final double SPIRIT_ABSORPTION_LEVEL_CHANCE = 0.25;
    public static final double SPIRIT_ABSORPTION_CLEANSE_CHANCE = 0.5;
    /**
     * These two equal the single-round release and duration in the Thunderstorm timing entry,
     * which writes them as literals.
     */
    public static final int THUNDERSTORM_RELEASE_TICK = 40;
    public static final int THUNDERSTORM_DURATION_TICKS = 204;
    public static final int THUNDERSTORM_RECOVERY_TICKS = 30;
    public static final double THUNDERSTORM_SPREAD = 16.0;
    public static final float THUNDERSTORM_DAMAGE = 8.0F;
    public static final double THUNDERSTORM_RADIUS = 2.75;
    public static final int THUNDERSTORM_BURNING_SECONDS = 1;
    public static final int THUNDERSTORM_STUN_TICKS = 100;
    /**
     * basicSmackBurst compares an unchecked roll against one of these two values. A roll of 0.1
     * bursts only at half health.
     */
    public static final double BASIC_SMACK_CHANCE_ABOVE_HALF = 0.08;
    public static final double BASIC_SMACK_CHANCE_BELOW_HALF = 0.12;
    public static final GeomancyHitRules HIT_RULES = new GeomancyHitRules(120, 100, 160, 8, 0.25, true, true);

    /**
     * Every member is static; the private constructor blocks instantiation.
     */
    private SageCombatTuning() {}

    /**
     * Describes one spell's cast script: the animation action, the total duration, the tick at
     * which the effect releases, the recovery ticks and the execution style. For channelled spells
     * it also holds the pulse spacing and the tick at which pulses stop. Non-channelled table
     * entries set both pulse fields to 0.
     */
    public record Timing(SageAction action, int duration, int release, int recovery, Execution execution,
                         int pulseInterval, int pulseEnd) {
        /**
         * Pulses fall on release, release plus one interval, and so on, stopping before pulseEnd.
         * Corruption Ray (80, 10, 320) pulses at 80, 90 ... 310, twenty-four times. The CHANNELLED
         * test runs first, so entries with pulseInterval 0 never reach the modulo, which would
         * throw ArithmeticException. Ticks before release are rejected before the remainder is
         * taken.
         */
        public boolean pulseAt(long tick) {
            return execution == Execution.CHANNELLED && tick >= release && tick < pulseEnd
                    && (tick - release) % pulseInterval == 0;
        }
    }

    /**
     * Each configured accessor reads its entry through Config.read on every call, so a
     * configuration change shows up on the next call. The float accessors convert with floatValue.
     */
    public static float configuredPhaseTwoMeteorDamage() {
        return Config.read(Config.ENTITIES.sagePhaseTwoMeteorDamage).floatValue();
    }

    public static float configuredPhaseTwoCorruptionDamage() {
        return Config.read(Config.ENTITIES.sagePhaseTwoCorruptionDamage).floatValue();
    }

    public static float configuredSlamFieldDamageMultiplier() {
        return Config.read(Config.ENTITIES.sageSlamFieldDamageMultiplier).floatValue();
    }

    public static float configuredSlamDirectedDamageMultiplier() {
        return Config.read(Config.ENTITIES.sageSlamDirectedDamageMultiplier).floatValue();
    }

    public static float configuredStellarDamage() {
        return Config.read(Config.ENTITIES.sageStellarDamage).floatValue();
    }

    public static float configuredRayArrayDamage() {
        return Config.read(Config.ENTITIES.sageRayArrayDamage).floatValue();
    }

    public static float configuredCrystalSlamDamageMultiplier() {
        return Config.read(Config.ENTITIES.sageCrystalSlamDamageMultiplier).floatValue();
    }

    public static float configuredCrystalSlamSplashDamage() {
        return Config.read(Config.ENTITIES.sageCrystalSlamSplashDamage).floatValue();
    }

    public static float configuredBasicDamage() {
        return Config.read(Config.ENTITIES.sageBasicDamage).floatValue();
    }

    public static float configuredBasicAmethystChildDamage() {
        return Config.read(Config.ENTITIES.sageBasicAmethystChildDamage).floatValue();
    }

    public static float configuredBasicAmethystFragmentDamage() {
        return Config.read(Config.ENTITIES.sageBasicAmethystFragmentDamage).floatValue();
    }

    public static float configuredBasicAmethystMissileDamage() {
        return Config.read(Config.ENTITIES.sageBasicAmethystMissileDamage).floatValue();
    }

    public static float configuredPhaseTwoBasicDamage() {
        return Config.read(Config.ENTITIES.sagePhaseTwoBasicDamage).floatValue();
    }

    public static float configuredBasicMotherDamage() {
        return Config.read(Config.ENTITIES.sageBasicMotherDamage).floatValue();
    }

    public static float configuredBasicChildDamage() {
        return Config.read(Config.ENTITIES.sageBasicChildDamage).floatValue();
    }

    public static float configuredThunderstormDamage() {
        return Config.read(Config.ENTITIES.sageThunderstormDamage).floatValue();
    }

    /**
     * Returned as a double without float conversion, unlike the damage accessors.
     */
    public static double configuredBossSpiritHealth() {
        return Config.read(Config.ENTITIES.sageBossSpiritHealth);
    }

    public static float configuredSpiritAbsorptionHealFraction() {
        return Config.read(Config.ENTITIES.sageSpiritAbsorptionHealFraction).floatValue();
    }

    public static double configuredSpiritAbsorptionLevelChance() {
        return Config.read(Config.ENTITIES.sageSpiritAbsorptionLevelChance);
    }

    public static double configuredSpiritAbsorptionCleanseChance() {
        return Config.read(Config.ENTITIES.sageSpiritAbsorptionCleanseChance);
    }

    public static double configuredStatusProcChance() {
        return Config.read(Config.ENTITIES.sageStatusProcChance);
    }

    public static double configuredGolemDamageMultiplier() {
        return Config.read(Config.ENTITIES.sageGolemDamageMultiplier);
    }

    public static float configuredTowerCoreHealth() {
        return Config.read(Config.ENTITIES.sageTowerCoreHealth).floatValue();
    }

    public static float configuredTowerHealFraction() {
        return Config.read(Config.ENTITIES.sageTowerHealFraction).floatValue();
    }

    public static float configuredCavalryRiderHealth() {
        return Config.read(Config.ENTITIES.sageCavalryRiderHealth).floatValue();
    }

    public static float configuredCavalryRiderPhaseTwoHealth() {
        return Config.read(Config.ENTITIES.sageCavalryRiderPhaseTwoHealth).floatValue();
    }

    public static double configuredCavalryRiderDamage() {
        return Config.read(Config.ENTITIES.sageCavalryRiderDamage);
    }

    public static double configuredCavalryRiderPhaseTwoDamage() {
        return Config.read(Config.ENTITIES.sageCavalryRiderPhaseTwoDamage);
    }

    public static double configuredCavalryRiderArmor() {
        return Config.read(Config.ENTITIES.sageCavalryRiderArmor);
    }

    public static double configuredCavalryRiderPhaseTwoArmor() {
        return Config.read(Config.ENTITIES.sageCavalryRiderPhaseTwoArmor);
    }

    public static double configuredCavalryRiderToughness() {
        return Config.read(Config.ENTITIES.sageCavalryRiderToughness);
    }

    public static double configuredCavalryRiderPhaseTwoToughness() {
        return Config.read(Config.ENTITIES.sageCavalryRiderPhaseTwoToughness);
    }

    public static float configuredCavalryHorseHealth() {
        return Config.read(Config.ENTITIES.sageCavalryHorseHealth).floatValue();
    }

    public static float configuredCavalryHorsePhaseTwoHealth() {
        return Config.read(Config.ENTITIES.sageCavalryHorsePhaseTwoHealth).floatValue();
    }

    public static double configuredCavalryHorseArmor() {
        return Config.read(Config.ENTITIES.sageCavalryHorseArmor);
    }

    public static double configuredCavalryHorsePhaseTwoArmor() {
        return Config.read(Config.ENTITIES.sageCavalryHorsePhaseTwoArmor);
    }

    public static double configuredCavalryHorseToughness() {
        return Config.read(Config.ENTITIES.sageCavalryHorseToughness);
    }

    public static double configuredCavalryHorsePhaseTwoToughness() {
        return Config.read(Config.ENTITIES.sageCavalryHorsePhaseTwoToughness);
    }

    public static float configuredCavalryShieldFrontMultiplier() {
        return Config.read(Config.ENTITIES.sageCavalryShieldFrontMultiplier).floatValue();
    }

    /**
     * Integer counts come straight from configuration; nothing here clamps them.
     */
    public static int configuredSpiritPortalCount() {
        return Config.read(Config.ENTITIES.sageSpiritPortalCount);
    }

    public static int configuredSpiritPerPortal() {
        return Config.read(Config.ENTITIES.sageSpiritPerPortal);
    }

    /**
     * attemptParallelTower reads this cap on every call.
     */
    public static int configuredBossTowerMaxActive() {
        return Config.read(Config.ENTITIES.sageBossTowerMaxActive);
    }

    public static int configuredGolemHalfHealthCount() {
        return Config.read(Config.ENTITIES.sageGolemHalfHealthCount);
    }

    /**
     * pulseAt acts only on CHANNELLED, and pressureGraceTicks treats CHANNELLED and SEQUENTIAL as
     * long casts.
     */
    public enum Execution {
        INSTANT, CHARGED, CHANNELLED, SEQUENTIAL, TELEPORT
    }

    /**
     * basicRole returns one of these three roles.
     */
    public enum BasicRole {
        CHILD, MOTHER, MISSILE
    }

    /** Volcano weight triples while fewer than two volcanoes are reserved. */
    static int volcanoWeight(boolean phaseTwo, int reservedCount) {
        // With a phase-two base of 12, one reserved volcano weighs 36 and two weigh 12.
        int base = phaseTwo ? 12 : 6;
        // In phase one the weight is 18 below the desired count and 6 at or above it. Counts above
        // the desired two also get the base weight.
        return reservedCount < VOLCANO_DESIRED_COUNT ? base * 3 : base;
    }

    /** The first tower is always attempted; further ones only on a roll under 0.35 and below the cap. */
    static boolean attemptParallelTower(int occupied, boolean ready, double roll) {
        // The cap is read from config on every call. The first tower needs no roll.
        return ready
                && occupied < configuredBossTowerMaxActive()
                && (occupied == 0 || roll < TOWER_LONG_CAST_CHANCE);
    }

    /** Grace ticks during which incoming pressure does not interrupt the cast. */
    static int pressureGraceTicks(SageSpellId spell, boolean phaseTwo, boolean composite) {
        // These three return zero even when composite is true, because this test runs before the
        // composite check.
        if (spell == SageSpellId.THUNDERSTORM
                || spell == SageSpellId.SPIRIT_SWARM
                || spell == SageSpellId.ADVANCED_SUMMON) {
            return 0;
        }
        // Checked before the timing lookup. Recruit is SEQUENTIAL and would otherwise get the
        // 120-tick long-cast grace.
        if (spell == SageSpellId.MINISTROUS_RECRUIT) {
            return RECRUIT_PRESSURE_GRACE_TICKS;
        }
        // The phase-aware lookup returns null for Meteor Shower in phase two and for spells
        // outside the table. A null timing counts as not long.
        Timing timing = timing(spell, phaseTwo);
        boolean longCast = timing != null
                && (timing.execution() == Execution.CHANNELLED
                || timing.execution() == Execution.SEQUENTIAL);
        // Composite casts get 120 whatever their execution style. Crystal Slam (CHARGED) yields 0
        // alone and 120 in a composite, while Burrowing Ray (CHANNELLED) yields 120 either way.
        // The literal equals CAST_MIN_CHANNEL_TICKS in value but is not read from it.
        return composite || longCast ? 120 : 0;
    }

    /** Whether an arcane tower may be raised alongside this spell. */
    public static boolean allowsParallelTower(SageSpellId spell) {
        // The phase-two lookup is used in both phases. Meteor Shower's phase-two timing is null,
        // so it is always refused.
        Timing timing = timing(spell, true);
        // Stellar Charge (CAST_LONG_3) and Ground Slam pass. Six-fold Ray Array shares CAST_LONG_2
        // with Corruption Ray but is excluded by name, as are Thunderstorm and Arcane Tower under
        // CAST_LONG_3.
        return timing != null
                && !isBasicAttack(spell)
                && !isTeleport(spell)
                && spell != SageSpellId.THUNDERSTORM
                && spell != SageSpellId.SIXFOLD_RAY_ARRAY
                && spell != SageSpellId.ARCANE_TOWER
                && (timing.action() == SageAction.CAST_LONG_1
                || timing.action() == SageAction.CAST_LONG_2
                || timing.action() == SageAction.CAST_LONG_3
                || timing.action() == SageAction.GROUND_SLAM);
    }

    /**
     * Holds the level after the roll and the health to restore, in the same units as maxHealth.
     */
    public record SpiritAbsorptionReward(int enhancementLevel, float healing) {}

    /**
     * A bounded random value decides whether the boss's attack-enhancement level rises. Healing is
     * always a fixed fraction of boss maximum health.
     */
    public static SpiritAbsorptionReward spiritAbsorptionReward(
            int currentLevel, float maxHealth, double random) {
        // Accepts levels 1 to 128, a finite positive maximum health and a roll in [0,1). Anything
        // else throws before configuration is read.
        if (currentLevel < 1
                || currentLevel > 128
                || !Float.isFinite(maxHealth)
                || maxHealth <= 0.0f
                || !Double.isFinite(random)
                || random < 0.0
                || random >= 1.0) {
            throw new IllegalArgumentException("invalid spirit absorption reward input");
        }
        // Level 128 never rises. With a configured chance of 0.25, level 5 and a roll of 0.1 give
        // 6, while a roll of 0.3 keeps 5. With a heal fraction of 0.07, a 400-health boss restores
        // 28.
        int level = currentLevel < 128 && random < configuredSpiritAbsorptionLevelChance()
                ? currentLevel + 1
                : currentLevel;
        return new SpiritAbsorptionReward(
                level, maxHealth * configuredSpiritAbsorptionHealFraction());
    }

    /** Averages the half-scaled curve value and the magic value at the given level. */
    public static double arcaneMagicGain(GeomancyStatusMath.Curve curve, int level) {
        // Example with arcaneMagic 10, at(level) 4 and magicAt(level) 3: before is 10 × 0.5 × 4 =
        // 20, after is 30, and the gain is 25.
        double before = curve.arcaneMagic() * 0.5 * curve.at(level);
        double after = curve.arcaneMagic() * curve.magicAt(level);
        return (before + after) * 0.5;
    }

    /** Configured basic attack damage for the current phase. */
    public static float basicDamage(boolean phaseTwo) {
        return phaseTwo ? configuredPhaseTwoBasicDamage() : configuredBasicDamage();
    }

    /** Deterioration, Star Fracture and Judgment proc only on a roll under the configured chance. */
    public static boolean allowsStatusProc(GeomancyCastContext.Policy policy, double random) {
        // && binds tighter than ||, so any other policy, null included, passes without a roll, and
        // even a NaN roll is ignored for it. The three named policies need a finite roll in [0,
        // chance). With a configured chance of 0.5, Judgment procs on 0.3 and not on 0.7.
        return policy != GeomancyCastContext.Policy.DETERIORATION
                && policy != GeomancyCastContext.Policy.STAR_FRACTURE
                && policy != GeomancyCastContext.Policy.JUDGMENT
                || Double.isFinite(random) && random >= 0.0 && random < configuredStatusProcChance();
    }

    public static Timing timing(SageSpellId spell) {
        // Each call builds a new record. A null spell throws NullPointerException from the switch.
        // Any spell not listed here, such as NONE, yields null, which several methods below test
        // for.
        return switch (spell) {
            // Smack Stone shares Basic Shot's entry. isBasicAttack leaves it out, so it keeps this
            // entry in phase two as well.
            case BASIC_SHOT, SMACK_STONE ->
                    new Timing(SageAction.CAST_SHORT, 20, 10, 10, Execution.INSTANT, 0, 0);
            // Basic Meteor differs from Basic Shot only in its 2 recovery ticks.
            case BASIC_METEOR ->
                    new Timing(SageAction.CAST_SHORT, 20, 10, 2, Execution.INSTANT, 0, 0);
            // Releases at 80 and pulses every 10 ticks up to 310, twenty-four pulses. The 341-tick
            // duration runs 21 ticks past pulseEnd.
            case CORRUPTION_RAY ->
                    new Timing(SageAction.CAST_LONG_2, 341, 80, 20, Execution.CHANNELLED, 10, 320);
            // Releases at 24 and pulses every 10 ticks up to 254, twenty-four pulses.
            case SIXFOLD_RAY_ARRAY ->
                    new Timing(SageAction.CAST_LONG_2, 284, 24, 20, Execution.CHANNELLED, 10, 264);
            // Crystal Slam and Ground Slam share the values 260/36/24 but use different actions.
            // allowsParallelTower accepts Ground Slam through its own action.
            case CRYSTAL_SLAM ->
                    new Timing(SageAction.CAST_LONG_1, 260, 36, 24, Execution.CHARGED, 0, 0);
            // Four charged spells share one short 50-tick script, and Crystallize uses the same
            // values.
            case QUAKING_RIFT, BARRIER_WALL, BARRIER_BOMB_FIELD, SCATTER ->
                    new Timing(SageAction.CAST_LONG_1, 50, 24, 20, Execution.CHARGED, 0, 0);
            case GROUND_SLAM ->
                    new Timing(SageAction.GROUND_SLAM, 260, 36, 24, Execution.CHARGED, 0, 0);
            case MINISTROUS_RECRUIT ->
                    new Timing(SageAction.CAST_LONG_2, 115, 24, 20, Execution.SEQUENTIAL, 0, 0);
            case CRYSTALLIZE ->
                    new Timing(SageAction.CAST_LONG_1, 50, 24, 20, Execution.CHARGED, 0, 0);
            // All three summons are SEQUENTIAL. Even so, pressureGraceTicks gives Spirit Swarm and
            // Advanced Summon zero grace and Cavalry Summon the long-cast 120.
            case SPIRIT_SWARM, ADVANCED_SUMMON, CAVALRY_SUMMON ->
                    new Timing(SageAction.CAST_LONG_2, 115, 24, 20, Execution.SEQUENTIAL, 0, 0);
            // Pulses at 80, 90 ... 230, sixteen times.
            case BURROWING_RAY ->
                    new Timing(SageAction.CAST_LONG_2, 261, 80, 20, Execution.CHANNELLED, 10, 240);
            // Pulses at 40, 50 ... 110, eight times. timing(spell, true) hides this entry in phase
            // two.
            case METEOR_SHOWER ->
                    new Timing(SageAction.CAST_LONG_3, 140, 40, 30, Execution.CHANNELLED, 10, 120);
            // The 8-tick interval from 40 up to but not including 240 gives twenty-five pulses, at
            // 40, 48 ... 232.
            case STELLAR_CHARGE ->
                    new Timing(SageAction.CAST_LONG_3, 260, 40, 30, Execution.CHANNELLED, 8, 240);
            // With one round, pulses fall at 40 and 120 only, since the next one at 200 reaches
            // pulseEnd 184.
            case THUNDERSTORM ->
                    new Timing(SageAction.CAST_LONG_3, 204, 40, 30, Execution.CHANNELLED, 80, 184);
            // Eruption and Arcane Tower both release at 84, the value of TOWER_RELEASE_TICK.
            case ERUPTION ->
                    new Timing(SageAction.CAST_LONG_3, 140, 84, 30, Execution.CHARGED, 0, 0);
            // Starfall releases at tick 70 of a 72-tick duration.
            case STARFALL ->
                    new Timing(SageAction.CAST_LONG_3, 72, 70, 10, Execution.CHARGED, 0, 0);
            case ARCANE_TOWER ->
                    new Timing(SageAction.CAST_LONG_3, 140, 84, 30, Execution.CHARGED, 0, 0);
            // Portal teleport releases on its last duration tick, 40.
            case PORTAL_TELEPORT ->
                    new Timing(SageAction.PORTAL_ENTRY_BEHIND, 40, 40, 22, Execution.TELEPORT, 0, 0);
            // Blink and Portal Teleport are the only TELEPORT entries, the same pair that
            // isTeleport names.
            case BLINK ->
                    new Timing(SageAction.BLINK, 18, 12, 12, Execution.TELEPORT, 0, 0);
            default -> null;
        };
    }

    public static Timing timing(SageSpellId spell, boolean phaseTwo) {
        // Meteor Shower has no phase-two timing. pressureGraceTicks, allowsParallelTower and
        // phaseTwoCompositeSlots all rely on this null.
        if (phaseTwo && spell == SageSpellId.METEOR_SHOWER) return null;
        // Basic Shot and Basic Meteor get the same 16-tick record here, so Meteor's own table
        // entry applies only in phase one.
        if (phaseTwo && isBasicAttack(spell)) {
            // Phase-two basics share a shorter script: release at tick 10, two recovery ticks.
            return new Timing(SageAction.CAST_SHORT, 16, 10, 2, Execution.INSTANT, 0, 0);
        }
        return timing(spell);
    }

    public static boolean isFieldChannel(SageSpellId spell) {
        return spell == SageSpellId.METEOR_SHOWER || spell == SageSpellId.THUNDERSTORM;
    }

    /**
     * Only Thunderstorm counts as detached; Meteor Shower is a field channel but not detached.
     */
    static boolean detachedField(SageSpellId spell) {
        return spell == SageSpellId.THUNDERSTORM;
    }

    public static int phaseTwoCompositeDuration(SageSpellId primary) {
        // Assumes a single Thunderstorm round.
        return phaseTwoCompositeDuration(primary, 1);
    }

    public static int phaseTwoCompositeDuration(SageSpellId primary, int thunderstormRounds) {
        // Uses the plain composite slots, so no below-half parallel area is counted. The
        // three-argument form accepts any other slot list.
        return phaseTwoCompositeDuration(
                primary, thunderstormRounds, phaseTwoCompositeSlots(primary));
    }

    public static int phaseTwoCompositeDuration(
            SageSpellId primary,
            int thunderstormRounds,
            java.util.List<SagePhaseTwoCastSequence.Slot> slots) {
        // A primary without a phase-two timing, such as Meteor Shower, gives null here, and the
        // next line throws NullPointerException. The two-argument form rejects such a primary
        // earlier, with IllegalArgumentException from phaseTwoCompositeSlots.
        Timing primaryTiming = fieldTiming(primary, true, thunderstormRounds);
        // The primary's own duration is the floor; slots can only lengthen it.
        int duration = primaryTiming.duration();
        for (SagePhaseTwoCastSequence.Slot slot : slots) {
            // Slot timings use the same round count, so a Thunderstorm slot is stretched just like
            // a Thunderstorm primary.
            Timing timing = fieldTiming(slot.spell(), true, thunderstormRounds);
            if (isFieldChannel(slot.spell())
                    || slot.spell() == SageSpellId.STELLAR_CHARGE) {
                // The field ends at the slot's release plus the spell's channel span, and 20 ticks
                // are added on top. For a Corruption Ray primary (duration 341), the Stellar
                // Charge slot at 108 ends at 108 + 240 - 40 = 308; plus 20 is 328, so 341 stands.
                // With Barrier Bomb Field (duration 50), the Stellar slot at 34 raises the
                // duration to 254.
                int field = slot.releaseTick() + timing.pulseEnd() - timing.release();
                duration = Math.max(duration, field + 20);
            }
            // Crystal Slam extends the cast only as a secondary slot, by the earth-fist core
            // lifetime plus 20. As primary, its own 260-tick duration stands.
            if (slot.spell() == SageSpellId.CRYSTAL_SLAM && slot.spell() != primary) {
                duration = Math.max(duration,
                        slot.releaseTick() + AxisEarthFistService.bossCoreLifetimeTicks() + 20);
            }
        }
        return duration;
    }

    /** Thunderstorm runs three rounds at or below one-half health, otherwise one. */
    public static int thunderstormRounds(float health, float maxHealth) {
        // Returns only 1 or 3, the two counts fieldTiming accepts.
        return phaseTwoBelowHalf(health, maxHealth) ? THUNDERSTORM_BELOW_HALF_ROUNDS : 1;
    }

    public static boolean phaseTwoBelowHalf(float health, float maxHealth) {
        // Dead or invalid health counts as not below half. Exactly half counts: 50 of 100 is true,
        // while 50.1 is false.
        return Float.isFinite(health)
                && health > 0.0f
                && Float.isFinite(maxHealth)
                && maxHealth > 0.0f
                && health <= maxHealth * 0.5f;
    }

    /**
     * Phase-two main skill selection weight. Six-fold Ray Array is kept at zero; Crystal Slam and
     * Thunderstorm drop to zero below half health.
     */
    public static int phaseTwoMainWeight(SageSpellId spell, boolean belowHalf) {
        // The weights total 84 above half and 46 below, so Stellar Charge's share rises from 32/84
        // to 24/46.
        return switch (spell) {
            case CORRUPTION_RAY -> PHASE_TWO_CORRUPTION_WEIGHT;
            // A literal weight rather than a named constant.
            case BARRIER_BOMB_FIELD -> 14;
            case SIXFOLD_RAY_ARRAY -> PHASE_TWO_RAY_ARRAY_WEIGHT;
            // Below half, Crystal Slam and Thunderstorm can still run as parallel areas through
            // parallelArea.
            case CRYSTAL_SLAM -> belowHalf ? 0 : 16;
            case STELLAR_CHARGE -> belowHalf ? PHASE_TWO_BELOW_HALF_STELLAR_WEIGHT : PHASE_TWO_STELLAR_WEIGHT;
            case THUNDERSTORM -> belowHalf ? 0 : PHASE_TWO_THUNDER_WEIGHT;
            // Any unlisted spell, including Burrowing Ray and Eruption, weighs zero here.
            default -> 0;
        };
    }

    public static boolean allowsParallelArea(SageSpellId primary) {
        // Burrowing Ray is not listed, although phaseTwoCompositeSlots gives it a Stellar Charge
        // slot. Below half, its composite keeps that slot unchanged.
        return primary == SageSpellId.STELLAR_CHARGE
                || primary == SageSpellId.CORRUPTION_RAY
                || primary == SageSpellId.ERUPTION
                || primary == SageSpellId.BARRIER_BOMB_FIELD;
    }

    /**
     * Selects an optional below-one-half area field to run alongside the primary. The precomputed
     * legality flags decide which fields are possible; Thunderstorm wins when it is the only legal
     * one or the variant roll is under one half.
     */
    public static SageSpellId parallelArea(
            boolean belowHalf,
            SageSpellId primary,
            boolean thunderstormLegal,
            boolean crystalSlamLegal,
            double occurrence,
            double variant) {
        // The occurrence roll must be under PHASE_TWO_PARALLEL_AREA_CHANCE for any area to run. A
        // legal field alone is not enough.
        if (!belowHalf
                || !allowsParallelArea(primary)
                || occurrence >= PHASE_TWO_PARALLEL_AREA_CHANCE
                || (!thunderstormLegal && !crystalSlamLegal)) return SageSpellId.NONE;
        // Rolls are not range-checked. With both fields legal, a variant of 0.3 gives Thunderstorm
        // and 0.7 gives Crystal Slam. A NaN occurrence passes the earlier test, and a NaN variant
        // picks Crystal Slam when both are legal.
        return thunderstormLegal && (!crystalSlamLegal || variant < 0.5)
                ? SageSpellId.THUNDERSTORM
                : SageSpellId.CRYSTAL_SLAM;
    }

    /** Phase-two Thunderstorm is extended by 80 ticks for each round beyond the first. */
    public static Timing fieldTiming(SageSpellId spell, boolean phaseTwo, int thunderstormRounds) {
        // The round count is checked first, for every spell, so 2 rounds throws even for
        // Corruption Ray.
        if (thunderstormRounds != 1 && thunderstormRounds != 3) {
            throw new IllegalArgumentException("thunderstorm must have one or three rounds");
        }
        Timing base = timing(spell, phaseTwo);
        // Phase one, single rounds and every other spell get the plain phase-aware timing back,
        // null included.
        if (base == null || spell != SageSpellId.THUNDERSTORM || !phaseTwo || thunderstormRounds == 1) {
            return base;
        }
        // Three rounds add 160: duration 204 becomes 364 and pulseEnd 184 becomes 344. With
        // release 40 and interval 80, pulses then fall at 40, 120, 200 and 280.
        int offset = 80 * (thunderstormRounds - 1);
        return new Timing(base.action(), base.duration() + offset, base.release(), base.recovery(),
                base.execution(), base.pulseInterval(), base.pulseEnd() + offset);
    }

    public static boolean needsGroundedTarget(SageSpellId spell) {
        return spell == SageSpellId.QUAKING_RIFT
                || spell == SageSpellId.BARRIER_WALL
                || spell == SageSpellId.BARRIER_BOMB_FIELD
                || spell == SageSpellId.SCATTER
                || spell == SageSpellId.MINISTROUS_RECRUIT;
    }

    public static boolean needsGroundedTarget(SageSpellId spell, boolean halfHealth) {
        // The halfHealth flag does not change the answer.
        return needsGroundedTarget(spell);
    }

    public static AxisScatterService.BossFieldSpec scatterField(boolean halfHealth) {
        return halfHealth ? SCATTER_BELOW_HALF : SCATTER_ABOVE_HALF;
    }

    /** Maps a roll in [0,1) to a wall shape: 35% self arc, 35% target square, 30% cross wall. */
    public static AxisBarricadeService.BossWallShape barrierWallShape(double roll) {
        if (!Double.isFinite(roll) || roll < 0.0 || roll >= 1.0) {
            throw new IllegalArgumentException("wall shape roll must be in [0,1)");
        }
        // The cut points 0.35 and 0.7 add up BARRIER_SELF_ARC_CHANCE and
        // BARRIER_TARGET_SQUARE_CHANCE.
        if (roll < BARRIER_SELF_ARC_CHANCE) {
            return AxisBarricadeService.BossWallShape.SELF_ARC;
        }
        // A roll of exactly 0.35 lands on the target square; a roll of 0.7 falls through to the
        // cross wall.
        if (roll < BARRIER_SELF_ARC_CHANCE + BARRIER_TARGET_SQUARE_CHANCE) {
            return AxisBarricadeService.BossWallShape.TARGET_SQUARE;
        }
        return AxisBarricadeService.BossWallShape.CROSS_WALL;
    }

    public static boolean isTeleport(SageSpellId spell) {
        return spell == SageSpellId.PORTAL_TELEPORT || spell == SageSpellId.BLINK;
    }

    public static SagePhaseTwoCastSequence.ReleaseMode releaseMode(SageSpellId spell) {
        // A null spell throws NullPointerException. NONE and every unlisted spell release as a
        // field.
        return switch (spell) {
            case BASIC_SHOT, SMACK_STONE, BASIC_METEOR, CORRUPTION_RAY,
                 SIXFOLD_RAY_ARRAY, BURROWING_RAY ->
                    SagePhaseTwoCastSequence.ReleaseMode.ORB;
            default -> SagePhaseTwoCastSequence.ReleaseMode.FIELD;
        };
    }

    public static boolean isStaffOrbBound(SageSpellId spell) {
        // Smack Stone is orb-bound even though isBasicAttack leaves it out.
        return releaseMode(spell) == SagePhaseTwoCastSequence.ReleaseMode.ORB;
    }

    /** Ordered release slots of a phase-two composite cast. */
    public static java.util.List<SagePhaseTwoCastSequence.Slot> phaseTwoCompositeSlots(
            SageSpellId primary) {
        // NONE, null, and Meteor Shower (whose phase-two timing is null) are rejected.
        if (primary == null || primary == SageSpellId.NONE || timing(primary, true) == null) {
            throw new IllegalArgumentException("A phase-two composite requires a timed primary spell");
        }
        Timing primaryTiming = timing(primary, true);
        int primaryRelease = primaryTiming.release();
        // Second-slot offsets: Corruption Ray and Burrowing Ray release at 80, so their Stellar
        // Charge follows at 108. Barrier Bomb Field's follows at 24 + 10 = 34, and Eruption's at
        // 84 + 30 = 114. Stellar Charge's Barrier Bomb Field slot lands at 40 + 30 = 70.
        int areaRelease = primaryRelease + switch (primary) {
            case CORRUPTION_RAY, BURROWING_RAY -> 28;
            case BARRIER_BOMB_FIELD -> 10;
            case ERUPTION -> 30;
            default -> 30;
        };
        // The fourth value is the orb's span for orb-bound primaries and 0 for field primaries.
        // Corruption Ray gets 320 - 80 = 240 and Burrowing Ray gets 160. A basic, whose pulseEnd
        // is 0, gets the floor of 3 instead of -10.
        SagePhaseTwoCastSequence.Slot primarySlot = new SagePhaseTwoCastSequence.Slot(
                primary,
                primaryRelease,
                releaseMode(primary),
                isStaffOrbBound(primary)
                        ? Math.max(3, primaryTiming.pulseEnd() - primaryRelease)
                        : 0);
        // List.of returns an unmodifiable list, so callers cannot append or replace slots in the
        // result.
        return switch (primary) {
            case CORRUPTION_RAY, BARRIER_BOMB_FIELD, BURROWING_RAY, ERUPTION ->
                    java.util.List.of(primarySlot, new SagePhaseTwoCastSequence.Slot(
                            SageSpellId.STELLAR_CHARGE,
                            areaRelease,
                            SagePhaseTwoCastSequence.ReleaseMode.FIELD));
            case STELLAR_CHARGE -> java.util.List.of(primarySlot, new SagePhaseTwoCastSequence.Slot(
                    SageSpellId.BARRIER_BOMB_FIELD,
                    areaRelease,
                    SagePhaseTwoCastSequence.ReleaseMode.FIELD));
            case SIXFOLD_RAY_ARRAY, CRYSTAL_SLAM, THUNDERSTORM ->
                    java.util.List.of(primarySlot);
            default -> java.util.List.of(primarySlot);
        };
    }

    /**
     * Below one-half, the second slot is replaced by the chosen parallel area, or dropped when none
     * was chosen; otherwise the plain composite stands.
     */
    public static java.util.List<SagePhaseTwoCastSequence.Slot> phaseTwoCompositeSlots(
            SageSpellId primary,
            boolean belowHalf,
            SageSpellId parallelArea) {
        java.util.List<SagePhaseTwoCastSequence.Slot> base = phaseTwoCompositeSlots(primary);
        // Above half, or for a primary with no parallel area such as Burrowing Ray, the plain
        // layout comes back unchanged.
        if (!belowHalf || !allowsParallelArea(primary)) return base;
        SagePhaseTwoCastSequence.Slot first = base.get(0);
        // A NONE result from parallelArea leaves the primary alone and drops its Stellar Charge or
        // Barrier Bomb Field partner.
        if (parallelArea == SageSpellId.NONE) return java.util.List.of(first);
        // A null area also fails here and throws IllegalArgumentException.
        if (parallelArea != SageSpellId.THUNDERSTORM && parallelArea != SageSpellId.CRYSTAL_SLAM) {
            throw new IllegalArgumentException("Invalid parallel area spell");
        }
        // Every primary allowed a parallel area has a two-slot base, so get(1) exists, and the new
        // field reuses that slot's release tick. Corruption Ray with Thunderstorm places it at
        // 108. With three rounds, phaseTwoCompositeDuration then reaches 108 + 344 - 40 + 20 =
        // 432.
        return java.util.List.of(first,
                new SagePhaseTwoCastSequence.Slot(
                        parallelArea,
                        base.get(1).releaseTick(),
                        SagePhaseTwoCastSequence.ReleaseMode.FIELD));
    }

    public static boolean isSelfDirected(SageSpellId spell) {
        return spell == SageSpellId.CRYSTALLIZE
                || spell == SageSpellId.SPIRIT_SWARM
                || spell == SageSpellId.ADVANCED_SUMMON
                || spell == SageSpellId.CAVALRY_SUMMON
                || spell == SageSpellId.ARCANE_TOWER;
    }

    public static boolean specialReady(long tick, long nextSpecial, int basics) {
        // Applies the above-half requirement of two basics.
        return specialReady(tick, nextSpecial, basics, false);
    }

    /** Two basics above half health and one at or below one-half separate consecutive specials. */
    public static boolean specialReady(
            long tick, long nextSpecial, int basicsSinceSpecial, boolean halfHealth) {
        // Both the time and the basic count must be met. At tick 500 with nextSpecial 480 and one
        // basic, the result is false above half and true at half health.
        return tick >= nextSpecial
                && (basicsSinceSpecial >= (halfHealth
                        ? HALF_HEALTH_MIN_BASICS_BETWEEN_SPECIALS
                        : MIN_BASICS_BETWEEN_SPECIALS));
    }

    /** Converts a uniform sample into the [100,151) or [60,91) tick interval. */
    public static int specialGapTicks(boolean halfHealth, double random) {
        if (!Double.isFinite(random) || random < 0.0 || random >= 1.0) {
            throw new IllegalArgumentException("special interval roll must be in [0,1)");
        }
        int base = halfHealth ? HALF_HEALTH_SPECIAL_GAP_MIN : SPECIAL_GAP_MIN;
        int variance = halfHealth ? HALF_HEALTH_SPECIAL_GAP_RANDOM : SPECIAL_GAP_RANDOM;
        // Truncation rounds down: a roll of 0.5 gives 100 + 25 = 125, or 60 + 15 = 75 at half
        // health.
        return base + (int) (random * variance);
    }

    /** Caps the wait for the next special at sixty ticks from now. */
    public static long shortenSpecialWait(long tick, long scheduled) {
        // An earlier schedule is kept: at tick 1000, a schedule of 1150 becomes 1060, while 1030
        // stays.
        return Math.min(scheduled, tick + 60L);
    }

    /** Chooses the basic projectile role from target grounding, health and a mode roll. */
    public static BasicRole basicRole(boolean halfHealth, boolean targetGrounded, double mode) {
        // An airborne target ignores the mode roll.
        if (!targetGrounded) return halfHealth ? BasicRole.MISSILE : BasicRole.CHILD;
        // Grounded at half health: rolls under 0.20 fire a missile and the rest a mother.
        if (halfHealth) return mode < 0.20 ? BasicRole.MISSILE : BasicRole.MOTHER;
        // Grounded above half: rolls under 0.12 fire a mother and the rest a child. The mode roll
        // is not range-checked.
        return mode < 0.12 ? BasicRole.MOTHER : BasicRole.CHILD;
    }

    /** Selects between the two phase-two basics: Shot 0.6, Meteor 0.4. */
    public static SageSpellId phaseTwoBasicSpell(double roll) {
        if (!Double.isFinite(roll) || roll < 0.0 || roll >= 1.0) {
            throw new IllegalArgumentException("phase-two basic roll must be in [0,1)");
        }
        // Rolls outside [0, 1) throw.
        return roll < PHASE_TWO_MISSILE_CHANCE ? SageSpellId.BASIC_SHOT : SageSpellId.BASIC_METEOR;
    }

    public static boolean isBasicAttack(SageSpellId spell) {
        return spell == SageSpellId.BASIC_SHOT || spell == SageSpellId.BASIC_METEOR;
    }

    public static boolean isBeam(SageSpellId spell) {
        return spell == SageSpellId.BURROWING_RAY
                || spell == SageSpellId.CORRUPTION_RAY
                || spell == SageSpellId.SIXFOLD_RAY_ARRAY;
    }

    /** The smack burst chance is higher at half health. */
    public static boolean basicSmackBurst(boolean halfHealth, double random) {
        return random < (halfHealth ? BASIC_SMACK_CHANCE_BELOW_HALF : BASIC_SMACK_CHANCE_ABOVE_HALF);
    }

    /**
     * Converts the boss cadence multiplier, capped at one, into the ticks before another Basic Shot
     * may start, at most 1220; a non-finite or non-positive multiplier disables it.
     */
    public static int basicCooldown(double cast) {
        if (!Double.isFinite(cast) || cast <= 0.0) return Integer.MAX_VALUE;
        Timing shot = timing(SageSpellId.BASIC_SHOT);
        // Basic Shot's 20-tick duration plus its 10 recovery ticks gives 30 ticks at full cadence.
        double elapsed = shot.duration() + shot.recovery();
        // Multipliers above one are clamped, so the result never drops below 30. A multiplier of
        // 0.7 gives ceil(42.86) = 43 and 0.1 gives 300; 0.02 would give 1500 but is capped at
        // 1220.
        return (int) Math.min(1_220.0, Math.ceil(elapsed / Math.min(1.0, cast)));
    }

    public static int phaseTwoBasicCooldown(double cast) {
        if (!Double.isFinite(cast) || cast <= 0.0) return Integer.MAX_VALUE;
        // The phase-two basic record gives 16 + 2 = 18 ticks. A multiplier of 0.5 then yields 36,
        // and 0.01 hits the 1220 cap.
        Timing basic = timing(SageSpellId.BASIC_SHOT, true);
        double elapsed = basic.duration() + basic.recovery();
        return (int) Math.min(1_220.0, Math.ceil(elapsed / Math.min(1.0, cast)));
    }

    /** Maps a uniform sample to the [20, 37) phase-two skill interval. */
    public static int phaseTwoSpecialGapTicks(double random) {
        if (!Double.isFinite(random) || random < 0.0 || random >= 1.0) {
            throw new IllegalArgumentException("phase-two special interval roll must be in [0,1)");
        }
        // A roll of 0.5 gives 20 + 8 = 28; the largest roll, just under 1, gives 36.
        return PHASE_TWO_SPECIAL_GAP_MIN + (int) (random * PHASE_TWO_SPECIAL_GAP_RANDOM);
    }

    public static boolean phaseTwoSpecialReady(long tick, long nextSpecial, int basicsSinceSpecial) {
        // Applies the above-half requirement of three basics.
        return phaseTwoSpecialReady(tick, nextSpecial, basicsSinceSpecial, false);
    }

    /** Three basics separate phase-two skills above half health; four are required at or below it. */
    public static boolean phaseTwoSpecialReady(
            long tick, long nextSpecial, int basicsSinceSpecial, boolean belowHalf) {
        // At tick 300 with nextSpecial 280 and three basics, this is true above half and false
        // below it.
        return tick >= nextSpecial
                && (basicsSinceSpecial >= (belowHalf
                        ? PHASE_TWO_BELOW_HALF_MIN_BASICS_BETWEEN_SPECIALS
                        : PHASE_TWO_MIN_BASICS_BETWEEN_SPECIALS));
    }

    /** Rest after a skill; area skills rest longer, and both rests shorten below half health. */
    static int skillRestTicks(SageSpellId spell, boolean belowHalf) {
        // SageSkillCadence.area decides the area branch. Below half, an area skill rests 80 ticks,
        // the same as a plain skill above half.
        return SageSkillCadence.area(spell)
                ? (belowHalf ? BELOW_HALF_AREA_REST_TICKS : AREA_SKILL_REST_TICKS)
                : (belowHalf ? BELOW_HALF_SKILL_REST_TICKS : SKILL_REST_TICKS);
    }
}
