/*
 * Applies the same cooldown shading as the hotbar to phylactery slots in container screens, using
 * the slot's own f_40220_ and f_40221_ as its corner.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;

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

    @Inject(
            method = "renderSlot(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/world/inventory/Slot;)V",
            at = @At("TAIL")
    )
    private void goeticlegacy$renderPhylacteryCooldown(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        if (!(slot.m_7993_().m_41720_() instanceof PhylacteryItem)) {
            return;
        }

        // Game time falls back to 0 when f_91073_ is null.
        long gameTime = Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_()
                : 0L;
        // Each call builds a new PhylacteryHandler over the slot's stack, so the fraction is
        // recomputed on every renderSlot call.
        float fraction = new PhylacteryHandler(slot.m_7993_()).getCooldownPercent(gameTime);
        if (fraction <= 0.0f) {
            return;
        }

        // At least 1 px tall, so 16 × 0.02 = 0.32, which rounds to 0, still shows a sliver.
        int height = Math.max(1, Math.round(16.0f * fraction));
        graphics.m_280509_(slot.f_40220_, slot.f_40221_ + 16 - height, slot.f_40220_ + 16, slot.f_40221_ + 16, 0x66000000);
    }
}
