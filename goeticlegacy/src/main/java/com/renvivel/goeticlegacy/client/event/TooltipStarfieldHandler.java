package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.client.tooltip.UnholyScrollTooltipFrame;
import com.renvivel.goeticlegacy.client.tooltip.UnholyScrollTooltipViewport;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector2ic;

/**
 * Suppress vanilla Forge tooltip backgrounds, then paint the active item effect in
 * {@link RenderTooltipEvent.Color}.
 *
 * <p>Tooltips placed by the default positioner are moved so the unholy scroll art stays on
 * screen; other positioners keep their placement.</p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TooltipStarfieldHandler {
    /*
     * Repositions unholy scroll tooltips from the default positioner so the larger art around
     * the text fits on screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTooltipPre(RenderTooltipEvent.Pre e) {
        ItemStack stack = TooltipEffectContext.stackOr(e.getItemStack());
        // Only unholy scroll tooltips from the default positioner are moved. Custom positioners
        // keep their placement.
        if (TooltipEffectRegistry.resolve(stack) != TooltipEffectRegistry.Effect.UNHOLY_SCROLL
                || !TooltipEffectRenderer.isReady(TooltipEffectRegistry.Effect.UNHOLY_SCROLL)
                || e.getTooltipPositioner() != DefaultTooltipPositioner.f_262752_) {
            return;
        }

        // Single-line tooltips are two pixels shorter, as in vanilla.
        int width = 0;
        int height = e.getComponents().size() == 1 ? -2 : 0;
        for (ClientTooltipComponent component : e.getComponents()) {
            // Width is the widest component and height the sum of all components.
            width = Math.max(width, component.m_142069_(e.getFont()));
            height += component.m_142103_();
        }
        // An empty tooltip keeps its original position.
        if (width <= 0 || height <= 0) return;

        int screenWidth = e.getScreenWidth();
        int screenHeight = e.getScreenHeight();
        // Vanilla placement is computed first so the clamp below starts from it.
        Vector2ic position = e.getTooltipPositioner().m_262814_(
                screenWidth, screenHeight, e.getX(), e.getY(), width, height);

        // Keep enough margin around the text for the scroll art to stay on screen.
        int horizontalMargin = Math.max(15, (103 - width + 1) / 2 + 2);
        // Example: width 40 gives (103 - 40 + 1) / 2 + 2 = 34 per side, while widths of 77 or more
        // get the floor of 15. Height 20 gives 35, and heights of 58 or more get 16.
        int verticalMargin = Math.max(16, (86 - height + 1) / 2 + 2);
        // The upper bound never drops below the margin, so on a screen too narrow for both margins
        // the text is pinned at the margin.
        int textX = clamp(position.x(), horizontalMargin,
                Math.max(horizontalMargin, screenWidth - width - horizontalMargin));
        int textY = clamp(position.y(), verticalMargin,
                Math.max(verticalMargin, screenHeight - height - verticalMargin));

        // Undo the positioner's 12 pixel cursor offset.
        e.setX(textX - 12);
        // The positioner shifts right 12 and up 12, so x is reduced and y raised by that amount.
        e.setY(textY + 12);
    }

    // Runs after other colour handlers.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltipColor(RenderTooltipEvent.Color e) {
        ItemStack stack = TooltipEffectContext.stackOr(e.getItemStack());
        TooltipEffectRegistry.Effect effect = TooltipEffectRegistry.resolve(stack);
        // Items without an effect, or whose effect is not ready, keep the vanilla colours.
        if (effect == TooltipEffectRegistry.Effect.NONE || !TooltipEffectRenderer.isReady(effect)) {
            return;
        }

        // Clear the vanilla background and border so only the effect is drawn.
        e.setBackground(0);
        e.setBorderStart(0);
        e.setBorderEnd(0);

        GuiGraphics g = e.getGraphics();
        Font font = e.getFont();
        int x = e.getX();
        int y = e.getY();

        // Measure the tooltip as vanilla does, without mutating components.
        List<ClientTooltipComponent> comps = e.getComponents();
        int w = 0;
        int h = comps.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent c : comps) {
            int cw = c.m_142069_(font);
            if (cw > w) w = cw;
            h += c.m_142103_();
        }
        // An empty tooltip draws nothing, but its vanilla colours have already been cleared above.
        if (w <= 0 || h <= 0) return;

        // Oversized scroll art extends the frame down the screen, while all other tooltips keep
        // the vanilla frame.
        float right = x + w + 3.0F;
        // The frame extends 3 pixels left and right of the text and 4 above and below. Example: x
        // = 100 and w = 50 give left 97 and right 153.
        float left = x - 3.0F;
        float top = y - 4.0F;
        boolean oversizedScroll = effect == TooltipEffectRegistry.Effect.UNHOLY_SCROLL
                && UnholyScrollTooltipViewport.isOversized();
        // An oversized scroll takes its height from g.m_280206_() minus 32 instead of the text
        // height h.
        float bottom = y + (oversizedScroll ? g.m_280206_() - 32 : h) + 4.0F;

        TooltipRenderContext ctx = new TooltipRenderContext(g, stack,
                left, top, right, bottom, 400.0F,
                1.0F, 1.0F, 1.0F, TooltipRenderContext.Pipeline.VANILLA);
        TooltipEffectRenderer.render(effect, ctx);

        // Set up the scroll viewport from the resolved frame layout.
        if (oversizedScroll) {
            // Prepared after rendering, so it uses this frame's layout together with the full text
            // height h.
            UnholyScrollTooltipViewport.prepare(stack, UnholyScrollTooltipFrame.layout(ctx), y, h);
        }
    }

    /**
     * Runs first so a scroll the viewport consumes is cancelled before other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (UnholyScrollTooltipViewport.scroll(
                event.getScreen(), event.getMouseX(), event.getMouseY(), event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }

    private TooltipStarfieldHandler() {
    }

    /**
     * Expects min <= max, which the callers ensure with Math.max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
