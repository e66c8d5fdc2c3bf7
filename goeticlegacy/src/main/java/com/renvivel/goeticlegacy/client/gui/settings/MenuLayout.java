/*
 * Computes where the settings menu and its parts sit inside a viewport of a given size, as one
 * immutable value.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

/**
 * 根据当前客户端视口求解设置菜单几何。
 */
public record MenuLayout(
        int x, int y, int width, int height,
        int sidebar,
        int contentX, int contentY, int contentWidth, int contentHeight,
        int footerY,
        boolean compact) {

    /**
     * For 854x480: margin 16, width 660, height 420, x 97, y 30, sidebar 104, contentX 209,
     * contentY 62, contentWidth 532, footerY 444. Below 400 wide the layout is compact: no
     * sidebar, and content starts 58 below the top.
     */
    public static MenuLayout fit(int viewportWidth, int viewportHeight) {
        int margin = viewportWidth >= 400 && viewportHeight >= 280 ? 16 : 8;
        int width = Math.max(1, Math.min(660, viewportWidth - margin * 2));
        int height = Math.max(1, Math.min(420, viewportHeight - margin * 2));
        int x = (viewportWidth - width) / 2;
        int y = (viewportHeight - height) / 2;
        boolean compact = width < 400;
        int sidebar = compact ? 0 : Math.max(84, Math.min(104, width / 4));
        int padding = 8;
        int footerY = y + height - 6;
        int contentY = y + (compact ? 58 : 32);
        return new MenuLayout(x, y, width, height, sidebar,
                x + sidebar + padding,
                contentY,
                Math.max(1, width - sidebar - padding * 2 - 8),
                Math.max(1, footerY - contentY),
                footerY, compact);
    }

    /**
     * Gives the number of 22-pixel navigation rows that fit, never less than 1. For the 854x480
     * example, (444-30-60)/22 = 16.
     */
    public int navigationCapacity() {
        return Math.max(1, (footerY - y - 60) / 22);
    }
}
