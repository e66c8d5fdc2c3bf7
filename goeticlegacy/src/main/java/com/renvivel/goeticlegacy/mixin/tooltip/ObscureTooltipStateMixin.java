/*
 * Paints a tooltip effect on top of the panel that Obscure Tooltips' TooltipState draws. Each time
 * renderPanel returns, it takes the stack from TooltipEffectContext, or else the state's own
 * stack. It resolves that stack's effect and renders it over exactly the panel rectangle through
 * the VANILLA pipeline.
 */
package com.renvivel.goeticlegacy.mixin.tooltip;

import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2ic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Obscure Tooltips draws its own tooltip panel. This paints our tooltip
 * effect over it once its panel has been drawn.
 */
@Pseudo
@Mixin(targets = "dev.obscuria.tooltips.client.TooltipState", remap = false)
public abstract class ObscureTooltipStateMixin
{
    /**
     * The state's own item, used only when TooltipEffectContext supplies no stack.
     */
    @Shadow public ItemStack stack;

    @Inject(method = "renderPanel",
            at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$overlayShader(GuiGraphics graphics, Vector2ic pos,
            int width, int height, CallbackInfo ci)
    {
        ItemStack sourceStack = TooltipEffectContext.stackOr(stack);
        TooltipEffectRegistry.Effect effect =
                TooltipEffectRegistry.resolve(sourceStack);
        // Items without an effect, or whose renderer isn't ready, leave the panel untouched.
        if (effect == TooltipEffectRegistry.Effect.NONE
                || !TooltipEffectRenderer.isReady(effect))
            return;

        // No padding is added: pos (30,40) with size 120x60 gives the corners (30,40) and
        // (150,100). Unlike the ModernUI path, the fifth argument here is 0 and the radius is 1.
        TooltipRenderContext context = new TooltipRenderContext(graphics,
                sourceStack, pos.x(), pos.y(), pos.x() + width,
                pos.y() + height, 0.0F, 1.0F, 1.0F, 1.0F,
                TooltipRenderContext.Pipeline.VANILLA);
        TooltipEffectRenderer.render(effect, context);
    }
}
