/*
 * Stops explosions from moving players for whom GoldenCardRules.isRealityAnchored holds. Inside
 * explode, each setDeltaMovement call is wrapped and skipped for such players. At the end of
 * explode, those players are removed from the explosion's player-to-vector map. As a result,
 * neither the direct velocity change nor the recorded per-player vector remains for them.
 */
package com.renvivel.goeticlegacy.mixin.cards;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.cards.GoldenCardRules;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Explosion.class)
public abstract class GoldenCardExplosionMixin {

    @Shadow
    @Final
    private Map<Player, Vec3> f_46021_;

    @WrapOperation(method = "explode()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private void goeticlegacy$anchorExplosionKnockback(
        Entity entity,
        Vec3 delta,
        Operation<Void> original
    ) {
        // Non-player entities and unanchored players fall through to the original call with the
        // unchanged delta.
        if (entity instanceof Player player && GoldenCardRules.isRealityAnchored(player)) {
            return;
        }
        original.call(entity, delta);
    }

    @Inject(method = "explode()V", at = @At("TAIL"))
    private void goeticlegacy$clearAnchoredHitPlayers(CallbackInfo ci) {
        // A null or empty map leaves nothing to strip.
        if (f_46021_ != null && !f_46021_.isEmpty()) {
            f_46021_.keySet().removeIf(GoldenCardRules::isRealityAnchored);
        }
    }
}
