package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.events.spell.GoetyEventFactory;
import com.renvivel.goeticlegacy.common.axis.AxisOrbCasting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports the spell that Goety's casting event lets through to {@link AxisOrbCasting}, and stops
 * tracking on the server once no spell is cast any more.
 */
@Mixin(GoetyEventFactory.class)
public abstract class OrbCastingEventMixin {
    /**
     * At RETURN, so the value seen is what the casting event finally allows, not the incoming
     * spell argument.
     */
    @Inject(method = "onCastingSpell", at = @At("RETURN"), remap = false)
    private static void orb$observe(LivingEntity caster, ItemStack staff, ISpell spell, int age,
                                    CallbackInfoReturnable<ISpell> ci) {
        // A non-null result is the spell actually cast. Null on the client is ignored; only the
        // server stops tracking.
        if (ci.getReturnValue() != null) {
            AxisOrbCasting.observe(caster, staff, ci.getReturnValue(), age);
        } else if (!caster.m_9236_().f_46443_) {
            // no spell is being cast any more - end the server-side tracking
            AxisOrbCasting.stop(caster);
        }
    }
}
