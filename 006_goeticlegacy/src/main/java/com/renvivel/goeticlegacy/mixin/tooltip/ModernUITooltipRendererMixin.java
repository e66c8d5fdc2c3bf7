/*
 * Paints a tooltip effect over the panel that ModernUI's TooltipRenderer draws, and marks the
 * tooltip span in FontTemporalContext. The head of drawTooltip records the item in an instance
 * field and begins the span. Its return resets the field to ItemStack.f_41583_ and ends the span.
 * In between, each return from drawRoundedBackground or drawVanillaBackground calls
 * goeticlegacy$drawEffect with that background's geometry. That method draws the effect on top of
 * the finished panel, then draws the title separator over the effect. The item field is meaningful
 * only for background draws made while drawTooltip runs.
 */
package com.renvivel.goeticlegacy.mixin.tooltip;

import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ModernUI's tooltip renderer does not go through vanilla's
 * {@code renderTooltipInternal} path. Hook its rounded/vanilla background
 * draw helpers directly and repaint the frame after the real panel has drawn.
 */
@Pseudo
@Mixin(targets = "icyllis.modernui.mc.TooltipRenderer", remap = false)
public abstract class ModernUITooltipRendererMixin
{
    /**
     * Shadowed ModernUI settings, read fresh on each draw. sCornerRadius and sBorderWidth feed the
     * rounded path; sTitleBreak gates the separator.
     */
    @Shadow public static volatile float sBorderWidth;
    @Shadow public static volatile float sCornerRadius;
    @Shadow public static volatile boolean sTitleBreak;

    /**
     * Outset added to each side of the x/y/w/h box the background helpers receive, before any
     * extra outset from minScale.
     */
    @Unique private static final float goeticlegacy$horizontalBorder = 4.0F;
    @Unique private static final float goeticlegacy$verticalBorder = 4.0F;

    /**
     * Colour passed to renderSeparator for the title line.
     */
    @Unique private static final int goeticlegacy$titleSeparatorColor =
            0xE0C8C8C8;

    /**
     * Item of the tooltip being drawn, used as the fallback in TooltipEffectContext.stackOr. It
     * holds ItemStack.f_41583_ outside drawTooltip.
     */
    @Unique private ItemStack goeticlegacy$currentItem = ItemStack.f_41583_;

    @Inject(method = "drawTooltip",
            at = @At("HEAD"), remap = false, require = 0)
    private void goeticlegacy$beginTooltip(ItemStack itemStack,
            GuiGraphics graphics, List<ClientTooltipComponent> components,
            int mouseX, int mouseY, Font font, int screenWidth,
            int screenHeight, float partialX, float partialY,
            ClientTooltipPositioner positioner, CallbackInfo ci)
    {
        // Set before the background helpers run, so goeticlegacy$drawEffect resolves this
        // tooltip's item.
        goeticlegacy$currentItem = itemStack;
        FontTemporalContext.beginTooltip();
    }

    @Inject(method = "drawTooltip",
            at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$endTooltip(ItemStack itemStack,
            GuiGraphics graphics, List<ClientTooltipComponent> components,
            int mouseX, int mouseY, Font font, int screenWidth,
            int screenHeight, float partialX, float partialY,
            ClientTooltipPositioner positioner, CallbackInfo ci)
    {
        // Reset so a later background draw made outside drawTooltip does not reuse this tooltip's
        // item.
        goeticlegacy$currentItem = ItemStack.f_41583_;
        FontTemporalContext.endTooltip();
    }

    @Inject(method = "drawRoundedBackground",
            at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$drawRoundedEffect(GuiGraphics graphics,
            Matrix4f matrix, float x, float y, int w, int h,
            boolean titleSeparator, int titleBreakY, CallbackInfo ci)
    {
        // Rounded panels take ModernUI's live radius and border, clamped to at least zero so a
        // negative setting never reaches the renderer, with no extra outset.
        goeticlegacy$drawEffect(graphics, x, y, w, h,
                Math.max(0.0F, sCornerRadius), Math.max(0.0F, sBorderWidth),
                0.0F, titleSeparator, titleBreakY);
    }

    @Inject(method = "drawVanillaBackground",
            at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$drawSquareEffect(GuiGraphics graphics,
            Matrix4f matrix, float x, float y, int w, int h,
            boolean titleSeparator, int titleBreakY, CallbackInfo ci)
    {
        // Square vanilla-style panels use radius 0 and border 1, and add one more unit of outset
        // on each side.
        goeticlegacy$drawEffect(graphics, x, y, w, h, 0.0F, 1.0F, 1.0F,
                titleSeparator, titleBreakY);
    }

    @Unique
    private void goeticlegacy$drawEffect(GuiGraphics graphics, float x, float y,
            int w, int h, float radius, float border, float minScale,
            boolean titleSeparator, int titleBreakY)
    {
        // A stack from TooltipEffectContext takes precedence over the item recorded at
        // drawTooltip's head.
        ItemStack sourceStack =
                TooltipEffectContext.stackOr(goeticlegacy$currentItem);
        TooltipEffectRegistry.Effect effect =
                TooltipEffectRegistry.resolve(sourceStack);
        // Returns before drawing anything, including the separator, when the item has no effect or
        // its renderer isn't ready.
        if (effect == TooltipEffectRegistry.Effect.NONE
                || !TooltipEffectRenderer.isReady(effect))
            return;

        // Example on the square path: x=10, w=100, minScale 1 gives left 10-4-1=5 and right
        // 10+100+4+1=115; the same arithmetic applies vertically.
        float left = x - goeticlegacy$horizontalBorder - minScale;
        float top = y - goeticlegacy$verticalBorder - minScale;
        float right = x + w + goeticlegacy$horizontalBorder + minScale;
        float bottom = y + h + goeticlegacy$verticalBorder + minScale;
        // Tagged MODERN_UI and given 0.020F where the Obscure Tooltips path passes 0.
        TooltipRenderContext context = new TooltipRenderContext(
                graphics, sourceStack, left, top, right, bottom,
                0.020F, radius, border, 1.0F,
                TooltipRenderContext.Pipeline.MODERN_UI);
        TooltipEffectRenderer.render(effect, context);

        // Drawn only when this background requested a title separator and ModernUI's title-break
        // setting is on. It comes after the effect so it sits on top of it.
        if (titleSeparator && sTitleBreak)
        {
            // titleBreakY is an offset from the box top. A one-unit band centred on it spans the
            // box width: y=20 and titleBreakY=12 give 31.5 to 32.5.
            float separatorY = y + titleBreakY;
            TooltipEffectRenderer.renderSeparator(graphics, x, separatorY - 0.5F,
                    x + w, separatorY + 0.5F, 0.080F,
                    goeticlegacy$titleSeparatorColor);
        }
    }
}
