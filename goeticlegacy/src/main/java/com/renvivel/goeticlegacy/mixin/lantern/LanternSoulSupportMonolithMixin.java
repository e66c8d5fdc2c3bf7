/*
 * Stops obsidian monoliths that LanternSoulSupportSummons.pillar accepts from running their own
 * tick and death logic. Their aiStep is cancelled at the start. On a level whose f_46443_ flag is
 * false, both die and silentDie hand the entity to LanternSoulSupportSummons.death and cancel the
 * monolith's own body. Other monoliths run unchanged.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.common.entities.neutral.AbstractObsidianMonolith;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulSupportSummons;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractObsidianMonolith.class)
public abstract class LanternSoulSupportMonolithMixin {

    @Inject(method = "aiStep()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void goeticlegacy$finiteSupportOnly(CallbackInfo ci) {
        // No f_46443_ check here, so a pillar skips aiStep on either side.
        if (LanternSoulSupportSummons.pillar((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void goeticlegacy$noSupportDeathSideEffects(DamageSource source, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        if (!entity.m_9236_().f_46443_ && LanternSoulSupportSummons.pillar(entity)) {
            LanternSoulSupportSummons.death(entity);
            ci.cancel();
        }
    }

    @Inject(
            method = "silentDie(Lnet/minecraft/world/damagesource/DamageSource;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void goeticlegacy$noSupportSilentDeathSideEffects(DamageSource source, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Same rule as die, so a silent death of a pillar also goes through death instead of the
        // monolith's own handling.
        if (!entity.m_9236_().f_46443_ && LanternSoulSupportSummons.pillar(entity)) {
            LanternSoulSupportSummons.death(entity);
            ci.cancel();
        }
    }
}
