/*
 * Immutable bundle of what an effect draw needs: graphics target, item stack, tooltip bounds and
 * depth, corner and border sizes, opacity, and which tooltip pipeline is drawing.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public record TooltipRenderContext(
        GuiGraphics graphics,
        ItemStack stack,
        float left,
        float top,
        float right,
        float bottom,
        float z,
        float cornerRadius,
        float borderWidth,
        float alpha,
        TooltipRenderContext.Pipeline pipeline) {

    public enum Pipeline {
        VANILLA,
        MODERN_UI
    }

    /**
     * Comes out negative when right is left of left, and renderSurface then draws nothing.
     */
    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
