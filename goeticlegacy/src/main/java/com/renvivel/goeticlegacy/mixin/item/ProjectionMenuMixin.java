/*
 * Keeps projection copies out of container menu interaction. Each click is checked against
 * ProjectionInventoryPolicy before vanilla handling, and a blocked click is cancelled after
 * calling the shadowed m_38951_. Stacks the policy marks as copies are refused by moveItemStackTo.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.ProjectionInventoryPolicy;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
public abstract class ProjectionMenuMixin {
    @Shadow
    protected abstract void m_38951_();

    /**
     * With require = 1, the mixin fails to apply if this injection point is not found.
     */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true, require = 1)
    private void phylactery$rejectCopyMenu(int slotIndex, int button, ClickType clickType, Player player, CallbackInfo ci) {
        if (ProjectionInventoryPolicy.blocksClick((AbstractContainerMenu) (Object) this, slotIndex, button, clickType, player)) {
            // Called before cancelling so that it still runs even though vanilla click handling is
            // skipped.
            m_38951_();
            ci.cancel();
        }
    }

    @Inject(method = "moveItemStackTo", at = @At("HEAD"), cancellable = true, require = 1)
    private void phylactery$rejectCopyMove(ItemStack stack, int start, int end, boolean backwards, CallbackInfoReturnable<Boolean> cir) {
        // Returning false reports that nothing was moved, and since the vanilla body is skipped,
        // the copy stays where it was.
        if (ProjectionInventoryPolicy.isCopy(stack)) cir.setReturnValue(false);
    }
}
