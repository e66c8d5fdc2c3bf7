/*
 * Draws the fixed 276 by 240 chrome of the scroll screen and its navigation strip of three tabs,
 * all placed from a caller-supplied left/top origin. background and frame each draw a 276 by 240
 * region of a 512 by 256 texture, 2 px in from that origin; frame draws its top texture 200 units
 * higher in depth so it covers content drawn at lower depth. navigation and tabAt share the hit
 * rectangle math, so the drawn tabs and the clickable tabs always line up.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shared rendering for the Unholy Scrow screen chrome. */
final class UnholyScrollChrome {
    static final int WIDTH = 276;
    static final int HEIGHT = 240;

    /**
     * Tab left edges sit at 42 + i * 66 from the origin, giving 42, 108 and 174; the 6 px gaps
     * between tabs belong to no tab.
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

    private UnholyScrollChrome() {
    }

    static void background(GuiGraphics g, int left, int top) {
        g.m_280163_(BACKGROUND, left + 2, top + 2, 0, 0, WIDTH, HEIGHT, 512, 256);
    }

    static void frame(GuiGraphics g, int left, int top) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        g.m_280163_(TOP, left + 2, top + 2, 0, 0, WIDTH, HEIGHT, 512, 256);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    static void title(GuiGraphics g, Font font, int left, int top, long gameTime) {
        Component title = Component.m_237115_("container.unholy_scrow");
        // round(sin(gameTime * π / 20)) is only -1, 0 or 1, with a 40-tick period; gameTime 10
        // gives sin(π/2) = 1, one pixel down, and gameTime 2 gives about 0.31, which rounds to 0.
        int y = top + 8 + Math.round((float) Math.sin(gameTime * Math.PI / 20) * 1);
        int width = 276;
        int color = 0xCE354B;
        g.m_280653_(font, title, left + width / 2, y, color);
    }

    static void navigation(GuiGraphics g, Font font, int left, int top, int mouseX, int mouseY,
            int active, boolean focusEnabled) {
        for (int i = 0; i < 3; i++) {
            int x = left + NAV_X + i * (NAV_W + NAV_GAP);
            int y = top + NAV_Y;
            // Only the third tab can be disabled; it then never hovers and keeps grey text, though
            // an active index of 2 still draws its underline.
            boolean enabled = i != 2 || focusEnabled;
            boolean hover = enabled && hit(left, top, mouseX, mouseY, i);
            if (active == i || hover) {
                g.m_280509_(x + 7, y + NAV_H - 2, x + NAV_W - 7, y + NAV_H - 1,
                        active == i ? 0xFFD74666 : 0xFF865460);
            }
            Component label = Component.m_237115_(switch (i) {
                case 0 -> "unholyscrow.nav_spells";
                case 1 -> "unholyscrow.nav_statistics";
                default -> "unholyscrow.nav_focus";
            });
            g.m_280653_(font, label, x + 30, y + 4,
                    !enabled ? 0x777077 : active == i ? 0xFFF1CED7 : hover ? 0xFFFFFFFF : 0xFFBAB0B4);
        }
    }

    /**
     * Returns the tab under the mouse or -1, without checking focusEnabled, so a point on a
     * disabled third tab still returns 2.
     */
    static int tabAt(int left, int top, double mouseX, double mouseY) {
        for (int i = 0; i < 3; i++) {
            if (hit(left, top, mouseX, mouseY, i)) return i;
        }
        return -1;
    }

    private static boolean hit(int left, int top, double mouseX, double mouseY, int i) {
        int x = left + NAV_X + i * (NAV_W + NAV_GAP);
        int y = top + NAV_Y;
        // Bounds are half-open, so x + 60 and y + 16 fall outside and no point matches two tabs.
        return mouseX >= x && mouseX < x + NAV_W && mouseY >= y && mouseY < y + NAV_H;
    }
}
