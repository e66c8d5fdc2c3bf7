/*
 * Draws the staff's container GUI as a fixed 185 by 173 textured panel with a centred dark-grey
 * title and no player-inventory label. The constructor sets the panel size before the base init
 * runs, so the base init can centre the panel and compute leftPos and topPos. Each frame draws the
 * dimmed background, then the panel and slots through the base render, then tooltips.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.menus.WildBiomeStaffMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for the Wild Biome Staff's item GUI.
 */
public class WildBiomeStaffScreen extends AbstractContainerScreen<WildBiomeStaffMenu> {
    private static final ResourceLocation BG =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/wild_biome_staff_gui.png");

    /**
     * Source u and v in the texture, so the copied region starts one pixel in from the image's
     * top-left corner.
     */
    private static final int GUI_OFFSET_X = 1;
    private static final int GUI_OFFSET_Y = 1;

    public WildBiomeStaffScreen(WildBiomeStaffMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 185;
        this.imageHeight = 173;
        // Push the player inventory label off screen so it is never drawn.
        this.inventoryLabelY = Integer.MAX_VALUE;
    }

    @Override
    protected void init() {
        super.init();
        // Centre the title horizontally.
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2 - 3;
        // With the x above, a 60 px wide title lands at (185 - 60) / 2 - 3 = 59 after integer
        // division. That is 3 px left of true centre and relative to leftPos.
        this.titleLabelY = 13;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Background first so the dimming sits under the panel, and tooltips last so they draw
        // over the slots and labels.
        this.renderBackground(g);
        super.render(g, mouseX, mouseY, partial);
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        // Reset the shader colour so the background is drawn fully opaque and untinted.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        g.blit(BG, this.leftPos, this.topPos, GUI_OFFSET_X, GUI_OFFSET_Y, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The base class has already translated to leftPos and topPos here, so the label
        // coordinates are panel-relative. The title is drawn in grey with no shadow.
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
    }
}
