/*
 * Draws a border around the armor row of the HUD when both the holy-dot overlay and its
 * health-border setting are on. The row's top is captured when renderArmor starts and reused when
 * it returns. Drawing is skipped while either reference is null, or when m_7500_ or m_5833_ is
 * true for the player.
 */
package com.renvivel.goeticlegacy.mixin.gui;

import com.renvivel.goeticlegacy.client.gui.overlay.HolyDotOverlay;
import com.renvivel.goeticlegacy.client.render.HolyDotBorderRenderer;
import com.renvivel.goeticlegacy.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ForgeGui.class, remap = false)
public class HolyArmorHealthBorderMixin {

    @Shadow public int leftHeight;
    @Unique private int goeticlegacy$armorTop;

    @Inject(method = "renderArmor", at = @At("HEAD"))
    private void goeticlegacy$captureArmorTop(GuiGraphics guiGraphics, int width, int height, CallbackInfo ci) {
        // Taken at HEAD, before renderArmor runs, so the top reflects leftHeight as it was on
        // entry.
        goeticlegacy$armorTop = height - this.leftHeight;
    }

    @Inject(method = "renderArmor", at = @At("RETURN"))
    private void goeticlegacy$renderBorder(GuiGraphics guiGraphics, int width, int height, CallbackInfo ci) {
        if (!HolyDotOverlay.isEnabled()) return;
        if (!ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED.get()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91072_ == null) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;

        // The row starts 91 px left of the centre, so a width of 320 gives left = 69.
        int left = width / 2 - 91;
        HolyDotBorderRenderer.render(guiGraphics, left, goeticlegacy$armorTop,
                mc.f_91074_.m_21230_());
    }
}
