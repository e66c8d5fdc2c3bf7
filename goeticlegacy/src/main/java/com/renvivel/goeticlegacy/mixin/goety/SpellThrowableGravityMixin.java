/*
 * Returns a fixed quarter gravity for spell projectiles that carry a stone generation, and leaves
 * all others to their own getGravity.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.SpellThrowableProjectile;
import com.renvivel.goeticlegacy.common.axis.AxisStoneCarrier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stones that carry a generation fall with a quarter of the usual projectile gravity. */
@Mixin(SpellThrowableProjectile.class)
public abstract class SpellThrowableGravityMixin {
    private static final float VANILLA_GRAVITY = 0.03F;
    private static final float STONE_GRAVITY_FACTOR = 0.25F;

    /**
     * Both names are listed with remapping off, so the hook matches whichever name the method has
     * at runtime.
     */
    @Inject(method = {"getGravity", "m_7139_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$stoneGravity(CallbackInfoReturnable<Float> cir) {
        if (!(this instanceof AxisStoneCarrier carrier) || carrier.axis$getGeneration() < 0) return;
        // The result is 0.03 × 0.25 = 0.0075. A generation below zero means no stone, and those
        // projectiles fall through.
        cir.setReturnValue(VANILLA_GRAVITY * STONE_GRAVITY_FACTOR);
    }
}
