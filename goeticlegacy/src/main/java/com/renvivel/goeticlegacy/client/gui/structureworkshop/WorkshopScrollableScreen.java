/*
 * Screen base that splits its widgets into scrolled content and fixed chrome. Widgets registered
 * through addContentWidget are placed in the ScrollViewport and drawn in its rectangle, getting a
 * far-away pointer when the mouse is outside it. Other widgets are drawn afterwards at screen
 * coordinates, followed by the scrollbar. Mouse input goes to the viewport first, and content
 * widgets take clicks only inside it. resetViewport empties both the viewport and the content set,
 * so content must be re-added after each call.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.widgets.ScrollViewport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class WorkshopScrollableScreen extends Screen {
    protected final ScrollViewport viewport = new ScrollViewport();
    private final Set<Renderable> contentWidgets = new HashSet<>();

    protected WorkshopScrollableScreen(Component title) {
        super(title);
    }

    protected void resetViewport(int x, int y, int width, int height) {
        viewport.clear();
        contentWidgets.clear();
        // Height is clamped to at least 1, so an empty or negative layout still gives the viewport
        // a usable size.
        viewport.setBounds(x, y, width, Math.max(1, height));
    }

    protected <T extends AbstractWidget> T addContentWidget(T widget, int contentX, int contentY) {
        // Membership in contentWidgets is the only thing that marks a widget as scrolled content.
        // A widget added any other way is drawn unclipped and takes clicks anywhere.
        contentWidgets.add(widget);
        viewport.add(widget, contentX, contentY);
        return m_142416_(widget);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The scroll animation is advanced and the offset applied before any content draws, so
        // widget positions match this frame's scroll.
        viewport.animateScroll();
        viewport.applyTranslation();
        graphics.m_280588_(viewport.x(), viewport.y(),
                viewport.x() + viewport.width(), viewport.y() + viewport.height());
        renderContent(graphics);
        boolean inViewport = viewport.isOver(mouseX, mouseY);
        // Content widgets get an off-screen pointer while the mouse is outside the viewport.
        for (var widget : f_169369_) if (contentWidgets.contains(widget)) {
            int contentMouseX = inViewport ? mouseX : -10000;
            int contentMouseY = inViewport ? mouseY : -10000;
            widget.m_88315_(graphics, contentMouseX, contentMouseY, partialTick);
        }
        graphics.m_280618_();
        for (var widget : f_169369_) if (!contentWidgets.contains(widget)) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        viewport.renderScrollbar(graphics, mouseX, mouseY, 255);
    }

    protected void renderContent(GuiGraphics graphics) {}

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Stopping the animation first makes the hit test use the offset the user currently sees.
        viewport.stopAnimation();
        viewport.applyTranslation();
        if (viewport.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        boolean insideViewport = viewport.isOver(mouseX, mouseY);
        // A copy is walked because a child's click handler may change the child list. The contains
        // check below skips the focus changes for a child removed that way.
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if ((!contentWidgets.contains(child) || insideViewport) && child.m_6375_(mouseX, mouseY, button)) {
                if (m_6702_().contains(child)) {
                    if (m_7222_() != child) {
                        m_7522_(child);
                    }
                    if (button == 0) {
                        m_7897_(true);
                    }
                }
                return true;
            }
        }
        m_7522_(null);
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return viewport.mouseScrolled(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (viewport.mouseDragged(mouseX, mouseY, button)) {
            viewport.applyTranslation();
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return viewport.mouseReleased(mouseX, mouseY, button) || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        boolean consumed = super.m_7933_(keyCode, scanCode, modifiers);
        // Key handling may have moved focus, so afterwards a focused content widget is scrolled
        // into view.
        if (m_7222_() instanceof AbstractWidget focused && contentWidgets.contains(focused)) {
            viewport.ensureVisible(focused);
        }
        return consumed;
    }
}
