/*
 * Stops AbstractContainerScreen from running its slot rendering whenever the screen is a
 * ConstructionScreen.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.gui.prefabtool.ConstructionScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class ConstructionScreenSlotMixin {
    @Inject(method = "renderSlot", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$hideDefaultConstructionSlots(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        // The Object cast is needed because the mixin class is unrelated to ConstructionScreen at
        // compile time. Subclasses of ConstructionScreen also match, and every slot is skipped,
        // not a subset.
        if ((Object) this instanceof ConstructionScreen) {
            ci.cancel();
        }
    }
}
