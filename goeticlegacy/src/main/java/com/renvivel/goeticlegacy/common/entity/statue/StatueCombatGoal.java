/*
 * Runs a statue's combat as a Goal. Each tick it refreshes the target the statue is assigned to
 * and checks that pursuit is still making progress. It then either advances the running action or
 * picks a new one according to the statue's role. beginAction gates each action on cooldowns
 * stored as absolute world times and sets the statue's state; tickAction then steps through timed
 * phases measured by statue.actionAgeTicks() until finishAction or cancelAction ends the action,
 * sometimes by way of SHIELD_RELEASE. Pursuit paths are requested at a limited rate, and a target
 * that shows no progress for 100 ticks is blocked for 80 ticks. Cooldowns are saved to a tag and,
 * on load, clamped to at most 300 ticks ahead.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;
import com.renvivel.goeticlegacy.common.entity.sage.SageBeamGeometry;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class StatueCombatGoal extends Goal {
    private final StatueEntity statue;
    /**
     * Target of the running action. beginAction sets it, and cancelAction and enterShieldRelease
     * clear it. While it is non-null, m_8037_ advances the action instead of choosing a new one,
     * and m_8045_ keeps the goal running.
     */
    @Nullable
    private LivingEntity actionTarget;
    /**
     * These hold world times (m_46467_ values) before which each kind of action may not start.
     * nextAttack is shared by spearman, shield and archer actions and also acts as a global hold
     * for golems. save persists them and readCooldown clamps them on load.
     */
    private long nextAttack;
    private long nextCharge;
    private long nextGuard;
    private long nextGolemLight;
    private long nextGolemHeavy;
    private long nextGolemSpin;
    private long nextGolemLaser;
    /**
     * Makes sure each melee, ranged or single-target charge action tries its hit only once. Once
     * the hit tick passes, the attempt is spent even if the target was out of reach.
     */
    private boolean hitCommitted;
    /**
     * Counts meteors fired in a phase-two ranged action. The first shot sets it to 1, and
     * RANGED_RELEASE raises it to at most 3.
     */
    private int burstShots;
    /**
     * Horizontal per-tick velocity used by charge and spin. It is compared by reference with the
     * Vec3.f_82478_ constant to mean "not yet chosen", which works because every reset assigns
     * that same constant.
     */
    private Vec3 chargeDirection = Vec3.f_82478_;
    /**
     * Statue position at the previous charge tick. The hit tests sweep from here to the current
     * position so fast movement cannot skip over an entity.
     */
    private Vec3 previousChargePosition = Vec3.f_82478_;
    /**
     * Once true during a spin, the statue stays in place for the rest of that spin.
     */
    private boolean spinMovementStopped;
    /**
     * Beam endpoints. They are recomputed every tick until the laser's active window ends and are
     * reset by cancelAction.
     */
    private Vec3 laserStart = Vec3.f_82478_;
    private Vec3 laserEnd = Vec3.f_82478_;
    /**
     * Age at which the last laser damage pulse was applied, so a second tickAction call at the
     * same age does not damage twice.
     */
    private int laserPulseAge = -1;
    /**
     * UUIDs already struck during the current shield-guard charge; each entity is hit at most once
     * per charge.
     */
    private final Set<UUID> chargeHits = new HashSet<UUID>();
    /**
     * World time at which each entity may next be struck by the spin. The map is capped at 64
     * distinct entities per spin.
     */
    private final Map<UUID, Long> spinNextHits = new HashMap<UUID, Long>();
    /**
     * Earliest world time for the next path request in pursue.
     */
    private long nextNavigation;
    @Nullable
    private LivingEntity taskTarget;
    @Nullable
    private UUID blockedTask;
    private long blockedUntil;
    /**
     * World time of the last forced task change. m_8037_ skips its decision on that same tick.
     * Long.MIN_VALUE means no change has been recorded.
     */
    private long taskChangedAt = Long.MIN_VALUE;
    /**
     * lastProgressAt is the last time any progress was seen. bestDistance is the closest approach
     * so far; it starts at infinity when there is no task.
     */
    private long lastProgressAt;
    private double bestDistance;
    @Nullable
    private Path observedPath;
    private int observedNode;
    /**
     * Consecutive path failures. navigationFailed uses this count for its backoff.
     */
    private int navigationFailures;
    @Nullable
    private Vec3 navigationTarget;

    StatueCombatGoal(StatueEntity statue) {
        this.statue = statue;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * True only when the statue has no dedicated combat, is not under player command, has combat
     * available, and its current target passes isValidCombatTarget.
     */
    public boolean m_8036_() {
        return !this.statue.usesDedicatedCombat() && !this.statue.playerCommanded() && this.statue.combatAvailable() && this.statue.isValidCombatTarget(this.statue.m_5448_());
    }

    /**
     * Uses the same first three gates as m_8036_, but keeps running while an action is active or
     * SHIELD_RELEASE is playing out. This lets a release finish even after the target becomes
     * invalid.
     */
    public boolean m_8045_() {
        return !this.statue.usesDedicatedCombat() && !this.statue.playerCommanded() && this.statue.combatAvailable() && (this.m_8036_() || this.actionTarget != null || this.statue.state() == StatueEntityState.SHIELD_RELEASE);
    }

    public boolean m_183429_() {
        return true;
    }

    /**
     * Resetting nextNavigation lets the first pursue request a path immediately.
     */
    public void m_8056_() {
        this.statue.m_21561_(true);
        this.nextNavigation = 0L;
    }

    /**
     * The task is dropped only when combat is unavailable. Stopping for any other reason keeps
     * taskTarget and its progress baseline.
     */
    public void m_8041_() {
        this.cancelAction();
        if (!this.statue.combatAvailable()) {
            this.changeTask(null);
        }
        this.statue.m_21561_(false);
        this.statue.m_21573_().m_26573_();
        this.navigationTarget = null;
        this.observedPath = null;
    }

    public void m_8037_() {
        // Combat can become unavailable between the m_8045_ check and this tick, so the goal stops
        // itself here.
        if (!this.statue.combatAvailable()) {
            this.m_8041_();
            return;
        }
        long now = this.statue.m_9236_().m_46467_();
        // refreshTask runs first because it may switch targets and end the current action; the
        // checks below then see the updated task.
        this.refreshTask();
        // The decision is skipped on the tick a task was force-changed, so a just-finished action
        // is not replaced immediately. observeProgress returning false means the task was dropped
        // or blocked.
        if (this.taskChangedAt != now && this.observeProgress(now)) {
            // No new action starts until the release duration, scaled by combatTicks, has passed.
            if (this.statue.state() == StatueEntityState.SHIELD_RELEASE) {
                if (this.statue.actionAgeTicks() >= this.statue.combatTicks(StatueCombatTuning.shieldReleaseTicks(this.statue.role()))) {
                    this.statue.setState(StatueEntityState.IDLE);
                }
                return;
            }
            if (this.actionTarget != null) {
                if (!this.statue.isValidCombatTarget(this.actionTarget)) {
                    this.cancelAction();
                    return;
                }
                this.tickAction(now);
                return;
            }
            // No action is running, so the statue picks one from its current target, distance and
            // line of sight.
            LivingEntity target = this.statue.m_5448_();
            if (!this.statue.isValidCombatTarget(target)) {
                this.statue.m_6710_(null);
                return;
            }
            this.face(target);
            double distance = this.statue.m_20270_(target);
            boolean visible = this.statue.m_142582_(target);
            // Archers fire when they can see the target within 16 blocks and are off cooldown.
            // They close in when too far or blocked from view, and otherwise stand still waiting
            // for the cooldown.
            if (this.statue.role() == StatueRole.ARCHER) {
                if (visible && distance <= 16.0 && now >= this.nextAttack) {
                    this.beginAction(StatueEntityState.RANGED_CHARGE, target);
                } else if (distance > 16.0 || !visible) {
                    this.pursue(target, 1.0, now);
                } else {
                    this.statue.m_21573_().m_26573_();
                }
            } else if (this.statue.role() == StatueRole.GOLEM) {
                // Golem priority: laser at 10 to 24 blocks with a 0.02 roll each tick, then spin
                // within 6 blocks with a 0.2 roll, then melee, where a heavy attack is chosen on a
                // 0.15 roll when its cooldown allows. The rolls repeat every tick the conditions
                // hold.
                if (now < this.nextAttack) {
                    this.statue.m_21573_().m_26573_();
                } else if (visible && distance >= 10.0 && distance <= 24.0 && now >= this.nextGolemLaser && this.statue.m_217043_().m_188500_() < 0.02) {
                    this.beginAction(StatueEntityState.GOLEM_LASER, target);
                } else if (visible && distance >= 0.0 && distance <= 6.0 && now >= this.nextGolemSpin && this.statue.m_217043_().m_188500_() < 0.2) {
                    this.beginAction(StatueEntityState.GOLEM_SPIN, target);
                } else if (visible && this.inMeleeRange(target) && now >= this.nextGolemLight) {
                    if (now >= this.nextGolemHeavy && this.statue.m_217043_().m_188500_() < 0.15) {
                        this.beginAction(StatueEntityState.GOLEM_HEAVY_ATTACK, target);
                    } else {
                        this.beginAction(StatueEntityState.GOLEM_LIGHT_ATTACK, target);
                    }
                } else if (this.inMeleeRange(target) && visible) {
                    this.statue.m_21573_().m_26573_();
                } else {
                    this.pursue(target, 1.0, now);
                }
            } else if (this.statue.isShieldBearer() && now >= this.nextGuard && visible && distance <= 8.0 && !this.statue.m_21206_().m_41619_()) {
                this.beginAction(StatueEntityState.BLOCKING, target);
            } else if (!this.statue.playerStaying() && visible && now >= this.nextCharge && now >= this.nextAttack && this.statue.m_20096_() && distance >= 4.5 && distance <= 12.0) {
                this.beginAction(StatueEntityState.CHARGE, target);
            } else if (visible && this.inMeleeRange(target) && now >= this.nextAttack) {
                // beginAction accepts MELEE_ATTACK only for SPEARMAN, so for any other role that
                // reaches here the call returns false and the statue does nothing this tick.
                this.beginAction(this.statue.role() == StatueRole.SHIELD_GUARD ? StatueEntityState.SHIELD_BASH : StatueEntityState.MELEE_ATTACK, target);
            } else if (this.inMeleeRange(target) && visible) {
                this.statue.m_21573_().m_26573_();
            } else {
                this.pursue(target, 1.0, now);
            }
        }
    }

    /**
     * Returns whether the action started. It refuses when an action is already running or the
     * state is not IDLE, then applies the per-state role and cooldown check. Golems are also held
     * by nextAttack, and charges are refused under a stay order. On success it clears the scratch
     * fields from the last action before setting the state and cooldowns.
     */
    boolean beginAction(StatueEntityState state, LivingEntity target) {
        long now = this.statue.m_9236_().m_46467_();
        boolean allowed;
        if (!this.statue.combatAvailable() || !this.statue.isValidCombatTarget(target) || this.actionTarget != null || this.statue.state() != StatueEntityState.IDLE) {
            return false;
        }
        switch (state) {
            case MELEE_ATTACK: {
                allowed = this.statue.role() == StatueRole.SPEARMAN && now >= this.nextAttack;
                break;
            }
            case SHIELD_BASH: {
                allowed = this.statue.role() == StatueRole.SHIELD_GUARD && now >= this.nextAttack && !this.statue.m_21206_().m_41619_();
                break;
            }
            case BLOCKING: {
                allowed = this.statue.isShieldBearer() && now >= this.nextGuard && !this.statue.m_21206_().m_41619_();
                break;
            }
            case CHARGE: {
                allowed = this.statue.role() != StatueRole.ARCHER && now >= this.nextCharge && now >= this.nextAttack && (this.statue.role() != StatueRole.SHIELD_GUARD || !this.statue.m_21206_().m_41619_());
                break;
            }
            case RANGED_CHARGE: {
                allowed = this.statue.role() == StatueRole.ARCHER && now >= this.nextAttack;
                break;
            }
            case GOLEM_LIGHT_ATTACK: {
                allowed = this.statue.role() == StatueRole.GOLEM && now >= this.nextGolemLight;
                break;
            }
            case GOLEM_HEAVY_ATTACK: {
                allowed = this.statue.role() == StatueRole.GOLEM && now >= this.nextGolemHeavy;
                break;
            }
            case GOLEM_SPIN: {
                allowed = this.statue.role() == StatueRole.GOLEM && now >= this.nextGolemSpin;
                break;
            }
            case GOLEM_LASER: {
                allowed = this.statue.role() == StatueRole.GOLEM && now >= this.nextGolemLaser;
                break;
            }
            default: {
                allowed = false;
            }
        }
        // For golems, nextAttack holds back every action type, on top of that action's own
        // cooldown.
        if (!allowed || this.statue.role() == StatueRole.GOLEM && now < this.nextAttack) {
            return false;
        }
        if (this.statue.playerStaying() && state == StatueEntityState.CHARGE) {
            return false;
        }
        this.actionTarget = target;
        this.hitCommitted = false;
        this.burstShots = 0;
        this.chargeHits.clear();
        this.spinNextHits.clear();
        this.chargeDirection = Vec3.f_82478_;
        this.previousChargePosition = this.statue.m_20182_();
        this.statue.m_21573_().m_26573_();
        // When keepShield is false, m_5810_ is called before the action starts. When it is true, a
        // charge also calls m_6672_ for the off hand further down.
        boolean keepShield = this.statue.isShieldBearer() && this.statue.keepsShieldDuringMainHandAction() && (state == StatueEntityState.MELEE_ATTACK || state == StatueEntityState.CHARGE);
        if (!keepShield) {
            this.statue.m_5810_();
        }
        this.face(target);
        this.statue.setState(state);
        // The projection window matches tickGolemLaser: damage ages combatTicks(70) to
        // combatTicks(150) after the start, with a 240-tick cooldown.
        if (state == StatueEntityState.GOLEM_LASER) {
            this.nextGolemLaser = now + this.statue.combatTicks(240);
            this.laserPulseAge = -1;
            this.laserStart = this.statue.laserOrigin();
            this.laserEnd = this.computeLaserEnd(target, this.laserStart);
            this.statue.setGolemLaserProjection(this.laserStart, this.laserEnd, now + this.statue.combatTicks(70), now + this.statue.combatTicks(150));
        } else if (state == StatueEntityState.GOLEM_LIGHT_ATTACK) {
            this.nextGolemLight = now + this.statue.combatTicks(30);
        } else if (state == StatueEntityState.GOLEM_HEAVY_ATTACK) {
            this.nextGolemHeavy = now + this.statue.combatTicks(50);
        } else if (state == StatueEntityState.GOLEM_SPIN) {
            this.nextGolemSpin = now + this.statue.combatTicks(280);
            this.chargeDirection = Vec3.f_82478_;
            this.previousChargePosition = this.statue.m_20182_();
            this.spinMovementStopped = false;
            this.chargeHits.clear();
            this.spinNextHits.clear();
        } else if (state == StatueEntityState.BLOCKING) {
            this.nextGuard = now + this.statue.combatTicks(100);
            this.statue.m_6672_(InteractionHand.OFF_HAND);
        } else {
            this.nextAttack = now + this.statue.combatTicks(40);
            if (state == StatueEntityState.CHARGE) {
                this.nextCharge = now + this.statue.combatTicks(160);
            }
            if (state == StatueEntityState.CHARGE && keepShield) {
                this.statue.m_6672_(InteractionHand.OFF_HAND);
            }
        }
        return true;
    }

    /**
     * Advances the running action by one tick. age is statue.actionAgeTicks(), compared against
     * combatTicks-scaled thresholds for each state.
     */
    private void tickAction(long now) {
        LivingEntity target = this.actionTarget;
        if (target == null) {
            return;
        }
        int age = this.statue.actionAgeTicks();
        switch (this.statue.state()) {
            case MELEE_ATTACK: 
            case SHIELD_BASH: {
                this.face(target);
                boolean shield = this.statue.state() == StatueEntityState.SHIELD_BASH;
                // A bash hits at 14 and ends at 28; a melee attack hits at 8 and ends at 20. The
                // single hit lands only if the target is still in reach and visible at that
                // moment.
                int hitTick = shield ? this.statue.combatTicks(14) : this.statue.combatTicks(8);
                int endTick = shield ? this.statue.combatTicks(28) : this.statue.combatTicks(20);
                if (!this.hitCommitted && age >= hitTick) {
                    this.hitCommitted = true;
                    if (this.inMeleeRange(target) && this.statue.m_142582_(target)) {
                        this.statue.m_6674_(shield ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
                        this.statue.m_7327_(target);
                    }
                }
                if (age < endTick) break;
                this.finishAction(now);
                break;
            }
            case BLOCKING: {
                this.face(target);
                // A guard that keeps its shield can switch straight into a melee attack after 10
                // ticks when the target is in reach, without lowering the shield. A charge is only
                // considered when this is not possible.
                if (this.statue.keepsShieldDuringMainHandAction() && age >= 10 && this.inMeleeRange(target) && now >= this.nextAttack) {
                    this.nextAttack = now + this.statue.combatTicks(40);
                    this.hitCommitted = false;
                    this.statue.setState(StatueEntityState.MELEE_ATTACK);
                    break;
                }
                // Switches into a charge under the same distance and cooldown rules as m_8037_.
                // chargeDirection is reset so tickCharge picks a fresh heading.
                if (this.statue.keepsShieldDuringMainHandAction() && age >= 10 && !this.statue.playerStaying() && this.statue.m_20096_() && now >= this.nextCharge && now >= this.nextAttack && this.distanceToTarget(target) >= 4.5 && this.distanceToTarget(target) <= 12.0) {
                    this.nextAttack = now + this.statue.combatTicks(40);
                    this.nextCharge = now + this.statue.combatTicks(160);
                    this.hitCommitted = false;
                    this.chargeDirection = Vec3.f_82478_;
                    this.previousChargePosition = this.statue.m_20182_();
                    this.statue.setState(StatueEntityState.CHARGE);
                    break;
                }
                // The guard ends after combatTicks(40) or when m_6117_ turns false. For a shield
                // bearer, finishAction then moves to SHIELD_RELEASE.
                if (age >= this.statue.combatTicks(40) || !this.statue.m_6117_()) {
                    this.finishAction(now);
                    break;
                }
                if (this.inMeleeRange(target)) {
                    this.statue.m_21573_().m_26573_();
                    break;
                }
                // While guarding, the statue closes in at the reduced speed 0.55.
                this.pursue(target, 0.55, now);
                break;
            }
            case CHARGE: {
                this.tickCharge(target, age, now);
                break;
            }
            case RANGED_CHARGE: {
                this.face(target);
                // The draw lasts combatTicks(20). After that the action always moves to
                // RANGED_RELEASE, even if no shot was fired because the target left range or
                // sight.
                if (age < this.statue.combatTicks(20)) break;
                if (!this.hitCommitted && this.statue.m_20270_(target) <= 16.0 && this.statue.m_142582_(target)) {
                    this.hitCommitted = true;
                    if (this.statue.phaseTwo()) {
                        this.statue.fireMeteor(target);
                        this.burstShots = 1;
                    } else {
                        this.statue.fireArrow(target);
                    }
                }
                // The cooldown is set here, so it counts from the release and not from when the
                // draw started.
                this.nextAttack = now + this.statue.combatTicks(40);
                this.statue.setState(StatueEntityState.RANGED_RELEASE);
                break;
            }
            case GOLEM_LIGHT_ATTACK: 
            case GOLEM_HEAVY_ATTACK: {
                this.face(target);
                // A heavy hit lands at 17 and the attack ends at 25; a light hit lands at 12 and
                // ends at 20, scaled by combatTicks.
                int hitTick = this.statue.state() == StatueEntityState.GOLEM_HEAVY_ATTACK ? this.statue.combatTicks(17) : this.statue.combatTicks(12);
                int endTick = this.statue.state() == StatueEntityState.GOLEM_HEAVY_ATTACK ? this.statue.combatTicks(25) : this.statue.combatTicks(20);
                if (!this.hitCommitted && age >= hitTick) {
                    this.hitCommitted = true;
                    if (this.inMeleeRange(target) && this.statue.m_142582_(target)) {
                        this.statue.m_6674_(InteractionHand.MAIN_HAND);
                        this.statue.m_7327_(target);
                    }
                }
                if (age < endTick) break;
                this.finishAction(now);
                break;
            }
            case GOLEM_SPIN: {
                this.tickGolemSpin(target, age, now);
                break;
            }
            case GOLEM_LASER: {
                this.tickGolemLaser(target, age, now);
                break;
            }
            case SHIELD_RELEASE: {
                if (age < this.statue.combatTicks(StatueCombatTuning.shieldReleaseTicks(this.statue.role()))) break;
                this.statue.setState(StatueEntityState.IDLE);
                break;
            }
            case RANGED_RELEASE: {
                // Phase-two burst: with burstShots at 1, a meteor fires at age 10 (count becomes
                // 2) and again at age 20 (count becomes 3), so three shots in all including the
                // first. These ages are not scaled by combatTicks, and no burst follows if the
                // first shot was never fired.
                if (this.statue.phaseTwo()) {
                    this.face(target);
                    if (this.burstShots > 0 && this.burstShots < 3 && age >= this.burstShots * 10) {
                        ++this.burstShots;
                        if (this.statue.m_142582_(target) && this.statue.m_20270_(target) <= 16.0) {
                            this.statue.fireMeteor(target);
                        }
                    }
                    if (age < 20 + this.statue.combatTicks(6)) break;
                    this.finishAction(now);
                    break;
                }
                // In phase one the release lasts only combatTicks(6).
                if (age < this.statue.combatTicks(6)) break;
                this.finishAction(now);
                break;
            }
            // Any other state with an actionTarget set cannot be advanced, so the action is
            // cancelled.
            default: {
                this.cancelAction();
            }
        }
    }

    /**
     * Runs a charge. It faces the target for a combatTicks(10) windup and then locks a horizontal
     * heading. Each tick it tests hits along the swept path before moving, and it stops after
     * combatTicks(30) more ticks, on the f_19862_ flag, or when the box one step ahead fails the
     * level checks.
     */
    private void tickCharge(LivingEntity target, int age, long now) {
        if (age < this.statue.combatTicks(10)) {
            this.face(target);
            return;
        }
        // The heading is locked only once per charge. If the target is almost directly above or
        // below, there is no usable heading and the charge ends.
        if (this.chargeDirection == Vec3.f_82478_) {
            Vec3 delta = target.m_20182_().m_82546_(this.statue.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (delta.m_82556_() < 1.0E-6) {
                this.finishAction(now);
                return;
            }
            // Example: a delta of (3,0,4) normalizes to (0.6,0,0.8); times 0.65 that gives
            // (0.39,0,0.52) per tick. Phase two multiplies the speed by 1.25.
            this.chargeDirection = delta.m_82541_().m_82490_(0.65 * (this.statue.phaseTwo() ? 1.25 : 1.0));
            this.previousChargePosition = this.statue.m_20182_();
        }
        boolean shield = this.statue.role() == StatueRole.SHIELD_GUARD;
        double padding = shield ? 1.25 : 0.85;
        // The statue's box is stretched back toward previousChargePosition and grown by padding
        // horizontally and 0.25 vertically. Shield guards use the wider padding of 1.25.
        AABB swept = this.statue.m_20191_().m_82369_(this.previousChargePosition.m_82546_(this.statue.m_20182_())).m_82377_(padding, 0.25, padding);
        if (shield) {
            for (LivingEntity enemy : this.statue.m_9236_().m_6443_(LivingEntity.class, swept, candidate -> this.statue.isValidCombatTarget(candidate) && !this.chargeHits.contains(candidate.m_20148_()))) {
                if (!this.chargeTouches(enemy, padding) || !this.statue.m_142582_(enemy)) continue;
                // The UUID is recorded before m_7327_, so an entity whose hit fails is still not
                // retried during this charge.
                this.chargeHits.add(enemy.m_20148_());
                if (!this.statue.m_7327_(enemy)) continue;
                // m_147240_ gets strength 0.8 and the negated charge heading, and only when
                // m_7327_ returned true.
                enemy.m_147240_(0.8, -this.chargeDirection.f_82479_, -this.chargeDirection.f_82481_);
            }
        } else if (!this.hitCommitted && this.chargeTouches(target, padding) && this.statue.m_142582_(target)) {
            this.hitCommitted = true;
            if (this.statue.m_7327_(target)) {
                target.m_147240_(0.8, -this.chargeDirection.f_82479_, -this.chargeDirection.f_82481_);
            }
        }
        // Updated before the move so the next tick's sweep covers exactly this tick's travel.
        this.previousChargePosition = this.statue.m_20182_();
        AABB next = this.statue.m_20191_().m_82383_(this.chargeDirection);
        // Every check must pass for the box shifted by one tick of movement: the level checks on
        // it plus the vertical bounds from m_141937_ and m_151558_.
        boolean safe = this.statue.m_9236_().m_46832_(BlockPos.m_274561_(next.f_82288_, next.f_82289_, next.f_82290_), BlockPos.m_274561_(next.f_82291_, next.f_82292_, next.f_82293_)) && this.statue.m_9236_().m_6857_().m_61935_(next) && this.statue.m_9236_().m_45756_(this.statue, next) && next.f_82289_ >= this.statue.m_9236_().m_141937_() && next.f_82292_ < this.statue.m_9236_().m_151558_();
        if (age >= this.statue.combatTicks(10) + this.statue.combatTicks(30) || this.statue.f_19862_ || !safe) {
            this.finishAction(now);
            return;
        }
        Vec3 motion = this.statue.m_20184_();
        // Only the horizontal components are replaced, so gravity and vertical motion carry on.
        this.statue.m_20334_(this.chargeDirection.f_82479_, motion.f_82480_, this.chargeDirection.f_82481_);
        this.statue.f_19812_ = true;
    }

    /**
     * Runs a spin. It faces the target until combatTicks(23), then damages nearby entities while
     * drifting toward the target. At combatTicks(93) it stops moving, and it ends at
     * combatTicks(140).
     */
    private void tickGolemSpin(LivingEntity target, int age, long now) {
        if (age < this.statue.combatTicks(23)) {
            this.face(target);
            return;
        }
        if (age >= this.statue.combatTicks(93)) {
            this.statue.m_20334_(0.0, this.statue.m_20184_().f_82480_, 0.0);
            if (age >= this.statue.combatTicks(140)) {
                this.finishAction(now);
            }
            return;
        }
        double radius = 2.6;
        AABB area = this.statue.m_20191_().m_82377_(radius, 0.25, radius);
        for (LivingEntity enemy : this.statue.m_9236_().m_6443_(LivingEntity.class, area, this.statue::isValidCombatTarget)) {
            AABB box = enemy.m_20191_();
            // Horizontal gap from the statue's position to the nearest point of the enemy box, 0
            // when the position lies inside the box. Example: box x from 3 to 3.6 with the statue
            // at x 0 gives dx = max(3, max(0, -3.6)) = 3.
            double dx = Math.max(box.f_82288_ - this.statue.m_20185_(), Math.max(0.0, this.statue.m_20185_() - box.f_82291_));
            double dz = Math.max(box.f_82290_ - this.statue.m_20189_(), Math.max(0.0, this.statue.m_20189_() - box.f_82293_));
            UUID id = enemy.m_20148_();
            // An entity is skipped when it is outside the 2.6 radius, still on its rehit delay,
            // new while 64 entities are already tracked, not visible, or when m_7327_ fails. Only
            // successful hits start the delay.
            if (dx * dx + dz * dz > radius * radius || now < this.spinNextHits.getOrDefault(id, Long.MIN_VALUE) || !this.spinNextHits.containsKey(id) && this.spinNextHits.size() >= 64 || !this.statue.m_142582_(enemy) || !this.statue.m_7327_(enemy)) continue;
            // The 10-tick rehit delay is in raw ticks and is not scaled by combatTicks.
            this.spinNextHits.put(id, now + 10L);
            enemy.m_147240_(0.35, this.statue.m_20185_() - enemy.m_20185_(), this.statue.m_20189_() - enemy.m_20189_());
        }
        // The spin heading is chosen once, at 0.25 per tick (0.3125 in phase two). A stay order or
        // a target directly overhead cancels movement for the whole spin.
        if (this.chargeDirection == Vec3.f_82478_ && !this.spinMovementStopped) {
            Vec3 delta = target.m_20182_().m_82546_(this.statue.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (this.statue.playerStaying() || delta.m_82556_() < 1.0E-6) {
                this.spinMovementStopped = true;
            } else {
                this.chargeDirection = delta.m_82541_().m_82490_(0.25 * (this.statue.phaseTwo() ? 1.25 : 1.0));
            }
        }
        if (!this.spinMovementStopped) {
            AABB next = this.statue.m_20191_().m_82383_(this.chargeDirection);
            boolean safe = this.statue.m_9236_().m_46832_(BlockPos.m_274561_(next.f_82288_, next.f_82289_, next.f_82290_), BlockPos.m_274561_(next.f_82291_, next.f_82292_, next.f_82293_)) && this.statue.m_9236_().m_6857_().m_61935_(next) && this.statue.m_9236_().m_45756_(this.statue, next) && next.f_82289_ >= this.statue.m_9236_().m_141937_() && next.f_82292_ < this.statue.m_9236_().m_151558_();
            Vec3 delta = target.m_20182_().m_82546_(this.statue.m_20182_());
            // Movement stops for good once the target is within 2.15 blocks horizontally (2.15
            // squared is 4.6225), once it lies behind the heading (dot product at or below 0), on
            // the f_19862_ flag, on a stay order, or when the box ahead fails the level checks.
            this.spinMovementStopped = this.statue.playerStaying() || delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ <= 4.6225 || delta.f_82479_ * this.chargeDirection.f_82479_ + delta.f_82481_ * this.chargeDirection.f_82481_ <= 0.0 || this.statue.f_19862_ || !safe;
        }
        Vec3 motion = this.statue.m_20184_();
        this.statue.m_20334_(this.spinMovementStopped ? 0.0 : this.chargeDirection.f_82479_, motion.f_82480_, this.spinMovementStopped ? 0.0 : this.chargeDirection.f_82481_);
        this.statue.f_19812_ = true;
    }

    /**
     * Runs a laser. The beam follows the target every tick until activeEnd. It pulses damage every
     * 5 ticks from activeStart, which with combatTicks returning its argument is ages 70, 75, up
     * to 145: 16 pulses. The action ends at combatTicks(170).
     */
    private void tickGolemLaser(LivingEntity target, int age, long now) {
        this.face(target);
        int activeStart = this.statue.combatTicks(70);
        int activeEnd = this.statue.combatTicks(150);
        if (age < activeEnd) {
            this.laserStart = this.statue.laserOrigin();
            this.laserEnd = this.computeLaserEnd(target, this.laserStart);
            this.statue.updateGolemLaserGeometry(this.laserStart, this.laserEnd);
        }
        // The modulo uses raw ticks, so pulses stay 5 ticks apart even when combatTicks scales the
        // window.
        if (age >= activeStart && age < activeEnd && (age - activeStart) % 5 == 0 && this.laserPulseAge != age) {
            this.laserPulseAge = age;
            double damage = this.statue.phaseTwo() ? (double)StatueCombatTuning.configuredGolemLaserPhaseTwoDamage() : StatueCombatTuning.configuredGolemLaserPhaseOneDamage();
            // A beam of near-zero length, clipped right at the origin, does no damage that pulse.
            double length = this.laserStart.m_82554_(this.laserEnd);
            if (length > 1.0E-5) {
                AABB bounds = new AABB(this.laserStart, this.laserEnd).m_82400_(0.35);
                for (LivingEntity enemy : this.statue.m_9236_().m_6443_(LivingEntity.class, bounds, this.statue::isValidCombatTarget)) {
                    // Entities whose box is inside the 0.35-grown bounds but whose entry point
                    // along the beam is farther than the beam's length are not hit.
                    if (SageBeamGeometry.entryDistance(this.laserStart, this.laserEnd, enemy.m_20191_(), 0.35) > length + 1.0E-6) continue;
                    this.statue.doGolemDamage(enemy, damage);
                }
            }
        }
        if (age >= this.statue.combatTicks(170)) {
            this.finishAction(now);
        }
    }

    /**
     * Aims at the center of the target's box and falls back to m_20154_ when the target sits on
     * the origin. The beam is 24 blocks long and is cut short at the first block collider; fluids
     * are ignored.
     */
    private Vec3 computeLaserEnd(LivingEntity target, Vec3 start) {
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(start);
        if (aim.m_82556_() < 1.0E-6) {
            aim = this.statue.m_20154_();
        }
        Vec3 requested = start.m_82549_(aim.m_82541_().m_82490_(24.0));
        BlockHitResult block = this.statue.m_9236_().m_45547_(new ClipContext(start, requested, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.statue));
        return block.m_6662_() == HitResult.Type.MISS ? requested : block.m_82450_();
    }

    /**
     * Grows the target box by half the statue's size plus padding, then tests the statue's center
     * at this tick and the last, and the segment between them. This catches a charge that passes
     * through the target within one tick. Example: a statue 1 wide with padding 0.85 grows the
     * target by 1.35 on each x side.
     */
    private boolean chargeTouches(LivingEntity target, double padding) {
        AABB body = this.statue.m_20191_();
        Vec3 center = body.m_82399_();
        Vec3 previousCenter = center.m_82549_(this.previousChargePosition.m_82546_(this.statue.m_20182_()));
        AABB contact = target.m_20191_().m_82377_(body.m_82362_() / 2.0 + padding, body.m_82376_() / 2.0 + 0.25, body.m_82385_() / 2.0 + padding);
        return contact.m_82390_(center) || contact.m_82390_(previousCenter) || contact.m_82371_(previousCenter, center).isPresent();
    }

    private boolean inMeleeRange(LivingEntity target) {
        // Compares squared distances to avoid a square root. An attackRange of 3 means within 9
        // squared distance.
        return this.statue.m_20280_(target) <= this.statue.roleDefinition().attackRange() * this.statue.roleDefinition().attackRange();
    }

    private double distanceToTarget(LivingEntity target) {
        return this.statue.m_20270_(target);
    }

    private void face(LivingEntity target) {
        this.statue.m_21563_().m_24960_(target, 30.0f, 30.0f);
        this.statue.m_21391_(target, 30.0f, 30.0f);
    }

    /**
     * Moves toward the target unless there is a stay order or player command. It requests paths at
     * most every 10 ticks and only on a ServerLevel. A running path is kept while the target stays
     * near where it was when the path was made, and only its speed is updated.
     */
    private void pursue(LivingEntity target, double speed, long now) {
        Path path;
        if (this.statue.playerStaying() || this.statue.playerCommanded()) {
            this.statue.m_21573_().m_26573_();
            return;
        }
        if (now < this.nextNavigation || !(this.statue.m_9236_() instanceof ServerLevel)) {
            return;
        }
        this.nextNavigation = now + 10L;
        PathNavigation navigation = this.statue.m_21573_();
        if (!navigation.m_26571_() && !navigation.m_26577_() && this.navigationTarget != null && this.navigationTarget.m_82557_(target.m_20182_()) < 4.0) {
            navigation.m_26517_(speed);
            return;
        }
        path = navigation.m_6570_(target, 1);
        // A path is rejected when it is null, has fewer than 2 nodes, has its m_77395_ node within
        // 1 of the statue, or is refused by m_26536_. Each rejection extends the backoff.
        if (path == null || path.m_77398_() < 2 || path.m_77395_().m_77288_().m_203193_(this.statue.m_20182_()) < 1.0 || !navigation.m_26536_(path, speed)) {
            this.navigationFailed(now);
            return;
        }
        this.navigationFailures = 0;
        this.navigationTarget = target.m_20182_();
    }

    private void navigationFailed(long now) {
        // Backoff after failures 0, 1 and 2 or more is 20, 40 and 80 ticks (20 shifted left by 0,
        // 1, 2). The inner min stops the shift from growing, so the outer cap of 80 is already
        // reached.
        this.nextNavigation = now + Math.min(80, 20 << Math.min(2, this.navigationFailures++));
    }

    /**
     * True while target is the blocked task. Also true for a statue owned by a SageEntity when the
     * target is more than 96 blocks from the owner (96 squared is 9216).
     */
    boolean suppresses(LivingEntity target) {
        if (this.blockedTask != null && this.blockedTask.equals(target.m_20148_()) && this.statue.m_9236_().m_46467_() < this.blockedUntil) {
            return true;
        }
        return this.statue.isOwnerBoundEntityType() && this.statue.getTrueOwner() instanceof SageEntity owner && owner.m_20280_(target) > 9216.0;
    }

    /**
     * Chooses taskTarget and returns whether one exists. Unbound and player-owned statues follow
     * their own valid target. A sage-owned statue follows the sage's objective only during its
     * combat phase, and any other owner clears the task.
     */
    boolean refreshTask() {
        if (!this.statue.isOwnerBoundEntityType() || !this.statue.combatAvailable() || this.statue.playerCommanded()) {
            this.changeTask(null);
            return false;
        }
        if (this.statue.spawnProfile() == StatueSpawnProfile.UNBOUND) {
            LivingEntity requested = this.statue.isValidCombatTarget(this.statue.m_5448_()) ? this.statue.m_5448_() : null;
            this.changeTask(requested);
            if (this.taskTarget != null) {
                this.statue.m_6710_(this.taskTarget);
            }
            return this.taskTarget != null;
        }
        if (!(this.statue.getTrueOwner() instanceof Player)) {
            if (this.statue.getTrueOwner() instanceof SageEntity owner && owner.isCombatPhase()) {
                LivingEntity requested = owner.statueCombatObjective();
                if (!this.statue.isValidCombatTarget(requested)) {
                    // If the objective is invalid, a current task that is valid and not an
                    // AbstractObsidianMonolith is kept. Otherwise the statue's own target is used,
                    // and a monolith there is cleared instead.
                    if (!(this.taskTarget instanceof AbstractObsidianMonolith) && this.statue.isValidCombatTarget(this.taskTarget)) {
                        requested = this.taskTarget;
                    } else {
                        requested = this.statue.m_5448_();
                        if (requested instanceof AbstractObsidianMonolith) {
                            this.statue.m_6710_(null);
                            requested = null;
                        }
                    }
                }
                if (!this.statue.isValidCombatTarget(requested)) {
                    requested = null;
                }
                this.changeTask(requested);
                if (this.taskTarget != null) {
                    this.statue.m_6710_(this.taskTarget);
                }
                return this.taskTarget != null;
            }
            this.changeTask(null);
            return false;
        }
        LivingEntity requested = this.statue.isValidCombatTarget(this.statue.m_5448_()) ? this.statue.m_5448_() : null;
        this.changeTask(requested);
        if (this.taskTarget != null) {
            this.statue.m_6710_(this.taskTarget);
        }
        return this.taskTarget != null;
    }

    /**
     * Does nothing when the task is unchanged. Switching away from a running action's target ends
     * that action and stamps taskChangedAt. Every switch resets navigation and restarts the
     * progress baseline at the current distance.
     */
    private void changeTask(@Nullable LivingEntity requested) {
        if (requested != this.taskTarget) {
            if (this.actionTarget != null && this.actionTarget != requested) {
                this.finishAction(this.statue.m_9236_().m_46467_());
                this.taskChangedAt = this.statue.m_9236_().m_46467_();
            }
            this.taskTarget = requested;
            if (requested == null) {
                this.statue.m_6710_(null);
            }
            this.statue.m_21573_().m_26573_();
            this.navigationTarget = null;
            this.navigationFailures = 0;
            this.nextNavigation = 0L;
            this.observedPath = null;
            this.lastProgressAt = this.statue.m_9236_().m_46467_();
            this.bestDistance = requested == null ? Double.POSITIVE_INFINITY : (double)this.statue.m_20270_(requested);
        }
    }

    /**
     * Returns false when the task was dropped or blocked. Progress is counted when a golem action
     * against the task is within its duration limit, when the distance improves by more than 0.5,
     * or when the watched path reaches a later node.
     */
    private boolean observeProgress(long now) {
        if (this.taskTarget == null) {
            return true;
        }
        if (!this.statue.isValidCombatTarget(this.taskTarget)) {
            this.changeTask(null);
            return false;
        }
        // Only golem actions count as progress. The limits match their end ticks and are scaled
        // through combatTicks at the comparison.
        int actionLimit = 0;
        switch (this.statue.state()) {
            case GOLEM_LIGHT_ATTACK: {
                actionLimit = 20;
                break;
            }
            case GOLEM_HEAVY_ATTACK: {
                actionLimit = 25;
                break;
            }
            case GOLEM_SPIN: {
                actionLimit = 140;
                break;
            }
            case GOLEM_LASER: {
                actionLimit = 170;
            }
        }
        if (this.actionTarget == this.taskTarget && actionLimit > 0 && this.statue.actionAgeTicks() <= this.statue.combatTicks(actionLimit)) {
            this.lastProgressAt = now;
        }
        double distance = this.statue.m_20270_(this.taskTarget);
        Path path = this.statue.m_21573_().m_26570_();
        // Example: with bestDistance 10, a distance of 9.4 counts as progress and becomes the new
        // best; 9.6 does not.
        if (distance < this.bestDistance - 0.5) {
            this.bestDistance = distance;
            this.lastProgressAt = now;
        }
        // A new or cleared path only resets the node baseline and does not count as progress.
        if (path != this.observedPath) {
            this.observedPath = path;
            this.observedNode = path == null ? 0 : path.m_77399_();
        } else if (path != null && path.m_77399_() > this.observedNode) {
            this.observedNode = path.m_77399_();
            this.lastProgressAt = now;
        }
        // After 100 ticks without progress the target is blocked for 80 ticks. The action ends,
        // the task is dropped, and the stamp makes m_8037_ skip the rest of this tick.
        if (now - this.lastProgressAt >= 100L) {
            this.blockedTask = this.taskTarget.m_20148_();
            this.blockedUntil = now + 80L;
            this.finishAction(now);
            this.changeTask(null);
            this.taskChangedAt = now;
            return false;
        }
        return true;
    }

    /**
     * Mounted combat keeps the task without the progress check.
     */
    boolean protectsPursuit(long now) {
        return this.refreshTask() && (this.statue.usesMountedCombat() || this.observeProgress(now));
    }

    /**
     * Counts as progress while the running action targets the current task, holding off a block.
     */
    void engagementProgress() {
        if (this.actionTarget == this.taskTarget && this.taskTarget != null && this.statue.isValidCombatTarget(this.taskTarget)) {
            this.lastProgressAt = this.statue.m_9236_().m_46467_();
        }
    }

    /**
     * Clears the task along with the block list and the navigation backoff state, unlike
     * changeTask(null), which keeps blockedTask.
     */
    void resetTask() {
        this.changeTask(null);
        this.taskTarget = null;
        this.blockedTask = null;
        this.blockedUntil = 0L;
        this.taskChangedAt = Long.MIN_VALUE;
        this.observedPath = null;
        this.navigationTarget = null;
        this.navigationFailures = 0;
        this.nextNavigation = 0L;
    }

    /**
     * A shield bearer leaving BLOCKING, or leaving a shield-kept melee or charge while m_6117_ is
     * still true, goes to SHIELD_RELEASE. Any other action sets nextAttack at least one tick ahead
     * so nothing restarts this tick, then cancels.
     */
    private void finishAction(long now) {
        if (this.statue.state() == StatueEntityState.BLOCKING && this.statue.isShieldBearer()) {
            this.enterShieldRelease(now);
            return;
        }
        if (this.statue.m_6117_() && this.statue.isShieldBearer() && this.statue.keepsShieldDuringMainHandAction() && (this.statue.state() == StatueEntityState.MELEE_ATTACK || this.statue.state() == StatueEntityState.CHARGE)) {
            this.enterShieldRelease(now);
            return;
        }
        this.nextAttack = Math.max(this.nextAttack, now + 1L);
        this.cancelAction();
    }

    /**
     * Clears the action like cancelAction but sets SHIELD_RELEASE instead of IDLE. It leaves
     * nextAttack and the laser fields as they are and holds the next guard off until at least the
     * next tick.
     */
    private void enterShieldRelease(long now) {
        this.statue.m_5810_();
        this.actionTarget = null;
        this.hitCommitted = false;
        this.burstShots = 0;
        this.chargeHits.clear();
        this.spinNextHits.clear();
        this.chargeDirection = Vec3.f_82478_;
        this.spinMovementStopped = false;
        this.nextGuard = Math.max(this.nextGuard, now + 1L);
        this.statue.setState(StatueEntityState.SHIELD_RELEASE);
    }

    /**
     * A golem that had an action running waits at least combatTicks(20) before its next one. The
     * horizontal velocity set by charge or spin is zeroed so the statue does not keep sliding. The
     * state returns to IDLE only from isCombatAction states or BLOCKING.
     */
    void cancelAction() {
        if (this.actionTarget != null && this.statue.role() == StatueRole.GOLEM) {
            this.nextAttack = Math.max(this.nextAttack, this.statue.m_9236_().m_46467_() + this.statue.combatTicks(20));
        }
        if (this.statue.state() == StatueEntityState.CHARGE || this.statue.state() == StatueEntityState.GOLEM_SPIN) {
            Vec3 motion = this.statue.m_20184_();
            this.statue.m_20334_(0.0, motion.f_82480_, 0.0);
        }
        this.statue.m_5810_();
        this.actionTarget = null;
        this.hitCommitted = false;
        this.burstShots = 0;
        this.chargeHits.clear();
        this.spinNextHits.clear();
        this.chargeDirection = Vec3.f_82478_;
        this.spinMovementStopped = false;
        this.laserEnd = Vec3.f_82478_;
        this.laserStart = Vec3.f_82478_;
        this.laserPulseAge = -1;
        this.statue.clearGolemLaserProjection();
        if (this.statue.state().isCombatAction() || this.statue.state() == StatueEntityState.BLOCKING) {
            this.statue.setState(StatueEntityState.IDLE);
        }
    }

    void disableShield() {
        // Holds off guarding for 300 raw ticks, then ends the current action.
        this.nextGuard = this.statue.m_9236_().m_46467_() + 300L;
        this.finishAction(this.statue.m_9236_().m_46467_());
    }

    /**
     * Only cooldowns are stored, as absolute world times under format version 1. The running
     * action and the task are not saved.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128356_("Attack", this.nextAttack);
        tag.m_128356_("Charge", this.nextCharge);
        tag.m_128356_("Guard", this.nextGuard);
        tag.m_128356_("GolemLight", this.nextGolemLight);
        tag.m_128356_("GolemHeavy", this.nextGolemHeavy);
        tag.m_128356_("GolemSpin", this.nextGolemSpin);
        tag.m_128356_("GolemLaser", this.nextGolemLaser);
        return tag;
    }

    /**
     * A loaded statue starts with no action or task, and AWAKENING becomes IDLE. All cooldowns
     * start at 0, so a tag that is not version 1 leaves every action ready at once.
     */
    void load(CompoundTag tag) {
        this.cancelAction();
        this.resetTask();
        if (this.statue.state() == StatueEntityState.AWAKENING) {
            this.statue.setState(StatueEntityState.IDLE);
        }
        this.nextAttack = 0L;
        this.nextCharge = 0L;
        this.nextGuard = 0L;
        this.nextGolemLight = 0L;
        this.nextGolemHeavy = 0L;
        this.nextGolemSpin = 0L;
        this.nextGolemLaser = 0L;
        if (tag.m_128451_("Version") == 1) {
            this.nextAttack = this.readCooldown(tag, "Attack");
            this.nextCharge = this.readCooldown(tag, "Charge");
            this.nextGuard = this.readCooldown(tag, "Guard");
            this.nextGolemLight = this.readCooldown(tag, "GolemLight");
            this.nextGolemHeavy = this.readCooldown(tag, "GolemHeavy");
            this.nextGolemSpin = this.readCooldown(tag, "GolemSpin");
            this.nextGolemLaser = this.readCooldown(tag, "GolemLaser");
        }
        this.statue.m_20256_(Vec3.f_82478_);
    }

    /**
     * Clamps a stored time to the range from now to now plus 300. Example: with now at 5000, a
     * stored 9000 becomes 5300 and a stored 100 becomes 5000.
     */
    private long readCooldown(CompoundTag tag, String key) {
        long now = this.statue.m_9236_().m_46467_();
        return Math.max(now, Math.min(now + 300L, tag.m_128454_(key)));
    }
}
