/*
 * Replaces a tooltip's vanilla frame with a custom effect for stacks that TooltipEffectRegistry
 * maps to one. On the Color event it resolves the effect, and only when an effect is chosen and
 * its renderer is ready does it clear vanilla's colours, measure the tooltip from its components
 * and hand the padded bounds to TooltipEffectRenderer. Stacks with no effect, or whose renderer is
 * not ready, keep their vanilla colours untouched.
 */
package com.renvivel.goeticlegacy.client.event;

import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge tooltip hook. Dispatches the tooltip effect chosen by
 * {@link TooltipEffectRegistry} to {@link TooltipEffectRenderer}.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy",
                        value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TooltipStarfieldHandler {

    private TooltipStarfieldHandler() {}

    /**
     * LOWEST priority makes this handler run after the other handlers on this event, so the zeroed
     * colours are the last values set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltipColor(RenderTooltipEvent.Color event) {
        ItemStack stack = TooltipEffectContext.stackOr(event.getItemStack());
        TooltipEffectRegistry.Effect effect = TooltipEffectRegistry.resolve(stack);
        if (effect == TooltipEffectRegistry.Effect.NONE) return;
        if (!TooltipEffectRenderer.isReady(effect)) return;

        // Zero out vanilla's background and border colours.
        event.setBackground(0);
        event.setBorderStart(0);
        event.setBorderEnd(0);

        GuiGraphics graphics = event.getGraphics();
        Font font = event.getFont();
        int x = event.getX(), y = event.getY();
        List<ClientTooltipComponent> components = event.getComponents();

        // Width is the largest first measure over the components and height is the sum of the
        // second; a lone component starts height at -2, so one component of height 10 yields 8.
        int width = 0, height = components.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent c : components) {
            int w = c.m_142069_(font);
            if (w > width) width = w;
            height += c.m_142103_();
        }
        if (width <= 0 || height <= 0) return;

        // Tooltip background bounds: 3px horizontal and 4px vertical padding
        // around the content.
        float rx0 = x - 3.0f, ry0 = y - 4.0f;
        float rx1 = x + width  + 3.0f;
        float ry1 = y + height + 4.0f;
        TooltipEffectRenderer.render(effect, new TooltipRenderContext(
                graphics, stack, rx0, ry0, rx1, ry1, 400f,
                1.0f, 1.0f, 1.0f, TooltipRenderContext.Pipeline.VANILLA));
    }
}
