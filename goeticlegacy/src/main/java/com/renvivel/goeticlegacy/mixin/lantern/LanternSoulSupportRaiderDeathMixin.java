/*
 * Intercepts death of raider servants, but only for the pillager, vindicator, cryologer and
 * ravager servant types. When such a servant is marked by LanternSoulSupportSummons and its
 * level's f_46443_ flag is false, it is handed to LanternSoulSupportSummons.death and the
 * RaiderServant die body is cancelled. Every other case falls through to the normal death.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.common.entities.ally.illager.CryologerServant;
import com.Polarice3.Goety.common.entities.ally.illager.PillagerServant;
import com.Polarice3.Goety.common.entities.ally.illager.VindicatorServant;
import com.Polarice3.Goety.common.entities.ally.illager.raider.ModRavager;
import com.Polarice3.Goety.common.entities.ally.illager.raider.RaiderServant;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulSupportSummons;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RaiderServant.class)
public abstract class LanternSoulSupportRaiderDeathMixin {

    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void goeticlegacy$noFiniteNecroRevive(DamageSource source, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Other RaiderServant subclasses are left untouched even when marked.
        if (!isSupportedRaider(entity)) {
            return;
        }

        if (!entity.m_9236_().f_46443_ && LanternSoulSupportSummons.marked(entity)) {
            LanternSoulSupportSummons.death(entity);
            ci.cancel();
        }
    }

    private static boolean isSupportedRaider(Entity entity) {
        // Uses instanceof, so subclasses of these four types also qualify.
        return entity instanceof PillagerServant
                || entity instanceof VindicatorServant
                || entity instanceof CryologerServant
                || entity instanceof ModRavager;
    }
}
