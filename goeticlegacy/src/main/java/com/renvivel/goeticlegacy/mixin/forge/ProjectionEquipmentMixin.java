/*
 * Makes Forge's equipment item-handler wrapper inert for entities that PhylacteryItem reports as
 * projections. Extraction returns ItemStack.f_41583_ without touching the slot, insertion hands
 * the whole stack back as the remainder, and direct slot sets are skipped. Reads still work, but
 * the stack in the slot is first tagged by ProjectionInventoryPolicy.mark and the caller receives
 * the result of m_41777_ on it.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.ProjectionInventoryPolicy;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.wrapper.EntityEquipmentInvWrapper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityEquipmentInvWrapper.class, remap = false)
public abstract class ProjectionEquipmentMixin {
    /**
     * The wrapped entity; each hook checks its projection status on every call rather than caching
     * it.
     */
    @Shadow
    @Final
    protected LivingEntity entity;

    /**
     * require = 1 makes mixin application fail outright if extractItem cannot be matched.
     */
    @Inject(
            method = "extractItem",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1
    )
    private void phylactery$denyExtract(int slot, int amount, boolean simulate, CallbackInfoReturnable<ItemStack> cir) {
        if (PhylacteryItem.isProjectionEntity(entity)) cir.setReturnValue(ItemStack.f_41583_);
    }

    @Inject(
            method = "insertItem",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1
    )
    private void phylactery$denyInsert(
            int slot,
            ItemStack stack,
            boolean simulate,
            CallbackInfoReturnable<ItemStack> cir
    ) {
        // Returning the input stack unchanged reports that nothing was accepted, for both
        // simulated and real inserts.
        if (PhylacteryItem.isProjectionEntity(entity)) cir.setReturnValue(stack);
    }

    @Inject(
            method = "setStackInSlot",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1
    )
    private void phylactery$denySet(int slot, ItemStack stack, CallbackInfo ci) {
        if (PhylacteryItem.isProjectionEntity(entity)) ci.cancel();
    }

    /**
     * Injected at RETURN so the original lookup runs first; the mark is applied to the stack the
     * slot holds before the returned value is replaced.
     */
    @Inject(
            method = "getStackInSlot",
            at = @At("RETURN"), cancellable = true, remap = false, require = 1
    )
    private void phylactery$copyRead(int slot, CallbackInfoReturnable<ItemStack> cir) {
        if (PhylacteryItem.isProjectionEntity(entity)) {
            ItemStack original = cir.getReturnValue();
            ProjectionInventoryPolicy.mark(original);
            cir.setReturnValue(original.m_41777_());
        }
    }
}
