// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector (host type; only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_25363_(Goal goal) {
        m_262460_(other -> other == goal);
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (filter.test(wrapped.m_26015_())) {
                if (wrapped.m_7620_()) {
                    wrapped.m_8041_();
                }
                availableGoals.remove(wrapped);
                lockedFlags.values().removeIf(locked -> locked == wrapped);
            }
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    // One selection pass: stops goals that cannot go on, starts the usable ones whose flags are free
    // (or held by a goal they may replace), then ticks the running goals.
    public void m_25373_() {
        for (WrappedGoal wrapped : availableGoals) {
            // No flags can be disabled in this stub, so a goal stops only when it cannot go on,
            // while the game also stops goals that hold a disabled flag.
            if (wrapped.m_7620_() && !wrapped.m_8045_()) {
                wrapped.m_8041_();
            }
        }
        lockedFlags.values().removeIf(wrapped -> !wrapped.m_7620_());
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        // This stub sorts the goals by priority before starting them, while the game walks them in
        // the order they were added and relies on the replace check alone.
        sorted.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal wrapped : sorted) {
            if (wrapped.m_7620_() || !canReplaceAll(wrapped) || !wrapped.m_8036_()) {
                continue;
            }
            for (Goal.Flag flag : wrapped.m_7684_()) {
                WrappedGoal previous = lockedFlags.get(flag);
                if (previous != null) {
                    previous.m_8041_();
                }
                lockedFlags.put(flag, wrapped);
            }
            wrapped.m_8056_();
        }
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.m_7620_()) {
                wrapped.m_8037_();
            }
        }
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal locked = lockedFlags.get(flag);
            if (locked != null && !locked.m_26002_(goal)) {
                return false;
            }
        }
        return true;
    }
}
