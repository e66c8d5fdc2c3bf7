/*
 * Targeting goal that, while the statue's true owner is a SageEntity, calls the combat goal's
 * refreshTask from its start check, start, continue check and tick; refreshTask's result decides
 * whether the goal runs or keeps running.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

final class StatueTaskTargetGoal extends Goal {
    private final StatueEntity statue;
    StatueTaskTargetGoal(StatueEntity statue) {
        this.statue = statue;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override public boolean m_8036_() {
        return this.statue.getTrueOwner() instanceof SageEntity && this.statue.combatGoal().refreshTask();
    }
    @Override public void m_8056_() { this.statue.combatGoal().refreshTask(); }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() { this.statue.combatGoal().refreshTask(); }
}
