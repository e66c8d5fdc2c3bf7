/*
 * Client screen for the scroll menu that draws only a die socket decoration above a player
 * inventory panel taken from a shared texture, with no title or inventory labels. The socket art
 * is placed by GoldenDiceSlotGui from the slot's corner, and the panel is a cropped band of the
 * texture drawn below it.
 */
package com.renvivel.goeticlegacy.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.goldenscroll.GoldenScrollMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class GoldenScrollScreen extends AbstractContainerScreen<GoldenScrollMenu> {
    private static final ResourceLocation INVENTORY = new ResourceLocation(
            "goeticlegacy", "textures/gui/golden_scroll_inventory.png");
    // Die socket position.
    private static final int DIE_SLOT_X = 80;
    /**
     * With the socket offsets 12 and 13, the 40 by 40 art starts at (68, 0) and ends at y 40,
     * above the panel at y 50.
     */
    private static final int DIE_SLOT_Y = 13;
    // Source row of the inventory panel in the texture.
    private static final int INVENTORY_TEXTURE_V = 121;
    // Height of the drawn inventory panel.
    private static final int INVENTORY_PANEL_HEIGHT = 104;
    // Screen offset of the inventory panel's top edge.
    private static final int INVENTORY_PANEL_TOP = 50;

    public GoldenScrollScreen(GoldenScrollMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Matches the drawn layout: panel top 50 plus panel height 104 gives 154.
        this.imageHeight = 154;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Blending is on for both draws so transparent parts of the art show the dimmed world
        // behind.
        RenderSystem.enableBlend();
        GoldenDiceSlotGui.blitForSlot(graphics, this.leftPos + DIE_SLOT_X, this.topPos + DIE_SLOT_Y);
        // Copies texture rows 121 to 224 at full panel width.
        graphics.blit(INVENTORY,
                this.leftPos, this.topPos + INVENTORY_PANEL_TOP,
                0, INVENTORY_TEXTURE_V, this.imageWidth, INVENTORY_PANEL_HEIGHT);
        RenderSystem.disableBlend();
    }

    // No title or inventory labels are drawn.
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world first and draws tooltips last so they sit above the slots.
        this.renderBackground(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
