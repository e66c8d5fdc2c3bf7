/*
 * Gives every MobEffectInstance an extra crone-reflected flag, exposed through
 * LanternSoulCroneReflectedState, and keeps that flag with the effect through copying, merging,
 * saving and loading. setDetailsFrom copies the flag outright. update takes it from the incoming
 * instance only when that instance's values end up on this one. save and loadSpecifiedEffect carry
 * it under one NBT key.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCroneReflectedState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobEffectInstance.class)
public abstract class LanternSoulCroneReflectedStateMixin implements LanternSoulCroneReflectedState {

    @Unique
    private static final String GOETICLEGACY$KEY = "goeticlegacy:crone_reflected";

    /**
     * False on each new instance until one of the hooks below sets it.
     */
    @Unique
    private boolean goeticlegacy$reflected;

    @Override
    public boolean goeticlegacy$isCroneReflected() {
        return this.goeticlegacy$reflected;
    }

    @Override
    public void goeticlegacy$setCroneReflected(boolean reflected) {
        this.goeticlegacy$reflected = reflected;
    }

    @Inject(method = "setDetailsFrom(Lnet/minecraft/world/effect/MobEffectInstance;)V", at = @At("RETURN"), require = 1)
    private void goeticlegacy$copyReflection(MobEffectInstance incoming, CallbackInfo ci) {
        // Runs after the original copy, so the flag comes from the same source as the other copied
        // details.
        this.goeticlegacy$reflected = ((LanternSoulCroneReflectedState) incoming).goeticlegacy$isCroneReflected();
    }

    @WrapMethod(method = "update(Lnet/minecraft/world/effect/MobEffectInstance;)Z")
    private boolean goeticlegacy$selectedReflection(MobEffectInstance incoming, Operation<Boolean> original) {
        MobEffectInstance self = (MobEffectInstance) (Object) this;
        // Two values are sampled before the original merge. The flag is replaced only if the merge
        // changed at least one of them and both now equal the incoming instance's. For example, 1
        // and 200 merged with an incoming 2 and 400 that ends at 2 and 400 takes the incoming
        // flag, while a merge that leaves 1 and 200 keeps the current flag.
        int previousAmplifier = self.m_19564_();
        int previousDuration = self.m_19557_();
        boolean changed = original.call(incoming);
        if ((previousAmplifier != self.m_19564_() || previousDuration != self.m_19557_())
                && self.m_19564_() == incoming.m_19564_()
                && self.m_19557_() == incoming.m_19557_()) {
            this.goeticlegacy$reflected = ((LanternSoulCroneReflectedState) incoming).goeticlegacy$isCroneReflected();
        }
        return changed;
    }

    @Inject(method = "save(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), require = 1)
    private void goeticlegacy$saveReflection(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        // Writes the key with true only when the flag is set; otherwise the key goes to m_128473_
        // instead.
        if (this.goeticlegacy$reflected) {
            cir.getReturnValue().m_128379_(GOETICLEGACY$KEY, true);
        } else {
            cir.getReturnValue().m_128473_(GOETICLEGACY$KEY);
        }
    }

    @Inject(
            method = "loadSpecifiedEffect(Lnet/minecraft/world/effect/MobEffect;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/effect/MobEffectInstance;",
            at = @At("RETURN"),
            require = 1
    )
    private static void goeticlegacy$loadReflection(
            MobEffect effect,
            CompoundTag tag,
            CallbackInfoReturnable<MobEffectInstance> cir
    ) {
        // A null result gets no flag. The cast holds because this mixin makes every
        // MobEffectInstance implement the state interface.
        if (cir.getReturnValue() != null) {
            ((LanternSoulCroneReflectedState) cir.getReturnValue())
                    .goeticlegacy$setCroneReflected(tag.m_128471_(GOETICLEGACY$KEY));
        }
    }
}
