/*
 * Carries one tooltip rectangle with its graphics, stack, depth, corner and border sizes, opacity
 * and drawing pipeline to the effect renderers.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public record TooltipRenderContext(GuiGraphics graphics, ItemStack stack, float left, float top, float right,
                                  float bottom, float z, float cornerRadius, float borderWidth, float alpha, TooltipRenderContext.Pipeline pipeline) {
    /**
     * Negative when the edges are swapped; renderSurface skips such rectangles.
     */
    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }

    public enum Pipeline {
        VANILLA,
        MODERN_UI,
        OBSCURE
    }
}
