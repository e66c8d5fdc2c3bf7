/*
 * Derives every rectangle from the panel that MenuLayout fits to the viewport, using 12-pixel side
 * margins and a footer row 28 pixels above the panel bottom. editor places the tabs 28 pixels
 * below the top and a body running from 52 below the top to 8 above the footer. module splits the
 * content into an operations column and a canvas, or gives both the same area when compact.
 */
package com.renvivel.goeticlegacy.client.gui.structureworkshop;

import com.renvivel.goeticlegacy.client.gui.settings.MenuLayout;

/** Client-only geometry for the workshop's editor and module workbenches. */
final class WorkshopWorkbenchLayout {
    private WorkshopWorkbenchLayout() {}

    static MenuLayout fit(int viewportWidth, int viewportHeight) {
        return MenuLayout.fit(viewportWidth, viewportHeight);
    }

    record Area(int x, int y, int width, int height) {}

    record Editor(MenuLayout panel, Area body, int tabsY, int footerY) {
        Area tab(int index, int visibleTabs) { return slot(index, visibleTabs, tabsY); }
        Area footer(int index, int footerSlots) { return slot(index, footerSlots, footerY); }
        private Area slot(int index, int count, int y) {
            int gap = 4;
            int usable = panel.width() - 24;
            // Slots share the width evenly and the last one takes the rounding remainder. For a
            // panel width of 300 and 3 slots, usable is 276 and width is (276-8)/3 = 89, and the
            // last slot widens to 90 so it ends 12 pixels from the right edge.
            int width = (usable - gap * (count - 1)) / count;
            int x = panel.x() + 12 + index * (width + gap);
            int extra = index == count - 1 ? panel.x() + panel.width() - 12 - x : width;
            return new Area(x, y, extra, 18);
        }
    }

    static Editor editor(int viewportWidth, int viewportHeight) {
        MenuLayout panel = fit(viewportWidth, viewportHeight);
        int footerY = panel.y() + panel.height() - 28;
        Area body = new Area(panel.x() + 12, panel.y() + 52, panel.width() - 32, footerY - panel.y() - 60);
        return new Editor(panel, body, panel.y() + 28, footerY);
    }

    record Module(MenuLayout panel, Area operations, Area canvas, int footerY, boolean compact) {
        Area step(int index) {
            int count = 7;
            int gap = 2;
            int usable = panel.width() - 24;
            int width = (usable - gap * (count - 1)) / count;
            int x = panel.x() + 12 + index * (width + gap);
            // The seven step buttons use the same split as the editor slots, with a 2-pixel gap,
            // and the last button absorbs the remainder.
            return new Area(x, panel.y() + 32, index == count - 1 ? panel.x() + panel.width() - 12 - x : width, 20);
        }

        int tabsY() {
            return panel.y() + 56;
        }
    }

    static Module module(int viewportWidth, int viewportHeight) {
        MenuLayout panel = fit(viewportWidth, viewportHeight);
        boolean compact = panel.width() < 390;
        int left = panel.x() + 12;
        int contentY = panel.y() + 58;
        int contentWidth = panel.width() - 24;
        // Below 390 pixels, the operations area takes the full width. Otherwise it gets 46%
        // clamped to 188–260, so a panel width of 500 gives 476*46/100 = 218 and leaves 242 for
        // the canvas after the 16-pixel gap.
        int operationsWidth = compact ? contentWidth : Math.min(260, Math.max(188, contentWidth * 46 / 100));
        int footerY = panel.y() + panel.height() - 28;
        int contentHeight = footerY - contentY - 8;
        Area operations = new Area(left, contentY, operationsWidth, contentHeight);
        Area canvas = compact
                ? operations
                : new Area(left + operationsWidth + 16, contentY,
                        contentWidth - operationsWidth - 16, contentHeight);
        return new Module(panel, operations, canvas, footerY, compact);
    }
}
