/*
 * Links two mobs into a mutual debug duel and takes the link apart again. start checks both mobs,
 * stops any duel either is already in, then makes each one target the other: a SageEntity uses its
 * own debug-target methods, while any other mob gets a DuelTargetGoal in its f_21346_ selector.
 * Each goal checks every tick that its opponent still names this mob, and disables itself for good
 * when any check fails, so breaking one side unwinds the other. stop clears a mob and clears its
 * opponent only when that opponent still points back.
 */
package com.renvivel.goeticlegacy.common.entity.debug;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageTowerTargetSelection;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/** Debug-only symmetric linking of two mobs into a duel. */
public final class EntityDuelDebugService {
    private EntityDuelDebugService() {
    }

    /**
     * Refuses when both mobs are the same, when the first is not in a ServerLevel, or when they
     * are in different levels. It also refuses when either fails m_6084_, passes m_213877_ or
     * m_21525_, or names the other through m_7307_.
     */
    public static boolean start(Mob first, Mob second) {
        if (first == second || !(first.m_9236_() instanceof ServerLevel)
                || first.m_9236_() != second.m_9236_()
                || !first.m_6084_() || !second.m_6084_()
                || first.m_213877_() || second.m_213877_()
                || first.m_21525_() || second.m_21525_()
                || first.m_7307_(second) || second.m_7307_(first)) {
            return false;
        }

        // Releasing earlier partners first keeps a third mob from staying linked to one of these
        // two.
        stop(first);
        stop(second);
        if (!assign(first, second)) {
            // Only the first mob can hold a partial link here. When the second assignment fails,
            // both mobs are cleared so that no one-sided duel survives.
            clear(first);
            return false;
        }
        if (!assign(second, first)) {
            clear(first);
            clear(second);
            return false;
        }
        return true;
    }

    public static void stop(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The opponent is read before clear, because clear removes the goal that stores it.
        Optional<UUID> opponentId = opponent(mob);
        clear(mob);
        if (opponentId.isEmpty()
                || !(level.m_8791_(opponentId.get()) instanceof Mob opponent)) {
            return;
        }
        // A former opponent that already duels someone else is left alone.
        if (opponent(opponent).filter(mob.m_20148_()::equals).isPresent()) {
            clear(opponent);
        }
    }

    /**
     * For non-sage mobs this is the first enabled DuelTargetGoal. An invalidated goal reads as no
     * opponent even before it is removed.
     */
    public static Optional<UUID> opponent(Mob mob) {
        if (mob instanceof SageEntity sage) {
            return sage.debugTargetUuid();
        }
        return mob.f_21346_.m_148105_().stream()
                .map(WrappedGoal::m_26015_)
                .filter(DuelTargetGoal.class::isInstance)
                .map(DuelTargetGoal.class::cast)
                .filter(goal -> goal.enabled)
                .map(goal -> goal.opponent)
                .findFirst();
    }

    private static boolean assign(Mob mob, LivingEntity opponent) {
        if (mob instanceof SageEntity sage) {
            return sage.requestDebugTarget(opponent);
        }
        // Success is judged by reading the target back through m_5448_, so a mob that rejects the
        // target set by m_6710_ counts as a failed assignment.
        mob.f_21346_.m_25352_(-1, new DuelTargetGoal(mob, opponent.m_20148_()));
        mob.m_6710_(opponent);
        return mob.m_5448_() == opponent;
    }

    private static void clear(Mob mob) {
        Optional<UUID> opponentId = opponent(mob);
        if (mob instanceof SageEntity sage) {
            sage.clearDebugTarget();
        } else {
            // Goals are gathered into a list first, so removing them does not alter the selector's
            // collection while it is being streamed.
            List<Goal> goals = mob.f_21346_.m_148105_().stream()
                    .map(WrappedGoal::m_26015_)
                    .filter(DuelTargetGoal.class::isInstance)
                    .toList();
            for (Goal goal : goals) {
                ((DuelTargetGoal) goal).towerTarget.clear(mob);
                mob.f_21346_.m_25363_(goal);
            }
        }
        opponentId.ifPresent(id -> clearCombatTarget(mob, id));
    }

    /**
     * Only state that refers to this opponent is reset, so a mob that has since picked another
     * target keeps it.
     */
    private static void clearCombatTarget(Mob mob, UUID opponentId) {
        if (mob.m_5448_() != null && opponentId.equals(mob.m_5448_().m_20148_())) {
            mob.m_6710_(null);
            mob.m_21561_(false);
            mob.m_21573_().m_26573_();
        }
        if (mob.m_21188_() != null
                && opponentId.equals(mob.m_21188_().m_20148_())) {
            mob.m_6703_(null);
        }
    }

    /**
     * Holds a fixed opponent UUID. Once invalidate clears enabled, nothing sets it again, so the
     * goal stays inert until clear removes it.
     */
    private static final class DuelTargetGoal extends Goal {
        private final Mob mob;
        private final UUID opponent;
        /**
         * Each tick the goal sets whatever select returns for the opponent, then reports that
         * choice back through observeTarget.
         */
        private final SageTowerTargetSelection towerTarget = new SageTowerTargetSelection();
        private boolean enabled = true;

        DuelTargetGoal(Mob mob, UUID opponent) {
            this.mob = mob;
            this.opponent = opponent;
            m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            return resolve() != null;
        }

        @Override
        public boolean m_8045_() {
            return resolve() != null;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        /**
         * Runs a tick at once, so the target is set on the same call that starts the goal.
         */
        @Override
        public void m_8056_() {
            m_8037_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = resolve();
            if (target != null) {
                LivingEntity selected = towerTarget.select(mob, target);
                mob.m_6710_(selected);
                towerTarget.observeTarget(mob, selected);
            }
        }

        @Override
        public void m_8041_() {
            towerTarget.clear(mob);
            clearCombatTarget(mob, opponent);
        }

        /**
         * Checks this mob first and then the opponent, including that the opponent still lists
         * this mob as its own opponent. Any failure invalidates the goal permanently.
         */
        private LivingEntity resolve() {
            if (!enabled) {
                return null;
            }
            if (mob.m_21525_() || !mob.m_6084_() || mob.m_213877_()
                    || !(mob.m_9236_() instanceof ServerLevel level)) {
                invalidate();
                return null;
            }
            Entity candidate = level.m_8791_(opponent);
            if (!(candidate instanceof Mob other) || other == mob
                    || !other.m_6084_() || other.m_213877_()
                    || other.m_21525_() || mob.m_7307_(other)
                    || other.m_7307_(mob)
                    || opponent(other).filter(mob.m_20148_()::equals).isEmpty()) {
                invalidate();
                return null;
            }
            return other;
        }

        private void invalidate() {
            enabled = false;
            towerTarget.clear(mob);
            clearCombatTarget(mob, opponent);
        }
    }
}
