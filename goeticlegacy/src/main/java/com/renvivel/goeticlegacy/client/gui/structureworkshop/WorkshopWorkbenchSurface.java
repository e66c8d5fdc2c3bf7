/*
 * Draws the shared workbench chrome with the palette read on every call, so a palette change shows
 * on the next draw. The background is a MenuBackdrop glow over the whole panel rectangle, then a
 * rounded panel of radius 8 with a 1-pixel border in the palette border color.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.settings.MenuLayout;
import com.renvivel.goeticlegacy.client.gui.widgets.MenuBackdrop;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.client.gui.widgets.UiStyle;

import net.minecraft.client.gui.GuiGraphics;

final class WorkshopWorkbenchSurface {
    private WorkshopWorkbenchSurface() {}

    static void drawBackground(GuiGraphics graphics, MenuLayout layout) {
        Palette palette = Palette.current();
        MenuBackdrop.drawPanelGlow(graphics, palette,
                layout.x(), layout.y(), layout.width(), layout.height(), 190);
        RoundedPanelRenderer.fillAndStroke(graphics, layout.x(), layout.y(),
                layout.width(), layout.height(), 8.0F, 1.0F,
                palette.panelTop, palette.border, palette.border);
    }

    static void drawDivider(GuiGraphics graphics, int x, int y, int height) {
        Palette palette = Palette.current();
        // The divider is a rectangle one pixel wide spanning height pixels, in the border color
        // passed through UiStyle.alpha with 190.
        graphics.m_280509_(x, y, x + 1, y + height,
                UiStyle.alpha(palette.border, 190.0F));
    }
}
