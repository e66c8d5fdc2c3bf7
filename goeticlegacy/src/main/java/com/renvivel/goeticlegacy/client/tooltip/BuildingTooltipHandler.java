/*
 * Adds a Shift-hold hint and progress bar to tooltips of stacks with blueprint structures, and
 * opens BuildingViewerScreen once the hold completes. onItemTooltip updates shared static hold
 * state from wall-clock time each time the tooltip is built and only records the stack in
 * pendingOpen; onClientTick opens the screen at the end of the next client tick. Long dark-purple
 * lines in wide tooltips are rewrapped, and a spacer line keeps the original width.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import com.renvivel.goeticlegacy.client.gui.prefabtool.BuildingViewerScreen;
import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shift-hold on a blueprint tooltip to open the building viewer.
 *
 * Holding for about 1.2 seconds fills the progress bar and opens the viewer.
 * The progress marker only lives inside the hovered tooltip, so the feedback always
 * stays near the item the player is inspecting.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class BuildingTooltipHandler {

    private static final String HINT = "按住 [Shift] 查看建筑";
    private static final float HOLD_SECONDS = 1.2F;
    /**
     * Progress lost per second once Shift is released; a full bar drains in about 1.67 seconds.
     */
    private static final float DECAY_PER_SECOND = 0.6F;

    private static float holdProgress = 0.0F;
    /**
     * Holds a System.currentTimeMillis value; -1 means there is no previous sample, so the next
     * delta is zero.
     */
    private static long lastHoldTick = -1L;
    private static ItemStack hoveredStack = ItemStack.f_41583_;
    @Nullable private static ItemStack pendingOpen = null;

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!PrefabBlueprintItem.hasAnyStructure(stack)) return;

        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof BuildingViewerScreen)) {
            long now = System.currentTimeMillis();
            // Moving to a stack of a different item restarts the progress.
            if (!hoveredStack.m_150930_(stack.m_41720_())) {
                holdProgress = 0.0F;
                lastHoldTick = now;
            }
            hoveredStack = stack;

            // Each step is capped at 0.1 seconds, so a long gap between tooltip builds, such as 2
            // seconds, counts as only 0.1 and cannot fill the bar in one jump.
            float delta = lastHoldTick < 0L ? 0.0F : Math.min((now - lastHoldTick) / 1000.0F, 0.1F);
            lastHoldTick = now;

            if (Screen.m_96638_()) {
                holdProgress = Math.min(1.0F, holdProgress + delta / HOLD_SECONDS);
                if (holdProgress >= 1.0F) {
                    // Opening is deferred to the client tick rather than replacing the screen
                    // during tooltip building; resetting progress and the sample stops a second
                    // trigger straight away.
                    pendingOpen = hoveredStack;
                    holdProgress = 0.0F;
                    lastHoldTick = -1L;
                }
            } else {
                holdProgress = Math.max(0.0F, holdProgress - delta * DECAY_PER_SECOND);
            }
        } else {
            // While the viewer is open, the sample resets so the first step after closing it is
            // zero.
            lastHoldTick = -1L;
        }

        List<Component> tooltip = event.getToolTip();
        // The width is measured before rewrapping; the spacer line then holds the tooltip at that
        // original width.
        int originalWidth = tooltip.stream().mapToInt(mc.f_91062_::m_92852_).max().orElse(0);
        reservePreviewColumn(tooltip, mc.f_91062_, originalWidth);
        tooltip.add(Component.m_237113_(widthSpacer(mc.f_91062_, originalWidth)));
        tooltip.add(makeHintLine());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (pendingOpen == null) return;
        ItemStack stack = pendingOpen;
        pendingOpen = null;
        Minecraft.m_91087_().m_91152_(new BuildingViewerScreen(stack));
    }

    /**
     * 24 segments; progress 0.5 gives 12 gray bars followed by 12 dark-gray bars.
     */
    private static Component makeHintLine() {
        if (holdProgress <= 0.0F) {
            return Component.m_237113_(HINT).m_130940_(ChatFormatting.DARK_GRAY);
        }
        int total = 24;
        int current = (int) (holdProgress * total);
        String bars = ChatFormatting.GRAY + "|".repeat(current);
        if (holdProgress < 1.0F) {
            bars += ChatFormatting.DARK_GRAY + "|".repeat(Math.max(0, total - current));
        }
        return Component.m_237113_(bars);
    }

    /**
     * Only tooltips at least 220 wide are rewrapped, to 60 percent of the width with a minimum of
     * 150 (300 gives 180). Only dark-purple lines wider than that are split, each piece keeping
     * the line's style.
     */
    private static void reservePreviewColumn(List<Component> tooltip, Font font, int totalWidth) {
        if (totalWidth < 220) {
            return;
        }

        int proseWidth = Math.max(150, Math.round(totalWidth * 0.60F));
        TextColor proseColor = TextColor.m_131270_(ChatFormatting.DARK_PURPLE);
        List<Component> reflowed = new ArrayList<>(tooltip.size() + 4);

        for (Component line : tooltip) {
            if (!proseColor.equals(line.m_7383_().m_131135_()) || font.m_92852_(line) <= proseWidth) {
                reflowed.add(line);
                continue;
            }

            String remaining = line.getString();
            while (!remaining.isEmpty()) {
                String part = font.m_92834_(remaining, proseWidth);
                // Stops when not even one character fits, which would otherwise loop forever.
                if (part.isEmpty()) break;
                reflowed.add(Component.m_237113_(part).m_6270_(line.m_7383_()));
                remaining = remaining.substring(part.length());
            }
        }

        tooltip.clear();
        tooltip.addAll(reflowed);
    }

    /**
     * Rounds up so the spacer is never narrower than the target: 100 wide with 4-wide spaces gives
     * 25 spaces, and 101 gives 26.
     */
    private static String widthSpacer(Font font, int targetWidth) {
        if (targetWidth <= 0) return "";
        int spaceWidth = Math.max(1, font.m_92895_(" "));
        return " ".repeat((targetWidth + spaceWidth - 1) / spaceWidth);
    }

    private BuildingTooltipHandler() {}
}
