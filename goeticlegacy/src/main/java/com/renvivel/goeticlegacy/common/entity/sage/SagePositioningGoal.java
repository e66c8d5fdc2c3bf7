/*
 * Steers the sage's movement and gaze each tick: it flees along an evasion destination when one is
 * set, otherwise it keeps the combat target in view and paths to hold a phase-dependent distance
 * band. Path decisions are throttled by a countdown, and every path it keeps must pass
 * SagePathSafety's recent-damage check. In phase one, when a support anchor exists, the sage is
 * pulled back to within a fixed radius of it. If no suitable path is found, it samples random
 * retreat or approach points, and it widens to a vertical range of 0 only when
 * GeomancyStatusService reports support.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class SagePositioningGoal extends Goal {
    public static final double MIN_DISTANCE = 16.0D;
    public static final double MAX_DISTANCE = 32.0D;

    /**
     * The countdown is reset to this value after each path decision, so paths are re-planned at
     * most once every 10 goal ticks.
     */
    private static final int PATH_RECHECK_TICKS = 10;
    private static final int PATH_SAMPLE_LIMIT = 8;
    private static final double MOVE_SPEED = 0.85D;
    /**
     * 14 squared (196) is the horizontal leash around the support anchor; a sage pulled back lands
     * 7 blocks from the anchor.
     */
    private static final double SUPPORT_OUTER_RADIUS = 14.0D;
    private static final double SUPPORT_RETURN_RADIUS = 7.0D;

    private final SageEntity sage;
    private int pathRecheck;
    /**
     * The previous result is passed back into SageAiRules.positioning, so each decision can depend
     * on the last one.
     */
    private SageAiRules.Positioning positioning = SageAiRules.Positioning.HOLD;

    public SagePositioningGoal(SageEntity sage) {
        this.sage = sage;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The goal runs only while sage.isLocomotionFree() holds and the sage has either a combat
        // target or a pending evasion destination.
        return this.isActive() && (sage.combatTarget() != null
            || sage.combatRuntime().evadeDestination != null);
    }

    @Override
    public boolean m_8045_() {
        // Reuses the same check as m_8036_, so the goal keeps running exactly as long as it would
        // be allowed to start.
        return this.m_8036_();
    }

    @Override
    public void m_8056_() {
        // Starting at 0 makes the first decrement reach -1, so the first tick plans a path at
        // once.
        pathRecheck = 0;
        positioning = SageAiRules.Positioning.HOLD;
    }

    @Override
    public void m_8041_() {
        // Stops any path this goal started so it does not outlive the goal.
        sage.m_21573_().m_26573_();
        pathRecheck = 0;
        positioning = SageAiRules.Positioning.HOLD;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // On the server the director's attack target is used; otherwise it falls back to
        // sage.combatTarget().
        LivingEntity target = sage.m_9236_() instanceof ServerLevel level
            ? SageCombatDirector.attackTarget(sage, level)
            : sage.combatTarget();
        var runtime = sage.combatRuntime();
        var evadeDestination = runtime.evadeDestination;
        // Evasion takes priority over positioning; if the destination cannot be pathed or the path
        // is unsafe, navigation stops and the director is told the evasion failed.
        if (evadeDestination != null) {
            if (target != null) {
                sage.m_21563_().m_24960_(target, 8.0F, 8.0F);
            }
            if (--pathRecheck > 0) {
                return;
            }
            pathRecheck = PATH_RECHECK_TICKS;
            if (!sage.m_21573_().m_26519_(
                evadeDestination.f_82479_,
                evadeDestination.f_82480_,
                evadeDestination.f_82481_,
                MOVE_SPEED) || !pathAvoidsDanger()) {
                sage.m_21573_().m_26573_();
                SageCombatDirector.onEvasionPathFailed(sage);
            }
            return;
        }
        if (target == null) {
            return;
        }
        // When the current position is in danger, the sage stands still rather than picking a new
        // path.
        if (runtime.evasion.danger(sage.m_9236_().m_46467_(), sage.m_20182_()) != null) {
            sage.m_21573_().m_26573_();
            return;
        }

        sage.m_21563_().m_24960_(target, 8.0F, 8.0F);
        if (--pathRecheck > 0) {
            return;
        }
        pathRecheck = PATH_RECHECK_TICKS;
        var distanceSqr = sage.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        var maxDistance = SageAiRules.maxDistance(sage.currentPhase());
        var minDistance = SageAiRules.minDistance(sage.currentPhase());
        // The support anchor is only used while the target is both in m_148306_ sight and within
        // the phase's maximum range, and while the current spot is one the evasion tracker avoids.
        var canEngageHere = sage.m_21574_().m_148306_(target)
            && distanceSqr <= maxDistance * maxDistance;
        Vec3 supportAnchor = canEngageHere
            && runtime.evasion.avoids(sage.m_9236_().m_46467_(), sage.m_20182_())
            ? supportAnchor()
            : null;
        // Pull back toward the support anchor when drifting too far from it.
        if (supportAnchor != null
            && horizontalDistanceSqr(sage.m_20182_(), supportAnchor) > SUPPORT_OUTER_RADIUS * SUPPORT_OUTER_RADIUS) {
            // The direction runs from the anchor toward the sage, so the sage returns along its
            // own side. When it is under 0.1 blocks (squared 0.01), the target's side is used
            // instead, and a fixed axis is the last resort.
            var inward = sage.m_20182_().m_82546_(supportAnchor).m_82542_(1.0D, 0.0D, 1.0D);
            if (inward.m_82556_() < 0.01D) {
                inward = target.m_20182_().m_82546_(supportAnchor).m_82542_(1.0D, 0.0D, 1.0D);
            }
            if (inward.m_82556_() < 0.01D) {
                inward = new Vec3(1.0D, 0.0D, 0.0D);
            }
            var supportDestination = supportAnchor.m_82549_(
                inward.m_82541_().m_82490_(SUPPORT_RETURN_RADIUS));
            // The return move is kept only if the destination still leaves the target in range, is
            // itself safe, and yields a path that avoids danger; otherwise navigation stops and
            // the anchor is dropped for the rest of this tick.
            if (supportDestination.m_82557_(target.m_20182_()) <= maxDistance * maxDistance
                && runtime.evasion.avoids(sage.m_9236_().m_46467_(), supportDestination)
                && sage.m_21573_().m_26519_(
                    supportDestination.f_82479_,
                    supportAnchor.f_82480_,
                    supportDestination.f_82481_,
                    MOVE_SPEED)
                && pathAvoidsDanger()) {
                return;
            }
            sage.m_21573_().m_26573_();
            supportAnchor = null;
        }
        positioning = SageAiRules.positioning(
            positioning,
            distanceSqr,
            sage.m_21574_().m_148306_(target),
            minDistance,
            maxDistance);

        if (positioning == SageAiRules.Positioning.RETREAT) {
            // An existing path that still leads away from the target is kept, so no new path is
            // planned.
            if (hasRetreatPath(target, supportAnchor)) {
                return;
            }
            sage.m_21573_().m_26573_();
            // The first pass allows 5 blocks of vertical spread; the second pass, with 0, runs
            // only when GeomancyStatusService reports support.
            if (!tryRetreat(target, 5, supportAnchor) && GeomancyStatusService.supported(sage)) {
                tryRetreat(target, 0, supportAnchor);
            }
        } else if (positioning == SageAiRules.Positioning.APPROACH) {
            // Near a support anchor the sage holds position instead of closing in on the target.
            if (supportAnchor != null) {
                sage.m_21573_().m_26573_();
            } else if (!hasApproachPath(target)
                && (!sage.m_21573_().m_5624_(target, MOVE_SPEED) || !pathAvoidsDanger())) {
                // Reached only when the current path does not bring the sage closer and a direct
                // path to the target fails or is unsafe.
                sage.m_21573_().m_26573_();
                if (!tryApproach(target, 5) && GeomancyStatusService.supported(sage)) {
                    tryApproach(target, 0);
                }
            }
        } else {
            sage.m_21573_().m_26573_();
        }
    }

    /**
     * Returns null outside the server, outside phase one, or when no half-health turret deployment
     * is recorded.
     */
    private Vec3 supportAnchor() {
        if (!(sage.m_9236_() instanceof ServerLevel level)
            || sage.currentPhase() != SagePhase.PHASE_ONE) {
            return null;
        }
        var deploymentId = sage.halfHealthTurretDeploymentId();
        if (deploymentId == null) {
            return null;
        }
        return AxisEruptionService.nearestHalfHealthSupport(
            level,
            sage.m_20148_(),
            deploymentId,
            sage.m_20182_());
    }

    /**
     * Tries up to 8 random points around the target; a point is kept only if it is safe and the
     * path to it passes hasRetreatPath. Each rejected attempt stops navigation, so a failed search
     * leaves the sage idle.
     */
    private boolean tryRetreat(LivingEntity target, int verticalRange, Vec3 supportAnchor) {
        for (int i = 0; i < PATH_SAMPLE_LIMIT; i++) {
            var retreatPos = DefaultRandomPos.m_148407_(
                sage, 16, verticalRange, target.m_20182_());
            if (retreatPos != null) {
                if (sage.combatRuntime().evasion.avoids(sage.m_9236_().m_46467_(), retreatPos)
                    && sage.m_21573_().m_26519_(
                        retreatPos.f_82479_, retreatPos.f_82480_, retreatPos.f_82481_, MOVE_SPEED)
                    && hasRetreatPath(target, supportAnchor)) {
                    return true;
                }
            }
            sage.m_21573_().m_26573_();
        }
        return false;
    }

    private boolean tryApproach(LivingEntity target, int verticalRange) {
        for (int i = 0; i < PATH_SAMPLE_LIMIT; i++) {
            var approachPos = DefaultRandomPos.m_148412_(
                sage, 16, verticalRange, target.m_20182_(), Math.PI / 2);
            if (approachPos != null) {
                if (sage.combatRuntime().evasion.avoids(sage.m_9236_().m_46467_(), approachPos)
                    && sage.m_21573_().m_26519_(
                        approachPos.f_82479_, approachPos.f_82480_, approachPos.f_82481_, MOVE_SPEED)
                    && hasApproachPath(target)) {
                    return true;
                }
            }
            sage.m_21573_().m_26573_();
        }
        return false;
    }

    /**
     * Accepts a live, safe path only if its final node ends closer to the target (squared
     * distance) than the sage is now.
     */
    private boolean hasApproachPath(LivingEntity target) {
        PathNavigation navigation = sage.m_21573_();
        Path path = navigation.m_26570_();
        if (navigation.m_26571_() || path == null || path.m_77395_() == null || !pathAvoidsDanger()) {
            return false;
        }
        var destination = path.m_77382_(sage, path.m_77398_() - 1);
        return destination.m_82557_(
            target.m_20182_()) < sage.m_20280_(target);
    }

    private boolean hasRetreatPath(LivingEntity target, Vec3 supportAnchor) {
        PathNavigation navigation = sage.m_21573_();
        Path path = navigation.m_26570_();
        if (navigation.m_26571_() || path == null || path.m_77395_() == null || !pathAvoidsDanger()) {
            return false;
        }
        // The position used here is the path's last node, at index count minus one.
        var next = path.m_77382_(sage, path.m_77398_() - 1);
        if (supportAnchor != null
            && horizontalDistanceSqr(next, supportAnchor) > SUPPORT_OUTER_RADIUS * SUPPORT_OUTER_RADIUS) {
            return false;
        }
        // The path must lead away from the target on the horizontal plane.
        var away = sage.m_20182_()
            .m_82546_(target.m_20182_())
            .m_82542_(1.0D, 0.0D, 1.0D);
        var step = next.m_82546_(sage.m_20182_())
            .m_82542_(1.0D, 0.0D, 1.0D);
        // Both tests are horizontal. For example, with the target at (0,0,0), the sage at (4,0,0)
        // and a path end at (10,0,2), the step (6,0,2) has a dot product of 24 with the away
        // vector, and the end's squared distance of 104 exceeds 16, so the path is accepted.
        return step.m_82526_(away) > 0.0D
            && next.m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82556_() > away.m_82556_();
    }

    private boolean pathAvoidsDanger() {
        return SagePathSafety.avoidsRecentDamage(sage, sage.m_21573_().m_26570_());
    }

    private boolean isActive() {
        return sage.isLocomotionFree();
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        var dx = first.f_82479_ - second.f_82479_;
        var dz = first.f_82481_ - second.f_82481_;
        return dx * dx + dz * dz;
    }
}
