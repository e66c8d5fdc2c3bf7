/*
 * Shades a hotbar slot holding a phylactery in proportion to its remaining cooldown, after the
 * slot itself is drawn.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class PhylacteryCooldownHudMixin {

    @Inject(
            method = "renderSlot(Lnet/minecraft/client/gui/GuiGraphics;IIFLnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;I)V",
            at = @At("TAIL")
    )
    private void goeticlegacy$renderPhylacteryCooldown(GuiGraphics graphics, int x, int y, float partialTick,
                                                      Player player, ItemStack itemStack, int seed, CallbackInfo ci) {
        if (!(itemStack.m_41720_() instanceof PhylacteryItem)) {
            return;
        }

        // When f_91073_ is null, game time 0 is passed to the cooldown lookup.
        long gameTime = Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_()
                : 0L;
        float fraction = new PhylacteryHandler(itemStack).getCooldownPercent(gameTime);
        // A zero or negative fraction means there is no cooldown to show.
        if (fraction <= 0.0f) {
            return;
        }

        // Bar height is 16 × fraction, at least 1 px. A fraction of 0.25 gives 4; 0.01 rounds to 0
        // and is raised to 1 so a nearly finished cooldown stays visible.
        int height = Math.max(1, Math.round(16.0f * fraction));
        // Filled from the slot's bottom edge upward, across its full 16 px width.
        graphics.m_280509_(x, y + 16 - height, x + 16, y + 16, 0x66000000);
    }
}
