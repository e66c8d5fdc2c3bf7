/*
 * Hooks Modern UI's tooltip renderer so tooltip effects chosen by TooltipEffectRegistry are drawn
 * over its rounded and vanilla-style backgrounds, while the UNHOLY_SCROLL effect replaces those
 * backgrounds outright. The drawTooltip HEAD hook records the item and whether the tooltip may
 * scroll. The background hooks read that per-tooltip state, and the drawTooltip RETURN hook undoes
 * any clip and resets it. For an unholy scroll taller than the screen, the default positioner is
 * swapped for null, and the scroll path clips the text and shifts it as mScroll grows. @Pseudo
 * with require = 0 lets each hook be skipped without error when the target class or method is
 * absent.
 */
package com.renvivel.goeticlegacy.mixin.tooltip;

import com.renvivel.goeticlegacy.client.font.FontTemporalContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectContext;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRegistry;
import com.renvivel.goeticlegacy.client.tooltip.TooltipEffectRenderer;
import com.renvivel.goeticlegacy.client.tooltip.TooltipRenderContext;
import com.renvivel.goeticlegacy.client.tooltip.UnholyScrollTooltipFrame;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "icyllis.modernui.mc.TooltipRenderer", remap = false)
public abstract class ModernUITooltipRendererMixin {
    /**
     * Read from the target's static settings: drawRoundedEffect clamps the radius and border width
     * to zero or more, and sTitleBreak decides whether the title separator is drawn.
     */
    @Shadow public static volatile float sBorderWidth;
    @Shadow public static volatile float sCornerRadius;
    @Shadow public static volatile boolean sTitleBreak;
    /**
     * Scroll offset of the target renderer; drawScrollEffect moves the scroll artwork by it and
     * sets the text nudge from its ratio to the overflow.
     */
    @Shadow private float mScroll;

    /**
     * Padding added on each side of the tooltip rectangle when effect bounds are built, in both
     * drawEffect and the scroll path.
     */
    @Unique private static final float goeticlegacy$horizontalBorder = 4f;
    @Unique private static final float goeticlegacy$verticalBorder = 4f;
    @Unique private static final int goeticlegacy$titleSeparatorColor = 0xe0c8c8c8;

    /**
     * Item of the tooltip being drawn, set only between the two drawTooltip hooks; outside them it
     * holds ItemStack.f_41583_, and each lookup still goes through TooltipEffectContext.stackOr.
     */
    @Unique private ItemStack goeticlegacy$currentItem = ItemStack.f_41583_;
    /**
     * Computed once per drawTooltip in beginTooltip; drawScrollEffect uses the clipped, scrolling
     * layout only when it is true.
     */
    @Unique private boolean goeticlegacy$canScroll;
    /**
     * Becomes true only after drawScrollEffect has called m_280588_, so endTooltip knows to
     * balance that call with m_280618_.
     */
    @Unique private boolean goeticlegacy$scrollClip;

    /**
     * Replaces the first ClientTooltipPositioner argument, leaving any non-default positioner
     * untouched and returning null only for a tall unholy scroll.
     */
    @ModifyVariable(method = "drawTooltip", at = @At("HEAD"), argsOnly = true, ordinal = 0,
            remap = false, require = 0)
    private ClientTooltipPositioner goeticlegacy$allowTallScroll(ClientTooltipPositioner positioner,
                                                                 ItemStack itemStack,
                                                                 GuiGraphics graphics,
                                                                 List<ClientTooltipComponent> components,
                                                                 int mouseX, int mouseY, Font font,
                                                                 int screenWidth, int screenHeight,
                                                                 float partialX, float partialY,
                                                                 ClientTooltipPositioner originalPositioner) {
        if (positioner instanceof DefaultTooltipPositioner
                && goeticlegacy$isTallScroll(itemStack, components, screenHeight)) {
            return null;
        }
        return positioner;
    }

    @Unique
    private boolean goeticlegacy$isTallScroll(ItemStack itemStack,
                                              List<ClientTooltipComponent> components,
                                              int screenHeight) {
        ItemStack sourceStack = TooltipEffectContext.stackOr(itemStack);
        if (TooltipEffectRegistry.resolve(sourceStack) != TooltipEffectRegistry.Effect.UNHOLY_SCROLL
                || !TooltipEffectRenderer.isReady(TooltipEffectRegistry.Effect.UNHOLY_SCROLL)) {
            return false;
        }
        // Sums m_142103_ over every component. An empty list gives 0, which counts as tall only
        // when screenHeight is below 12. Example: 30 components of 10 give 300, and 300 + 12 = 312
        // exceeds a screenHeight of 300, so the scroll is tall.
        int contentHeight = components.stream()
                .mapToInt(ClientTooltipComponent::m_142103_)
                .sum();
        return contentHeight + 12 > screenHeight;
    }

