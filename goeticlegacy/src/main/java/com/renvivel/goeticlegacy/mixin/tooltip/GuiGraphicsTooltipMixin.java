/*
 * Wraps GuiGraphics.renderTooltipInternal for tooltip effects. HEAD opens the font temporal
 * context and the unholy scroll viewport at the mouse position. The positionTooltip redirect pins
 * an oversized unholy scroll near the top and marks the viewport oversized, and beforeText runs
 * once the pose is translated. RETURN closes the viewport and then the font context, so within one
 * tooltip draw the viewport sees begin, markOversized, beforeText and end in that order.
 */
package com.renvivel.goeticlegacy.mixin.tooltip;

import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.UnholyScrollTooltipViewport;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2i;
import org.joml.Vector2ic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphics.class)
public abstract class GuiGraphicsTooltipMixin {
    /**
     * Stack of the tooltip being rendered, read through TooltipEffectContext.stackOr before the
     * effect lookup.
     */
    @Shadow private ItemStack tooltipStack;

    @Inject(method = "renderTooltipInternal", at = @At("HEAD"))
    private void goeticlegacy$beginTemporalTooltip(Font font, List<ClientTooltipComponent> components, int mouseX,
                                                   int mouseY, ClientTooltipPositioner positioner,
                                                   CallbackInfo ci) {
        FontTemporalContext.beginTooltip();
        UnholyScrollTooltipViewport.begin(mouseX, mouseY);
    }

    @Redirect(method = "renderTooltipInternal", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;positionTooltip(IIIIII)Lorg/joml/Vector2ic;"))
    private Vector2ic goeticlegacy$positionOversizedScroll(ClientTooltipPositioner positioner, int screenWidth,
                                                           int screenHeight, int mouseX, int mouseY, int tooltipWidth,
                                                           int tooltipHeight) {
        // The original positioner always runs first, so its x is kept even when y is replaced.
        Vector2ic position = positioner.m_262814_(screenWidth, screenHeight, mouseX, mouseY,
                tooltipWidth, tooltipHeight);
        ItemStack stack = TooltipEffectContext.stackOr(tooltipStack);
        // Only the shared DefaultTooltipPositioner.f_262752_ instance is matched, by identity.
        // Example: a tooltipHeight of 250 on a screenHeight of 270 gives 280 > 270, so the tooltip
        // is oversized and placed at y = 16, while a height of 240 would keep its normal position.
        if (positioner != DefaultTooltipPositioner.f_262752_
                || TooltipEffectRegistry.resolve(stack) != TooltipEffectRegistry.Effect.UNHOLY_SCROLL
                || !TooltipEffectRenderer.isReady(TooltipEffectRegistry.Effect.UNHOLY_SCROLL)
                || tooltipHeight + 30 <= screenHeight) {
            return position;
        }
        UnholyScrollTooltipViewport.markOversized();
        return new Vector2i(position.x(), 16);
    }

    /**
     * No ordinal is given, so this runs after every PoseStack.translate(FFF) call inside
     * renderTooltipInternal.
     */
    @Inject(method = "renderTooltipInternal", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V", shift = At.Shift.AFTER))
    private void goeticlegacy$clipScrollContents(Font font, List<ClientTooltipComponent> components, int mouseX,
                                                 int mouseY, ClientTooltipPositioner positioner,
                                                 CallbackInfo ci) {
        UnholyScrollTooltipViewport.beforeText((GuiGraphics) (Object) this);
    }

    @Inject(method = "renderTooltipInternal", at = @At("RETURN"))
    private void goeticlegacy$endTemporalTooltip(Font font, List<ClientTooltipComponent> components, int mouseX,
                                                 int mouseY, ClientTooltipPositioner positioner,
                                                 CallbackInfo ci) {
        // Closes in the reverse order of beginTemporalTooltip: the viewport first, then the font
        // context.
        UnholyScrollTooltipViewport.end((GuiGraphics) (Object) this);
        FontTemporalContext.endTooltip();
    }
}
