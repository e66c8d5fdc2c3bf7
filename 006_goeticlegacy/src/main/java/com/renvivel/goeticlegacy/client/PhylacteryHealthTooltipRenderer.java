/*
 * Draws a phylactery health bar inside an item tooltip. It maps the component's health over max
 * health to a filled width on a 52×4 bar drawn on a dark background. The fill is teal with a light
 * bottom edge while recovering; otherwise it shades from red toward green as health rises.
 */
package com.renvivel.goeticlegacy.client;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHealthTooltipComponent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.util.Mth;

public record PhylacteryHealthTooltipRenderer(PhylacteryHealthTooltipComponent component) implements ClientTooltipComponent {
    private static final int BAR_WIDTH = 52;
    private static final int BAR_HEIGHT = 4;

    @Override
    public int m_142103_() {
        // The reserved height is 6 rather than the bar's 4, leaving 2 pixels of spacing below it.
        return 6;
    }

    @Override
    public int m_142069_(Font font) {
        return BAR_WIDTH;
    }

    @Override
    public void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
        // A max health of zero or less gives ratio 0, which avoids dividing by zero. Clamping then
        // keeps health above max from overfilling the bar.
        float ratio = this.component.maxHealth() > 0.0F ? this.component.health() / this.component.maxHealth() : 0.0F;
        ratio = Mth.m_14036_(ratio, 0.0F, 1.0F);
        // With half health, the ratio is 0.5 and the fill is `round(52 × 0.5)`, or 26 pixels.
        int fillWidth = Math.round(BAR_WIDTH * ratio);

        graphics.m_280509_(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xCC000000);
        // At zero fill only the background is drawn.
        if (fillWidth > 0) {
            int color = this.component.recovering() ? 0xFF3CE8C0 : healthColor(ratio);
            graphics.m_280509_(x, y, x + fillWidth, y + BAR_HEIGHT, color);
            if (this.component.recovering()) {
                graphics.m_280509_(x, y + BAR_HEIGHT - 1, x + fillWidth, y + BAR_HEIGHT, 0xFF9AFFF0);
            }
        }
    }

    private static int healthColor(float ratio) {
        // Red runs from 255 to 84 and green from 64 to 224 as the ratio goes from 0 to 1, with
        // blue fixed. At ratio 0.5 that gives red 169 and green 144.
        int red = (int) Mth.m_14179_(ratio, 255.0F, 84.0F);
        int green = (int) Mth.m_14179_(ratio, 64.0F, 224.0F);
        return 0xFF000000 | red << 16 | green << 8 | 0x40;
    }
}
