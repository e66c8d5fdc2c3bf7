/*
 * Draws a charge bar below the crosshair while the player is using a VoidShapingStaff. The raw
 * progress comes from PrefabInteractionChargeTimes, based on the staff's blueprint action and the
 * remaining use ticks. The bar is fed through a StaffChargeProgressLatch, so it only moves forward
 * while the use key is held. The bar is filled column by column with a purple gradient, with a
 * percentage below it and the translated action name above it.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionChargeTimes;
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

    /**
     * Client instance cached once, at class load, for every frame.
     */
    private static final Minecraft mc = Minecraft.getInstance();
    /**
     * One latch kept across frames, holding the peak progress of the current charge.
     */
    private static final StaffChargeProgressLatch PROGRESS = new StaffChargeProgressLatch();

    private static final ResourceLocation CHARGE_BAR_TEX =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/charge_bar.png");

    private static boolean shouldDisplay() {
        if (mc.player == null || mc.gameMode == null) return false;
        if (mc.player.isSpectator()) return false;
        if (!mc.player.isUsingItem()) return false;
        ItemStack useItem = mc.player.getUseItem();
        return useItem.getItem() instanceof VoidShapingStaff;
    }

    public static void drawHUD(ForgeGui gui, GuiGraphics graphics,
                               float partialTicks, int screenWidth, int screenHeight) {

        // Resets before the display check, so a released key clears the peak even on frames where
        // the bar is hidden.
        if (mc.player == null || !mc.options.keyUse.isDown()) {
            PROGRESS.reset();
        }

        if (!shouldDisplay()) return;

        ItemStack staff = mc.player.getUseItem();
        byte action = StaffState.getBlueprintAction(staff);
        int useDuration = PrefabInteractionChargeTimes.forOwner(action, mc.player);
        float progress = PrefabInteractionChargeTimes.progress(
                useDuration,
                mc.player.getUseItemRemainingTicks(),
                partialTicks);
        // Replaces the raw value with the highest seen since the key went down.
        progress = PROGRESS.display(mc.options.keyUse.isDown(), progress);

        // Actions 1 to 5 have their own labels; any other byte falls back to the preview label.
        String actionLabel = switch (action) {
            case 1 -> Component.translatable("gui.goeticlegacy.prefab_tool.place").getString();
            case 2 -> Component.translatable("gui.goeticlegacy.prefab_tool.retract").getString();
            case 3 -> Component.translatable("gui.goeticlegacy.prefab_tool.create_blueprint").getString();
            case 4 -> Component.translatable("gui.goeticlegacy.prefab_tool.copy").getString();
            case 5 -> Component.translatable("gui.goeticlegacy.prefab_tool.trace").getString();
            default -> Component.translatable("gui.goeticlegacy.prefab_tool.preview").getString();
        };

        int barWidth = 120;
        int barHeight = 8;

        // Centers the 120 px bar horizontally 24 px below screen center; a width of 320 gives x =
        // 100.
        int x = (screenWidth - barWidth) / 2;
        int y = screenHeight / 2 + 24;

        graphics.pose().pushPose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // background
        int bgColor = 0x88000000;
        // The background extends 1 px beyond the bar on every side, matching the border drawn
        // later.
        graphics.fill(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, bgColor);


        // The fill is truncated to whole columns; a progress of 0.5 fills 60 of 120 columns.
        int filledWidth = (int) (progress * barWidth);
        if (filledWidth > 0) {
            // left to right interpolate
            // left: #7B2FBE, right: #BB66FF
            for (int i = 0; i < filledWidth; i++) {
                // The ratio is taken over the full bar width, so each column's color is fixed by
                // position: a half-filled bar ends at the midpoint color rather than the right-end
                // color.
                float ratio = (float) i / barWidth; // 0~1

                int color1 = 0xFF7B2FBE;  // 紫色 #7B2FBE
                int color2 = 0xFFBB66FF; // 紫红 #BB66FF

                int color = interpolateColor(color1, color2, ratio);

                graphics.fill(x + i, y, x + i + 1, y + barHeight, color);
            }
        }

        // border
        int borderColor = 0xFFAAAAAA;
        graphics.fill(x - 1, y - 1, x + barWidth + 1, y, borderColor);
        graphics.fill(x - 1, y + barHeight, x + barWidth + 1, y + barHeight + 1, borderColor);
        graphics.fill(x - 1, y, x, y + barHeight, borderColor);
        graphics.fill(x + barWidth, y, x + barWidth + 1, y + barHeight, borderColor);

        String progressText = String.format("%.0f%%", progress * 100);
        // The text turns yellow once progress passes 85%.
        int textColor = progress > 0.85f ? 0xFFFF55 : 0xFFFFFF;

        int textW = mc.font.width(progressText);
        graphics.drawString(mc.font, progressText,
                x + (barWidth - textW) / 2,
                y + barHeight + 3,
                textColor, true);

        int actionW = mc.font.width(actionLabel);
        graphics.drawString(mc.font, actionLabel,
                x + (barWidth - actionW) / 2,
                y - 11,
                0xFFFFFF, true);

        RenderSystem.disableBlend();
        graphics.pose().popPose();
    }


    /**
     * Interpolates each ARGB channel linearly and truncates the result. At t = 0.5, red goes from
     * 0x7B (123) toward 0xBB (187) and gives 155.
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
