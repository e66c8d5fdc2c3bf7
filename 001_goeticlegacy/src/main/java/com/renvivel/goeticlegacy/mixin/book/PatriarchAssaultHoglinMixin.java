/*
 * Hooks five BurningHoglin methods so hoglins that PatriarchBookAssault.isAssault marks follow
 * PatriarchBookAssault rules. Dismissal, and hurt or death from the DISMISSED damage source, end
 * in m_146870_ with the original body skipped, but only while the level's f_46443_ is false. Each
 * aiStep first runs PatriarchBookAssault.beforeAiStep, and explode is cancelled whenever
 * suppressExplosion returns true.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.item.book.PatriarchBookAssault;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BurningHoglin.class)
public abstract class PatriarchAssaultHoglinMixin {
    /**
     * remap = false looks up dismiss by this exact name. require = 1 makes mixin application fail
     * if the injection point is missing.
     */
    @Inject(method = "dismiss()V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void patriarch$dismiss(CallbackInfo ci) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        if (!self.m_9236_().f_46443_ && PatriarchBookAssault.isAssault(self)) {
            self.m_146870_();
            ci.cancel();
        }
    }

    /**
     * Returning false reports the damage as not applied. Other sources, and hoglins that are not
     * assault hoglins, fall through to the original hurt.
     */
    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void patriarch$controlDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        if (!self.m_9236_().f_46443_ && PatriarchBookAssault.isAssault(self) && source.m_276093_(ModDamageSource.DISMISSED)) {
            self.m_146870_();
            cir.setReturnValue(false);
        }
    }

    /**
     * Cancelling at HEAD skips the whole original die for a DISMISSED assault hoglin, so none of
     * its death handling runs.
     */
    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void patriarch$controlDeath(DamageSource source, CallbackInfo ci) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        if (!self.m_9236_().f_46443_ && PatriarchBookAssault.isAssault(self) && source.m_276093_(ModDamageSource.DISMISSED)) {
            self.m_146870_();
            ci.cancel();
        }
    }

    /**
     * This hook is not cancellable. beforeAiStep runs ahead of every aiStep for every hoglin, and
     * the original step always follows.
     */
    @Inject(method = "aiStep()V", at = @At("HEAD"), require = 1)
    private void patriarch$finiteAssault(CallbackInfo ci) {
        PatriarchBookAssault.beforeAiStep((BurningHoglin) (Object) this);
    }

    /**
     * This hook has no f_46443_ or isAssault check of its own; the decision rests entirely on
     * suppressExplosion.
     */
    @Inject(method = "explode(F)V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void patriarch$explosionGuard(float power, CallbackInfo ci) {
        if (PatriarchBookAssault.suppressExplosion((BurningHoglin) (Object) this)) {
            ci.cancel();
        }
    }
}
