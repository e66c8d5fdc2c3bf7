/*
 * Applies PhylacteryContainerPolicy to EsotericTesseract. Mobs the policy refuses cannot be put
 * into the tesseract, either directly or by left-clicking them. Before either eject method runs on
 * the server, stored projections are purged from the stack's tag.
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EsotericTesseract.class)
public abstract class PhylacteryTesseractMixin {
    @Inject(
        method = "putServantIntoTesseract",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 1
    )
    private static void phylactery$rejectDirectCapture(
        ItemStack tesseract,
        Mob servant,
        int turn,
        CallbackInfo callback
    ) {
        // The original putServantIntoTesseract body is skipped entirely for a refused servant.
        if (!PhylacteryContainerPolicy.canCapture(servant)) {
            callback.cancel();
        }
    }

    @Inject(
        method = "onLeftClickEntity",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void phylactery$rejectCapture(
        ItemStack stack,
        Player player,
        Entity entity,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Only Mob targets are checked, and other entities fall through to the original.
        // setReturnValue(true) also cancels, so the click is reported as handled without a
        // capture.
        if (entity instanceof Mob mob && !PhylacteryContainerPolicy.canCapture(mob)) {
            callback.setReturnValue(true);
        }
    }

    /**
     * One handler serves both eject methods, so both must share this static signature of
     * ItemStack, Level and BlockPos with an int result.
     */
    @Inject(
        method = {
            "ejectSingleServant",
            "ejectAllServants"
        },
        at = @At("HEAD"),
        remap = false
    )
    private static void phylactery$purgeStoredProjections(
        ItemStack stack,
        Level level,
        BlockPos pos,
        CallbackInfoReturnable<Integer> callback
    ) {
        // Skipped when the level's f_46443_ is set or m_41782_ is false. Otherwise the m_41783_
        // result goes to purgeProjections before any servant is ejected.
        if (!level.f_46443_ && stack.m_41782_()) {
            PhylacteryContainerPolicy.purgeProjections(stack.m_41783_());
        }
    }
}
