/*
 * Draws a translucent cooldown overlay on hotbar slots drawn by Gui, for phylactery carriers that
 * are not lanterns. Once vanilla slot rendering finishes, a new PhylacteryHandler reads the
 * stack's cooldown fraction at the current game time, and the overlay grows taller as that
 * fraction grows.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHandler;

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

    @Inject(method = "renderSlot(Lnet/minecraft/client/gui/GuiGraphics;IIFLnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;I)V", at = @At("TAIL"))
    private void goeticlegacy$renderPhylacteryCooldown(GuiGraphics guiGraphics, int xPos, int yPos, float partialTick, Player player, ItemStack stack, int seed, CallbackInfo ci) {
        if (!PhylacteryCarrierPolicy.isCarrier(stack) || PhylacteryCarrierPolicy.isLantern(stack)) return;

        // When the client field read here is null, the cooldown is computed against time 0.
        long gameTime = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() : 0;
        var handler = new PhylacteryHandler(stack);
        float percent = handler.getCooldownPercent(gameTime);
        // A zero or negative fraction draws nothing.
        if (percent <= 0) return;

        // The height is the fraction of 16 pixels, with a floor of 1. For example, 0.5 gives 8,
        // while 0.01 rounds to 0 and is raised to 1 so that any live cooldown stays visible.
        int height = Math.max(1, Math.round(16 * percent));
        // The rectangle covers the slot's full 16-pixel width and its bottom height pixels, so it
        // sinks toward the bottom as the cooldown runs out.
        guiGraphics.m_280509_(xPos, yPos + 16 - height, xPos + 16, yPos + 16, 0x66000000);
    }
}
