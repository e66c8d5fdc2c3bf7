/*
 * Brackets vanilla GuiGraphics.renderTooltipInternal with FontTemporalContext calls: beginTooltip
 * as the method starts and endTooltip as it returns, so font code that checks the context while
 * the method runs sees a tooltip in progress.
 */
package com.renvivel.goeticlegacy.mixin.tooltip;

import com.renvivel.goeticlegacy.client.font.FontTemporalContext;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the start and end of vanilla tooltip rendering in
 * {@link FontTemporalContext}.
 */
@Mixin(GuiGraphics.class)
public abstract class GuiGraphicsTooltipMixin
{
    @Inject(method = "renderTooltipInternal", at = @At("HEAD"))
    private void goeticlegacy$beginTemporalTooltip(Font font,
            List<ClientTooltipComponent> components, int mouseX, int mouseY,
            ClientTooltipPositioner positioner, CallbackInfo ci)
    {
        // At HEAD this runs before any tooltip component is drawn, so all text drawn by the method
        // falls inside the span.
        FontTemporalContext.beginTooltip();
    }

    @Inject(method = "renderTooltipInternal", at = @At("RETURN"))
    private void goeticlegacy$endTemporalTooltip(Font font,
            List<ClientTooltipComponent> components, int mouseX, int mouseY,
            ClientTooltipPositioner positioner, CallbackInfo ci)
    {
        // At RETURN this fires on each return point of renderTooltipInternal, closing the span
        // opened at HEAD.
        FontTemporalContext.endTooltip();
    }
}
