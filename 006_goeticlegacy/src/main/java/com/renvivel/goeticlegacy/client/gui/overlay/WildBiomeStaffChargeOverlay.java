/*
 * Shows a green charge bar with a percentage while a WildBiomeStaff is the m_21211_ stack of
 * mc.f_91074_, labelled by the mode byte from WildBiomeStaffState. drawHUD, exposed as OVERLAY,
 * gates on shouldDisplay and computes progress from m_41779_ and m_21212_. It then draws
 * background, fill, outline, percentage and an optional label in that order.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class WildBiomeStaffChargeOverlay {

    public static final IGuiOverlay OVERLAY = WildBiomeStaffChargeOverlay::drawHUD;

    private static final Minecraft mc = Minecraft.m_91087_();

    /**
     * Null checks run before any call on mc.f_91074_; any failed condition hides the bar.
     */
    private static boolean shouldDisplay() {
        if (mc.f_91074_ == null || mc.f_91072_ == null) return false;
        if (mc.f_91074_.m_5833_()) return false;
        if (!mc.f_91074_.m_6117_()) return false;
        ItemStack useItem = mc.f_91074_.m_21211_();
        return useItem.m_41720_() instanceof WildBiomeStaff;
    }

    public static void drawHUD(ForgeGui gui, GuiGraphics g, float partialTicks, int screenWidth, int screenHeight) {
        if (!shouldDisplay()) return;

        ItemStack staff = mc.f_91074_.m_21211_();
        int useDuration = staff.m_41779_();
        int remaining = mc.f_91074_.m_21212_();
        int elapsed = useDuration - remaining;
        // Clamped to at most 1, with Math.max avoiding division by zero. Example: useDuration 20
        // and remaining 5 give elapsed 15, progress 0.75 and a 90-pixel fill.
        float progress = Math.min(1.0f, (float) elapsed / Math.max(useDuration, 1));

        byte mode = WildBiomeStaffState.getMode(staff);
        // Modes 0 to 2 map to translation keys; any other byte yields an empty string, which later
        // suppresses the label entirely.
        String actionLabel = switch (mode) {
            case 0 -> Component.m_237115_("gui.goeticlegacy.wild_biome.recording").getString();
            case 1 -> Component.m_237115_("gui.goeticlegacy.wild_biome.previewing").getString();
            case 2 -> Component.m_237115_("gui.goeticlegacy.wild_biome.converting").getString();
            default -> "";
        };

        int barWidth = 120;
        int barHeight = 8;
        int x = (screenWidth - barWidth) / 2;
        int y = screenHeight / 2 + 24;

        // Matched by m_85849_ at the end of the method; keep the pair balanced around any new
        // exit.
        g.m_280168_().m_85836_();

        // Background
        int bgColor = 0x88000000;
        g.m_280509_(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, bgColor);

        // Filled portion with gradient (dark green to light green)
        int filledWidth = (int) (progress * barWidth);
        if (filledWidth > 0) {
            int color1 = 0xFF2D6A2D; // dark green
            int color2 = 0xFF88CC88; // light green
            for (int i = 0; i < filledWidth; i++) {
                // Colour depends on the column's position in the whole bar, so a half fill ends
                // near the midpoint shade, not at light green.
                float ratio = (float) i / barWidth;
                int color = interpolateColor(color1, color2, ratio);
                g.m_280509_(x + i, y, x + i + 1, y + barHeight, color);
            }
        }

        // Outline
        int borderColor = 0xFFAAAAAA;
        g.m_280509_(x - 1, y - 1, x + barWidth + 1, y, borderColor);
        g.m_280509_(x - 1, y + barHeight, x + barWidth + 1, y + barHeight + 1, borderColor);
        g.m_280509_(x - 1, y, x, y + barHeight, borderColor);
        g.m_280509_(x + barWidth, y, x + barWidth + 1, y + barHeight, borderColor);

        // Percentage text below the bar
        String progressText = String.format("%.0f%%", progress * 100f);
        // Yellow only strictly above 0.85, so exactly 85% stays white.
        int textColor = progress > 0.85f ? 0xFFFF55 : 0xFFFFFF;
        int textW = mc.f_91062_.m_92895_(progressText);
        g.m_280056_(mc.f_91062_, progressText,
                x + (barWidth - textW) / 2, y + barHeight + 3, textColor, true);

        // Action label above the bar
        if (!actionLabel.isEmpty()) {
            int actionW = mc.f_91062_.m_92895_(actionLabel);
            g.m_280056_(mc.f_91062_, actionLabel,
                    x + (barWidth - actionW) / 2, y - 11, 0x88FF88, true);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * Per-channel linear blend of packed ARGB with truncation; for example, green 0x6A (106) to
     * 0xCC (204) at t = 0.5 gives 155.
     */
    private static int interpolateColor(int c1, int c2, float t) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
