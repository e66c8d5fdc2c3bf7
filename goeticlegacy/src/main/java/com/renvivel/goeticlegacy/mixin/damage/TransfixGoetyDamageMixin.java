/*
 * Sends hurt on five Goety boss and golem classes through TransfixScrollEffects.playerHit, which
 * receives the vanilla hurt as a callback.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.common.entities.ally.golem.RedstoneMonstrosity;
import com.Polarice3.Goety.common.entities.boss.Apostle;
import com.Polarice3.Goety.common.entities.boss.EnderKeeper;
import com.Polarice3.Goety.common.entities.boss.Vizier;
import com.Polarice3.Goety.common.entities.hostile.illagers.HostileRedstoneMonstrosity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * These classes define their own hurt, so each needs its own wrap.
 */
@Mixin({
        Apostle.class,
        Vizier.class,
        EnderKeeper.class,
        RedstoneMonstrosity.class,
        HostileRedstoneMonstrosity.class
})
public abstract class TransfixGoetyDamageMixin {
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$transfixPlayerForce(DamageSource source, float amount, Operation<Boolean> original) {
        // original::call turns the Operation into the callback type playerHit expects, passing
        // through its source and amount.
        return TransfixScrollEffects.playerHit((LivingEntity) (Object) this, source, amount, original::call);
    }
}
