package com.renvivel.goeticlegacy.client.gui.overlay;

import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Displays the biome name reported by the block target renderer above the crosshair,
 * whenever one is available (no hold required).
 */
public class WildBiomeLabelOverlay {

    /**
     * Draws whenever the renderer reports a biome name and does nothing when it reports null.
     */
    public static final IGuiOverlay OVERLAY = WildBiomeLabelOverlay::drawHUD;

    private static final Minecraft mc = Minecraft.m_91087_();

    public static void drawHUD(ForgeGui gui, GuiGraphics g, float partialTicks, int screenWidth, int screenHeight) {
        Component biomeName = BlockTargetRenderer.getBiomeDisplayName();
        if (biomeName == null) return;

        String text = biomeName.getString();
        int textW = mc.f_91062_.m_92895_(text);
        int x = (screenWidth - textW) / 2;
        // 28 px above centre clears the charge bar label, which sits at centre + 24 - 11.
        int y = screenHeight / 2 - 28; // above crosshair, above staff charge bar

        g.m_280614_(mc.f_91062_, biomeName, x, y, 0x55FFFF, true);
    }
}
