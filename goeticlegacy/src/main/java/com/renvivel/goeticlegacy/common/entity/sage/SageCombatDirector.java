/*
 * Runs the Sage boss's combat on the server. Each tick it drains a queued cue, keeps turret,
 * crowd-quake and supply bookkeeping, asks SageBehaviorRules for a turn, and then evades, advances
 * the active cast, or picks and begins a new one. begin() checks a spell through eligible(), plans
 * teleports, summons and towers, starts the cast on the entity and fills the per-Sage Runtime.
 * tickActiveCast() then gates the release, hands it to dispatchRelease(), and finishCast(),
 * failedSummon() and restAfterSkill() settle cooldowns, retries and rest when the cast ends.
 * Runtime holds transient cast state, while the entity's persistent data carries the single
 * pending cue and the hurt debounce that a Forge hurt listener feeds.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;
import com.Polarice3.Goety.common.entities.projectiles.Pyroclast;
import com.Polarice3.Goety.common.entities.projectiles.SmackStone;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisAmethystShower;
import com.renvivel.goeticlegacy.common.axis.AxisBarricadeService;
import com.renvivel.goeticlegacy.common.axis.AxisBossProjectiles;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisCombatGeometry;
import com.renvivel.goeticlegacy.common.axis.AxisEarthFistService;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.axis.AxisMinistrousRecruit;
import com.renvivel.goeticlegacy.common.axis.AxisQuakingRift;
import com.renvivel.goeticlegacy.common.axis.AxisScatterService;
import com.renvivel.goeticlegacy.common.axis.AxisSmackStoneService;
import com.renvivel.goeticlegacy.common.axis.AxisStoneCarrier;
import com.renvivel.goeticlegacy.common.entity.cavalry.CavalryTier;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryService;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLease;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;
import com.renvivel.goeticlegacy.common.spell.MeteorSounds;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.registries.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Registering on the Forge event bus lets the static onLivingHurt handler see living-hurt events;
 * the class keeps no per-Sage fields of its own, since that state lives in each Sage's Runtime and
 * persistent data.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class SageCombatDirector {
    /**
     * Persistent-data keys. The guard and buff keys are only ever removed here, by
     * retireLegacyS4State; the pending-event pair stores at most one queued cue name with its due
     * tick, written by queueEvent and drained by flushPendingEvent.
     */
    private static final String TAG_GUARD_UNTIL = "SageGuardUntil";
    private static final String TAG_BUFF_UNTIL = "SageBuffUntil";
    /**
     * Tick of the last accepted hurt cue, which triggerHurt uses to drop hits arriving less than
     * two ticks apart.
     */
    private static final String TAG_LAST_HURT = "SageLastHurt";
    private static final String TAG_PENDING_EVENT = "SagePendingEvent";
    private static final String TAG_PENDING_EVENT_TICK = "SagePendingEventTick";
    /**
     * Purple dust shared by the staff release cue and the hurt burst; the vector is an RGB colour
     * in the 0 to 1 range and the trailing 1.0F is the particle scale.
     */
    private static final DustParticleOptions PURPLE = new DustParticleOptions(new Vector3f(0.54F, 0.18F, 0.82F), 1.0F);

    // Runtime-only timers and cast details that must be recreated after reload.
    static final class Runtime {
        /**
         * Game tick from which the next special may start. Zero means unscheduled, and
         * startNextCast or startPhaseTwoCast then seed it as the current tick plus a gap; reset()
         * returns it to zero.
         */
        long nextSpecial;
        long nextTeleport;
        long nextBlink;
        long nextEvasionPlan;
        long nextHalfHealthTurretAttempt;
        long nextSpiritSwarm;
        long nextSpiritAttempt;
        long nextCavalryAttempt;
        /**
         * Long.MIN_VALUE means no accepted cast. begin() stores the entity's action start tick
         * here, and tickActiveCast compares it with the current action start to catch a cast that
         * no longer belongs to its action.
         */
        long activeStart = Long.MIN_VALUE;
        long lastPulse = Long.MIN_VALUE;
        /**
         * Tick of the successful release, or Long.MIN_VALUE before one. failedSummon only rolls
         * back while it is unset, and restAfterSkill only starts a rest after it is set.
         */
        long releasedAt = Long.MIN_VALUE;
        long nextSupplyObservation;
        long areaHazardEnd;
        /**
         * Copy of basicsSinceSpecial taken in begin() before a special zeroes that counter, so
         * failedSummon can restore it if the special never releases.
         */
        int basicsAtCastStart;
        /**
         * Ticks the release has been postponed for facing or sight, capped at 20 by
         * tickActiveCast; it is also subtracted from the action age, so beam pulse windows shift
         * with the delay.
         */
        int releaseReadyWaitTicks;
        int basicsSinceSpecial;
        /**
         * Consecutive ticks the attack target stayed unseen, held between 0 and 60; reaching 60
         * lets a Portal Teleport start at any distance.
         */
        int blockedTicks;
        SageCombatTuning.BasicRole basicRole;
        AxisBarricadeService.BossWallShape wallShape;
        boolean basicSmackBurst;
        boolean halfHealthCadence;
        /**
         * Thunderstorm rounds fixed when a cast begins; it is 1 outside Phase II and after
         * clearCast.
         */
        int thunderstormRounds = 1;
        boolean scatterHalfHealth;
        /**
         * Set after a release produced nothing. The next tick then ends the cast as
         * unavailable_execution, and failedSummon skips a second rollback.
         */
        boolean releaseFailed;
        /**
         * True once a support spell has begun and cleared by recordBasicRelease; while true,
         * recurring support must pass recurringSupportAllowed before it may start.
         */
        boolean supportSinceBasic;
        // Diagnostic only: "none", or why and when the last cast ended.
        String lastCastEnd = "none";
        SageBehaviorRules.Turn turn = SageBehaviorRules.Turn.INACTIVE;
        /**
         * Survives clearCast and is cleared only when the service reports the field over or on
         * reset; SCATTER stays ineligible while it is set.
         */
        AxisScatterService.BossFieldPlan scatterField;
        GeomancyCastContext context;
        SageBeamService.Snapshot beam;
        SageRayArray rayArray;
        EarthSpiritSwarmService.Plan spiritPlan;
        SageStatueSummonService.Plan statuePlan;
        Vec3 cavalryOrigin;
        CavalryTier cavalryTier;
        EncounterPrefabRequest towerPlan;
        EncounterPrefabRequest thresholdTowerPlan;
        SagePhaseTwoCastSequence phaseTwoSequence;
        /**
         * Open field channels. commitFieldChannel refuses a third one or a second of the same
         * spell; detached ones outlive clearCast, attached ones are dropped with their cast.
         */
        final List<SageFieldChannel> fieldChannels = new ArrayList<>(2);
        SageStellarChannel stellar;
        /**
         * Filled by begin() for teleports and read by the commit in dispatchRelease; an emergency
         * teleport commits without a target.
         */
        Vec3 teleportDestination;
        Vec3 teleportDanger;
        boolean emergencyTeleport;
        /**
         * Evasion walk state: destination, last progress checkpoint and tick, and a hard deadline,
         * all zeroed or nulled by stopEvasionWalk.
         */
        Vec3 evadeDestination;
        Vec3 evadeProgressPosition;
        long evadeProgressAt;
        long evadeDeadline;
        /**
         * Evasion, crowd-quake and skill-rest helpers plus two supply trackers live as long as the
         * Runtime and are only reset, never replaced.
         */
        final SageDamageEvasion evasion = new SageDamageEvasion();
        final SageCrowdQuake crowdQuake = new SageCrowdQuake();
        final SageSkillCadence skills = new SageSkillCadence();
        final SageSupplyCadence volcanoSupply = new SageSupplyCadence();
        final SageSupplyCadence towerSupply = new SageSupplyCadence();

        /**
         * The walk gets a hard deadline 100 ticks after it starts, and the start position becomes
         * the first progress checkpoint for evasionWalkStalled.
         */
        void startEvasionWalk(Vec3 destination, Vec3 position, long now) {
            evadeDestination = destination;
            evadeProgressPosition = position;
            evadeProgressAt = now;
            evadeDeadline = now + 100L;
        }

        void stopEvasionWalk() {
            evadeProgressPosition = null;
            evadeDestination = null;
            evadeDeadline = 0L;
            evadeProgressAt = 0L;
        }

        /**
         * Progress counts only after moving at least 0.25 blocks horizontally (squared 0.0625)
         * from the checkpoint, which then moves forward. The walk is stalled at the deadline or
         * after 25 ticks without progress: started at 1000 (deadline 1100) and last advanced at
         * 1010, it stalls at 1035. With no destination nothing is stalled.
         */
        boolean evasionWalkStalled(Vec3 position, long now) {
            if (evadeDestination == null) {
                return false;
            }
            if (evadeProgressPosition != null && SageDamageEvasion.horizontalDistanceSqr(position, evadeProgressPosition) >= 0.25D * 0.25D) {
                evadeProgressPosition = position;
                evadeProgressAt = now;
            }
            return now >= evadeDeadline || now - evadeProgressAt >= 25L;
        }

        /**
         * Ends per-cast state but keeps the cadence timers, counters, turn, scatter field and any
         * evasion walk. The stellar channel is cancelled before being dropped, and the beam
         * projection is cleared only when a Sage is given.
         */
        void clearCast(SageEntity sage) {
            if (stellar != null) {
                stellar.cancel(sage);
            }
            stellar = null;
            activeStart = Long.MIN_VALUE;
            lastPulse = Long.MIN_VALUE;
            releasedAt = Long.MIN_VALUE;
            basicsAtCastStart = 0;
            releaseReadyWaitTicks = 0;
            basicRole = null;
            wallShape = null;
            basicSmackBurst = false;
            context = null;
            beam = null;
            rayArray = null;
            if (sage != null) sage.clearBeamProjection();
            spiritPlan = null;
            statuePlan = null;
            cavalryOrigin = null;
            cavalryTier = null;
            towerPlan = null;
            thresholdTowerPlan = null;
            phaseTwoSequence = null;
            thunderstormRounds = 1;
            // Only detached field channels survive the end of a cast.
            fieldChannels.removeIf(channel -> !SageCombatTuning.detachedField(channel.spell));
            scatterHalfHealth = false;
            releaseFailed = false;
            teleportDestination = null;
            teleportDanger = null;
            emergencyTeleport = false;
        }

        /**
         * Full wipe used when AI is off and by cancelTransientState: clearCast first, then all
         * field channels, the listed cadence timers back to zero so the next special gap is
         * reseeded, counters, the walk, the helpers and both supply trackers.
         */
        void reset(SageEntity sage) {
            clearCast(sage);
            fieldChannels.clear();
            nextEvasionPlan = nextBlink = nextTeleport = nextSpecial = nextHalfHealthTurretAttempt = nextSpiritAttempt = nextCavalryAttempt = 0L;
            blockedTicks = basicsSinceSpecial = 0;
            halfHealthCadence = false;
            supportSinceBasic = false;
            lastCastEnd = "none";
            turn = SageBehaviorRules.Turn.INACTIVE;
            scatterField = null;
            stopEvasionWalk();
            evasion.reset();
            crowdQuake.reset();
            skills.reset();
            volcanoSupply.reset();
            towerSupply.reset();
            nextSupplyObservation = 0L;
            areaHazardEnd = 0L;
        }
    }

    private SageCombatDirector() {}

    /**
     * Convenience overload that also dismisses owned summons.
     */
    public static void cancelTransientState(SageEntity sage) {
        cancelTransientState(sage, true);
    }

    /**
     * failedSummon runs before the runtime reset because it reads the current spell, releasedAt
     * and towerPlan, which reset clears; run afterwards it would miss a tower supply failure or a
     * summon retry. Legacy tags are retired before the pending cue is inspected.
     */
    public static void cancelTransientState(SageEntity sage, boolean dismissOwned) {
        if (sage == null) return;
        failedSummon(sage);
        sage.towerEncounter().cancelWindup();
        sage.combatRuntime().reset(sage);
        sage.clearBeamProjection();
        sage.clearCloneAfterimage();
        CompoundTag data = sage.getPersistentData();
        retireLegacyS4State(sage);
        // A PHASE_TRANSITION_START cue still due in the future, queued while in TRANSITION, is
        // kept so it can still fire; any other pending cue is dropped.
        boolean preserveTransitionCue = sage.currentPhase() == SagePhase.TRANSITION
                && SageEvent.PHASE_TRANSITION_START.name().equals(data.m_128461_(TAG_PENDING_EVENT))
                && data.m_128454_(TAG_PENDING_EVENT_TICK) > sage.m_9236_().m_46467_();
        if (!preserveTransitionCue) {
            data.m_128473_(TAG_PENDING_EVENT);
            data.m_128473_(TAG_PENDING_EVENT_TICK);
        }
        // Owned clones, recruits, eruptions, barricades and meteors are dismissed by the Sage's
        // UUID, only on a ServerLevel and only when asked.
        if (dismissOwned && sage.m_9236_() instanceof ServerLevel level) {
            SageCloneReplayService.dismissOwned(level, sage.m_20148_());
            AxisMinistrousRecruit.dismissBoss(level, sage.m_20148_());
            AxisEruptionService.dismissOwned(level, sage.m_20148_());
            AxisBarricadeService.dismissOwned(level, sage.m_20148_());
            AxisMeteorFall.dismissOwned(level, sage.m_20148_());
        }
    }

    /**
     * Starts a named ability through the normal begin() path, so eligibility, facing and rest
     * checks all still apply. It returns false early when the level flag f_46443_ is set, outside
     * a combat phase, while locomotion is busy or before the cooldown is ready.
     */
    public static boolean requestTestCast(SageEntity sage, String ability) {
        if (sage == null
                || sage.m_9236_().f_46443_
                || !sage.isCombatPhase()
                || !sage.isLocomotionFree()
                || !sage.cooldownReady()) {
            return false;
        }
        LivingEntity target = attackTarget(sage, (ServerLevel) sage.m_9236_());
        // A null ability becomes an empty key, which falls to NONE and returns false; matching is
        // case-insensitive under Locale.ROOT.
        String key = ability == null ? "" : ability.toLowerCase(Locale.ROOT);
        SageSpellId spell = switch (key) {
            case "basic", "basic_shot" -> SageSpellId.BASIC_SHOT;
            case "basic_meteor" -> SageSpellId.BASIC_METEOR;
            case "corruption", "corruption_ray" -> SageSpellId.CORRUPTION_RAY;
            case "ray_array", "sixfold_ray_array" -> SageSpellId.SIXFOLD_RAY_ARRAY;
            case "crystal_slam" -> SageSpellId.CRYSTAL_SLAM;
            case "smack", "smack_stone" -> SageSpellId.SMACK_STONE;
            // The generic ray and meteor words resolve by phase: in Phase II they mean Corruption
            // Ray and Stellar Charge, in any other phase Burrowing Ray and Meteor Shower.
            case "ray", "beam", "burrowing_ray" -> sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    ? SageSpellId.CORRUPTION_RAY : SageSpellId.BURROWING_RAY;
            case "quake", "quaking", "quaking_rift" -> SageSpellId.QUAKING_RIFT;
            case "slam", "ground_slam" -> SageSpellId.GROUND_SLAM;
            case "wall", "barrier_wall", "wall_self", "wall_cage", "wall_cross" -> SageSpellId.BARRIER_WALL;
            case "bomb", "bomb_field", "barrier_bomb_field" -> SageSpellId.BARRIER_BOMB_FIELD;
            case "meteor", "meteor_shower" -> sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    ? SageSpellId.STELLAR_CHARGE : SageSpellId.METEOR_SHOWER;
            case "stellar", "stellar_charge", "stellar_focus" -> SageSpellId.STELLAR_CHARGE;
            case "thunder", "thunderstorm", "vertical_meteor" -> SageSpellId.THUNDERSTORM;
            case "scatter" -> SageSpellId.SCATTER;
            case "recruit", "ministrous", "ministrous_recruit" -> SageSpellId.MINISTROUS_RECRUIT;
            case "eruption", "volcano" -> SageSpellId.ERUPTION;
            case "crystal", "crystallize" -> SageSpellId.CRYSTALLIZE;
            case "spirit", "spirit_swarm" -> SageSpellId.SPIRIT_SWARM;
            case "statue", "squad", "advanced_summon" -> SageSpellId.ADVANCED_SUMMON;
            case "cavalry", "cavalry_summon" -> SageSpellId.CAVALRY_SUMMON;
            case "starfall", "supermagic" -> SageSpellId.STARFALL;
            case "tower", "arcane_tower" -> SageSpellId.ARCANE_TOWER;
            case "teleport", "portal", "large_teleport" -> SageSpellId.PORTAL_TELEPORT;
            case "blink", "small_teleport" -> SageSpellId.BLINK;
            default -> SageSpellId.NONE;
        };
        // The wall override must follow begin(), which rolls a random shape; the plain wall words
        // keep the rolled one. For example "wall_cage" starts the wall and then forces
        // TARGET_SQUARE before the release.
        if (spell != SageSpellId.NONE && begin(sage, spell, target)) {
            if (spell == SageSpellId.BARRIER_WALL) {
                sage.combatRuntime().wallShape = switch (key) {
                    case "wall_self" -> AxisBarricadeService.BossWallShape.SELF_ARC;
                    case "wall_cage" -> AxisBarricadeService.BossWallShape.TARGET_SQUARE;
                    case "wall_cross" -> AxisBarricadeService.BossWallShape.CROSS_WALL;
                    default -> sage.combatRuntime().wallShape;
                };
            }
            return true;
        }
        return false;
    }

    /**
     * Hurt cue with debounce. A hit at tick 500 stores 500 and queues HURT for 501; a hit at 501
     * is ignored (1 < 2); one at 502 is accepted but only queues if no cue is still pending. The
     * particles and sound play at once, not on the queued tick.
     */
    public static void triggerHurt(SageEntity sage) {
        if (sage == null || sage.m_9236_().f_46443_) return;
        if (!(sage.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        CompoundTag data = sage.getPersistentData();
        // Hurt cues within two ticks of the last one are ignored.
        if (data.m_128441_(TAG_LAST_HURT) && now - data.m_128454_(TAG_LAST_HURT) < 2) return;
        data.m_128356_(TAG_LAST_HURT, now);
        queueEvent(sage, SageEvent.HURT, now + 1L);
        hurtVisual(level, sage);
    }

    /**
     * Queues any cue for a chosen tick; like all queueing, it does nothing while another cue is
     * pending.
     */
    public static void deferEvent(SageEntity sage, SageEvent event, long tick) {
        if (sage == null || event == null || sage.m_9236_().f_46443_) return;
        queueEvent(sage, event, tick);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Runs for all living entities; only Sages whose level flag f_46443_ is clear continue,
        // and the two damage-type filters below leave only ordinary hits to raise the cue.
        if (!(event.getEntity() instanceof SageEntity sage) || sage.m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        // Sage-state dismiss is bookkeeping/removal, not something the encounter should meet with a hurt cue.
        if (source.m_276093_(ModDamageSource.DISMISSED)) return;
        // The excluded vanilla damage type raises no hurt cue either.
        if (source.m_276093_(DamageTypes.f_286979_)) return;
        triggerHurt(sage);
    }

    public static void tick(SageEntity sage) {
        if (!(sage.m_9236_() instanceof ServerLevel level)) return;
        if (sage.finaleConsumed()) return;
        long now = level.m_46467_();
        retireLegacyS4State(sage);
        flushPendingEvent(sage, now);
        Runtime runtime = sage.combatRuntime();

        // In this branch any cast ends with the reason no_ai and the runtime is fully reset on
        // each tick until it no longer applies.
        if (sage.m_21525_()) {
            if (sage.currentSpell() != SageSpellId.NONE) finishCast(sage, "no_ai");
            runtime.reset(sage);
            sage.m_21573_().m_26573_();
            return;
        }

        // Outside a combat phase, or when m_6084_ is false, transient state is cancelled every
        // tick. Owned summons are kept only while the Sage is in TRANSITION with m_6084_ true.
        if (!sage.isCombatPhase() || !sage.m_6084_()) {
            cancelTransientState(sage, sage.currentPhase() != SagePhase.TRANSITION || !sage.m_6084_());
            if (sage.currentSpell() != SageSpellId.NONE) sage.endCast();
            return;
        }

        boolean phaseTwo = sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER;
        if (phaseTwo) {
            sage.towerEncounter().observeHalfHealth(now);
            // Starfall unlocks once Phase II health drops below half.
            if (SageCombatTuning.phaseTwoBelowHalf(sage.m_21223_(), sage.phaseTwoMaxHealth())) {
                sage.getPersistentData().m_128379_("StarfallUnlocked", true);
            }
        }
        // The crowd-quake cohort is recounted only when its evaluation is due: each stored UUID
        // that still resolves to a Mob passing nearbyQuakeThreat counts as remaining.
        if (runtime.crowdQuake.evaluationDue(now)) {
            int remaining = 0;
            for (UUID id : runtime.crowdQuake.cohort()) {
                if (level.m_8791_(id) instanceof Mob mob && nearbyQuakeThreat(sage, mob)) remaining++;
            }
            runtime.crowdQuake.evaluate(remaining, now);
        }
        if (!phaseTwo) {
            ensureHalfHealthTurrets(sage, level, runtime, now);
        }
        if (!phaseTwo && sage.halfHealthReached() && !runtime.halfHealthCadence) {
            runtime.halfHealthCadence = true;
            runtime.nextSpecial = SageCombatTuning.shortenSpecialWait(now, runtime.nextSpecial);
        }
        if (!phaseTwo && runtime.scatterField != null) {
            if (!AxisScatterService.tickBossField(level, sage, runtime.scatterField)) {
                runtime.scatterField = null;
            }
        }
        // The target may be an Apostle's monolith, or null while a shielded Apostle has none in
        // reach.
        LivingEntity target = attackTarget(sage, level);
        if (!phaseTwo && target != null) {
            ensureOpeningTurrets(sage, level, now);
        }
        // Count the ticks the target stays out of sight, capped at 60.
        runtime.blockedTicks = target != null && !sage.m_21574_().m_148306_(target)
                ? Math.min(60, runtime.blockedTicks + 1) : 0;
        // Supply counts are sampled once per second rather than every tick.
        if (now >= runtime.nextSupplyObservation) {
            runtime.nextSupplyObservation = now + 20L;
            runtime.volcanoSupply.observe(now, AxisEruptionService.bossReservedCount(level, sage));
            runtime.towerSupply.observe(now, sage.towerEncounter().acceptedCount());
        }
        // Field channels fire before the turn is decided, so a thunderstorm or meteor wave still
        // lands on a tick when the Sage starts evading.
        tickFieldChannels(sage, level, now);

        // activeStart is passed only while a spell is active; Long.MIN_VALUE tells the evasion
        // helper no cast is running.
        boolean emergency = runtime.evasion.emergency(now,
                sage.m_20182_(), sage.m_21223_(), sage.m_21233_(),
                sage.currentSpell() == SageSpellId.NONE ? Long.MIN_VALUE : runtime.activeStart);
        Vec3 danger = runtime.evasion.retreatDanger(now, sage.m_20182_());
        // With no danger left, a walk in progress is closed out as a retreat and the walk state is
        // dropped.
        if (danger == null) {
            if (runtime.evadeDestination != null) runtime.evasion.handleRetreat(now);
            runtime.stopEvasionWalk();
        }
        // mayInterruptCast weighs the spell, phase, whether a release time is set, time since
        // release, an open composite sequence and the emergency flag; its answer feeds the turn
        // choice.
        runtime.turn = SageBehaviorRules.turn(true, sage.currentSpell(), sage.currentAction(),
                sage.isLocomotionFree(),
                danger != null,
                SageBehaviorRules.mayInterruptCast(sage.currentSpell(), phaseTwo,
                        sage.castReleaseGameTime() > 0L, now, runtime.releasedAt,
                        runtime.phaseTwoSequence != null, emergency, runtime.activeStart));
        switch (runtime.turn) {
            case ESCAPE -> {
                // ESCAPE during a cast interrupts it and waits for the next tick; without a cast,
                // leftovers are cleared and a walk, Blink or Portal is tried, closing the retreat
                // if none is available.
                if (sage.currentSpell() != SageSpellId.NONE) {
                    interruptForEvasion(sage, emergency);
                    return;
                }
                runtime.clearCast(sage);
                if (!tryEvade(sage, level, target, danger)) runtime.evasion.handleRetreat(now);
                return;
            }
            case CAST, MOBILITY -> {
                if (sage.currentSpell() != SageSpellId.NONE) tickActiveCast(sage, level, now, phaseTwo);
                else if (now >= sage.actionEndGameTime()) sage.endAction();
                return;
            }
            case RECOVER -> {
                if (now >= sage.actionEndGameTime()) sage.endAction();
                return;
            }
            case INACTIVE -> {
                return;
            }
            default -> {
                // A settled turn chooses the next action below.
            }
        }
        // Reaching here means a settled turn with no running cast, so leftovers are cleared first.
        // The checks below run in priority order: due half-health tower, skill rest, cooldown,
        // Starfall, support, then the phase's regular choice.
        runtime.clearCast(sage);
        if (phaseTwo && sage.towerEncounter().halfHealthBurstDue(now)
                && begin(sage, SageSpellId.ARCANE_TOWER, target,
                false, false, SageTowerSelection.chooseFor(sage, now))) return;
        if (runtime.skills.resting(now)) return;
        if (!sage.cooldownReady()) return;
        if (phaseTwo && target != null && SageStarfallEntity.ready(sage)
                && begin(sage, SageSpellId.STARFALL, target)) return;
        if (trySupportCast(sage, target, now, phaseTwo)) return;
        if (target == null) return;
        if (phaseTwo) startPhaseTwoCast(sage, level, target);
        else startNextCast(sage, level, target);
    }

    /**
     * Advances the cast begun by begin(): validate timing and target, gate and perform the release
     * once, then tick composite slots, threshold towers, the ray array, the stellar channel and
     * the beam, and end the cast at the action end tick. Every finishCast call returns at once.
     */
    private static void tickActiveCast(SageEntity sage, ServerLevel level, long now, boolean phaseTwo) {
        Runtime runtime = sage.combatRuntime();
        SageSpellId active = sage.currentSpell();
        if (active == SageSpellId.NONE) return;
        SageCombatTuning.Timing timing = SageCombatTuning.timing(active, phaseTwo);
        // Retired spells and casts whose release already failed cannot continue.
        if (timing == null || isRetiredS4Spell(active) || runtime.releaseFailed) {
            finishCast(sage, "unavailable_execution");
            return;
        }

        LivingEntity locked = resolveCastTarget(sage, level);
        // Action age with release postponement removed: action start 1000, now 1030 and 5 waited
        // ticks give 25, so pulse windows move with the delay.
        long actionAge = now - sage.actionStartGameTime() - runtime.releaseReadyWaitTicks;
        // A released ray whose target is gone or shielded switches to the next available target.
        if ((locked == null || locked instanceof Apostle apostle && apostle.obsidianInvul > 0)
                && runtime.beam != null && runtime.releasedAt != Long.MIN_VALUE
                && (active == SageSpellId.BURROWING_RAY || active == SageSpellId.CORRUPTION_RAY)
                && actionAge < timing.pulseEnd()) {
            LivingEntity next = nextBeamTarget(sage, level);
            if (next != null && sage.retargetReleasedBeam(next)) {
                runtime.beam = runtime.beam.withTarget(next.m_20148_());
                locked = next;
            }
        }
        // Emergency teleports and self-directed spells never need a target. Others need one while
        // castReleaseGameTime is above zero, while an attached field channel, stellar channel or
        // unfinished composite sequence is open, or while a beam is inside its pulse window.
        boolean needsTarget = !runtime.emergencyTeleport && !isSelfDirected(active)
                && (sage.castReleaseGameTime() > 0L
                || runtime.fieldChannels.stream().anyMatch(channel ->
                        !SageCombatTuning.detachedField(channel.spell))
                || runtime.stellar != null || runtime.phaseTwoSequence != null && !runtime.phaseTwoSequence.isComplete()
                || SageCombatTuning.isBeam(active) && actionAge < timing.pulseEnd());
        // A shielded Apostle is never ready. With castReleaseGameTime at zero only basic target
        // validity is asked; otherwise the non-preflight eligibility rules apply without the sight
        // test, so range, grounding and phase limits can still end the cast.
        boolean targetReady = isSelfDirected(active)
                || !(locked instanceof Apostle apostle && apostle.obsidianInvul > 0)
                && (sage.castReleaseGameTime() == 0L
                ? sage.isValidCastTarget(locked)
                : eligible(sage, active, locked, false, false));
        if (needsTarget && !targetReady) {
            // The reason records target resolution, sight, grounding and the m_20280_ value at the
            // moment of failure, which describeBehavior later shows as lastCastEnd.
            finishCast(sage, "target_unavailable:resolved=" + (locked != null)
                    + "/sight=" + (locked != null && sage.m_21574_().m_148306_(locked))
                    + "/ground=" + (locked != null && GeomancyStatusService.supported(locked))
                    + "/distance=" + (locked == null ? -1.0D : sage.m_20280_(locked)));
            return;
        }
        // Casts other than plain Phase I specials must still belong to the action they started.
        if (!(!phaseTwo && !SageCombatTuning.isBasicAttack(active)
                && !SageCombatTuning.isTeleport(active)
                && active != SageSpellId.METEOR_SHOWER && !SageCombatTuning.isBeam(active)
                && active != SageSpellId.SPIRIT_SWARM
                && active != SageSpellId.ADVANCED_SUMMON
                && active != SageSpellId.CAVALRY_SUMMON
                && active != SageSpellId.BARRIER_WALL
                && active != SageSpellId.ARCANE_TOWER)
                && runtime.activeStart != sage.actionStartGameTime()) {
            finishCast(sage, "missing_runtime");
            return;
        }
        // Release gate: when the release tick arrives but the Sage is not facing-ready or cannot
        // see the locked target, the release is postponed one tick at a time up to 20 times, and
        // the next failing tick ends the cast as release_not_ready. Teleports and self-directed
        // spells skip the gate.
        if (!SageCombatTuning.isTeleport(active) && !isSelfDirected(active)
                && sage.castReleaseReached()
                && (!sage.isCastFacingReady() || !sage.m_21574_().m_148306_(locked))) {
            if (runtime.releaseReadyWaitTicks >= 20) {
                finishCast(sage, "release_not_ready");
                return;
            }
            runtime.releaseReadyWaitTicks++;
            sage.postponeCastRelease();
            // The composite sequence is rebuilt with its start moved by the waited ticks, keeping
            // its slots, so secondary timings stay relative to the delayed release.
            if (runtime.phaseTwoSequence != null) {
                runtime.phaseTwoSequence = new SagePhaseTwoCastSequence(
                        sage.actionStartGameTime() + runtime.releaseReadyWaitTicks,
                        runtime.phaseTwoSequence.slots());
            }
            return;
        }
        // consumeCastRelease reports the release once; the cast context is captured at that moment
        // with the basic role chosen in begin().
        if (sage.consumeCastRelease()) {
            runtime.context = context(sage, active, runtime.basicRole);
            // failedSummon runs while releasedAt is still unset, so summon retries and supply
            // failures are recorded. releaseFailed is set after clearCast, which resets it, so the
            // next tick ends the cast and finishCast does not roll back twice.
            if (!dispatchRelease(sage, level, active, locked)) {
                // Roll back summon bookkeeping for a release that produced nothing.
                failedSummon(sage);
                runtime.clearCast(sage);
                runtime.releaseFailed = true;
                return;
            }
            runtime.releasedAt = now;
            // Only Phase II specials are reported to the skill cadence.
            if (phaseTwo && SageBehaviorRules.purpose(active) == SageBehaviorRules.Purpose.SPECIAL) {
                runtime.skills.released(active);
            }
            // A released spirit swarm blocks the next one for 800 ticks; failed attempts use the
            // shorter nextSpiritAttempt retry instead.
            if (active == SageSpellId.SPIRIT_SWARM) runtime.nextSpiritSwarm = now + 800L;
            if (active == SageSpellId.ERUPTION) runtime.volcanoSupply.submitted(now);
            if (SageCombatTuning.isBasicAttack(active)) {
                SageCloneReplayService.onBasicAttackReleased(sage, locked, active, runtime.basicRole,
                        active == SageSpellId.BASIC_SHOT && runtime.basicSmackBurst, runtime.context);
            }
            // Teleports show no staff particle cue.
            if (!SageCombatTuning.isTeleport(active)) staffReleaseCue(sage, level, active);
            // A parallel tower planned in begin() commits with this release, while the tower spell
            // itself commits through dispatchRelease; a failed commit counts against tower supply.
            if (active != SageSpellId.ARCANE_TOWER && runtime.towerPlan != null
                    && !sage.towerEncounter().commit(level, runtime.towerPlan)) {
                runtime.towerSupply.failed(now);
            }
            // Channelled casts count the release as their first pulse.
            if (timing.execution() == SageCombatTuning.Execution.CHANNELLED) runtime.lastPulse = now;
            if (runtime.phaseTwoSequence != null) {
                // The primary must be the first due slot and must claim its resource.
                var sequence = runtime.phaseTwoSequence;
                var primary = sequence.nextDue(now).orElse(null);
                if (primary == null || primary.index() != 0
                        || (primary.slot().requiresOrb()
                                ? !sequence.tryAcquireOrb(now, primary.index())
                                : !sequence.tryReleaseField(now, primary.index()))
                        || !sequence.advance()) {
                    // This failure drops the runtime and flags releaseFailed so the next tick ends
                    // the cast; releasedAt had been set above, so no summon rollback or rest
                    // follows.
                    runtime.clearCast(sage);
                    runtime.releaseFailed = true;
                    return;
                }
            }
        }
        // Secondary slots (index 1 and up) are released here on every tick, including the release
        // tick itself.
        tickPhaseTwoSequence(sage, level, locked, now);
        // Threshold towers follow a released primary that allows them.
        if (phaseTwo && runtime.releasedAt != Long.MIN_VALUE && now > runtime.releasedAt
                && (SageCombatTuning.allowsParallelTower(active) || active == SageSpellId.ARCANE_TOWER)) {
            tickHalfHealthTowers(sage, level, now);
        }
        // A ray array that stops ticking ends the whole cast.
        if (runtime.rayArray != null && !runtime.rayArray.tick(level, sage, now)) {
            finishCast(sage, "ray_array_invalid");
            return;
        }
        // An ended stellar channel is only dropped; the cast runs on to its action end.
        if (runtime.stellar != null && !runtime.stellar.tick(sage, level, locked, now)) {
            runtime.stellar = null;
        }

        // Tracking resumes only once the snapshot's aim tick is behind the current tick, and
        // lastPulse allows at most one pulse per tick; a lost target or unpublished path ends the
        // cast.
        if (SageCombatTuning.isBeam(active) && runtime.beam != null && actionAge < timing.pulseEnd()) {
            if (runtime.beam.aimGameTime() < now) {
                runtime.beam = SageBeamService.track(level, sage, runtime.beam, locked);
                if (runtime.beam == null) {
                    finishCast(sage, "beam_target_lost");
                    return;
                }
                // The value passed to m_146926_ is the negated beam elevation in degrees: a
                // direction with y = 0.5 gives asin 30 and so -30.
                sage.m_146926_((float) -Math.toDegrees(Math.asin(runtime.beam.direction().f_82480_)));
                SageBeamService.Path path = SageBeamService.trace(level, sage, runtime.beam);
                // No pulse when the beam path cannot be published.
                if (!sage.publishBeamPath(path.start(), path.end())) {
                    finishCast(sage, "invalid_beam_path");
                    return;
                }
                if (timing.pulseAt(actionAge) && runtime.lastPulse != now) {
                    SageBeamService.pulse(level, sage, runtime.beam, path);
                    runtime.lastPulse = now;
                }
            }
        } else if (SageCombatTuning.isBeam(active) && actionAge >= timing.pulseEnd()) {
            // Keep the authored lifecycle, but stop publishing once damage production ends.
            sage.clearBeamProjection();
        }
        // A cast that reaches the action end tick completes after everything above has had its
        // last tick.
        if (sage.currentSpell() != SageSpellId.NONE && now >= sage.actionEndGameTime()) {
            finishCast(sage, "completed");
        }
    }

    private static boolean trySupportCast(SageEntity sage, LivingEntity target, long now, boolean phaseTwo) {
        if (phaseTwo && sage.statueSummons().openingDue(now)
                && begin(sage, SageSpellId.ADVANCED_SUMMON, target)) return true;
        if (phaseTwo && SageCavalryService.canUsePhaseTwoReplacement(sage, (ServerLevel) sage.m_9236_())
                && now >= sage.combatRuntime().nextCavalryAttempt
                && begin(sage, SageSpellId.CAVALRY_SUMMON, target)) return true;
        if (target == null) return false;
        if (!phaseTwo && sage.halfHealthReached() && !sage.enhancementEstablished()
                && begin(sage, SageSpellId.CRYSTALLIZE, target)) return true;
        // Recurring support waits for a Basic Shot in between.
        if (!SageBehaviorRules.recurringSupportAllowed(
                sage.combatRuntime().supportSinceBasic,
                eligible(sage, SageSpellId.BASIC_SHOT, target, true))) {
            return false;
        }
        if (trySpiritSwarm(sage, target, now)) return true;
        if (!phaseTwo && sage.statueSummons().waveDue(now)
                && begin(sage, SageSpellId.ADVANCED_SUMMON, target)) return true;
        if (!phaseTwo && sage.m_21223_() <= sage.m_21233_() * 0.8
                && SageCavalryService.activePairs((ServerLevel) sage.m_9236_(), sage.m_20148_()) == 0
                && sage.m_217043_().m_188500_() < 0.35
                && begin(sage, SageSpellId.CAVALRY_SUMMON, target)) return true;
        return false;
    }

    /**
     * Summon rollback and skill rest read the current spell and releasedAt, so they run before the
     * cast is interrupted and the runtime cleared; the cooldown is then raised so it never ends
     * before the skill rest does.
     */
    private static void interruptForEvasion(SageEntity sage, boolean emergency) {
        failedSummon(sage);
        restAfterSkill(sage);
        sage.towerEncounter().cancelWindup();
        if (sage.currentSpell() == SageSpellId.MINISTROUS_RECRUIT) {
            AxisMinistrousRecruit.cancelBossSchedule(sage.m_20148_());
        }
        recordCastEnd(sage, emergency ? "damage_emergency" : "damage_pressure");
        sage.interruptCastForEvasion();
        sage.setCooldownEndGameTime(Math.max(sage.cooldownEndGameTime(), sage.combatRuntime().skills.restUntil()));
        sage.combatRuntime().clearCast(sage);
    }

    /**
     * Used by tryEvade when a walk stalls or stops avoiding danger: the walk is dropped, the
     * retreat recorded and walk re-planning blocked for 40 ticks.
     */
    static void onEvasionPathFailed(SageEntity sage) {
        Runtime runtime = sage.combatRuntime();
        runtime.stopEvasionWalk();
        runtime.evasion.handleRetreat(sage.m_9236_().m_46467_());
        runtime.nextEvasionPlan = sage.m_9236_().m_46467_() + 40L;
        sage.m_21573_().m_26573_();
    }

    /**
     * Phase II choice: seed the special gap, try Blink and Portal when close or blocked, stop if
     * far or unseen, then on a ready special begin one weighted candidate as a composite;
     * otherwise, or if that begin fails, a rolled Phase II basic. A failed Blink or Portal is
     * retried 40 ticks later.
     */
    private static void startPhaseTwoCast(SageEntity sage, ServerLevel level, LivingEntity target) {
        Runtime runtime = sage.combatRuntime();
        long now = level.m_46467_();
        if (runtime.nextSpecial == 0L) {
            runtime.nextSpecial = now + SageCombatTuning.phaseTwoSpecialGapTicks(level.f_46441_.m_188500_());
        }
        boolean belowHalf = SageCombatTuning.phaseTwoBelowHalf(sage.m_21223_(), sage.phaseTwoMaxHealth());
        boolean specialReady = SageCombatTuning.phaseTwoSpecialReady(now, runtime.nextSpecial,
                runtime.basicsSinceSpecial, belowHalf);
        // Blink needs m_20280_ below 144; Portal needs below 36 or 60 blocked ticks, so a target
        // unseen for 60 ticks can trigger Portal at any range.
        if (now >= runtime.nextBlink && sage.m_20280_(target) < 144D) {
            if (begin(sage, SageSpellId.BLINK, target)) return;
            runtime.nextBlink = now + 40L;
        }
        if (now >= runtime.nextTeleport && (sage.m_20280_(target) < 36D || runtime.blockedTicks >= 60)) {
            if (begin(sage, SageSpellId.PORTAL_TELEPORT, target)) return;
            runtime.nextTeleport = now + 40L;
        }
        // Past 1600, or with the target unseen, nothing else starts this tick, not even a basic.
        if (sage.m_20280_(target) > 1600D || !sage.m_21574_().m_148306_(target)) return;
        if (specialReady) {
            ArrayList<SageSpellId> candidates = new ArrayList<>();
            for (SageSpellId spell : new SageSpellId[]{
                    SageSpellId.STELLAR_CHARGE, SageSpellId.CORRUPTION_RAY, SageSpellId.THUNDERSTORM,
                    SageSpellId.BARRIER_BOMB_FIELD, SageSpellId.SIXFOLD_RAY_ARRAY, SageSpellId.CRYSTAL_SLAM
            }) addCandidate(candidates, sage, spell, target, SageCombatTuning.phaseTwoMainWeight(spell, belowHalf));
            addCandidate(candidates, sage, SageSpellId.ERUPTION, target,
                    SageCombatTuning.volcanoWeight(true, runtime.volcanoSupply.count()));
            List<SageSpellId> choices = runtime.skills.candidates(candidates);
            if (!choices.isEmpty() && beginPhaseTwoComposite(sage, target,
                    choices.get(level.f_46441_.m_188503_(choices.size())))) return;
        }
        begin(sage, SageCombatTuning.phaseTwoBasicSpell(level.f_46441_.m_188500_()), target);
    }

    /**
     * Begins a Phase II primary with an optional parallel area slot. Thunderstorm or Crystal Slam
     * is offered only while no area hazard or thunderstorm channel is open and that spell is
     * eligible; parallelArea decides with two rolls, and the slots follow from the primary, the
     * health half and that choice. Outside Phase II this returns false.
     */
    static boolean beginPhaseTwoComposite(SageEntity sage, LivingEntity target, SageSpellId primary) {
        if (sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER) return false;
        boolean belowHalf = SageCombatTuning.phaseTwoBelowHalf(sage.m_21223_(), sage.phaseTwoMaxHealth());
        boolean areaFree = sage.m_9236_().m_46467_() >= sage.combatRuntime().areaHazardEnd
                && sage.combatRuntime().fieldChannels.stream()
                        .noneMatch(channel -> channel.spell == SageSpellId.THUNDERSTORM);
        SageSpellId area = SageCombatTuning.parallelArea(belowHalf, primary,
                areaFree && eligible(sage, SageSpellId.THUNDERSTORM, target, true),
                areaFree && eligible(sage, SageSpellId.CRYSTAL_SLAM, target, true),
                sage.m_217043_().m_188500_(), sage.m_217043_().m_188500_());
        return begin(sage, primary, target, true, false, "HEAL",
                SageCombatTuning.phaseTwoCompositeSlots(primary, belowHalf, area));
    }

    /**
     * Two-step threshold tower: a due burst is prepared and its windup begun on one call, and the
     * next call commits it, marks a supply failure if the commit fails, and clears the plan either
     * way.
     */
    private static void tickHalfHealthTowers(SageEntity sage, ServerLevel level, long now) {
        Runtime runtime = sage.combatRuntime();
        if (runtime.thresholdTowerPlan != null) {
            if (!sage.towerEncounter().commit(level, runtime.thresholdTowerPlan)) {
                runtime.towerSupply.failed(now);
            }
            runtime.thresholdTowerPlan = null;
            return;
        }
        if (!sage.towerEncounter().halfHealthBurstDue(now)) return;
        runtime.thresholdTowerPlan = sage.towerEncounter().prepareHalfHealth(level,
                SageTowerSelection.chooseFor(sage, now), true);
        if (runtime.thresholdTowerPlan != null) sage.towerEncounter().begin(runtime.thresholdTowerPlan);
    }

    /**
     * Releases the next due secondary slot of a composite. Index 0 is the primary, released in
     * tickActiveCast, so it is skipped; a slot first claims its orb or field and an unclaimed slot
     * waits for a later tick. Eligibility and grounding are checked only after claiming.
     */
    private static void tickPhaseTwoSequence(SageEntity sage, ServerLevel level, LivingEntity target, long now) {
        Runtime runtime = sage.combatRuntime();
        var sequence = runtime.phaseTwoSequence;
        if (sequence == null || sequence.isComplete() || sequence.isCancelled()) return;
        var due = sequence.nextDue(now).orElse(null);
        if (due == null || due.index() == 0) return;
        boolean claimed = due.slot().requiresOrb()
                ? sequence.tryAcquireOrb(now, due.index())
                : sequence.tryReleaseField(now, due.index());
        if (!claimed) return;
        SageSpellId spell = due.slot().spell();
        boolean released = false;
        if (eligible(sage, spell, target, true)
                && (!SageCombatTuning.needsGroundedTarget(spell)
                || GeomancyStatusService.supported(target))) {
            // Each slot releases with its own context; the primary's is restored afterwards.
            GeomancyCastContext primaryContext = runtime.context;
            runtime.context = context(sage, spell, runtime.basicRole);
            try {
                released = dispatchRelease(sage, level, spell, target);
            } finally {
                runtime.context = primaryContext;
            }
        }
        // A claimed slot advances whether or not its release succeeded.
        sequence.advance();
        // Only orb slots that actually released show the staff cue.
        if (released && due.slot().requiresOrb()) staffReleaseCue(sage, level, spell);
    }

    /**
     * Per-tick upkeep: finished channels, and thunderstorms while Starfall is active, are removed
     * first; each remaining channel fires when its batch is due and it is either detached or its
     * stored target is still valid.
     */
    private static void tickFieldChannels(SageEntity sage, ServerLevel level, long now) {
        List<SageFieldChannel> channels = sage.combatRuntime().fieldChannels;
        boolean starfall = SageStarfallEntity.active(sage);
        channels.removeIf(expiring -> expiring.complete(now)
                || starfall && expiring.spell == SageSpellId.THUNDERSTORM);
        for (SageFieldChannel channel : channels) {
            LivingEntity target = level.m_8791_(channel.target) instanceof LivingEntity candidate ? candidate : null;
            if ((SageCombatTuning.detachedField(channel.spell)
                    || sage.isValidCastTarget(target)) && channel.consumeBatch(now)) {
                // The meteor shower aims at its stored target; a detached channel whose target is
                // gone passes null, and castMeteorShower then aims ten blocks along m_20154_.
                if (channel.spell == SageSpellId.METEOR_SHOWER) {
                    castMeteorShower(sage, level, target, channel.context);
                } else {
                    int wave = channel.consumeWaveIndex();
                    // Thunderstorm waves land on the Sage's current target.
                    LivingEntity current = sage.combatTarget();
                    if (sage.isValidCastTarget(current)) {
                        castThunderstorm(sage, level, current.m_20182_(), wave, channel.context);
                    }
                }
            }
        }
    }

    /**
     * Drops every thunderstorm channel at once; other channels stay open.
     */
    public static void suspendThunderstormForStarfall(SageEntity sage) {
        sage.combatRuntime().fieldChannels.removeIf(channel ->
                channel.spell == SageSpellId.THUNDERSTORM);
    }

    /**
     * Opens a meteor or thunderstorm field channel. The first wave (thunderstorm wave 0) is cast
     * at once, and the channel is stored only if that wave submitted something; later waves come
     * from tickFieldChannels. It is refused when Starfall blocks a thunderstorm, the target or
     * context is missing, two channels are open, or one of the same spell exists.
     */
    private static boolean commitFieldChannel(SageEntity sage, ServerLevel level,
            SageSpellId spell, LivingEntity target, GeomancyCastContext cast) {
        Runtime runtime = sage.combatRuntime();
        if (spell == SageSpellId.THUNDERSTORM && SageStarfallEntity.active(sage)) return false;
        if (!sage.isValidCastTarget(target) || cast == null || runtime.fieldChannels.size() >= 2
                || runtime.fieldChannels.stream().anyMatch(open -> open.spell == spell)) return false;
        Vec3 center = target.m_20182_();
        boolean submitted = spell == SageSpellId.METEOR_SHOWER
                ? castMeteorShower(sage, level, target, cast)
                : castThunderstorm(sage, level, center, 0, cast);
        if (submitted) {
            SageFieldChannel channel = new SageFieldChannel(spell, target.m_20148_(), cast,
                    level.m_46467_(), SageCombatTuning.fieldTiming(spell,
                            sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER,
                            runtime.thunderstormRounds), center);
            runtime.fieldChannels.add(channel);
            // A thunderstorm keeps the area hazardous until its channel ends.
            if (spell == SageSpellId.THUNDERSTORM) {
                runtime.areaHazardEnd = Math.max(runtime.areaHazardEnd, channel.endGameTime());
            }
        }
        return submitted;
    }

    private static void startNextCast(SageEntity sage, ServerLevel level, LivingEntity target) {
        Runtime runtime = sage.combatRuntime();
        long now = level.m_46467_();
        if (runtime.nextSpecial == 0L) {
            runtime.nextSpecial = now + SageCombatTuning.specialGapTicks(sage.halfHealthReached(), 0.0D);
        }
        boolean specialReady = SageCombatTuning.specialReady(now, runtime.nextSpecial,
                runtime.basicsSinceSpecial, sage.halfHealthReached());
        if (specialReady) {
            List<Mob> crowd = nearbyQuakeCrowd(level, sage);
            // The crowd quake is tried only when the special is ready and the crowd helper prefers
            // it for this crowd size, and the Sage itself must be grounded; if no begin succeeds,
            // failedToStart is recorded.
            if (runtime.crowdQuake.preferred(now, crowd.size())) {
                // Quake the target first, otherwise any mob of the crowd.
                if (GeomancyStatusService.supported(sage)) {
                    if (begin(sage, SageSpellId.QUAKING_RIFT, target)) return;
                    for (Mob mob : crowd) {
                        if (begin(sage, SageSpellId.QUAKING_RIFT, mob)) return;
                    }
                }
                runtime.crowdQuake.failedToStart(now);
            }
        }
        if (now >= runtime.nextBlink && sage.m_20280_(target) < 144D) {
            if (begin(sage, SageSpellId.BLINK, target)) return;
            runtime.nextBlink = now + 40L;
        }
        if (now >= runtime.nextTeleport && (sage.m_20280_(target) < 36D || runtime.blockedTicks >= 60)) {
            if (begin(sage, SageSpellId.PORTAL_TELEPORT, target)) return;
            runtime.nextTeleport = now + 40L;
        }
        if (sage.m_20280_(target) > 1600D || !sage.m_21574_().m_148306_(target)) return;
        if (specialReady) {
            ArrayList<SageSpellId> candidates = new ArrayList<>();
            // With every candidate eligible the fixed weights sum to 6 + 16 + 14 + 14 + 14 + 14 +
            // 8 = 86, before the volcano and crowd-quake weights from their helpers are added.
            addCandidate(candidates, sage, SageSpellId.ERUPTION, target,
                    SageCombatTuning.volcanoWeight(false, runtime.volcanoSupply.count()));
            addCandidate(candidates, sage, SageSpellId.METEOR_SHOWER, target, 6);
            addCandidate(candidates, sage, SageSpellId.MINISTROUS_RECRUIT, target, 16);
            addCandidate(candidates, sage, SageSpellId.BURROWING_RAY, target, 14);
            addCandidate(candidates, sage, SageSpellId.QUAKING_RIFT, target,
                    runtime.crowdQuake.weight(now));
            addCandidate(candidates, sage, SageSpellId.GROUND_SLAM, target, 14);
            addCandidate(candidates, sage, SageSpellId.BARRIER_BOMB_FIELD, target, 14);
            addCandidate(candidates, sage, SageSpellId.SCATTER, target, 14);
            addCandidate(candidates, sage, SageSpellId.BARRIER_WALL, target, 8);
            if (!candidates.isEmpty() && begin(sage,
                    candidates.get(level.f_46441_.m_188503_(candidates.size())), target)) return;
        }
        // Fallback whenever no special began; begin() may still refuse it.
        begin(sage, SageSpellId.BASIC_SHOT, target);
    }

    private static boolean spiritUnlocked(SageEntity sage) {
        // Requires the enhancement and either Phase II or Phase I below half health.
        return sage.enhancementEstablished() && (sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                || sage.currentPhase() == SagePhase.PHASE_ONE && sage.halfHealthReached());
    }

    /**
     * A failed attempt blocks retries for 80 ticks; the longer 800-tick block comes only from a
     * successful release.
     */
    private static boolean trySpiritSwarm(SageEntity sage, LivingEntity target, long now) {
        Runtime runtime = sage.combatRuntime();
        if (!spiritUnlocked(sage) || now < runtime.nextSpiritSwarm || now < runtime.nextSpiritAttempt) return false;
        if (begin(sage, SageSpellId.SPIRIT_SWARM, target)) return true;
        runtime.nextSpiritAttempt = now + 80L;
        return false;
    }

    private static boolean nearbyQuakeThreat(SageEntity sage, Mob mob) {
        // Hostile mobs, or mobs targeting the Sage, within 10 blocks horizontally and 3 vertically.
        return (mob instanceof Enemy || mob.m_5448_() == sage)
                && sage.isValidCombatTarget(mob)
                && AxisCombatGeometry.enemy(sage, mob)
                && Math.abs(mob.m_20186_() - sage.m_20186_()) <= 3.0D
                && mob.m_20182_().m_82546_(sage.m_20182_()).m_165925_() <= 100.0D;
    }

    /**
     * The search box reaches 10 blocks horizontally and 3 vertically around the Sage; survivors
     * must be grounded and seen, are sorted nearest first and capped at 32, and this same list is
     * committed as the quake cohort.
     */
    private static List<Mob> nearbyQuakeCrowd(ServerLevel level, SageEntity sage) {
        return level.m_6443_(Mob.class, new AABB(sage.m_20182_(), sage.m_20182_()).m_82377_(10.0D, 3.0D, 10.0D),
                        mob -> nearbyQuakeThreat(sage, mob)
                                && GeomancyStatusService.supported(mob)
                                && sage.m_21574_().m_148306_(mob)).stream()
                .sorted(Comparator.comparingDouble(sage::m_20280_)).limit(32L).toList();
    }

    private static void ensureHalfHealthTurrets(SageEntity sage, ServerLevel level, Runtime runtime, long now) {
        sage.markHalfHealthReached();
        UUID deployment = sage.halfHealthTurretDeploymentId();
        int pendingMask = sage.pendingHalfHealthTurretSlots();
        if (deployment == null || pendingMask == 0 || now < runtime.nextHalfHealthTurretAttempt
                || !sage.halfHealthTurretsReady(now)) return;
        runtime.nextHalfHealthTurretAttempt = now + 40L;
        sage.markHalfHealthTurretAttempt(now);
        // The pair gets an eruption context with no policy and a missile context with
        // deterioration, the same pair the Eruption release uses.
        int successfulMask = AxisEruptionService.deployHalfHealthPair(level, sage, deployment, pendingMask,
                context(sage, GeomancyCastContext.Source.ERUPTION, GeomancyCastContext.Policy.NONE),
                context(sage, GeomancyCastContext.Source.GEOMANCY_MISSILE, GeomancyCastContext.Policy.DETERIORATION));
        sage.recordHalfHealthTurretAttempt(pendingMask, successfulMask);
    }

    private static void ensureOpeningTurrets(SageEntity sage, ServerLevel level, long now) {
        sage.armOpeningTurrets();
        UUID deployment = sage.openingTurretDeploymentId();
        int pending = sage.pendingOpeningTurretSlots();
        if (deployment == null || pending == 0 || !sage.openingTurretsReady(now)) return;
        sage.markOpeningTurretAttempt(now);
        int successful = AxisEruptionService.deployHalfHealthPair(level, sage,
                deployment, pending,
                context(sage, GeomancyCastContext.Source.ERUPTION, GeomancyCastContext.Policy.NONE),
                context(sage, GeomancyCastContext.Source.GEOMANCY_MISSILE,
                        GeomancyCastContext.Policy.DETERIORATION));
        sage.recordOpeningTurretAttempt(now, pending, successful);
    }

    private static boolean isSelfDirected(SageSpellId spell) {
        return SageCombatTuning.isSelfDirected(spell);
    }

    /**
     * Ten purple dust particles at the staff release point for the given spell.
     */
    private static void staffReleaseCue(SageEntity sage, ServerLevel level, SageSpellId spell) {
        Vec3 origin = SageStaffOrigin.release(sage, spell);
        level.m_8767_(PURPLE, origin.f_82479_, origin.f_82480_, origin.f_82481_, 10, 0.09D, 0.09D, 0.09D, 0.018D);
    }

    /**
     * Escape order: abandon a stalled walk or one whose destination no longer avoids danger; else
     * try an emergency Blink, plan a walk at most every 20 ticks, and use an emergency Portal only
     * when no walk exists. Returns true when a teleport began or a walk is active.
     */
    private static boolean tryEvade(SageEntity sage, ServerLevel level, LivingEntity target, Vec3 danger) {
        Runtime runtime = sage.combatRuntime();
        long now = level.m_46467_();
        if (runtime.evasionWalkStalled(sage.m_20182_(), now)) {
            onEvasionPathFailed(sage);
            return false;
        }
        if (runtime.evadeDestination != null && !runtime.evasion.avoids(now, runtime.evadeDestination)) {
            onEvasionPathFailed(sage);
            return false;
        }
        if (now >= runtime.nextBlink) {
            // Emergency begins skip rest, eligibility and facing but still accept only teleports.
            if (begin(sage, SageSpellId.BLINK, target, false, true)) return true;
            runtime.nextBlink = now + 40L;
        }
        // A planned walk takes priority; Portal is only a fallback when no walk is planned.
        if (runtime.evadeDestination == null && now >= runtime.nextEvasionPlan) {
            runtime.nextEvasionPlan = now + 20L;
            Vec3 destination = SageTeleportService.plan(level, sage, target, SageTeleportService.Kind.WALK, danger);
            if (destination != null) runtime.startEvasionWalk(destination, sage.m_20182_(), now);
        }
        if (runtime.evadeDestination == null && now >= runtime.nextTeleport) {
            if (begin(sage, SageSpellId.PORTAL_TELEPORT, target, false, true)) return true;
            runtime.nextTeleport = now + 40L;
        }
        return runtime.evadeDestination != null;
    }

    /**
     * A weight of 0 or less adds nothing, and ineligible spells are never added.
     */
    private static void addCandidate(ArrayList<SageSpellId> list, SageEntity sage, SageSpellId spell, LivingEntity target, int weight) {
        if (!eligible(sage, spell, target, true)) return;
        for (int i = 0; i < weight; i++) list.add(spell);
    }

    private static boolean begin(SageEntity sage, SageSpellId spell, LivingEntity target) {
        return begin(sage, spell, target, false);
    }

    private static boolean begin(SageEntity sage, SageSpellId spell, LivingEntity target, boolean composite) {
        return begin(sage, spell, target, composite, false);
    }

    private static boolean begin(SageEntity sage, SageSpellId spell, LivingEntity target,
            boolean composite, boolean emergency) {
        return begin(sage, spell, target, composite, emergency, "HEAL");
    }

    /**
     * Composite callers without explicit slots get phaseTwoCompositeSlots for the spell; other
     * callers get an empty slot list.
     */
    private static boolean begin(SageEntity sage, SageSpellId spell, LivingEntity target,
            boolean composite, boolean emergency, String towerMode) {
        return begin(sage, spell, target, composite, emergency, towerMode,
                composite ? SageCombatTuning.phaseTwoCompositeSlots(spell) : List.of());
    }

    /**
     * Checks and starts one cast. Rejections before beginCast leave the runtime untouched; after
     * acceptance the runtime is cleared and refilled for this cast, and later failures (Starfall,
     * cavalry origin) end the cast again. Non-basic casts also set teleport windows, the support
     * wait or the next special.
     */
    private static boolean begin(SageEntity sage, SageSpellId spell, LivingEntity target,
            boolean composite, boolean emergency, String towerMode,
            List<SagePhaseTwoCastSequence.Slot> slots) {
        boolean phaseTwo = sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER;
        // A due half-health tower and teleports bypass the skill rest.
        boolean thresholdTower = spell == SageSpellId.ARCANE_TOWER
                && sage.towerEncounter().halfHealthBurstDue(sage.m_9236_().m_46467_());
        // Teleports, emergency casts and a due threshold tower ignore the skill rest; every other
        // cast is refused while resting.
        if (!emergency && !SageCombatTuning.isTeleport(spell) && !thresholdTower
                && sage.combatRuntime().skills.resting(sage.m_9236_().m_46467_())) return false;
        // Phase II thunderstorm rounds depend on current health.
        int thunderRounds = phaseTwo
                ? SageCombatTuning.thunderstormRounds(sage.m_21223_(), sage.phaseTwoMaxHealth())
                : 1;
        SageCombatTuning.Timing timing = SageCombatTuning.fieldTiming(spell, phaseTwo, thunderRounds);
        // Keep precondition failures free of mode rolls and cooldown writes; active runtime
        // state has not yet been touched when this shared predicate rejects the cast.
        if (timing == null || emergency && !SageCombatTuning.isTeleport(spell)
                || !emergency && (!eligible(sage, spell, target, true) || !isSelfDirected(spell) && !sage.isFacingTarget(target))) return false;
        ServerLevel level = (ServerLevel) sage.m_9236_();
        // Cooldown is duration plus recovery, except for basics, whose cooldown comes from the
        // attack cadence multiplier; a multiplier of zero or less refuses the basic.
        int duration = composite ? SageCombatTuning.phaseTwoCompositeDuration(
                spell, thunderRounds, slots) : timing.duration();
        int cooldown = duration + timing.recovery();
        if (SageCombatTuning.isBasicAttack(spell)) {
            double cadence = GeomancyStatusService.attackCadenceMultiplier(sage);
            if (cadence <= 0.0D) return false;
            cooldown = sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    ? SageCombatTuning.phaseTwoBasicCooldown(cadence)
                    : SageCombatTuning.basicCooldown(cadence);
        }
        Runtime runtime = sage.combatRuntime();
        // Danger is sampled once and shared by teleport planning here and the teleport commit at
        // release.
        Vec3 danger = runtime.evasion.danger(level.m_46467_(), sage.m_20182_());
        Vec3 destination = SageCombatTuning.isTeleport(spell)
                ? SageTeleportService.plan(level, sage, target, spell == SageSpellId.BLINK
                ? SageTeleportService.Kind.BLINK : SageTeleportService.Kind.PORTAL, danger)
                : null;
        if (SageCombatTuning.isTeleport(spell) && destination == null) return false;
        EarthSpiritSwarmService.Plan spiritPlan = spell == SageSpellId.SPIRIT_SWARM
                ? EarthSpiritSwarmService.plan(level, sage) : null;
        // Spirit swarm needs a plan and ledger room for every planned spirit at this tick.
        if (spell == SageSpellId.SPIRIT_SWARM
                && (spiritPlan == null || !sage.spiritLedger().canReserve(
                        spiritPlan.totalSpirits(), level.m_46467_()))) {
            return false;
        }
        SageStatueSummonService.Plan statuePlan = spell == SageSpellId.ADVANCED_SUMMON
                ? sage.statueSummons().plan(level) : null;
        if (spell == SageSpellId.ADVANCED_SUMMON && statuePlan == null) return false;
        // Towers are planned before the windup starts.
        EncounterPrefabRequest towerPlan = spell == SageSpellId.ARCANE_TOWER
                ? thresholdTower
                        ? sage.towerEncounter().prepareHalfHealth(level, towerMode)
                        : sage.towerEncounter().prepare(level, towerMode)
                : null;
        if (spell == SageSpellId.ARCANE_TOWER && towerPlan == null) return false;
        // For a threshold tower the cooldown end is moved to the current tick around beginCast,
        // then restored to the larger of its earlier value and whatever beginCast wrote, so the
        // burst never shortens an existing cooldown.
        long priorCooldown = sage.cooldownEndGameTime();
        if (thresholdTower) sage.setCooldownEndGameTime(level.m_46467_());
        boolean accepted = emergency
                ? sage.beginEvasionCast(spell, timing.action(), duration,
                timing.release(), cooldown)
                : sage.beginCast(spell, timing.action(), duration, timing.release(), cooldown,
                isSelfDirected(spell) ? null : target);
        if (thresholdTower) {
            sage.setCooldownEndGameTime(Math.max(priorCooldown, sage.cooldownEndGameTime()));
        }
        if (!accepted) return false;
        // The Basic count is read before clearCast, which zeroes basicsAtCastStart, and written
        // back after it.
        int basicsAtStart = runtime.basicsSinceSpecial;
        runtime.clearCast(sage);
        runtime.thunderstormRounds = thunderRounds;
        runtime.basicsAtCastStart = basicsAtStart;
        // Remember which action this cast started.
        runtime.activeStart = sage.actionStartGameTime();
        // If the Starfall entity cannot start, the just-accepted cast is ended and cleared again.
        if (spell == SageSpellId.STARFALL && !SageStarfallEntity.begin(level, sage)) {
            sage.endCast();
            runtime.clearCast(sage);
            return false;
        }
        if (composite) {
            runtime.phaseTwoSequence = new SagePhaseTwoCastSequence(
                    runtime.activeStart,
                    slots);
        }
        runtime.teleportDestination = destination;
        runtime.teleportDanger = danger;
        runtime.emergencyTeleport = emergency;
        runtime.spiritPlan = spiritPlan;
        runtime.statuePlan = statuePlan;
        if (spell == SageSpellId.CAVALRY_SUMMON) {
            // The cavalry spawn origin is chosen when the windup starts.
            runtime.cavalryTier = phaseTwo ? CavalryTier.PHASE_TWO : CavalryTier.PHASE_ONE;
            // A missing spawn origin cancels the cast before its windup runs.
            runtime.cavalryOrigin = SageCavalryService.findSpawnOrigin(sage);
            if (runtime.cavalryOrigin == null) {
                sage.endCast();
                runtime.clearCast(sage);
                return false;
            }
        }
        runtime.towerPlan = towerPlan;
        if (towerPlan != null) sage.towerEncounter().begin(towerPlan);
        // In Phase II a spell that allows it may add a parallel tower when no half-health burst is
        // active, a tower is due, and attemptParallelTower accepts the capacity used, supply
        // readiness and a roll; the result overwrites runtime.towerPlan.
        if (phaseTwo && SageCombatTuning.allowsParallelTower(spell)
                && !sage.towerEncounter().hasHalfHealthBurst(level.m_46467_())
                && sage.towerEncounter().due(level.m_46467_())
                && SageCombatTuning.attemptParallelTower(
                        sage.towerEncounter().capacityUsed(),
                        runtime.towerSupply.ready(level.m_46467_()),
                        sage.m_217043_().m_188500_())) {
            runtime.towerPlan = sage.towerEncounter().prepareAlongside(level,
                    SageTowerSelection.chooseFor(sage, level.m_46467_()));
            if (runtime.towerPlan != null) sage.towerEncounter().begin(runtime.towerPlan);
        }
        if (spell == SageSpellId.BARRIER_WALL) {
            runtime.wallShape = SageCombatTuning.barrierWallShape(level.f_46441_.m_188500_());
        }
        if (spell == SageSpellId.SCATTER) {
            runtime.scatterHalfHealth = sage.halfHealthReached();
        }
        if (spell == SageSpellId.BASIC_SHOT) {
            boolean halfHealth = sage.halfHealthReached();
            // Phase II Basic Shots are always missiles.
            runtime.basicRole = sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    ? SageCombatTuning.BasicRole.MISSILE
                    : SageCombatTuning.basicRole(halfHealth,
                    GeomancyStatusService.supported(target), level.f_46441_.m_188500_());
            runtime.basicSmackBurst = sage.currentPhase() == SagePhase.PHASE_ONE
                    && SageCombatTuning.basicSmackBurst(
                    halfHealth, level.f_46441_.m_188500_());
        } else if (!SageCombatTuning.isBasicAttack(spell)) {
            // A begun Portal blocks the next one for 600 ticks and a Blink for 160; both end any
            // evasion walk and, in emergency mode, close the retreat.
            if (spell == SageSpellId.PORTAL_TELEPORT) {
                runtime.nextTeleport = level.m_46467_() + 600L;
                runtime.stopEvasionWalk();
                if (emergency) runtime.evasion.handleRetreat(level.m_46467_());
            } else if (spell == SageSpellId.BLINK) {
                runtime.nextBlink = level.m_46467_() + 160L;
                runtime.stopEvasionWalk();
                if (emergency) runtime.evasion.handleRetreat(level.m_46467_());
            } else if (SageBehaviorRules.purpose(spell) == SageBehaviorRules.Purpose.SUPPORT) {
                // Supply does not schedule in the background; it waits for one Basic Shot.
                runtime.supportSinceBasic = true;
            } else {
                // The next special gap starts when this action ends.
                runtime.basicsSinceSpecial = 0;
                runtime.nextSpecial = sage.actionEndGameTime() + (sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                        ? SageCombatTuning.phaseTwoSpecialGapTicks(level.f_46441_.m_188500_())
                        : SageCombatTuning.specialGapTicks(sage.halfHealthReached(),
                        level.f_46441_.m_188500_()));
            }
        }
        return true;
    }

    /**
     * preflight true means choosing a cast; false means re-checking a running one, which skips the
     * Starfall readiness, spirit, statue and tower timers and the resource checks at the end.
     */
    private static boolean eligible(SageEntity sage, SageSpellId spell, LivingEntity target, boolean preflight) {
        return eligible(sage, spell, target, preflight, true);
    }

    private static boolean eligible(SageEntity sage, SageSpellId spell, LivingEntity target,
            boolean preflight, boolean requireSight) {
        // Self-directed spells need no target; others need a valid, unshielded one in range.
        if (!isSelfDirected(spell) && (target == null || !sage.isValidCastTarget(target)
                || target instanceof Apostle apostle && apostle.obsidianInvul > 0
                || !SageAiRules.spellInRange(spell, sage.m_20280_(target)))) return false;
        // Teleports and self-directed spells skip the sight test, and callers may drop it with
        // requireSight false.
        if (requireSight && !SageCombatTuning.isTeleport(spell) && !isSelfDirected(spell)
                && !sage.m_21574_().m_148306_(target)) return false;
        // Scatter's grounding need follows half health: the live value while choosing, the value
        // fixed in begin() while running.
        boolean scatterHalf = spell == SageSpellId.SCATTER
                && (preflight ? sage.halfHealthReached() : sage.combatRuntime().scatterHalfHealth);
        if (SageCombatTuning.needsGroundedTarget(spell, scatterHalf)
                && !GeomancyStatusService.supported(target)) return false;
        if (!(sage.m_9236_() instanceof ServerLevel level)) return false;
        if (spell == SageSpellId.THUNDERSTORM && SageStarfallEntity.active(sage)) return false;
        // Phase and state locks: Basic Corruption Ray is never eligible; Meteor Shower and
        // Burrowing Ray are refused in Phase II; Basic Meteor, Corruption Ray, Thunderstorm,
        // Stellar Charge, Sixfold Ray Array, Crystal Slam and Starfall need Phase II; Crystallize
        // needs half health without the enhancement; Cavalry and Arcane Tower add phase, timer,
        // pair and supply conditions.
        if (spell == SageSpellId.BASIC_CORRUPTION_RAY || spell == SageSpellId.METEOR_SHOWER && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                || spell == SageSpellId.BURROWING_RAY && sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                || (spell == SageSpellId.BASIC_METEOR || spell == SageSpellId.CORRUPTION_RAY)
                && sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                || (spell == SageSpellId.THUNDERSTORM || spell == SageSpellId.STELLAR_CHARGE
                || spell == SageSpellId.SIXFOLD_RAY_ARRAY || spell == SageSpellId.CRYSTAL_SLAM)
                && sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                || spell == SageSpellId.STARFALL && (!SageStarfallEntity.ready(sage) && preflight
                || sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER)
                || spell == SageSpellId.CRYSTALLIZE && (!sage.halfHealthReached() || sage.enhancementEstablished())
                || spell == SageSpellId.SPIRIT_SWARM
                && (!spiritUnlocked(sage) || preflight && (level.m_46467_()
                < sage.combatRuntime().nextSpiritSwarm || level.m_46467_() < sage.combatRuntime().nextSpiritAttempt))
                || spell == SageSpellId.ADVANCED_SUMMON && preflight
                && !sage.statueSummons().openingDue(level.m_46467_())
                && !sage.statueSummons().waveDue(level.m_46467_())
                || spell == SageSpellId.CAVALRY_SUMMON && (sage.currentPhase() != SagePhase.PHASE_ONE
                && sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                || sage.combatRuntime().nextCavalryAttempt > level.m_46467_()
                || sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                && !SageCavalryService.canUsePhaseTwoReplacement(sage, level)
                || sage.currentPhase() == SagePhase.PHASE_ONE && SageCavalryService.activePairs(level, sage.m_20148_()) > 0)
                || spell == SageSpellId.ARCANE_TOWER && (sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                || preflight && (!sage.towerEncounter().due(level.m_46467_())
                || !sage.towerEncounter().halfHealthBurstDue(level.m_46467_())
                        && !sage.combatRuntime().towerSupply.ready(level.m_46467_()))
                )) return false;
        // A running cast stops here; the checks below only gate new choices.
        if (!preflight) return true;
        // Preflight resource checks: one thunderstorm channel at a time, and both area spells wait
        // for areaHazardEnd; Quaking Rift needs no active rift and a grounded Sage; Eruption needs
        // volcano supply; Scatter needs no open field.
        return switch (spell) {
            case THUNDERSTORM -> sage.combatRuntime().fieldChannels.stream().noneMatch(
                    channel -> channel.spell == SageSpellId.THUNDERSTORM)
                    && level.m_46467_() >= sage.combatRuntime().areaHazardEnd;
            case CRYSTAL_SLAM -> level.m_46467_() >= sage.combatRuntime().areaHazardEnd;
            case QUAKING_RIFT -> !AxisQuakingRift.hasActiveCast(level, sage)
                    && GeomancyStatusService.supported(sage);
            case MINISTROUS_RECRUIT -> AxisMinistrousRecruit.canScheduleBoss(level, sage);
            case ERUPTION -> !(preflight && !sage.combatRuntime().volcanoSupply.ready(
                    level.m_46467_()))
                    && AxisEruptionService.canCastBoss(level, sage, target);
            case SCATTER -> sage.combatRuntime().scatterField == null;
            default -> true;
        };
    }

    // While the targeted Apostle is shielded, attack one of its monoliths instead.
    static LivingEntity attackTarget(SageEntity sage, ServerLevel level) {
        LivingEntity target = sage.combatTarget();
        // When the shielded Apostle has no monolith in reach this yields null, which stops
        // target-dependent choices.
        return target instanceof Apostle apostle && apostle.obsidianInvul > 0
                ? protectionSource(sage, level) : target;
    }

    private static AbstractObsidianMonolith protectionSource(SageEntity sage, ServerLevel level) {
        if (!(sage.combatTarget() instanceof Apostle apostle) || apostle.obsidianInvul <= 0) return null;
        // The search box is the Sage's bounding box grown by m_21133_ of Attributes.f_22277_
        // horizontally and 8 vertically, and only monoliths whose owner is this same Apostle
        // count.
        double follow = sage.m_21133_(Attributes.f_22277_);
        // Prefer visible monoliths, then the nearest.
        return level.m_6443_(AbstractObsidianMonolith.class,
                        sage.m_20191_().m_82377_(follow, 8.0D, follow),
                        monolith -> sage.isProtectionSourceTarget(monolith)
                                && monolith.getTrueOwner() == apostle).stream()
                .min(Comparator.<AbstractObsidianMonolith>comparingInt(
                        monolith -> sage.m_21574_().m_148306_(monolith) ? 0 : 1)
                        .thenComparingDouble(sage::m_20280_))
                .orElse(null);
    }

    /**
     * A beam retarget candidate must be valid, an enemy by combat geometry, unshielded, in range
     * of the current spell, seen, and visible from the beam origin to the centre of its box.
     */
    private static boolean availableBeamTarget(SageEntity sage, ServerLevel level,
            LivingEntity target) {
        if (!sage.isValidCastTarget(target)
                || !AxisCombatGeometry.enemy(sage, target)
                || target instanceof Apostle apostle && apostle.obsidianInvul > 0) return false;
        return SageAiRules.spellInRange(sage.currentSpell(), sage.m_20280_(target))
                && sage.m_21574_().m_148306_(target)
                && AxisCombatGeometry.visible(level, sage, SageStaffOrigin.beam(sage),
                        target.m_20191_().m_82399_());
    }

    /**
     * Prefers the attack target; otherwise considers Enemy mobs, mobs targeting the Sage and
     * players.
     */
    private static LivingEntity nextBeamTarget(SageEntity sage, ServerLevel level) {
        LivingEntity preferred = attackTarget(sage, level);
        if (preferred != null && availableBeamTarget(sage, level, preferred)) return preferred;
        // Otherwise take the nearest available hostile within 40 blocks.
        return level.m_6443_(LivingEntity.class,
                        sage.m_20191_().m_82400_(40.0D),
                        target -> (target instanceof Enemy || target instanceof Mob mob
                                && mob.m_5448_() == sage || target instanceof Player)
                                && availableBeamTarget(sage, level, target)).stream()
                .min(Comparator.comparingDouble(sage::m_20280_))
                .orElse(null);
    }
    /**
     * Ends a cast in a fixed order: summon rollback and rest use the live spell and runtime, then
     * the early-end cooldown, diagnostics, tower windup cancel, the entity's cast end and the
     * runtime clear.
     */
    private static void finishCast(SageEntity sage, String reason) {
        failedSummon(sage);
        restAfterSkill(sage);
        SageSpellId spell = sage.currentSpell();
        long now = sage.m_9236_().m_46467_();
        if (now < sage.actionEndGameTime() && SageBehaviorRules.purpose(spell)
                == SageBehaviorRules.Purpose.SPECIAL
                && spell != SageSpellId.MINISTROUS_RECRUIT
                && spell != SageSpellId.ERUPTION) {
            // A special that ends early keeps at most its recovery as cooldown,
            // but never less than the skill rest.
            SageCombatTuning.Timing timing = SageCombatTuning.timing(spell,
                    sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER);
            // Example: now 1000, cooldown end 1300, recovery 40, rest until 1080 gives min(1300,
            // 1040) = 1040, then max(1080, 1040) = 1080. Ministrous Recruit and Eruption keep
            // their full cooldown.
            if (timing != null) {
                sage.setCooldownEndGameTime(Math.max(
                        sage.combatRuntime().skills.restUntil(),
                        Math.min(sage.cooldownEndGameTime(),
                                now + timing.recovery())));
            }
        }
        recordCastEnd(sage, reason);
        sage.towerEncounter().cancelWindup();
        sage.endCast();
        sage.combatRuntime().clearCast(sage);
    }

    /**
     * A rest starts only after a released special; an unreleased or non-special cast leaves the
     * rest alone.
     */
    private static void restAfterSkill(SageEntity sage) {
        Runtime runtime = sage.combatRuntime();
        SageSpellId spell = sage.currentSpell();
        if (runtime.releasedAt == Long.MIN_VALUE
                || SageBehaviorRules.purpose(spell) != SageBehaviorRules.Purpose.SPECIAL) return;
        long now = sage.m_9236_().m_46467_();
        // The rest window extends past any area hazard, a slam's core lifetime after release, and
        // the end of each detached field channel.
        long hazardEnd = Math.max(now, runtime.areaHazardEnd);
        if (spell == SageSpellId.GROUND_SLAM || spell == SageSpellId.CRYSTAL_SLAM) {
            hazardEnd = Math.max(hazardEnd, runtime.releasedAt + AxisEarthFistService.bossCoreLifetimeTicks());
        }
        for (SageFieldChannel channel : runtime.fieldChannels) {
            if (SageCombatTuning.detachedField(channel.spell)) {
                hazardEnd = Math.max(hazardEnd, channel.endGameTime());
            }
        }
        boolean belowHalf = sage.m_21223_() <= sage.m_21233_() * 0.5F;
        // Area skills rest 120 ticks, or 80 below half health.
        boolean area = SageSkillCadence.area(spell)
                || runtime.areaHazardEnd > runtime.releasedAt;
        runtime.skills.rest(now, hazardEnd, area
                ? belowHalf ? 80 : 120
                : SageCombatTuning.skillRestTicks(spell, belowHalf));
        // Raises the cooldown to the rest end, never lowering it.
        sage.setCooldownEndGameTime(Math.max(sage.cooldownEndGameTime(), runtime.skills.restUntil()));
    }

    /**
     * Rollback for casts that never released. It runs only while releasedAt is unset and
     * releaseFailed is clear, so a cast rolls back at most once; a pending tower plan marks tower
     * supply failed, summon spells get an 80-tick retry, and the cooldown is cut to that retry if
     * it ends later.
     */
    private static void failedSummon(SageEntity sage) {
        Runtime runtime = sage.combatRuntime();
        SageSpellId spell = sage.currentSpell();
        if (runtime.releasedAt != Long.MIN_VALUE || runtime.releaseFailed) return;
        if (runtime.towerPlan != null) {
            runtime.towerSupply.failed(sage.m_9236_().m_46467_());
        }
        if (spell != SageSpellId.SPIRIT_SWARM && spell != SageSpellId.MINISTROUS_RECRUIT
                && spell != SageSpellId.ERUPTION
                && spell != SageSpellId.ADVANCED_SUMMON
                && spell != SageSpellId.ARCANE_TOWER
                && spell != SageSpellId.CAVALRY_SUMMON) return;
        long now = sage.m_9236_().m_46467_();
        long retry = now + 80L;
        if (spell == SageSpellId.SPIRIT_SWARM) runtime.nextSpiritAttempt = retry;
        if (spell == SageSpellId.CAVALRY_SUMMON) runtime.nextCavalryAttempt = retry;
        if (spell == SageSpellId.ERUPTION) runtime.volcanoSupply.failed(now);
        if (spell == SageSpellId.ARCANE_TOWER) runtime.towerSupply.failed(now);
        // An unreleased special restores the Basic count it reset and retries soon.
        if (SageBehaviorRules.purpose(spell) == SageBehaviorRules.Purpose.SPECIAL) {
            runtime.nextSpecial = retry;
            runtime.basicsSinceSpecial = Math.max(runtime.basicsSinceSpecial,
                    runtime.basicsAtCastStart);
        }
        // Example: now 2000 gives retry 2080; a cooldown ending at 2200 drops to 2080, while one
        // ending at 2050 stays.
        sage.setCooldownEndGameTime(Math.min(sage.cooldownEndGameTime(), retry));
    }

    /**
     * Format example: reason completed at tick 1200 for an action started at 1140 gives
     * "completed@1200/age=60".
     */
    private static void recordCastEnd(SageEntity sage, String reason) {
        long now = sage.m_9236_().m_46467_();
        sage.combatRuntime().lastCastEnd = reason + "@" + now + "/age="
                + (now - sage.actionStartGameTime());
    }

    /**
     * Null when no cast target UUID is stored, it resolves to no living entity, or the Sage
     * rejects it as a cast target.
     */
    private static LivingEntity resolveCastTarget(SageEntity sage, ServerLevel level) {
        Optional<UUID> id = sage.castTargetUuid();
        if (id.isEmpty()) return null;
        return level.m_8791_(id.get()) instanceof LivingEntity living && sage.isValidCastTarget(living) ? living : null;
    }

    // Releases the spell; false when nothing was cast.
    private static boolean dispatchRelease(SageEntity sage, ServerLevel level, SageSpellId spell, LivingEntity target) {
        Runtime runtime = sage.combatRuntime();
        // Horizontal direction toward the target, or m_20154_ flattened when there is none; the
        // recruit and bomb field use it.
        Vec3 forward = target == null ? AxisCombatGeometry.horizontal(sage.m_20154_())
                : AxisCombatGeometry.horizontal(target.m_20182_().m_82546_(sage.m_20182_()));
        return switch (spell) {
            case BASIC_SHOT -> castBasic(sage, level, target);
            case BASIC_METEOR -> castBasicMeteor(sage, level, target);
            case SMACK_STONE -> castSmackStone(sage, level, target);
            case GROUND_SLAM -> SageGroundSpellService.castSlams(level, sage, target,
                    SageStaffOrigin.release(sage, spell), runtime.context);
            // Crystal Slam marks the area hazardous for the earth fist core lifetime from this
            // tick, which blocks new thunderstorms and slams and lengthens the later rest.
            case CRYSTAL_SLAM -> {
                boolean submitted = SageGroundSpellService.castSlams(level, sage, target,
                        SageStaffOrigin.release(sage, spell), runtime.context, true);
                if (submitted) {
                    runtime.areaHazardEnd = Math.max(runtime.areaHazardEnd,
                            level.m_46467_() + AxisEarthFistService.bossCoreLifetimeTicks());
                }
                yield submitted;
            }
            case QUAKING_RIFT -> {
                // On success the current nearby crowd becomes the cohort recounted later in
                // tick(); on failure the crowd helper records a quake that never started.
                boolean released = SageGroundSpellService.castQuake(level, sage, target, 8.0F, 12.0D, 2.5D, runtime.context);
                if (released) {
                    runtime.crowdQuake.committed(
                            nearbyQuakeCrowd(level, sage).stream().map(Entity::m_20148_).toList(),
                            level.m_46467_());
                } else {
                    runtime.crowdQuake.failedToStart(level.m_46467_());
                }
                yield released;
            }
            case THUNDERSTORM, METEOR_SHOWER -> commitFieldChannel(sage, level, spell, target, runtime.context);
            case MINISTROUS_RECRUIT -> AxisMinistrousRecruit.scheduleBoss(
                    level, sage, target, SageStaffOrigin.release(sage, spell), forward);
            case ERUPTION -> AxisEruptionService.castBoss(
                    level, sage, target,
                    context(sage, GeomancyCastContext.Source.ERUPTION, GeomancyCastContext.Policy.NONE),
                    context(sage, GeomancyCastContext.Source.GEOMANCY_MISSILE, GeomancyCastContext.Policy.DETERIORATION));
            case SCATTER -> castScatter(sage, level, target, runtime.context);
            case SPIRIT_SWARM -> {
                EarthSpiritSwarmService.Plan plan = runtime.spiritPlan;
                if (plan == null) yield false;
                // Released only if the ledger hands out a lease for every planned spirit and at
                // least one spirit spawns.
                List<EarthSpiritLease> leases = sage.spiritLedger().reserveBatch(
                        plan.totalSpirits(), level.m_46467_());
                yield leases.size() == plan.totalSpirits()
                        && EarthSpiritSwarmService.commit(level, plan, leases).spawnedCount() > 0;
            }
            case BURROWING_RAY, CORRUPTION_RAY -> {
                runtime.beam = SageBeamService.lock(level, sage, target, runtime.context);
                if (runtime.beam == null) yield false;
                sage.m_146926_((float) -Math.toDegrees(Math.asin(runtime.beam.direction().f_82480_)));
                SageBeamService.Path path = SageBeamService.trace(level, sage, runtime.beam);
                // No pulse when the beam path cannot be published.
                if (!sage.publishBeamPath(path.start(), path.end())) yield false;
                // The first pulse lands on the release tick; later pulses come from
                // tickActiveCast.
                SageBeamService.pulse(level, sage, runtime.beam, path);
                yield true;
            }
            case SIXFOLD_RAY_ARRAY -> {
                SageBeamService.Snapshot lock = SageBeamService.lock(level, sage, target, runtime.context);
                // A lock whose horizontal direction is near zero (squared length below 0.0001) is
                // refused, and the array's first tick decides the release result.
                if (lock == null || lock.direction().m_165925_() < 0.0001D) yield false;
                runtime.rayArray = new SageRayArray(lock, level.m_46467_(), sage.f_20883_);
                yield runtime.rayArray.tick(level, sage, level.m_46467_());
            }
            case CRYSTALLIZE -> sage.establishCrystallization();
            case ADVANCED_SUMMON -> sage.statueSummons().open(level, runtime.statuePlan);
            case CAVALRY_SUMMON -> SageCavalryService.spawn(
                    level, sage, runtime.cavalryOrigin, runtime.cavalryTier, 1800).isPresent();
            case STARFALL -> SageStarfallEntity.commit(level, sage);
            case ARCANE_TOWER -> sage.towerEncounter().commit(level, runtime.towerPlan);
            case BARRIER_WALL -> AxisBarricadeService.castBossWall(
                    level, sage, target, 2, runtime.wallShape,
                    SageCombatTuning.BARRIER_WALL_SPEC);
            case BARRIER_BOMB_FIELD -> {
                // A grounded Sage has a 25 percent chance to centre the bomb field on itself;
                // otherwise it centres on the target.
                Vec3 origin = GeomancyStatusService.supported(sage) && level.f_46441_.m_188500_() < 0.25
                        ? sage.m_20182_() : target.m_20182_();
                yield AxisBarricadeService.castBoss(level, sage, 2,
                        AxisBarricadeService.BarrierMode.BOMB_FIELD, origin, forward);
            }
            case STELLAR_CHARGE -> {
                // One stellar channel at a time, and it needs a valid target and a captured
                // context.
                if (runtime.stellar != null || !sage.isValidCastTarget(target) || runtime.context == null) yield false;
                runtime.stellar = new SageStellarChannel(target.m_20148_(), runtime.context,
                        level.m_46467_(), 200, sage.m_146908_());
                runtime.stellar.publishStart(sage);
                yield true;
            }
            // Teleports count as released even when the move fails; a failed Blink retries after
            // 40 ticks and a failed Portal after 60. Portal ends the cast at once and starts a
            // PORTAL_EXIT action of 20, while Blink runs on to its action end.
            case PORTAL_TELEPORT, BLINK -> {
                boolean blink = spell == SageSpellId.BLINK;
                boolean moved = SageTeleportService.commit(level, sage, runtime.teleportDestination,
                        runtime.emergencyTeleport ? null : target,
                        blink ? SageTeleportService.Kind.BLINK : SageTeleportService.Kind.PORTAL,
                        runtime.teleportDanger);
                if (!moved) {
                    if (blink) runtime.nextBlink = level.m_46467_() + 40L;
                    else runtime.nextTeleport = level.m_46467_() + 60L;
                }
                if (!blink) {
                    finishCast(sage, "teleport_exit");
                    sage.beginAction(SageAction.PORTAL_EXIT, 20);
                }
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Called only after a basic projectile, meteor or smack burst actually spawned, so failed
     * basics neither count toward the special gate nor clear the support wait.
     */
    private static void recordBasicRelease(Runtime runtime) {
        runtime.basicsSinceSpecial++;
        runtime.supportSinceBasic = false;
    }

    /**
     * One-line diagnostic summary; the time fields are remaining ticks clamped to zero, except
     * releasedAt, which is shown raw.
     */
    public static String describeBehavior(SageEntity sage) {
        Runtime runtime = sage.combatRuntime();
        EncounterPrefabRequest tower = sage.towerEncounter().request();
        return "turn=" + runtime.turn + ", spell=" + sage.currentSpell()
                + ", tower=" + (tower == null ? "none"
                        : tower.mode() + "/" + tower.towerId())
                + ", castTarget=" + sage.castTargetUuid()
                .map(UUID::toString).orElse("none")
                + ", basics=" + runtime.basicsSinceSpecial
                + ", supplyWaitsForBasic=" + runtime.supportSinceBasic
                + ", skillRest=" + Math.max(0L, runtime.skills.restUntil()
                        - sage.m_9236_().m_46467_())
                + ", escapeWalk=" + (runtime.evadeDestination != null)
                + ", releasedAt=" + runtime.releasedAt
                + ", volcanoCount=" + runtime.volcanoSupply.count()
                + ", volcanoReady=" + runtime.volcanoSupply.ready(sage.m_9236_().m_46467_())
                + ", towerReady=" + runtime.towerSupply.ready(sage.m_9236_().m_46467_())
                + ", spiritCooldown=" + Math.max(0L,
                        runtime.nextSpiritSwarm - sage.m_9236_().m_46467_())
                + ", spiritRetry=" + Math.max(0L,
                        runtime.nextSpiritAttempt - sage.m_9236_().m_46467_())
                + ", lastCastEnd=" + runtime.lastCastEnd
                + ", attackCooldown=" + Math.max(0L,
                        sage.cooldownEndGameTime() - sage.m_9236_().m_46467_());
    }

    /**
     * A rolled smack burst replaces the projectile; otherwise the role picks the projectile kind.
     * Without a role set by begin() nothing fires.
     */
    private static boolean castBasic(SageEntity sage, ServerLevel level, LivingEntity target) {
        Runtime runtime = sage.combatRuntime();
        if (runtime.basicRole == null) return false;
        if (runtime.basicSmackBurst) {
            boolean spawned = castSmackStone(sage, level, target);
            if (spawned) recordBasicRelease(runtime);
            return spawned;
        }
        AxisCombatData.ProjectileRole launchRole = switch (runtime.basicRole) {
            case CHILD -> AxisCombatData.ProjectileRole.SHELL2;
            case MOTHER -> AxisCombatData.ProjectileRole.SHELL;
            case MISSILE -> AxisCombatData.ProjectileRole.MISSILE;
        };
        Vec3 spawn = SageStaffOrigin.basic(sage);
        Vec3 aim = SageProjectileAim.basic(spawn, target, 1.25D);
        // The velocity is the unit vector toward the lead aim point scaled to 1.25, and its length
        // is passed on as the projectile speed.
        Vec3 velocity = aim.m_82546_(spawn).m_82541_().m_82490_(1.25D);
        Pyroclast shot = AxisBossProjectiles.launch(level, sage, launchRole, spawn, velocity,
                target, runtime.context, SageCombatTuning.basicDamage(
                        sage.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER), 2.0F,
                velocity.m_82553_(), 100);
        if (shot == null) return false;
        recordBasicRelease(runtime);
        return true;
    }

    /**
     * Six stones from the staff point share one cast id. Mothers carry generation 0, two splits,
     * expiry 125 ticks ahead and launch at 0.95; children carry generation 1, one split, 80 ticks
     * and 0.75. The cast counts as released if any stone entered the world.
     */
    private static boolean castSmackStone(SageEntity sage, ServerLevel level, LivingEntity target) {
        if (target == null) return false;
        Vec3 aim = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        Vec3 spawn = SageStaffOrigin.basic(sage);
        UUID castId = UUID.randomUUID();
        AxisSmackStoneService.begin(level, castId, spawn);
        boolean spawned = false;
        // Three mother stones followed by three child stones.
        for (int i = 0; i < 6; i++) {
            boolean mother = i < 3;
            SmackStone stone = new SmackStone(sage, level);
            stone.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            stone.setDamage(mother
                    ? SageCombatTuning.configuredBasicMotherDamage()
                    : SageCombatTuning.configuredBasicChildDamage());
            stone.setFiery(0);
            int generation = mother ? 0 : 1;
            stone.getPersistentData().m_128362_("AxisCastId", castId);
            stone.getPersistentData().m_128405_("AxisGeneration", generation);
            stone.getPersistentData().m_128405_("AxisSplitRemaining", mother ? 2 : 1);
            stone.getPersistentData().m_128356_("AxisSeed", level.f_46441_.m_188505_());
            stone.getPersistentData().m_128356_("AxisExpires", level.m_46467_()
                    + (mother ? 125 : 80));
            context(sage, GeomancyCastContext.Source.SMACK, GeomancyCastContext.Policy.NONE)
                    .write(stone.getPersistentData());
            ((AxisStoneCarrier) stone).axis$setGeneration(generation);
            // Every stone starts at the same spawn, so each one aims at the target's mid-height
            // point.
            Vec3 direction = aim.m_82546_(stone.m_20182_()).m_82541_();
            stone.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_,
                    mother ? 0.95F : 0.75F, 1.0F);
            if (level.m_7967_(stone)) {
                AxisSmackStoneService.spawned(stone, null);
                spawned = true;
            }
        }
        return spawned;
    }

    /**
     * Refuses unless the spawn box is loaded and passes both level checks and the direction is
     * finite and non-zero; on success the meteor carries the owner UUID and the cast context.
     */
    private static boolean castBasicMeteor(SageEntity sage, ServerLevel level, LivingEntity target) {
        Runtime runtime = sage.combatRuntime();
        if (target == null || runtime.context == null) return false;
        Vec3 spawn = SageStaffOrigin.basic(sage);
        AABB box = new AABB(spawn, spawn).m_82400_(0.25D);
        if (!AxisCombatGeometry.loaded(level, box) || !level.m_6857_().m_61935_(box)
                || !level.m_45772_(box)) return false;
        Vec3 aim = SageProjectileAim.basic(spawn, target, 1.8D);
        Vec3 direction = aim.m_82546_(spawn);
        if (!Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1.0E-8D) return false;
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        if (meteor == null) return false;
        meteor.m_5602_(sage);
        meteor.getPersistentData().m_128362_("AxisSageMeteorOwner", sage.m_20148_());
        // Basic Meteor is a Phase II attack and uses the Phase II meteor damage.
        meteor.configure(SageCombatTuning.configuredPhaseTwoMeteorDamage());
        meteor.configureCombat(2, 1.5D, 0, 0, null);
        meteor.enableTierTwoPercentDamage(1.0F);
        meteor.configureLifetime(100);
        runtime.context.write(meteor.getPersistentData());
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        meteor.m_20256_(direction.m_82541_().m_82490_(1.8D));
        if (!level.m_7967_(meteor)) return false;
        MeteorSounds.playLaunch(level, spawn);
        recordBasicRelease(runtime);
        return true;
    }

    /**
     * Two tries. Each spawn is offset from the aim by 12r − 6 on x and z and 10 + 4r on y for its
     * own roll r, so r = 0.5 gives 0 and r = 0.25 gives −3 across, or 11 up; the cast succeeds if
     * either try spawns.
     */
    private static boolean castMeteorShower(SageEntity sage, ServerLevel level, LivingEntity target,
            GeomancyCastContext cast) {
        Vec3 aim = target != null ? target.m_20182_()
                : sage.m_20182_().m_82549_(sage.m_20154_().m_82490_(10.0));
        long now = level.m_46467_();
        int submitted = 0;
        for (int i = 0; i < 2; i++) {
            Vec3 spawn = aim.m_82520_((level.f_46441_.m_188500_() * 12.0D) - 6.0D,
                    10.0D + (level.f_46441_.m_188500_() * 4.0D),
                    (level.f_46441_.m_188500_() * 12.0D) - 6.0D);
            if (AxisCombatGeometry.loaded(level, new AABB(spawn, spawn).m_82400_(0.3D))
                    && AxisAmethystShower.trySpawn(
                            level, sage, spawn, aim, 2, 1, 1.0D, now, target, cast)) submitted++;
        }
        return submitted > 0;
    }

    /**
     * Landings come from the pattern seeded freshly for each wave; unloaded points are skipped,
     * and success means at least one warned fall.
     */
    private static boolean castThunderstorm(SageEntity sage, ServerLevel level, Vec3 center,
            int wave, GeomancyCastContext cast) {
        // At most three waves, and none while Starfall is active.
        if (center == null || wave >= 3 || SageStarfallEntity.active(sage)) return false;
        int spawned = 0;
        for (SageThunderstormPattern.Landing planned : SageThunderstormPattern.landings(
                center, wave, level.f_46441_.m_188505_())) {
            Vec3 landing = planned.point();
            if (!AxisCombatGeometry.loaded(level, new AABB(landing, landing).m_82400_(0.5D))) continue;
            if (!AxisMeteorFall.warnBoss(level, sage, landing,
                    SageCombatTuning.configuredThunderstormDamage(), 2.75D, 1, 100,
                    cast, planned.delayTicks())) continue;
            spawned++;
        }
        return spawned > 0;
    }

    /**
     * Fails while a field is open, or when a cast below the half-health mark has no target.
     */
    private static boolean castScatter(SageEntity sage, ServerLevel level, LivingEntity target,
            GeomancyCastContext cast) {
        Runtime runtime = sage.combatRuntime();
        if (runtime.scatterField != null || !runtime.scatterHalfHealth && target == null) return false;
        // Below half health the field centers on the Sage, otherwise on the target.
        Vec3 center = runtime.scatterHalfHealth ? sage.m_20182_() : target.m_20182_();
        runtime.scatterField = AxisScatterService.beginBossField(level, sage, center,
                SageCombatTuning.scatterField(runtime.scatterHalfHealth), 2, cast);
        return runtime.scatterField != null;
    }

    /**
     * Maps a spell to its source and policy; Basic Shot depends on its role, with missiles getting
     * deterioration, and unlisted spells fall back to BASIC with no policy.
     */
    private static GeomancyCastContext context(SageEntity sage, SageSpellId spell, SageCombatTuning.BasicRole role) {
        return switch (spell) {
            case BASIC_SHOT -> context(sage, role == SageCombatTuning.BasicRole.MISSILE
                    ? GeomancyCastContext.Source.GEOMANCY_MISSILE : GeomancyCastContext.Source.BASIC,
                    role == SageCombatTuning.BasicRole.MISSILE
                            ? GeomancyCastContext.Policy.DETERIORATION : GeomancyCastContext.Policy.NONE);
            case BASIC_METEOR -> context(sage, GeomancyCastContext.Source.METEOR, GeomancyCastContext.Policy.STAR_FRACTURE);
            case BURROWING_RAY, CORRUPTION_RAY, SIXFOLD_RAY_ARRAY -> context(sage, GeomancyCastContext.Source.LASER, GeomancyCastContext.Policy.NONE);
            case GROUND_SLAM, CRYSTAL_SLAM -> context(sage, GeomancyCastContext.Source.SLAM, GeomancyCastContext.Policy.NONE);
            case QUAKING_RIFT -> context(sage, GeomancyCastContext.Source.QUAKE, GeomancyCastContext.Policy.EARTHBOUND);
            case METEOR_SHOWER, STELLAR_CHARGE -> context(sage, GeomancyCastContext.Source.METEOR, GeomancyCastContext.Policy.STAR_FRACTURE);
            case THUNDERSTORM -> context(sage, GeomancyCastContext.Source.THUNDERSTORM,
                    GeomancyCastContext.Policy.STAR_FRACTURE);
            case SCATTER -> context(sage, GeomancyCastContext.Source.SCATTER, GeomancyCastContext.Policy.NONE);
            default -> context(sage, GeomancyCastContext.Source.BASIC, GeomancyCastContext.Policy.NONE);
        };
    }

    private static GeomancyCastContext context(SageEntity sage, GeomancyCastContext.Source source,
            GeomancyCastContext.Policy policy) {
        return GeomancyCastContext.capture(source, policy, sage, SageCombatTuning.HIT_RULES);
    }

    /**
     * A running cast of any of these is ended at once by tickActiveCast.
     */
    private static boolean isRetiredS4Spell(SageSpellId spell) {
        return spell == SageSpellId.GUARD || spell == SageSpellId.BUFF_SELF
                || spell == SageSpellId.DEBUFF_TARGET;
    }

    /**
     * Called on every tick and every transient cancel, so legacy tags and retired cues are gone
     * before any flush.
     */
    private static void retireLegacyS4State(SageEntity sage) {
        CompoundTag data = sage.getPersistentData();
        data.m_128473_(TAG_GUARD_UNTIL);
        data.m_128473_(TAG_BUFF_UNTIL);
        // Clear tags and cues left over from the retired guard/buff/debuff behavior.
        data.m_128473_("SageNextDecision");
        data.m_128473_("SageCombatSequence");
        String cue = data.m_128461_(TAG_PENDING_EVENT);
        if (SageEvent.GUARD_START.name().equals(cue) || SageEvent.GUARD_END.name().equals(cue)
                || SageEvent.BUFF_APPLY.name().equals(cue) || SageEvent.DEBUFF_APPLY.name().equals(cue)) {
            data.m_128473_(TAG_PENDING_EVENT);
            data.m_128473_(TAG_PENDING_EVENT_TICK);
        }
    }

    /**
     * A due cue is removed before it is emitted, so the listener may queue a new one; an unknown
     * name is discarded without emitting.
     */
    private static void flushPendingEvent(SageEntity sage, long now) {
        CompoundTag data = sage.getPersistentData();
        if (!data.m_128441_(TAG_PENDING_EVENT) || now < data.m_128454_(TAG_PENDING_EVENT_TICK)) return;
        SageEvent event;
        try {
            event = SageEvent.valueOf(data.m_128461_(TAG_PENDING_EVENT));
        } catch (IllegalArgumentException invalid) {
            data.m_128473_(TAG_PENDING_EVENT);
            data.m_128473_(TAG_PENDING_EVENT_TICK);
            return;
        }
        data.m_128473_(TAG_PENDING_EVENT);
        data.m_128473_(TAG_PENDING_EVENT_TICK);
        sage.emitEvent(event);
    }

    /**
     * First come wins: later requests are dropped until the cue is flushed.
     */
    private static void queueEvent(SageEntity sage, SageEvent event, long tick) {
        CompoundTag data = sage.getPersistentData();
        // An already queued cue is never replaced.
        if (data.m_128441_(TAG_PENDING_EVENT)) return;
        data.m_128359_(TAG_PENDING_EVENT, event.name());
        data.m_128356_(TAG_PENDING_EVENT_TICK, tick);
    }

    /**
     * Effect centred at 0.72 of the Sage's m_20206_ above its position, with the sound at its
     * block position.
     */
    private static void hurtVisual(ServerLevel level, SageEntity sage) {
        Vec3 center = sage.m_20182_().m_82520_(0.0D, sage.m_20206_() * 0.72D, 0.0D);
        level.m_8767_(ParticleTypes.f_123798_, center.f_82479_, center.f_82480_, center.f_82481_,
                5, 0.35D, 0.35D, 0.35D, 0.10D);
        level.m_8767_(PURPLE, center.f_82479_, center.f_82480_, center.f_82481_,
                12, 0.42D, 0.48D, 0.42D, 0.08D);
        level.m_5594_(null, sage.m_20183_(), SoundEvents.f_12323_, SoundSource.HOSTILE, 0.55F, 1.25F);
    }
}
