/*
 * Draws a charge progress bar, with a percentage under it and an optional action label above it,
 * centred just below the middle of the screen. The bar is exposed through OVERLAY so it can be
 * registered. drawHUD draws nothing unless shouldDisplay passes. That check needs mc.f_91074_ and
 * mc.f_91072_ to be non-null, two checks on f_91074_ to pass, and the stack from m_21211_ to hold
 * a WildBiomeStaff. Progress compares WildBiomeStaff.chargeDuration with the count from m_21212_.
 * The label depends on the byte that StaffPreferences.signed returns for index 4.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Progress bar shown while the staff is being charged.
 */
public class WildBiomeStaffChargeOverlay {

    /**
     * A method reference whose signature matches IGuiOverlay, so drawHUD runs each time the
     * overlay renders.
     */
    public static final IGuiOverlay OVERLAY = WildBiomeStaffChargeOverlay::drawHUD;

    /**
     * Cached once when the class loads; the player and font are read from it again on every frame.
     */
    private static final Minecraft mc = Minecraft.m_91087_();

    private static boolean shouldDisplay() {
        // These null checks must come first, because every later call dereferences mc.f_91074_.
        if (mc.f_91074_ == null || mc.f_91072_ == null) return false;
        if (mc.f_91074_.m_5833_()) return false;
        if (!mc.f_91074_.m_6117_()) return false;
        ItemStack stack = mc.f_91074_.m_21211_();
        return stack.m_41720_() instanceof WildBiomeStaff;
    }

    public static void drawHUD(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        if (!shouldDisplay()) return;

        mc.f_91074_.m_21211_();
        int totalDuration = WildBiomeStaff.chargeDuration(mc.f_91074_);
        int remaining = mc.f_91074_.m_21212_();
        // For example, a totalDuration of 40 and remaining of 30 give elapsed 10 and progress
        // 0.25; if remaining is larger than the total, elapsed is clamped to 0.
        int elapsed = Math.max(0, totalDuration - remaining);
        // The divisor is at least 1, so a zero duration cannot divide by zero; min caps progress
        // at 1.
        float progress = Math.min(1f, (float) elapsed / Math.max(totalDuration, 1));

        byte signed = StaffPreferences.signed(mc.f_91074_, 4);
        // Only 0, 1 and 2 have translated labels; any other value gives an empty string, and the
        // label is then skipped further down.
        String actionLabel = switch (signed) {
            case 0 ->
                    Component.m_237115_("gui.goeticlegacy.wild_biome.recording").getString();
            case 1 ->
                    Component.m_237115_("gui.goeticlegacy.wild_biome.previewing").getString();
            case 2 ->
                    Component.m_237115_("gui.goeticlegacy.wild_biome.converting").getString();
            default -> "";
        };

        int barW = 120, barH = 8;
        // Centres the bar horizontally: a 320-wide screen gives x = 100.
        int x = (screenWidth - barW) / 2;
        int y = screenHeight / 2 + 24;

        // Paired with the m_85849_ call at the end of drawHUD; the two must stay balanced.
        g.m_280168_().m_85836_();

        // Background
        int bgColor = 0x88000000;
        g.m_280509_(x - 1, y - 1, x + barW + 1, y + barH + 1, bgColor);

        // Fill — grows while charging
        int fillW = (int)(progress * barW);
        if (fillW > 0) {
            int colStart = 0xFF2D6A2D; // dark green
            int colEnd   = 0xFF88CC88; // light green at full
            for (int xi = 0; xi < fillW; xi++) {
                // t uses barW, not fillW, so a column's colour depends on its position: at 50%
                // progress the last column is only halfway to colEnd.
                float t = (float) xi / barW;
                int color = interpolateColor(colStart, colEnd, t);
                g.m_280509_(x + xi, y, x + xi + 1, y + barH, color);
            }
        }

        // Outline
        int outColor = 0xFFAAAAAA;
        // The four one-pixel edges are drawn after the fill so they sit on top of it.
        g.m_280509_(x - 1, y - 1, x + barW + 1, y, outColor);
        g.m_280509_(x - 1, y + barH, x + barW + 1, y + barH + 1, outColor);
        g.m_280509_(x - 1, y, x, y + barH, outColor);
        g.m_280509_(x + barW, y, x + barW + 1, y + barH, outColor);

        // Percentage text
        String pctText = String.format("%.0f%%", progress * 100f);
        int textColor = progress > 0.85f ? 0xFFFF55 : 0xFFFFFF;
        int txtW = mc.f_91062_.m_92895_(pctText);
        // Centred under the bar with a 3-pixel gap.
        g.m_280056_(mc.f_91062_, pctText, x + (barW - txtW) / 2, y + barH + 3, textColor, true);

        // Signed action label above the bar
        if (!actionLabel.isEmpty()) {
            int labelW = mc.f_91062_.m_92895_(actionLabel);
            g.m_280056_(mc.f_91062_, actionLabel, x + (barW - labelW) / 2, y - 11, 0x88FF88, true);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * Splits each colour into four 8-bit channels, blends each one linearly and truncates the
     * result; with t between 0 and 1, every channel stays in 0 to 255. For example, red from 45 to
     * 136 at t = 0.5 gives 90.
     */
    private static int interpolateColor(int c1, int c2, float t) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int a = (int)(a1 + (a2 - a1) * t);
        int r = (int)(r1 + (r2 - r1) * t);
        int g = (int)(g1 + (g2 - g1) * t);
        int b = (int)(b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
