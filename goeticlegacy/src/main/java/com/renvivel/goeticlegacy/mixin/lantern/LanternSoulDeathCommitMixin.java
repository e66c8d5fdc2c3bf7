/*
 * Gives every LivingEntity the NativeDeathState interface. This is a per-entity DeathCycle slot
 * that LanternSoulCaptureService reads and writes, plus read access to the shadowed f_20890_ flag.
 * Two health hooks feed the same service. The setHealth call inside actuallyHurt reports the prior
 * health to healthCommitted. The wrapper around setHealth itself reports a server-side rise from
 * zero or below to above zero as revived.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class LanternSoulDeathCommitMixin
        implements LanternSoulCaptureService.NativeDeathState {
    /**
     * This flag is only read, through goeticLegacy$nativeDeathStarted.
     */
    @Shadow protected boolean f_20890_;
    /**
     * The field is null until the service stores a cycle, and each entity instance holds its own.
     */
    @Unique
    @Nullable
    private LanternSoulCaptureService.DeathCycle
            goeticLegacy$lanternCycle;

    @Override
    @Nullable
    public LanternSoulCaptureService.DeathCycle goeticLegacy$lanternDeathCycle() {
        return goeticLegacy$lanternCycle;
    }

    @Override
    public void goeticLegacy$lanternDeathCycle(@Nullable LanternSoulCaptureService.DeathCycle
                                                       value) {
        goeticLegacy$lanternCycle = value;
    }

    @Override
    public boolean goeticLegacy$nativeDeathStarted() {
        return f_20890_;
    }

    /**
     * Exactly one setHealth call in actuallyHurt is wrapped. The trailing parameters capture
     * actuallyHurt's source so it can be reported.
     */
    @WrapOperation(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"),
            require = 1, allow = 1)
    private void goeticLegacy$observeDamageCommit(LivingEntity victim, float value,
                                                  Operation<Void> original,
                                                  DamageSource source, float amount) {
        float before = victim.m_21223_();
        original.call(victim, value);
        LanternSoulCaptureService.healthCommitted(victim, source, before);
    }

    /**
     * Wrapping the method itself sees every health write, including the one from actuallyHurt,
     * which also passes through the wrapper above.
     */
    @WrapMethod(method = "setHealth(F)V")
    private void goeticLegacy$observeRevival(float value, Operation<Void> original) {
        LivingEntity victim = (LivingEntity) (Object) this;
        // The flag is set only for a positive new value on the server, with current health at or
        // below zero. Health is rechecked after the write. For example, going from 0 to
        // setHealth(5) leaves health at 5, so revived fires. A damage write never qualifies
        // because its value or prior health fails the test.
        boolean wasAtZero = value > 0.0F && !victim.m_9236_().f_46443_
                && victim.m_21223_() <= 0.0F;
        original.call(value);
        if (wasAtZero && victim.m_21223_() > 0.0F) {
            LanternSoulCaptureService.revived(victim);
        }
    }
}
