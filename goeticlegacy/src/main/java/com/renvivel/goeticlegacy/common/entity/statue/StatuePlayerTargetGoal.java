/*
 * Target selection for player-controlled statues, built on Goety's SummonTargetGoal. It accepts
 * only targets the statue finds valid and MobUtil allows for owned mobs. It stands down while a
 * command or a guard return is active, so movement wins.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.entities.ai.SummonTargetGoal;
import com.Polarice3.Goety.utils.MobUtil;

import net.minecraft.world.entity.LivingEntity;

final class StatuePlayerTargetGoal extends SummonTargetGoal {
    private final StatueEntity statue;

    StatuePlayerTargetGoal(StatueEntity statue) {
        super(statue, target -> statue.isValidCombatTarget(target) && MobUtil.isOwnedTargetable(statue, target));
        this.statue = statue;
    }

    private boolean available() {
        return this.statue.hasPlayerController()
                && this.statue.combatAvailable()
                && !this.statue.playerCommanded()
                && !this.statue.playerGuardReturning();
    }

    @Override
    public boolean m_8036_() {
        return this.available() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        // Also drops a target once the statue stops finding it valid.
        return this.available()
                && this.statue.isValidCombatTarget(this.statue.m_5448_())
                && super.m_8045_();
    }
}
