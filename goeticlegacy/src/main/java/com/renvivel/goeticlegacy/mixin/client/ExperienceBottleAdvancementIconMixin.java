/*
 * Removes the foil on ExperienceBottleItem stacks whose tag holds true under
 * ADVANCEMENT_ICON_NO_GLINT.
 */
package com.renvivel.goeticlegacy.mixin.client;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ExperienceBottleItem.class)
public abstract class ExperienceBottleAdvancementIconMixin {
    private static final String ADVANCEMENT_ICON_NO_GLINT = "goeticlegacy:advancement_icon_no_glint";

    @Inject(method = "isFoil(Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$hideAdvancementIconGlint(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag, or with the key absent or false, falls through to the original
        // isFoil. Only a true value forces false.
        if (tag != null && tag.m_128471_(ADVANCEMENT_ICON_NO_GLINT)) {
            cir.setReturnValue(false);
        }
    }
}
