/*
 * Draws and hit-tests the frame shared by the unholy scroll screens: a background sheet, a top
 * overlay, a title that bobs with game time, and a row of three navigation tabs. A screen calls
 * background before its own content, frame after it, and then title and navigation. Every method
 * takes the panel's left and top origin, so all positions are relative to the 276 by 240 panel.
 * tabAt and navigation both go through hit, so clicks land exactly where the tabs are drawn.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class UnholyScrollChrome {
    static final int WIDTH = 276;
    static final int HEIGHT = 240;

    /**
     * Tab i starts at NAV_X + i * (NAV_W + NAV_GAP) from the panel's left edge. That puts the
     * three 60-wide, 16-tall tabs at offsets 42, 108 and 174, on a row 215 below the top.
     */
    private static final int NAV_X = 42;
    private static final int NAV_Y = 215;
    private static final int NAV_W = 60;
    private static final int NAV_GAP = 6;
    private static final int NAV_H = 16;
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_gui_background.png");
    private static final ResourceLocation TOP = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/unholy_scroll_gui_top.png");

    private UnholyScrollChrome() {}

    /**
     * Both textures are placed 2 pixels in from the given origin, so the overlay in frame lines up
     * with this background.
     */
    static void background(GuiGraphics g, int left, int top) {
        g.m_280163_(
                BACKGROUND,
                left + 2,
                top + 2,
                0.0F,
                0.0F,
                WIDTH,
                HEIGHT,
                512,
                256
        );
    }

    /**
     * Meant to run after the screen's own content. The matched calls before and after it keep the
     * 200.0F offset on the overlay only, so drawing done afterwards is not shifted.
     */
    static void frame(GuiGraphics g, int left, int top) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        g.m_280163_(TOP, left + 2, top + 2, 0.0F, 0.0F, WIDTH, HEIGHT, 512, 256);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    static void title(GuiGraphics g, Font font, int left, int top, long gameTime) {
        Component title = Component.m_237115_("container.unholy_scroll");
        // The sine has a period of 40 ticks and is scaled by 1, so after rounding the title moves
        // between top + 7 and top + 9. For example, gameTime 10 gives sin(π/2) = 1 and y = top +
        // 9, and gameTime 30 gives top + 7.
        int y = top + 8 + Math.round((float) Math.sin(gameTime * Math.PI / 20.0) * 1.0F);
        int color = 0xCE354B;
        g.m_280653_(font, title, left + WIDTH / 2, y, color);
    }

    /**
     * active is the index of the tab to highlight: 0 spells, 1 statistics, 2 focus. Any other
     * value highlights nothing. When focusEnabled is false, tab 2 is greyed and never shows hover.
     */
    static void navigation(
            GuiGraphics g,
            Font font,
            int left,
            int top,
            int mouseX,
            int mouseY,
            int active,
            boolean focusEnabled
    ) {
        for (int i = 0; i < 3; i++) {
            int x = left + NAV_X + i * (NAV_W + NAV_GAP);
            int y = top + NAV_Y;
            boolean enabled = i != 2 || focusEnabled;
            boolean hover = enabled && hit(left, top, mouseX, mouseY, i);
            // The underline is a one-pixel bar inset 7 pixels from each tab edge. It uses the
            // brighter colour for the active tab and the dimmer one for a hovered tab.
            if (active == i || hover) {
                g.m_280509_(
                        x + 7,
                        y + NAV_H - 2,
                        x + NAV_W - 7,
                        y + NAV_H - 1,
                        active == i ? 0xFFD74666 : 0xFF865460
                );
            }
            // Only indices 0 to 2 reach this point, so default always means the focus tab.
            Component label = Component.m_237115_(switch (i) {
                case 0 -> "unholyscroll.nav_spells";
                case 1 -> "unholyscroll.nav_statistics";
                default -> "unholyscroll.nav_focus";
            });
            // Label colour priority is disabled grey first, then active, then hover, then the idle
            // colour.
            g.m_280653_(
                    font,
                    label,
                    x + NAV_W / 2,
                    y + 4,
                    !enabled ? 0x777077 : active == i ? 0xFFF1CED7 : hover ? 0xFFFFFFFF : 0xFFBAB0B4
            );
        }
    }

    /**
     * Returns the first tab under the point, or -1. It ignores focusEnabled, so callers have to
     * decide what a click on a disabled tab does.
     */
    static int tabAt(int left, int top, double mouseX, double mouseY) {
        for (int i = 0; i < 3; i++) {
            if (hit(left, top, mouseX, mouseY, i)) return i;
        }
        return -1;
    }

    /**
     * Right and bottom edges are exclusive. With left 0, tab 0 covers x from 42 through 101.
     */
    private static boolean hit(int left, int top, double mouseX, double mouseY, int i) {
        int x = left + NAV_X + i * (NAV_W + NAV_GAP);
        int y = top + NAV_Y;
        return mouseX >= x && mouseX < x + NAV_W
                && mouseY >= y && mouseY < y + NAV_H;
    }
}
