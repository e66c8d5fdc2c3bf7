/*
 * Draws the biome name from BlockTargetRenderer as a shadowed cyan label, centered 28 px above the
 * screen center, and draws nothing while that name is null.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class WildBiomeLabelOverlay {

    public static final IGuiOverlay OVERLAY = WildBiomeLabelOverlay::drawHUD;
    private static final Minecraft mc = Minecraft.getInstance();

    public static void drawHUD(ForgeGui gui, GuiGraphics graphics,
                               float partialTicks, int screenWidth, int screenHeight) {
        Component biomeName = BlockTargetRenderer.getBiomeDisplayName();
        if (biomeName == null) return;

        String text = biomeName.getString();
        // The width is measured on the plain string so the centering matches the drawn component.
        int textW = mc.font.width(text);
        int x = (screenWidth - textW) / 2;
        int y = screenHeight / 2 - 28; // above the screen center

        graphics.drawString(mc.font, biomeName, x, y, 0x55FFFF, true);
    }
}
