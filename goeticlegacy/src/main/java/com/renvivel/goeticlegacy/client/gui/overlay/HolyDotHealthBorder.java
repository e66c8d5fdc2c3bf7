/*
 * Draws a pulsing border texture above the left side of the hotbar as a Forge overlay. It skips
 * drawing unless HolyDotOverlay and its config flag are enabled, f_91074_ and f_91072_ are
 * non-null, and both m_7500_ and m_5833_ are false. Its alpha breathes with the player's tick
 * count plus partialTick.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class HolyDotHealthBorder {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/holy_dot_border.png");


    private static final int H_OFFSET = 91;
    private static final int TEX_W    = 87;
    private static final int TEX_H    = 15;
    private static final int PADDING  = 3;

    public static final IGuiOverlay OVERLAY = HolyDotHealthBorder::render;

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        if (!HolyDotOverlay.isEnabled()) return;
        if (!ClientConfig.HOLY_DOT_HEALTH_BORDER_ENABLED.get()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91072_ == null) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;

        // gui.leftHeight is Forge's running height of the left-side HUD stack, so this is the Y of
        // the next free row. The texture is drawn PADDING pixels up and left of that point.
        int armorY = screenHeight - gui.leftHeight;
        // Half the width minus 91 is the left edge of the 182-pixel vanilla hotbar.
        int leftX  = screenWidth / 2 - H_OFFSET;

        long ticks = mc.f_91074_.f_19797_;
        // The sine term stays between 0 and 0.5, so alpha runs from 0.5 to 1.0 and is 0.75 when
        // the sine is 0. One cycle takes about 90 ticks, since 2π/0.07 ≈ 89.8.
        float breathAlpha = 0.5f + (float) (Math.sin((ticks + partialTick) * 0.07) * 0.25 + 0.25);

        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, breathAlpha);

        graphics.m_280163_(TEXTURE,
                leftX - PADDING, armorY - PADDING,
                0f, 0f,
                TEX_W, TEX_H,
                TEX_W, TEX_H);

        // Resetting the shader color and blend here stops the translucent tint from affecting
        // overlays drawn later.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }
}
