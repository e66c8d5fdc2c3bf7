/*
 * Hands control of Volcano entities whose persistent data holds the AxisTurret flag to
 * AxisEruptionService, and changes how they take damage. Tagged volcanos run the inherited
 * AbstractMonolith step, followed by the eruption service's tick, in place of Volcano's own
 * aiStep. Their hurt handling filters out dismissals and friendly hits, and refreshes the service
 * after real damage. Their invulnerability check is forced off.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.neutral.AbstractMonolith;
import com.Polarice3.Goety.common.entities.neutral.Owned;
import com.Polarice3.Goety.common.entities.neutral.Volcano;
import com.Polarice3.Goety.utils.MobUtil;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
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
        super(type, level);
    }

    /**
     * Cancelling at HEAD skips Volcano's own aiStep body. The inherited m_8107_ still runs first,
     * so base monolith behaviour happens before the service ticks.
     */
    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void axis$tick(CallbackInfo ci) {
        if (this.m_9236_() instanceof ServerLevel level && this.getPersistentData().m_128471_("AxisTurret")) {
            super.m_8107_();
            // Checked after the inherited step, so the service is not ticked on a pass where
            // m_213877_ already reports true.
            if (!this.m_213877_()) {
                AxisEruptionService.tick((Volcano) (Object) this, level);
            }
            ci.cancel();
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void axis$dismiss(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        boolean managed = this.getPersistentData().m_128471_("AxisTurret");
        // Untagged volcanos keep Volcano's own hurt logic unless the source matches the
        // burrowing-construct damage type. For that type, the rules below apply even without the
        // tag.
        if (!managed && !source.m_276093_(AxisBurrowingConstructs.damageType())) {
            return;
        }
        // A dismissal never deals damage. Where f_46443_ is false it starts the service's removal
        // with reason DISMISSED, and hurt reports false.
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            if (!this.m_9236_().f_46443_) AxisEruptionService.beginRemoval((Volcano) (Object) this, AxisCombatData.Reason.DISMISSED);
            cir.setReturnValue(false);
            return;
        }
        // Ignore damage from itself, its owner and the owner's allies
        if (!this.m_6084_() || source.m_7639_() == this || source.m_7639_() != null && this.getTrueOwner() != null
                && (source.m_7639_() == this.getTrueOwner() || MobUtil.areAllies(this.getTrueOwner(), source.m_7639_()))) {
            cir.setReturnValue(false);
            return;
        }
        // Goes to AbstractMonolith's m_6469_, bypassing Volcano's own hurt. The refresh happens
        // only for tagged volcanos that actually took damage, so burrowing-construct hits on
        // untagged ones deal damage without a refresh.
        boolean hurt = super.m_6469_(source, amount);
        if (!this.m_9236_().f_46443_ && hurt && managed) AxisEruptionService.refreshFromDamage((Volcano) (Object) this);
        cir.setReturnValue(hurt);
    }

    /**
     * Runs at RETURN and overrides the computed answer for tagged volcanos only; untagged ones
     * keep the original result.
     */
    @Inject(method = "isInvulnerable", at = @At("RETURN"), cancellable = true)
    private void axis$allowCombatDamage(CallbackInfoReturnable<Boolean> cir) {
        if (this.getPersistentData().m_128471_("AxisTurret")) cir.setReturnValue(false);
    }
}
