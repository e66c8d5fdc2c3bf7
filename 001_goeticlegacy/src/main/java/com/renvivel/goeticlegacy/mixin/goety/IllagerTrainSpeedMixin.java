/*
 * Passes the value AbstractIllagerServant.trainSpeed computes for an entity type through
 * GodfatherBookEffects.trainingSpeed, together with the servant itself. Whatever that call returns
 * becomes the method's result.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.common.item.book.GodfatherBookEffects;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Intercept at the RETURN of trainSpeed(type) to apply training-speed bonuses
// computed via GodfatherBookEffects.
@Mixin(AbstractIllagerServant.class)
public class IllagerTrainSpeedMixin {

    @Inject(
        method = "trainSpeed(Lnet/minecraft/world/entity/EntityType;)I",
        at = @At("RETURN"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private void goeticlegacy$boostTrainSpeed(EntityType<? extends Mob> type, CallbackInfoReturnable<Integer> cir) {
        // Read at RETURN, so this is the original method's final value. It is replaced only when
        // the book effects yield a different number. With require = 1, Mixin fails if this
        // injection does not apply.
        int base = cir.getReturnValue();
        int modified = GodfatherBookEffects.trainingSpeed((AbstractIllagerServant) (Object) this, base);
        if (modified != base) {
            cir.setReturnValue(modified);
        }
    }
}
