/*
 * Runs a cavalry unit's fight against its combat target. Each update picks one of these: following
 * a distant owner, riding a post-charge turning arc, a shield bash against a crowd, close thrusts
 * behind a raised shield, a straight lance charge, a lance throw, or pathing toward the target.
 * Once an action begins, actionTarget is set and later updates go only to tickAction until
 * finish() clears it, so the rider's state and the per-action hit set belong to that one action.
 * Movement acts on the body from playerMovementBody(), steered directly by heading rather than by
 * paths during actions and turns. Cooldowns are kept as absolute level times and saved as
 * remaining ticks capped at 140.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SageCavalryMountedCombatGoal extends Goal {
    /**
     * hits holds the UUIDs already struck in the current action, so a thrust or charge damages
     * each entity at most once; begin and finish clear it. A non-null actionTarget means an action
     * is in progress.
     */
    private final SageCavalryEntity rider; private final Set<UUID> hits = new HashSet<>(); private LivingEntity actionTarget;
    /**
     * heading is the charge direction, previous the body position at the last charge sweep, and
     * exit the point beyond the target where the charge stops.
     */
    private Vec3 heading = Vec3.f_82478_, previous = Vec3.f_82478_, exit = Vec3.f_82478_;
    /**
     * The next* fields are level times before which that action may not start again. released
     * records that a timed release (stomp or throw) already fired. chargeStopped freezes a charge
     * after a blocked lane or after passing the exit.
     */
    private long nextCharge, nextThrow, nextThrust, nextStomp, nextNavigation, turnUntil; private boolean running, released, chargeStopped;
    /**
     * side is +1 or -1, picks the arc and orbit direction, and flips on each turn. exchanges
     * counts finished mounted thrusts toward a turn. turnLeg indexes arc waypoints 1 to 4.
     */
    private int side = 1, exchanges, turnLeg; private Vec3 turnOrigin = Vec3.f_82478_, turnForward = Vec3.f_82478_;
    SageCavalryMountedCombatGoal(SageCavalryEntity rider) { this.rider = rider; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    private Mob body() { return rider.playerMovementBody(); }
    /**
     * Combat runs only while every gate holds, including the moving body being alive, which
     * matters when horse and rider are separate entities.
     */
    private boolean available() { return rider.combatAvailable() && !rider.m_21525_() && !rider.playerCommanded() && !rider.playerGuardReturning() && (rider.isDismounted() || rider.usesMountedCombat()) && body().m_6084_() && !body().m_21525_(); }
    /**
     * 144 is a squared distance, so the owner is followed only when more than 12 blocks away, on
     * the same level, and the rider is mounted, not player-controlled and not marked.
     */
    private boolean followOwner() { LivingEntity owner = rider.getTrueOwner(); return !rider.isDismounted() && !rider.hasPlayerController() && !CoreGuards.marked(rider) && owner != null && owner.m_6084_() && owner.m_9236_() == rider.m_9236_() && rider.m_20280_(owner) > 144D; }
    public boolean m_8036_() { return available() && (rider.isValidCombatTarget(rider.m_5448_()) || followOwner()); }
    /**
     * Continuing also holds while an action or a timed turn is in progress, so a charge runs to
     * its end even after its target becomes invalid.
     */
    public boolean m_8045_() { return available() && (m_8036_() || actionTarget != null || turnUntil > rider.m_9236_().m_46467_()); }
    public boolean m_183429_() { return true; }
    public void m_8056_() { running = true; nextNavigation = 0L; rider.m_21561_(true); }
    public void m_8041_() {
        // The running flag makes repeated stops harmless. The state is reset only from combat
        // actions or BLOCKING, so other states set elsewhere survive.
        if (!running) return;
        running = false; stopBody(); hits.clear(); actionTarget = null; exit = previous = heading = Vec3.f_82478_;
        turnUntil = 0L; rider.m_5810_(); rider.m_21561_(false);
        if (rider.state().isCombatAction() || rider.state() == StatueEntityState.BLOCKING) rider.setState(StatueEntityState.IDLE);
    }
    void stopIfUnavailable() { if (!available()) m_8041_(); }
    CompoundTag saveCooldowns() {
        CompoundTag tag = new CompoundTag(); long now = rider.m_9236_().m_46467_();
        tag.m_128405_("Charge", remaining(nextCharge, now)); tag.m_128405_("Throw", remaining(nextThrow, now));
        tag.m_128405_("Thrust", remaining(nextThrust, now)); tag.m_128405_("Stomp", remaining(nextStomp, now)); return tag;
    }
    /**
     * Stops first so no stale action survives a load, then clamps each value to 0..140. A stored
     * 200 becomes 140 and a negative value becomes 0.
     */
    void loadCooldowns(CompoundTag tag) {
        m_8041_(); long now = rider.m_9236_().m_46467_();
        nextCharge = now + Math.max(0, Math.min(140, tag.m_128451_("Charge"))); nextThrow = now + Math.max(0, Math.min(140, tag.m_128451_("Throw")));
        nextThrust = now + Math.max(0, Math.min(140, tag.m_128451_("Thrust"))); nextStomp = now + Math.max(0, Math.min(140, tag.m_128451_("Stomp")));
    }
    /**
     * Example: end 1050 and now 1000 give 50, and an already expired cooldown gives 0.
     */
    private static int remaining(long end, long now) { return (int) Math.max(0L, Math.min(140L, end - now)); }
    /**
     * True only during an active, unstopped charge inside the hit window reported by
     * CavalryActions.chargeHit.
     */
    boolean passesThroughLiving() { return running && available() && !chargeStopped && rider.state() == StatueEntityState.CHARGE && CavalryActions.chargeHit(rider.actionAgeTicks()); }
    public void m_8037_() {
        if (!available()) { m_8041_(); return; }
        if (!running) m_8056_();
        long now = rider.m_9236_().m_46467_();
        // An action in progress takes the whole update; no new choice is made until finish()
        // clears actionTarget.
        if (actionTarget != null) { tickAction(now); return; }
        LivingEntity target = rider.m_5448_();
        if (!rider.isValidCombatTarget(target)) {
            // Repaths to the owner at most every 10 ticks; without a target and without owner
            // following, the body is halted.
            if (followOwner() && now >= nextNavigation) { nextNavigation = now + 10L; body().m_21573_().m_5624_(rider.getTrueOwner(), 1.1); }
            else if (!followOwner()) stopBody(); return;
        }
        double distance = body().m_20182_().m_82554_(target.m_20182_());
        Vec3 desired = SageCavalryPassGeometry.flatDirection(body().m_20182_(), target.m_20182_());
        face(target, desired); boolean visible = rider.m_142582_(target);
        // The turn follows arc waypoints of radius 5. A leg advances once the body is within
        // squared distance 2 of its point, and the turn ends after leg 4 or when the next 2 blocks
        // are not clear.
        if (turnUntil > now && !rider.playerStaying()) {
            Vec3 point = SageCavalryPassGeometry.arcPoint(turnOrigin, turnForward, side, 5D, turnLeg);
            if (body().m_20182_().m_82557_(point) < 2D) {
                if (++turnLeg > 4) { turnUntil = 0L; stopBody(); return; }
                point = SageCavalryPassGeometry.arcPoint(turnOrigin, turnForward, side, 5D, turnLeg);
            }
            Vec3 turn = SageCavalryPassGeometry.flatDirection(body().m_20182_(), point);
            if (clearLane(body().m_20182_(), body().m_20182_().m_82549_(turn.m_82490_(2D)))) drive(turn, 0.4D);
            else { turnUntil = 0L; stopBody(); } return;
        }
        // A mounted bash needs at least two valid targets packed around the body and the target
        // within 3 blocks, with a 140-tick cooldown.
        if (!rider.isDismounted() && now >= nextStomp && distance < 3D && crowded()) { begin(StatueEntityState.SHIELD_BASH, target); nextStomp = now + 140L; return; }
        // 4.2 blocks matches the 17.64 squared reach used by the thrust. The shield is raised
        // before any thrust, and a thrust follows only once the use counter reaches 16 or no item
        // is in use. Cooldowns are 32 ticks on foot and 26 mounted.
        if (visible && distance <= 4.2D) {
            stopBody(); face(target, desired);
            if (rider.canRaiseCavalryShield() && !rider.m_6117_()) { rider.m_6672_(InteractionHand.OFF_HAND); rider.setState(StatueEntityState.BLOCKING); return; }
            if (!rider.m_6117_() || rider.m_21252_() >= 16) {
                if (now >= nextThrust) { begin(StatueEntityState.MELEE_ATTACK, target); nextThrust = now + (rider.isDismounted() ? 32 : 26); }
            } return;
        }
        Vec3 candidateExit = SageCavalryPassGeometry.exitPoint(target.m_20182_(), desired, target.m_20191_(), 5D);
        // A charge needs a mounted, visible target 6 to 20 blocks away and within 2.5 blocks in
        // height. The body must face within 55 degrees of it, and the lane must be clear all the
        // way to an exit point 5 past the target. Cooldown is 100 ticks.
        if (!rider.isDismounted() && !rider.playerStaying() && visible && distance >= 6D && distance <= 20D && now >= nextCharge && body().m_20096_() && Math.abs(target.m_20186_() - body().m_20186_()) < 2.5D
            && SageCavalryPassGeometry.angle(SageCavalryPassGeometry.forward(body().m_146908_()), desired) < 55D && clearLane(body().m_20182_(), candidateExit)) {
            begin(StatueEntityState.CHARGE, target); heading = desired; exit = candidateExit; previous = body().m_20182_(); nextCharge = now + 100L; return;
        }
        // The throw covers 12 to 26 blocks, so targets between 6 and 12 that cannot be charged are
        // simply approached.
        if (visible && distance >= 12D && distance <= 26D && now >= nextThrow && CavalryActions.canThrow(rider.isDismounted())) { begin(StatueEntityState.RANGED_CHARGE, target); nextThrow = now + 140L; return; }
        // Fallback: shield up within 8 blocks, state mirrors whether the shield is in use, and the
        // path is refreshed every 10 ticks, slower (0.7) behind the shield.
        if (rider.canRaiseCavalryShield() && distance <= 8D && visible && !rider.m_6117_()) rider.m_6672_(InteractionHand.OFF_HAND);
        if (rider.m_6117_()) rider.setState(StatueEntityState.BLOCKING); else rider.setState(StatueEntityState.IDLE);
        if (rider.playerStaying()) stopBody();
        else if (now >= nextNavigation) { nextNavigation = now + 10L; body().m_21573_().m_5624_(target, rider.m_6117_() ? 0.7D : 1.15D); }
    }
    private void begin(StatueEntityState state, LivingEntity target) {
        // A throw only cancels the path and leaves the body's current motion, while other actions
        // halt the body. hits and released reset for the new action.
        if (state == StatueEntityState.RANGED_CHARGE) body().m_21573_().m_26573_(); else stopBody(); hits.clear(); actionTarget = target; released = chargeStopped = false;
        if (state != StatueEntityState.MELEE_ATTACK) rider.m_5810_(); rider.setState(state);
    }
    private void tickAction(long now) {
        StatueEntityState state = rider.state(); int age = rider.actionAgeTicks();
        // An invalid target ends the action, except a charge, which runs its full length, and a
        // throw after the lance was released.
        if (!rider.isValidCombatTarget(actionTarget) && state != StatueEntityState.CHARGE && (state != StatueEntityState.RANGED_CHARGE || !released)) { finish(); return; }
        switch (state) {
            case MELEE_ATTACK -> {
                face(actionTarget, SageCavalryPassGeometry.flatDirection(body().m_20182_(), actionTarget.m_20182_()));
                // Damage lands once per target (hits.add is false for repeats), only inside the
                // thrust window, within 4.2 blocks and in sight.
                if (CavalryActions.thrustHit(rider.isDismounted(), age) && body().m_20280_(actionTarget) <= 17.64D && rider.m_142582_(actionTarget) && hits.add(actionTarget.m_20148_())) rider.m_7327_(actionTarget);
                if (age >= (rider.isDismounted() ? 20 : 20)) finish();
            }
            // The stomp fires once at age 35, and the action ends at 40.
            case SHIELD_BASH -> { if (age >= 35 && !released) { released = true; stomp(); } if (age >= 40) finish(); }
            // The unit keeps its distance while aiming. Beyond 22 blocks it closes in, under 12 it
            // backs off, and between them it orbits sideways. For toTarget (1,0,0) the orbit is
            // (0,0,1) times side. The look argument keeps the body facing the target. The throw
            // fires at age 28 and the action ends at 43.
            case RANGED_CHARGE -> {
                if (rider.playerStaying()) { finish(); return; }
                if (rider.isValidCombatTarget(actionTarget)) {
                    Vec3 toTarget = SageCavalryPassGeometry.flatDirection(body().m_20182_(), actionTarget.m_20182_());
                    double d = body().m_20182_().m_82554_(actionTarget.m_20182_());
                    Vec3 v; if (toTarget.m_82556_() < 1.0E-8D) v = Vec3.f_82478_; else if (d > 22D) v = toTarget;
                    else if (d < 12D) v = toTarget.m_82490_(-1D);
                    else { Vec3 orbit = new Vec3(-toTarget.f_82481_, 0D, toTarget.f_82479_).m_82490_(side); v = orbit.m_82556_() < 1.0E-8D ? toTarget : orbit.m_82541_(); }
                    drive(v, 0.12D, toTarget);
                    rider.m_21563_().m_24960_(actionTarget, 16F, 12F);
                }
                if (age >= 28 && !released) {
                    released = true;
                    if (rider.isValidCombatTarget(actionTarget) && rider.m_142582_(actionTarget)) rider.throwLance(actionTarget);
                }
                if (age >= 43) finish();
            }
            case CHARGE -> {
                if (rider.playerStaying()) { finish(); return; }
                // For the first 20 ticks the heading keeps tracking the target while drive at
                // speed 0 only turns the body; after that the heading is locked.
                if (age < 20 && rider.isValidCombatTarget(actionTarget)) heading = SageCavalryPassGeometry.flatDirection(body().m_20182_(), actionTarget.m_20182_());
                if (CavalryActions.chargeHit(age) && !chargeStopped) {
                    Vec3 current = body().m_20182_();
                    // The collision flag or a blocked lane 1.5 blocks ahead stops the charge for
                    // good through chargeStopped.
                    if (body().f_19862_ || !clearLane(current, current.m_82549_(heading.m_82490_(1.5D)))) {
                        chargeStopped = true;
                        stopBody();
                    } else {
                        hitAlong(previous, current); previous = current;
                        // A non-negative dot product of (current - exit) with heading means the
                        // body has reached or passed the plane through the exit point.
                        if (current.m_82546_(exit).m_82526_(heading) >= 0D) {
                            chargeStopped = true;
                            stopBody();
                        } else {
                            // Speed 0.78, or 0.858 in phase two.
                            drive(heading, 0.78D * (rider.phaseTwo() ? 1.1D : 1D));
                        }
                    }
                }
                else if (age < 20) drive(heading, 0D); else stopBody();
                // After age 70 the charge ends and a turning arc starts, so the unit wheels around
                // instead of stopping.
                if (age >= 70) { finish(); beginTurn(now); }
            }
            default -> finish();
        }
    }
    private void finish() {
        boolean melee = rider.state() == StatueEntityState.MELEE_ATTACK;
        boolean ranged = rider.state() == StatueEntityState.RANGED_CHARGE;
        // A finished throw keeps the body moving, and the state falls back to BLOCKING if the
        // shield is still in use.
        if (!ranged) stopBody(); hits.clear(); actionTarget = null;
        rider.setState(rider.m_6117_() ? StatueEntityState.BLOCKING : StatueEntityState.IDLE);
        // After every third finished mounted thrust, a turn starts if the first waypoint on the
        // -side arc is clear. beginTurn flips side, so the turn runs on the side that was checked.
        if (melee && !rider.isDismounted() && !rider.playerStaying() && ++exchanges >= 3) {
            exchanges = 0; Vec3 forward = SageCavalryPassGeometry.forward(body().m_146908_());
            Vec3 point = SageCavalryPassGeometry.arcPoint(body().m_20182_(), forward, -side, 5D, 1);
            if (clearLane(body().m_20182_(), point)) beginTurn(rider.m_9236_().m_46467_());
        }
    }
    private void beginTurn(long now) {
        // The turn lasts up to 120 ticks from its own origin and facing, captured here.
        rider.m_5810_(); rider.setState(StatueEntityState.IDLE); turnOrigin = body().m_20182_(); turnForward = SageCavalryPassGeometry.forward(body().m_146908_());
        turnLeg = 1; turnUntil = now + 120L; side = -side;
    }
    /**
     * Crowded means at least two valid targets in the body box grown 2.2 horizontally and 1
     * vertically.
     */
    private boolean crowded() { return rider.m_9236_().m_6443_(LivingEntity.class, body().m_20191_().m_82377_(2.2D, 1D, 2.2D), rider::isValidCombatTarget).size() >= 2; }
    private void stomp() {
        int count = 0;
        // Each damaged target in sight gets knockback 0.9 along the negated offset from the body,
        // with at most 64 entities handled.
        for (LivingEntity target : rider.m_9236_().m_6443_(LivingEntity.class, body().m_20191_().m_82377_(2.2D, 0.8D, 2.2D), rider::isValidCombatTarget)) {
            if (rider.m_142582_(target) && rider.m_7327_(target)) { Vec3 away = target.m_20182_().m_82546_(body().m_20182_()); target.m_147240_(0.9D, -away.f_82479_, -away.f_82481_); }
            if (++count >= 64) break;
        }
    }
    private void hitAlong(Vec3 from, Vec3 to) {
        for (LivingEntity target : rider.m_9236_().m_6443_(LivingEntity.class, new AABB(from, to).m_82377_(2D, 3D, 2D), rider::isValidCombatTarget)) {
            if (hits.size() >= 64) break;
            // The UUID is recorded before damage, so a target whose damage fails is not tried
            // again in this charge. Knockback uses the negated heading.
            if (!hits.contains(target.m_20148_()) && SageCavalryPassGeometry.touches(from, to, target.m_20191_()) && rider.m_142582_(target)) { hits.add(target.m_20148_()); if (rider.m_7327_(target)) target.m_147240_(0.8D, -heading.f_82479_, -heading.f_82481_); }
        }
    }
    private void face(LivingEntity target, Vec3 desired) {
        rider.m_21563_().m_24960_(target, 16F, 12F);
        // For a mounted single body or a horse body, face steers at speed 0, and only during an
        // action or within 4.2 blocks. Otherwise the rider's own yaw turns at most 12 degrees per
        // update.
        if (rider.singleBody() && !rider.isDismounted()) { if (actionTarget != null || body().m_20280_(target) <= 17.64D) rider.steer(desired, 0D); }
        else if (body() instanceof SageCavalryHorseEntity horse) { if (actionTarget != null || body().m_20280_(target) <= 17.64D) horse.steer(desired, 0D); }
        else {
            // Example: desired (0,0,1) gives 0 degrees and (1,0,0) gives -90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-desired.f_82479_, desired.f_82481_));
            rider.m_146922_(Mth.m_14094_(rider.m_146908_(), yaw, 12F)); rider.f_20883_ = rider.m_146908_();
        }
    }
    private void drive(Vec3 desired, double speed) {
        // The path is cancelled first so navigation does not fight the steered heading. A
        // dismounted rider whose body is not a horse gets no steering here.
        body().m_21573_().m_26573_();
        if (rider.singleBody() && !rider.isDismounted()) rider.steer(desired, speed);
        else if (body() instanceof SageCavalryHorseEntity horse) horse.steer(desired, speed);
    }
    private void drive(Vec3 desired, double speed, Vec3 look) {
        body().m_21573_().m_26573_();
        if (rider.singleBody() && !rider.isDismounted()) rider.steer(desired, speed, look);
        else if (body() instanceof SageCavalryHorseEntity horse) horse.steer(desired, speed, look);
    }
    private void stopBody() {
        body().m_21573_().m_26573_();
        if (rider.singleBody()) rider.stopCavalryMovement();
        else if (body() instanceof SageCavalryHorseEntity horse) horse.stopCavalryMovement();
        else rider.m_20256_(rider.m_20184_().m_82542_(0D, 1D, 0D));
    }
    private boolean clearLane(Vec3 from, Vec3 to) {
        // Non-finite or longer than 48 blocks counts as blocked. Samples are taken every 0.7
        // blocks, so a 5-block lane gives ceil(7.14) = 8 steps.
        double length = from.m_82554_(to); if (!Double.isFinite(length) || length > 48D) return false;
        int steps = Math.max(1, (int) Math.ceil(length / 0.7D));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.m_165921_(to, i / (double) steps);
            if (!body().m_9236_().m_46805_(BlockPos.m_274446_(point))) return false;
            // The tested box covers body and rider together, moved to the sample point and
            // adjusted by 0.05.
            AABB box = body().m_20191_().m_82367_(rider.m_20191_()).m_82383_(point.m_82546_(body().m_20182_())).m_82406_(0.05D);
            if (!body().m_9236_().m_6857_().m_61935_(box) || body().m_9236_().m_186434_(body(), box).iterator().hasNext() || body().m_9236_().m_46855_(box)) return false;
            AABB support = new AABB(box.f_82288_, box.f_82289_ - 1.1D, box.f_82290_, box.f_82291_, box.f_82289_ + 0.05D, box.f_82293_);
            // A sample with nothing found in the strip down to 1.1 below the box has no footing,
            // so the lane fails.
            if (!body().m_9236_().m_186434_(body(), support).iterator().hasNext()) return false;
        }
        return true;
    }
}
