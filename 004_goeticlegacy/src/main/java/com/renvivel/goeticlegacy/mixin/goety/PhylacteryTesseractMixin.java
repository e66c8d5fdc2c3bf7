/*
 * Applies the phylactery container policy to Goety's Esoteric Tesseract at two points. A
 * left-click capture is stopped before Goety's code runs when the target is a Mob the policy
 * refuses. Stored projections are purged from the stack's tag at the head of both servant-eject
 * methods, so ejection then works on the purged data.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.EsotericTesseract;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the tesseract follow {@link PhylacteryContainerPolicy}: mobs the policy refuses are not
 * captured.
 */
@Mixin(EsotericTesseract.class)
public abstract class PhylacteryTesseractMixin {
    @Inject(method = "onLeftClickEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private void phylactery$rejectCapture(ItemStack stack, Player player, Entity target,
                                          CallbackInfoReturnable<Boolean> cir) {
        if (target instanceof Mob mob && !PhylacteryContainerPolicy.canCapture(mob)) {
            // Setting a return value cancels Goety's onLeftClickEntity, so no capture happens;
            // Forge reads true from onLeftClickEntity as cancelling the attack. Non-Mob targets
            // and allowed mobs fall through to Goety.
            cir.setReturnValue(true);
        }
    }

    /** Purges stored projections from the tesseract before servants are ejected. */
    @Inject(method = {"ejectSingleServant", "ejectAllServants"}, at = @At("HEAD"), remap = false)
    private static void phylactery$purgeStoredProjections(ItemStack stack, Level level, BlockPos pos,
                                                          CallbackInfoReturnable<Integer> cir) {
        if (!level.f_46443_ && stack.m_41782_()) {
            PhylacteryContainerPolicy.purgeProjections(stack.m_41783_());
        }
    }
}
