/*
 * Extends Goety's MobUtil.isSpellCasting so that server players whom UnholyScrollCastTracker
 * reports as casting count as spell casting, without changing any other result.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.Polarice3.Goety.utils.MobUtil;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollCastTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobUtil.class)
public class SpellCastingMixin {

    /**
     * Reports players that {@link UnholyScrollCastTracker} marks as casting as
     * spell casting, so Goety's {@code MobUtil.isSpellCasting} checks treat them
     * as mid-cast.
     */
    @Inject(method = "isSpellCasting", at = @At("RETURN"), cancellable = true, remap = false)
    private static void goeticlegacy$onIsSpellCasting(LivingEntity livingEntity, CallbackInfoReturnable<Boolean> cir) {
        // A true result from Goety is kept as it is; only false is looked at again, and only for
        // ServerPlayer instances, so client-side players are never affected.
        if (cir.getReturnValue()) return;
        if (livingEntity instanceof ServerPlayer sp
                && UnholyScrollCastTracker.isCasting(sp)) {
            cir.setReturnValue(true);
        }
    }
}
