/*
 * Turns marked lightning traps into meteor strikes. Both injections ask AxisMeteorFall whether
 * this trap is marked, and unmarked traps run the original code untouched. A marked trap deals no
 * lightning damage. When its attack would finalize, it calls down a meteor instead and is then
 * removed.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.util.MagicLightningTrap;
import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MagicLightningTrap.class)
public abstract class AxisLightningTrapMixin {
    @Inject(method = "damageEntities", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$skipLightningDamage(CallbackInfo ci) {
        // Cancelling at the head drops the whole lightning damage pass for marked traps.
        if (AxisMeteorFall.isMarked((MagicLightningTrap) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "finalizeAttack", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$meteorImpact(CallbackInfo ci) {
        MagicLightningTrap trap = (MagicLightningTrap) (Object) this;
        if (!AxisMeteorFall.isMarked(trap)) {
            return;
        }

        ci.cancel();
        LivingEntity caster = trap.getOwner();
        // The meteor needs a server level and a living owner, or it is skipped. The trap is still
        // removed below either way.
        if (trap.m_9236_() instanceof ServerLevel level && caster != null) {
            AxisMeteorFall.fromSky(
                    level,
                    caster,
                    trap.m_20182_(),
                    trap.getDamage(),
                    trap.radius() * 2.0D,
                    0,
                    40
            );
        }
        trap.m_146870_();
    }
}
