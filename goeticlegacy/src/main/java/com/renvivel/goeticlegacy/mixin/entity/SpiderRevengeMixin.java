/*
 * Hooks the base TargetGoal, reading its f_26135_ and f_26137_ fields through @Shadow. The check
 * therefore reaches every subclass, but it only acts for NearestAttackableTargetGoal.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renvivel.goeticlegacy.common.item.book.SpiderSpecimenEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TargetGoal.class)
public abstract class SpiderRevengeMixin {

    @Shadow @Final protected Mob f_26135_;
    @Shadow protected LivingEntity f_26137_;

    /// Ends a proactive `NearestAttackableTargetGoal` once the mob is neutral to
    /// its current target; other target goals are left untouched.
    @ModifyReturnValue(
        method = "canContinueToUse()Z",
        at = @At("RETURN"),
        require = 1
    )
    private boolean goeticLegacy$stopOnlyProactiveSpiderTarget(boolean original) {
        // A false original stays false, so this hook can end a goal but never keeps one running.
        if (
            original
            && (Object) this instanceof NearestAttackableTargetGoal
        ) {
            // Uses the mob's m_5448_ and falls back to f_26137_ when that is null, so the
            // candidate may still be null.
            LivingEntity candidate = f_26135_.m_5448_() != null
                ? f_26135_.m_5448_()
                : f_26137_;
            // Being neutral toward the candidate makes the goal stop.
            return !SpiderSpecimenEffects.neutralTo(f_26135_, candidate);
        }
        return original;
    }
}
