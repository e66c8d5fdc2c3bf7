/*
 * Draws the same cooldown overlay as the hotbar hook, but for slots drawn by container screens. It
 * reads the stack from the Slot and places the overlay at the slot's own position fields after
 * vanilla slot rendering ends.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public class PhylacteryCooldownSlotMixin {

    @Inject(method = "renderSlot(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/inventory/Slot;)V", at = @At("TAIL"))
    private void goeticlegacy$renderPhylacteryCooldown(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        // Lanterns are skipped even when they are carriers, just like non-carriers.
        if (!PhylacteryCarrierPolicy.isCarrier(slot.m_7993_()) || PhylacteryCarrierPolicy.isLantern(slot.m_7993_())) return;

        long gameTime = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() : 0;
        var handler = new PhylacteryHandler(slot.m_7993_());
        float percent = handler.getCooldownPercent(gameTime);
        if (percent <= 0) return;

        // Uses the same sizing as the hotbar, round(16 * percent) with a floor of 1; for example,
        // 0.25 gives 4 pixels.
        int height = Math.max(1, Math.round(16 * percent));
        // The top edge sits 16 - height below the slot origin, so the shaded band hugs the bottom
        // of the 16x16 slot.
        graphics.m_280509_(slot.f_40220_, slot.f_40221_ + 16 - height, slot.f_40220_ + 16, slot.f_40221_ + 16, 0x66000000);
    }
}
