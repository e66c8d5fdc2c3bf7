/*
 * Routes the value from Goety's ModMeleeAttackGoal.getAttackInterval through
 * GodfatherAttackCadence.meleeInterval. That method receives the goal's mob and the original
 * interval and returns the interval the goal actually uses.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.Polarice3.Goety.common.entities.ai.ModMeleeAttackGoal;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renvivel.goeticlegacy.common.item.book.GodfatherAttackCadence;

import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ModMeleeAttackGoal.class, remap = false)
public abstract class GodfatherGoetyMeleeIntervalMixin {
    @Shadow @Final public PathfinderMob mob;

    /**
     * Runs at every return of getAttackInterval, so the original value already reflects the goal's
     * own computation.
     */
    @ModifyReturnValue(method = "getAttackInterval()I", at = @At("RETURN"), remap = false)
    private int goetic$inspirationInterval(int original) {
        return GodfatherAttackCadence.meleeInterval(this.mob, original);
    }
}
