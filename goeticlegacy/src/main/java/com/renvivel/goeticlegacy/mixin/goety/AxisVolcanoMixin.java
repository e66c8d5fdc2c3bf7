/*
 * Hands control of a Goety Volcano whose persistent data passes the AxisTurret check to
 * AxisEruptionService. On the server such a volcano's aiStep runs the superclass step and then the
 * service tick. A dismissal damage type starts the service's removal instead of dealing damage.
 * Other damage is taken only from sources outside the owner's side, and each successful
 * server-side hit is reported to the service.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.Volcano;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisEruptionService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Volcano.class)
public abstract class AxisVolcanoMixin extends AbstractMonolith {
    protected AxisVolcanoMixin(EntityType<? extends Owned> type, Level level) {
        super((EntityType) type, level);
    }

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void axis$tick(CallbackInfo ci) {
        // Requires a ServerLevel, so clients and ordinary volcanoes keep Volcano's own aiStep.
        if (!(this.m_9236_() instanceof ServerLevel level) || !getPersistentData().m_128471_("AxisTurret")) return;
        super.m_8107_();
        // The service is not ticked when m_213877_ reports true after the step.
        if (!this.m_213877_()) {
            AxisEruptionService.tick((Volcano) (Object) this, level);
        }
        // Cancelling skips Volcano's own aiStep body for turrets.
        ci.cancel();
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void axis$dismiss(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!getPersistentData().m_128471_("AxisTurret")) return;
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!this.m_9236_().f_46443_) {
                AxisEruptionService.beginRemoval((Volcano) (Object) this, AxisCombatData.Reason.DISMISSED);
            }
            cir.setReturnValue(false);
            return;
        }
        // Damage passes when m_6084_ holds, the source entity is not the volcano, and there is no
        // source entity, no true owner, or an entity that is neither the owner nor an ally by
        // MobUtil.areAllies; the owner's own attack falls through to false.
        if (this.m_6084_() && source.m_7639_() != this && (source.m_7639_() == null || this.getTrueOwner() == null
                || (source.m_7639_() != this.getTrueOwner() && !MobUtil.areAllies(this.getTrueOwner(), source.m_7639_())))) {
            boolean hurt = super.m_6469_(source, amount);
            if (!this.m_9236_().f_46443_ && hurt) {
                AxisEruptionService.refreshFromDamage((Volcano) (Object) this);
            }
            cir.setReturnValue(hurt);
            return;
        }
        cir.setReturnValue(false);
    }

    @Inject(method = "isInvulnerable", at = @At("RETURN"), cancellable = true)
    private void axis$allowCombatDamage(CallbackInfoReturnable<Boolean> cir) {
        if (getPersistentData().m_128471_("AxisTurret")) {
            cir.setReturnValue(false);
        }
    }
}
