/*
 * Draws a phylactery's health as a small bar inside an item tooltip. The record wraps a tooltip
 * component carrying health, max health and a recovering flag. It reports a fixed size to the
 * tooltip layout, then paints a dark background, a filled part proportional to health, and a thin
 * highlight strip along the bottom while recovering.
 */
package com.renvivel.goeticlegacy.client;

import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryHealthTooltipComponent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.util.Mth;

public record PhylacteryHealthTooltipRenderer(PhylacteryHealthTooltipComponent component)
        implements ClientTooltipComponent {
    private static final int BAR_WIDTH = 52;
    private static final int BAR_HEIGHT = 4;

    @Override
    public int m_142103_()
    {
        // Two pixels taller than the bar, so the tooltip leaves a small gap below it.
        return BAR_HEIGHT + 2;
    }

    @Override
    public int m_142069_(Font font)
    {
        return BAR_WIDTH;
    }

    @Override
    public void m_183452_(Font font, int x, int y, GuiGraphics graphics)
    {
        // A max health of zero or less gives an empty bar rather than dividing by zero; the clamp
        // then keeps overfull or negative health inside the bar, e.g. 15 of 20 gives 0.75 and
        // round(52 * 0.75) = 39 filled pixels.
        float ratio = this.component.maxHealth() > 0.0F
                ? this.component.health() / this.component.maxHealth()
                : 0.0F;
        ratio = Mth.m_14036_(ratio, 0.0F, 1.0F);
        int filledWidth = Math.round(BAR_WIDTH * ratio);

        graphics.m_280509_(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xCC000000);
        if (filledWidth > 0)
        {
            int color = this.component.recovering() ? 0xFF3CE8C0 : healthColor(ratio);
            graphics.m_280509_(x, y, x + filledWidth, y + BAR_HEIGHT, color);

            if (this.component.recovering())
            {
                graphics.m_280509_(x, y + BAR_HEIGHT - 1, x + filledWidth, y + BAR_HEIGHT, 0xFF9AFFF0);
            }
        }
    }

    private static int healthColor(float ratio)
    {
        // Red falls from 255 at empty to 84 at full while green rises from 64 to 224, with the low
        // byte fixed; at ratio 0.5 red is 169 and green 144.
        int red = (int) Mth.m_14179_(ratio, 255.0F, 84.0F);
        int green = (int) Mth.m_14179_(ratio, 64.0F, 224.0F);
        return 0xFF000000 | (red << 16) | (green << 8) | 0x40;
    }
}
