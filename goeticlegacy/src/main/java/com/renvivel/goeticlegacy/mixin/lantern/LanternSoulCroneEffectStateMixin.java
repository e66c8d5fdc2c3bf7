/*
 * Adds a crone-strengthened flag to each MobEffectInstance and keeps it through copying, merging
 * and saving. setDetailsFrom and update OR the incoming instance's flag into this one, so those
 * calls can set the flag but never clear it. save writes a small versioned compound under a fixed
 * key only while the flag is set and removes the key otherwise, and loadSpecifiedEffect reads it
 * back onto the loaded instance.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCroneBrewState;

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
public abstract class LanternSoulCroneEffectStateMixin implements LanternSoulCroneBrewState {
    @Unique
    private static final String goeticlegacy$KEY = "goeticlegacy:crone_brew";
    /**
     * Starts false on each new instance; only the setter and the merges below change it.
     */
    @Unique
    private boolean goeticlegacy$strengthened;

    @Override
    public boolean goeticlegacy$isCroneStrengthened() {
        return goeticlegacy$strengthened;
    }

    @Override
    public void goeticlegacy$setCroneStrengthened(boolean strengthened) {
        goeticlegacy$strengthened = strengthened;
    }

    @Inject(method = "setDetailsFrom(Lnet/minecraft/world/effect/MobEffectInstance;)V", at = @At("RETURN"), require = 1)
    private void goeticlegacy$copyStrengthenedState(MobEffectInstance other, CallbackInfo ci) {
        // The cast holds because this mixin makes every MobEffectInstance implement the interface.
        LanternSoulCroneBrewState state = (LanternSoulCroneBrewState) other;
        // OR merge: false with an incoming true becomes true, and true with an incoming false
        // stays true.
        goeticlegacy$strengthened |= state.goeticlegacy$isCroneStrengthened();
    }

    @WrapMethod(method = "update(Lnet/minecraft/world/effect/MobEffectInstance;)Z")
    private boolean goeticlegacy$mergeStrengthenedState(MobEffectInstance other, Operation<Boolean> original) {
        // Run the vanilla update, then carry over the crone flag from the incoming effect.
        boolean changed = original.call(other);
        LanternSoulCroneBrewState state = (LanternSoulCroneBrewState) other;
        // The flag is merged whether or not the vanilla update reported a change.
        goeticlegacy$strengthened |= state.goeticlegacy$isCroneStrengthened();
        return changed;
    }

    @Inject(method = "save(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), require = 1)
    private void goeticlegacy$saveStrengthenedState(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        if (goeticlegacy$strengthened) {
            CompoundTag croneState = new CompoundTag();
            // Version 2 is written, and the loader also accepts version 1.
            croneState.m_128405_("Version", 2);
            croneState.m_128379_("Strengthened", goeticlegacy$strengthened);
            cir.getReturnValue().m_128365_(goeticlegacy$KEY, croneState);
        } else {
            // Removing the key stops an unset flag from leaving an old entry behind in a reused
            // tag.
            cir.getReturnValue().m_128473_(goeticlegacy$KEY);
        }
    }

    @Inject(method = "loadSpecifiedEffect(Lnet/minecraft/world/effect/MobEffect;Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/effect/MobEffectInstance;", at = @At("RETURN"), require = 1)
    private static void goeticlegacy$loadStrengthenedState(MobEffect effect, CompoundTag tag, CallbackInfoReturnable<MobEffectInstance> cir) {
        // Does nothing when no instance was loaded, or when the key is missing or not of tag type
        // 10.
        if (cir.getReturnValue() == null || !tag.m_128425_(goeticlegacy$KEY, 10)) return;
        CompoundTag croneState = tag.m_128469_(goeticlegacy$KEY);
        int version = croneState.m_128451_("Version");
        // Unknown versions are ignored.
        if (version == 1 || version == 2) {
            // Only a true value sets the flag; false leaves the default in place.
            if (croneState.m_128471_("Strengthened"))
                ((LanternSoulCroneBrewState) cir.getReturnValue()).goeticlegacy$setCroneStrengthened(true);
        }
    }
}
