/*
 * Hooks a third-party animation manager class that is marked Pseudo and not remapped. Before its
 * check on keeping a blacklisted opposite hand for dual-handed use runs,
 * WeaponActionOwnership.releasePunchy is asked about the client's player field and the hand.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.action.WeaponActionOwnership;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "punchy.client.animation.PunchyAnimationManager", remap = false)
public abstract class PunchyWeaponActionManagerMixin {
    @Inject(method = "shouldKeepBlacklistedOppositeHandForDualHanded",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$release(Minecraft client, InteractionHand hand,
            CallbackInfoReturnable<Boolean> cir) {
        // A true answer cancels the method with false. Any other answer leaves the original logic
        // to decide.
        if (WeaponActionOwnership.releasePunchy(client.f_91074_, hand))
            cir.setReturnValue(false);
    }
}
