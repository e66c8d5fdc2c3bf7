/*
 * Yes/no prompt drawn on the workbench surface, with the detail text in a scrollable viewport
 * between the title and the buttons. Each button only passes its answer to the callback, so what
 * happens next is up to the callback.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.settings.MenuLayout;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class WorkshopConfirmScreen extends WorkshopScrollableScreen {
    private final Consumer<Boolean> callback;
    private final Component detail;
    private MenuLayout layout;
    WorkshopConfirmScreen(Consumer<Boolean> callback, Component title, Component detail) {
        super(title); this.callback = callback; this.detail = detail;
    }
    @Override protected void m_7856_() {
        layout = WorkshopWorkbenchLayout.fit(f_96543_, f_96544_);
        int x = layout.x() + 12, w = layout.width() - 32;
        resetViewport(x, layout.y() + 36, w, layout.height() - 76);
        // Content height is the wrapped line count times 11; for example, five lines give 55.
        viewport.setContentHeight(f_96547_.m_92923_(detail, w).size() * 11);
        // A gap of 8 separates the buttons; with w at 201, half is 96 and the No button takes the
        // spare pixel at width 97.
        int half = (w - 8) / 2, y = layout.y() + layout.height() - 28;
        m_142416_(ModernButton.create(Component.m_237115_("gui.yes"), b -> callback.accept(true)).bounds(x, y, half, 20).variant(ModernButton.Variant.DANGER).build());
        m_142416_(ModernButton.create(Component.m_237115_("gui.no"), b -> callback.accept(false)).bounds(x + half + 8, y, w - half - 8, 20).build());
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g); WorkshopWorkbenchSurface.drawBackground(g, layout);
        g.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), layout.width() - 24), layout.x() + 12, layout.y() + 10, Palette.current().text, false);
        super.m_88315_(g, mx, my, pt);
    }
    @Override protected void renderContent(GuiGraphics g) {
        // Drawing at y minus the offset makes the text scroll with the viewport.
        g.m_280554_(f_96547_, detail, viewport.x(), viewport.y() - viewport.offset(), viewport.width(), Palette.current().textSub);
    }
    // Closing the screen counts as declining
    @Override public void m_7379_() { callback.accept(false); }
}
