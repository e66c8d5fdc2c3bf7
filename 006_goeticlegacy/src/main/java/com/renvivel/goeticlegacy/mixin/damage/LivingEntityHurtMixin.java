package com.renvivel.goeticlegacy.mixin.damage;

import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hook into LivingEntity#hurt to capture the raw (pre-modification) damage amount.
 *
 * <p>The captured value is stored in the DamageSource ({@link ITrueDamageSource}) and also in
 * {@link TrueDamageEventContext}.</p>
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHurtMixin {

    @Inject(
        method = "hurt",
        at = @At("HEAD")
    )
    private void goeticLegacy$captureRawDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Nested hurt calls made while applying true damage must not overwrite the raw amount
        // captured by the outer call.
        if (TrueDamageUtils.isApplyingTrueDamage(self)) {
            return;
        }

        // Every DamageSource has this mixin, so the cast normally succeeds; the amount is stored
        // on the source and in the shared context.
        if (source instanceof ITrueDamageSource tagged) {
            tagged.goeticLegacy$setRawDamage(amount);
        }
        // Runs at the head of hurt, before armor, effects or events change the amount.
        TrueDamageEventContext.saveRawDamage(amount);
    }
}