    /**
     * Both this hook and goeticlegacy$allowTallScroll run at HEAD, so canScroll accepts either
     * order: a positioner already turned to null, or a default one that still passes the tall
     * test. A null positioner from the caller also allows scrolling.
     */
    @Inject(method = "drawTooltip", at = @At("HEAD"), remap = false, require = 0)
    private void goeticlegacy$beginTooltip(ItemStack itemStack, GuiGraphics graphics,
                                           List<ClientTooltipComponent> components, int mouseX, int mouseY,
                                           Font font, int screenWidth, int screenHeight, float partialX,
                                           float partialY, ClientTooltipPositioner positioner, CallbackInfo ci) {
        goeticlegacy$currentItem = itemStack;
        goeticlegacy$canScroll = positioner == null
                || positioner instanceof DefaultTooltipPositioner
                && goeticlegacy$isTallScroll(itemStack, components, screenHeight);
        goeticlegacy$scrollClip = false;
        // Opens the font temporal context for this tooltip; endTooltip closes it at RETURN.
        FontTemporalContext.beginTooltip();
    }

    @Inject(method = "drawTooltip", at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$endTooltip(ItemStack itemStack, GuiGraphics graphics,
                                         List<ClientTooltipComponent> components, int mouseX, int mouseY,
                                         Font font, int screenWidth, int screenHeight, float partialX,
                                         float partialY, ClientTooltipPositioner positioner, CallbackInfo ci) {
        // Disables the clip only when drawScrollEffect enabled it, keeping the two calls paired.
        if (goeticlegacy$scrollClip) graphics.m_280618_();
        goeticlegacy$scrollClip = false;
        // Reset so that background draws outside drawTooltip do not reuse this tooltip's item.
        goeticlegacy$currentItem = ItemStack.f_41583_;
        FontTemporalContext.endTooltip();
    }

    /**
     * Draws the effect over Modern UI's rounded background once it is painted. It uses the
     * target's corner radius and border width, clamped to zero or more, with no square extension.
     */
    @Inject(method = "drawRoundedBackground", at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$drawRoundedEffect(GuiGraphics graphics, Matrix4f pose, float tooltipX,
                                                float tooltipY, int tooltipWidth, int tooltipHeight,
                                                boolean titleGap, int titleBreakHeight, CallbackInfo ci) {
        // Unholy scrolls are left to the HEAD hook below, which draws its own background instead.
        if (goeticlegacy$isUnholyScroll()) return;
        goeticlegacy$drawEffect(graphics, tooltipX, tooltipY, tooltipWidth, tooltipHeight,
                Math.max(0f, sCornerRadius), Math.max(0f, sBorderWidth), 0f, titleGap, titleBreakHeight);
    }

    @Inject(method = "drawRoundedBackground", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void goeticlegacy$replaceRoundedScrollBackground(GuiGraphics graphics, Matrix4f pose, float tooltipX,
                                                             float tooltipY, int tooltipWidth, int tooltipHeight,
                                                             boolean titleGap, int titleBreakHeight, CallbackInfo ci) {
        // Draws the scroll artwork in place of the rounded background and cancels, so the target's
        // own background is not painted under it.
        if (goeticlegacy$isUnholyScroll()) {
            goeticlegacy$drawScrollEffect(graphics, tooltipX, tooltipY, tooltipWidth, tooltipHeight,
                    titleGap, titleBreakHeight);
            ci.cancel();
        }
    }

    /**
     * The same overlay for the square vanilla-style background, with zero radius, border width 1
     * and a 1-unit extension, so with tooltipX = 100 the left edge is 100 - 4 - 1 = 95.
     */
    @Inject(method = "drawVanillaBackground", at = @At("RETURN"), remap = false, require = 0)
    private void goeticlegacy$drawSquareEffect(GuiGraphics graphics, Matrix4f pose, float tooltipX, float tooltipY,
                                               int tooltipWidth, int tooltipHeight, boolean titleGap,
                                               int titleBreakHeight, CallbackInfo ci) {
        if (goeticlegacy$isUnholyScroll()) return;
        goeticlegacy$drawEffect(graphics, tooltipX, tooltipY, tooltipWidth, tooltipHeight,
                0f, 1f, 1f, titleGap, titleBreakHeight);
    }

    @Inject(method = "drawVanillaBackground", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void goeticlegacy$replaceSquareScrollBackground(GuiGraphics graphics, Matrix4f pose,
                                                            float tooltipX, float tooltipY,
                                                            int tooltipWidth, int tooltipHeight,
                                                            boolean titleGap, int titleBreakHeight,
                                                            CallbackInfo ci) {
        // The same replacement as in the rounded case, for the square background.
        if (goeticlegacy$isUnholyScroll()) {
            goeticlegacy$drawScrollEffect(graphics, tooltipX, tooltipY, tooltipWidth, tooltipHeight,
                    titleGap, titleBreakHeight);
            ci.cancel();
        }
    }

    /**
     * True only when the stack resolves to UNHOLY_SCROLL and that renderer is ready; otherwise the
     * ordinary overlay path handles the tooltip.
     */
    @Unique
    private boolean goeticlegacy$isUnholyScroll() {
        ItemStack sourceStack = TooltipEffectContext.stackOr(goeticlegacy$currentItem);
        return TooltipEffectRegistry.resolve(sourceStack) == TooltipEffectRegistry.Effect.UNHOLY_SCROLL
                && TooltipEffectRenderer.isReady(TooltipEffectRegistry.Effect.UNHOLY_SCROLL);
    }

    @Unique
    private void goeticlegacy$drawScrollEffect(GuiGraphics graphics, float tooltipX, float tooltipY,
                                               int tooltipWidth, int tooltipHeight, boolean titleGap,
                                               int titleBreakHeight) {
        // Falls back to a plain full-size effect with no radius, border or extension when
        // scrolling is off or when the tooltip plus 12 fits within m_280206_.
        if (!goeticlegacy$canScroll || tooltipHeight + 12 <= graphics.m_280206_()) {
            goeticlegacy$drawEffect(graphics, tooltipX, tooltipY, tooltipWidth, tooltipHeight,
                    0f, 0f, 0f, titleGap, titleBreakHeight);
            return;
        }

        // Past this point tooltipHeight + 12 exceeds m_280206_. The frame is sized to the visible
        // height, which is m_280206_ minus 32 and at least 1, rather than to the full tooltip.
        int visibleHeight = Math.max(1, graphics.m_280206_() - 32);
        ItemStack sourceStack = TooltipEffectContext.stackOr(goeticlegacy$currentItem);
        TooltipRenderContext context = new TooltipRenderContext(graphics, sourceStack,
                tooltipX - goeticlegacy$horizontalBorder, tooltipY - goeticlegacy$verticalBorder,
                tooltipX + tooltipWidth + goeticlegacy$horizontalBorder,
                tooltipY + visibleHeight + goeticlegacy$verticalBorder,
                0.02f, 0f, 0f, 1f, TooltipRenderContext.Pipeline.MODERN_UI);
        // These frame bounds also set the clip rectangle below, inset by 10 horizontally and 13
        // vertically.
        UnholyScrollTooltipFrame.Bounds frame = UnholyScrollTooltipFrame.layout(context);
        // The mScroll translate is pushed and popped around the artwork render, so only that
        // render is moved by it.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, mScroll, 0);
        TooltipEffectRenderer.render(TooltipEffectRegistry.Effect.UNHOLY_SCROLL, context);
        graphics.m_280168_().m_85849_();
        graphics.m_280588_(frame.x() + 10, frame.y() + 13, frame.right() - 10, frame.bottom() - 13);
        // Marks the clip as open so that endTooltip closes it.
        goeticlegacy$scrollClip = true;

        // maxScroll is positive here because the early return rules out tooltipHeight + 12 <=
        // m_280206_. Example: a height of 300 with m_280206_ at 240 gives maxScroll 72; mScroll 0
        // then shifts by 9, mScroll 36 by 0, and 72 or more by -9.
        float maxScroll = tooltipHeight + 12 - graphics.m_280206_();
        float progress = Math.max(0f, Math.min(1f, mScroll / maxScroll));
        // This translate is not popped here, so it stays on the pose for whatever the target draws
        // next.
        graphics.m_280168_().m_252880_(0, 9 - 18 * progress, 0);
    }

    @Unique
    private void goeticlegacy$drawEffect(GuiGraphics graphics, float tooltipX, float tooltipY,
                                         int tooltipWidth, int tooltipHeight, float cornerRadius,
                                         float borderWidth, float squareExtension, boolean titleGap,
                                         int titleBreakHeight) {
        // Returns without drawing when no effect applies or its renderer is not ready.
        ItemStack sourceStack = TooltipEffectContext.stackOr(goeticlegacy$currentItem);
        TooltipEffectRegistry.Effect effect = TooltipEffectRegistry.resolve(sourceStack);
        if (effect == TooltipEffectRegistry.Effect.NONE
                || !TooltipEffectRenderer.isReady(effect)) {
            return;
        }
        // Effect bounds are the tooltip rectangle grown on each side by the 4-unit border plus
        // squareExtension; tooltipX = 100, width 80 and extension 0 give left 96 and right 184.
        float left = tooltipX - goeticlegacy$horizontalBorder - squareExtension;
        float top = tooltipY - goeticlegacy$verticalBorder - squareExtension;
        float right = tooltipX + tooltipWidth + goeticlegacy$horizontalBorder + squareExtension;
        float bottom = tooltipY + tooltipHeight + goeticlegacy$verticalBorder + squareExtension;
        TooltipEffectRenderer.render(effect, new TooltipRenderContext(graphics, sourceStack,
                left, top, right, bottom, 0.02f, cornerRadius, borderWidth, 1f,
                TooltipRenderContext.Pipeline.MODERN_UI));
        // The separator is drawn only when the tooltip has a title gap and the target's
        // sTitleBreak is on. It is a 1-unit band centred on tooltipY + titleBreakHeight, spanning
        // the tooltip width without the border.
        if (titleGap && sTitleBreak) {
            float separatorY = tooltipY + titleBreakHeight;
            TooltipEffectRenderer.renderSeparator(graphics, tooltipX, separatorY - .5f,
                    tooltipX + tooltipWidth, separatorY + .5f, .08f, goeticlegacy$titleSeparatorColor);
        }
    }
}
