/*
 * Draws a centered charge bar, a percentage beneath it and an action label above it while a
 * VoidShapingStaff is the m_21211_ stack of mc.f_91074_. drawHUD, exposed as OVERLAY, returns
 * early through shouldDisplay and derives progress from the stack's m_41779_ and the player's
 * m_21212_. It then paints background, gradient fill, outline and text in that order, with
 * interpolateColor supplying each fill column's colour.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class StaffChargeOverlay {

    public static final IGuiOverlay OVERLAY = StaffChargeOverlay::drawHUD;

    private static final Minecraft mc = Minecraft.m_91087_();
    private static final ResourceLocation CHARGE_BAR_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/charge_bar.png");

    /**
     * The null checks come first so the later calls on mc.f_91074_ cannot hit a null; any failed
     * condition hides the bar.
     */
    private static boolean shouldDisplay() {
        if (mc.f_91074_ == null || mc.f_91072_ == null) return false;
        if (mc.f_91074_.m_5833_()) return false;
        if (!mc.f_91074_.m_6117_()) return false;
        ItemStack useItem = mc.f_91074_.m_21211_();
        return useItem.m_41720_() instanceof VoidShapingStaff;
    }

    public static void drawHUD(ForgeGui gui, GuiGraphics g, float partialTicks, int screenWidth, int screenHeight) {
        if (!shouldDisplay()) return;

        ItemStack staff = mc.f_91074_.m_21211_();
        int useDuration = staff.m_41779_();
        int remaining = mc.f_91074_.m_21212_();
        int elapsed = useDuration - remaining;
        // Math.max stops a zero duration from dividing by zero, and Math.min caps progress at 1.
        // Example: useDuration 40 and remaining 10 give elapsed 30, progress 0.75, a 90-pixel fill
        // and the text "75%".
        float progress = Math.min(1.0f, (float) elapsed / Math.max(useDuration, 1));

        byte action = StaffState.getBlueprintAction(staff);
        // Bytes 1 to 4 each pick their own key; any other value, including 0, uses the preview
        // key.
        String actionLabel = switch (action) {
            case 3 -> Component.m_237115_("gui.goeticlegacy.prefab_tool.create_blueprint").getString();
            case 4 -> Component.m_237115_("gui.goeticlegacy.prefab_tool.copy").getString();
            case 1 -> Component.m_237115_("gui.goeticlegacy.prefab_tool.place").getString();
            case 2 -> Component.m_237115_("gui.goeticlegacy.prefab_tool.retract").getString();
            default -> Component.m_237115_("gui.goeticlegacy.prefab_tool.preview").getString();
        };

        int barWidth = 120;
        int barHeight = 8;
        int x = (screenWidth - barWidth) / 2;
        int y = screenHeight / 2 + 24;

        // Paired with m_85849_ on the same m_280168_ object at the end of the method; any early
        // return added between them must keep the pair balanced.
        g.m_280168_().m_85836_();
        // Blending lets the scene show through the background's 0x88 alpha; it is switched off
        // again before returning.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Background
        int bgColor = 0x88000000;
        g.m_280509_(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, bgColor);

        // Filled portion with a smooth gradient to brighter color
        int filledWidth = (int) (progress * barWidth);
        if (filledWidth > 0) {
            int color1 = 0xFF7B2FBE;
            int color2 = 0xFFBB66FF;
            for (int i = 0; i < filledWidth; i++) {
                // Dividing by barWidth rather than filledWidth keeps each column's colour fixed as
                // the fill grows, so only a full bar comes close to color2 (column 119 uses
                // 119/120).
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
        int textColor = progress > 0.85f ? 0xFFFF55 : 0xFFFFFF;
        int textW = mc.f_91062_.m_92895_(progressText);
        g.m_280056_(mc.f_91062_, progressText,
                x + (barWidth - textW) / 2, y + barHeight + 3, textColor, true);

        // Action label above the bar
        int actionW = mc.f_91062_.m_92895_(actionLabel);
        g.m_280056_(mc.f_91062_, actionLabel,
                x + (barWidth - actionW) / 2, y - 11, 0xFFFFFF, true);

        RenderSystem.disableBlend();
        g.m_280168_().m_85849_();
    }

    /**
     * Blends each 8-bit ARGB channel linearly, truncates and repacks. Example: red 0x7B (123) to
     * 0xBB (187) at t = 0.5 gives 123 + 32 = 155.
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
