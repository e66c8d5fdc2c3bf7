/*
 * Keeps hoglins spawned by the Patriarch book assault under the assault's control while the
 * level's f_46443_ is false. Dismissal, whether through dismiss or through damage or death from
 * the DISMISSED source, removes an assault hoglin outright instead of running Goety's handling.
 * Each tick, assault goals are installed once and PatriarchBookAssault.beforeAiStep runs, and
 * PatriarchBookAssault can veto the hoglin's explosion.
 */
package com.renvivel.goeticlegacy.mixin.book;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.item.book.PatriarchBookAssault;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks that keep assault-spawned hoglins under the assault's control. */
@Mixin(BurningHoglin.class)
public abstract class PatriarchAssaultHoglinMixin extends Summoned {

    /**
     * Set after installGoals, so the goals are added only once per hoglin.
     */
    @Unique private boolean patriarch$goalsInstalled;

    /**
     * Exists only because extending Summoned requires a constructor. The raw cast drops the Owned
     * bound of the type argument.
     */
    protected PatriarchAssaultHoglinMixin(EntityType<? extends Owned> type, Level level) {
        super((EntityType) type, level);
    }

    /**
     * Acts only when the level's f_46443_ is false and the hoglin is an assault hoglin. The hoglin
     * is then removed with m_146870_ and the original dismiss is skipped.
     */
    @Inject(method = "dismiss()V", at = @At("HEAD"), cancellable = true,
            remap = false, require = 1)
    private void patriarch$dismiss(CallbackInfo ci) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        if (!self.m_9236_().f_46443_ && PatriarchBookAssault.isAssault(self)) {
            self.m_146870_();
            ci.cancel();
        }
    }

    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void patriarch$controlDamage(DamageSource source, float amount,
                                         CallbackInfoReturnable<Boolean> cir) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        // After the hoglin is removed, returning false reports the hit as not taken.
        if (!self.m_9236_().f_46443_ && PatriarchBookAssault.isAssault(self)
                && source.m_276093_(ModDamageSource.DISMISSED)) {
            self.m_146870_();
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void patriarch$controlDeath(DamageSource source, CallbackInfo ci) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        if (!self.m_9236_().f_46443_ && PatriarchBookAssault.isAssault(self)
                && source.m_276093_(ModDamageSource.DISMISSED)) {
            self.m_146870_();
            ci.cancel();
        }
    }

    @Inject(method = "aiStep()V", at = @At("HEAD"), require = 1)
    private void patriarch$finiteAssault(CallbackInfo ci) {
        BurningHoglin self = (BurningHoglin) (Object) this;
        if (!self.m_9236_().f_46443_ && !patriarch$goalsInstalled
                && PatriarchBookAssault.isAssault(self)) {
            PatriarchBookAssault.installGoals(self, f_21345_, f_21346_);
            patriarch$goalsInstalled = true;
        }
        // Runs on every tick for every hoglin, assault or not, with no f_46443_ check.
        PatriarchBookAssault.beforeAiStep(self);
    }

    @Inject(method = "explode(F)V", at = @At("HEAD"), cancellable = true,
            remap = false, require = 1)
    private void patriarch$explosionGuard(float power, CallbackInfo ci) {
        // There is no side check here; PatriarchBookAssault alone decides whether to skip the
        // explosion.
        if (PatriarchBookAssault.suppressExplosion((BurningHoglin) (Object) this)) ci.cancel();
    }
}
