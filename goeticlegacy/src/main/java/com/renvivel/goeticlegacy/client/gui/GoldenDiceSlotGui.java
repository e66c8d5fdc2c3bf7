package com.renvivel.goeticlegacy.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared painter for the golden-dice socket decoration (textures/gui/golden_dice_slot.png).
 */
public final class GoldenDiceSlotGui {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("goeticlegacy", "textures/gui/golden_dice_slot.png");
    public static final int WIDTH = 40;
    public static final int HEIGHT = 40;
    /** Where a slot's top-left corner sits inside the socket art. */
    public static final int SLOT_OFFSET_X = 12;
    public static final int SLOT_OFFSET_Y = 13;

    private GoldenDiceSlotGui() {}

    /**
     * Draw the decoration of the slot whose usual top-left corner is (slotScreenX,
     * slotScreenY), using the blit overload that states the texture size.
     */
    public static void blitForSlot(GuiGraphics graphics, int slotScreenX, int slotScreenY) {
        // The art is offset up and left from the slot. For example, a slot at (80, 13) puts the
        // 40x40 art at (68, 0).
        graphics.blit(TEXTURE,
                slotScreenX - SLOT_OFFSET_X, slotScreenY - SLOT_OFFSET_Y,
                0, 0, WIDTH, HEIGHT, WIDTH, HEIGHT);
    }
}
