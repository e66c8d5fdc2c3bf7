/*
 * Hooks Modern UI's tooltip renderer so that items resolved by TooltipEffectRegistry get a custom
 * effect drawn over their tooltip background, and so that a ready unholy-scroll effect replaces
 * that background outright. goeticlegacy$tooltipScope wraps each drawTooltip call and records the
 * item, whether tall-scroll mode applies and whether a clip was opened. The background hooks read
 * those fields while the original method runs, and the wrapper restores them afterwards. Tall
 * unholy-scroll tooltips get a null positioner and a scrolled, clipped frame driven by mScroll.
 */
package com.renvivel.goeticlegacy.mixin.tooltip;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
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
     * Shadowed static settings of the renderer; the rounded hook clamps this and sCornerRadius to
     * at least 0, and sTitleBreak gates the separator together with each call's hasTitleBreak.
     */
    @Shadow
    public static volatile float sBorderWidth;

    @Shadow
    public static volatile float sCornerRadius;

    @Shadow
    public static volatile boolean sTitleBreak;

    /**
     * Current scroll offset; drawScrollEffect shifts the frame by it and turns it into a 0..1
     * progress for the content shift.
     */
    @Shadow
    private float mScroll;

    /**
     * Padding added on each side between the content box and the effect frame; e.g. x 10 puts the
     * frame's left edge at 6.
     */
    @Unique
    private static final float goeticlegacy$horizontalBorder = 4F;

    @Unique
    private static final float goeticlegacy$verticalBorder = 4F;

    @Unique
    private static final int goeticlegacy$titleSeparatorColor = 0xE0C8C8C8;

    /**
     * Item of the drawTooltip call in progress; the background hooks have no item argument, so
     * they read it here.
     */
    @Unique
    private ItemStack goeticlegacy$currentItem = ItemStack.f_41583_;

    /**
     * True when the tooltip may use tall-scroll mode: its positioner arrived null, or it is
     * default and the tooltip is tall.
     */
    @Unique
    private boolean goeticlegacy$canScroll;

    /**
     * Set once drawScrollEffect opens its clip rectangle, so the wrapper knows to make the
     * matching closing call.
     */
    @Unique
    private boolean goeticlegacy$scrollClip;

    /**
     * Runs at the start of drawTooltip, after the wrapper has computed canScroll from the
     * unmodified positioner. It swaps a DefaultTooltipPositioner for null when the same
     * tall-scroll test passes, so both hooks agree; any other positioner is returned untouched.
     */
    @ModifyVariable(
        method = "drawTooltip",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0,
        require = 0,
        remap = false
    )
    private ClientTooltipPositioner goeticlegacy$allowTallScroll(
        ClientTooltipPositioner positioner,
        ItemStack itemStack,
        GuiGraphics graphics,
        List<ClientTooltipComponent> components,
        int mouseX,
        int mouseY,
        Font type,
        int maxWidth,
        int maxHeight,
        float dpxX,
        float dpxY,
        ClientTooltipPositioner originalPositioner
    ) {
        return positioner instanceof DefaultTooltipPositioner
            && goeticlegacy$isTallScroll(itemStack, components, maxHeight) ? null : positioner;
    }

    /**
     * Sums m_142103_ over all components and adds a 12-unit margin; e.g. a total of 230 against
     * maxHeight 240 gives 242 > 240, so the tooltip counts as tall. Anything that is not a ready
     * unholy-scroll effect is never tall.
     */
    @Unique
    private boolean goeticlegacy$isTallScroll(ItemStack itemStack, List<ClientTooltipComponent> components, int maxHeight) {
        ItemStack sourceStack = TooltipEffectContext.stackOr(itemStack);
        if (TooltipEffectRegistry.resolve(sourceStack) != TooltipEffectRegistry.Effect.UNHOLY_SCROLL
            || !TooltipEffectRenderer.isReady(TooltipEffectRegistry.Effect.UNHOLY_SCROLL)) {
            return false;
        }
        int height = components.stream().mapToInt(ClientTooltipComponent::m_142103_).sum();
        return height + 12 > maxHeight;
    }

    @WrapMethod(method = "drawTooltip", remap = false)
    private void goeticlegacy$tooltipScope(
        ItemStack itemStack,
        GuiGraphics graphics,
        List<ClientTooltipComponent> components,
        int mouseX,
        int mouseY,
        Font type,
        int maxWidth,
        int maxHeight,
        float dpxX,
        float dpxY,
        ClientTooltipPositioner positioner,
        Operation<Void> original
    ) {
        // Previous values are saved so that a nested drawTooltip call restores the outer call's
        // state instead of clearing it.
        ItemStack previousItem = goeticlegacy$currentItem;
        boolean previousCanScroll = goeticlegacy$canScroll;
        boolean previousClip = goeticlegacy$scrollClip;
        try {
            // Cleared before drawing so that only a clip opened during this call triggers the
            // closing call below.
            goeticlegacy$scrollClip = false;
            goeticlegacy$currentItem = itemStack;
            // A null positioner already counts as scrollable; otherwise the positioner must be
            // default and the tooltip tall.
            goeticlegacy$canScroll = positioner == null
                || positioner instanceof DefaultTooltipPositioner
                && goeticlegacy$isTallScroll(itemStack, components, maxHeight);
            // The font context scope is closed before the outer finally runs, even if the original
            // throws.
            try (FontTemporalContext.TooltipScope ignored = FontTemporalContext.enterModernTooltip(graphics, components)) {
                original.call(itemStack, graphics, components, mouseX, mouseY, type, maxWidth, maxHeight, dpxX, dpxY, positioner);
            }
        } finally {
            try {
                // Nested try so the fields are restored even if this closing call throws.
                if (goeticlegacy$scrollClip) {
                    graphics.m_280618_();
                }
            } finally {
                goeticlegacy$currentItem = previousItem;
                goeticlegacy$canScroll = previousCanScroll;
                goeticlegacy$scrollClip = previousClip;
            }
        }
    }

    /**
     * Runs after the rounded background is drawn and layers the resolved effect over it, using the
     * renderer's corner radius and border width, each clamped to at least 0, with no expansion.
     */
    @Inject(
        method = "drawRoundedBackground",
        at = @At("RETURN"),
        require = 0,
        remap = false
    )
    private void goeticlegacy$drawRoundedEffect(
        GuiGraphics graphics,
        Matrix4f matrix,
        float x,
        float y,
        int w,
        int h,
        boolean hasTitleBreak,
        int cornerRadius,
        CallbackInfo ci
    ) {
        if (goeticlegacy$isUnholyScroll()) {
            return;
        }
        goeticlegacy$drawEffect(
            graphics,
            x,
            y,
            w,
            h,
            Math.max(0F, sCornerRadius),
            Math.max(0F, sBorderWidth),
            0F,
            hasTitleBreak,
            cornerRadius
        );
    }

    /**
     * For a ready unholy-scroll effect, draws the scroll frame and cancels the original rounded
     * background, so the scroll replaces it instead of stacking on it; the RETURN hook then does
     * not run for this call.
     */
    @Inject(
        method = "drawRoundedBackground",
        at = @At("HEAD"),
        require = 0,
        remap = false,
        cancellable = true
    )
    private void goeticlegacy$replaceRoundedScrollBackground(
        GuiGraphics graphics,
        Matrix4f matrix,
        float x,
        float y,
        int w,
        int h,
        boolean hasTitleBreak,
        int cornerRadius,
        CallbackInfo ci
    ) {
        if (!goeticlegacy$isUnholyScroll()) {
            return;
        }
        goeticlegacy$drawScrollEffect(graphics, x, y, w, h, hasTitleBreak, cornerRadius);
        ci.cancel();
    }

    /**
     * Square counterpart of the rounded hook: the effect is drawn with corner radius 0 and border
     * width 1, and is expanded by 1 on every side.
     */
    @Inject(
        method = "drawVanillaBackground",
        at = @At("RETURN"),
        require = 0,
        remap = false
    )
    private void goeticlegacy$drawSquareEffect(
        GuiGraphics graphics,
        Matrix4f matrix,
        float x,
        float y,
        int w,
        int h,
        boolean hasTitleBreak,
        int cornerRadius,
        CallbackInfo ci
    ) {
        if (goeticlegacy$isUnholyScroll()) {
            return;
        }
        goeticlegacy$drawEffect(graphics, x, y, w, h, 0F, 1F, 1F, hasTitleBreak, cornerRadius);
    }

    /**
     * Same replacement as for rounded backgrounds, applied to the square background.
     */
    @Inject(
        method = "drawVanillaBackground",
        at = @At("HEAD"),
        require = 0,
        remap = false,
        cancellable = true
    )
    private void goeticlegacy$replaceSquareScrollBackground(
        GuiGraphics graphics,
        Matrix4f matrix,
        float x,
        float y,
        int w,
        int h,
        boolean hasTitleBreak,
        int cornerRadius,
        CallbackInfo ci
    ) {
        if (!goeticlegacy$isUnholyScroll()) {
            return;
        }
        goeticlegacy$drawScrollEffect(graphics, x, y, w, h, hasTitleBreak, cornerRadius);
        ci.cancel();
    }

    /**
     * Shared test for the four background hooks: the item resolves to UNHOLY_SCROLL and that
     * effect is ready.
     */
    @Unique
    private boolean goeticlegacy$isUnholyScroll() {
        ItemStack sourceStack = TooltipEffectContext.stackOr(goeticlegacy$currentItem);
        return TooltipEffectRegistry.resolve(sourceStack) == TooltipEffectRegistry.Effect.UNHOLY_SCROLL
            && TooltipEffectRenderer.isReady(TooltipEffectRegistry.Effect.UNHOLY_SCROLL);
    }

    /**
     * Uses the scrolling frame only when canScroll is set and h + 12 exceeds m_280206_; otherwise
     * it draws the plain effect with no corner radius, border or expansion.
     */
    @Unique
    private void goeticlegacy$drawScrollEffect(
        GuiGraphics graphics,
        float x,
        float y,
        int w,
        int h,
        boolean hasTitleBreak,
        int cornerRadius
    ) {
        if (goeticlegacy$canScroll && h + 12 > graphics.m_280206_()) {
            // Frame height comes from m_280206_ minus 32, at least 1, not from h; e.g. 240 gives
            // 208, so the frame spans y - 4 to y + 212.
            int vanillaHeight = Math.max(1, graphics.m_280206_() - 32);
            ItemStack sourceStack = TooltipEffectContext.stackOr(goeticlegacy$currentItem);
            TooltipRenderContext context = new TooltipRenderContext(
                graphics,
                sourceStack,
                x - goeticlegacy$horizontalBorder,
                y - goeticlegacy$verticalBorder,
                x + w + goeticlegacy$horizontalBorder,
                y + vanillaHeight + goeticlegacy$verticalBorder,
                0.02f,
                0f,
                0f,
                1f,
                TooltipRenderContext.Pipeline.MODERN_UI
            );
            // Bounds are taken from the context before rendering, so the clip below follows the
            // frame's inner area.
            UnholyScrollTooltipFrame.Bounds frame = UnholyScrollTooltipFrame.layout(context);
            PoseStack modelView = graphics.m_280168_();
            modelView.m_85836_();
            // The matching calls in try/finally keep the mScroll shift on modelView from outliving
            // the render call, even if it throws.
            try {
                modelView.m_252880_(0F, mScroll, 0F);
                TooltipEffectRenderer.render(TooltipEffectRegistry.Effect.UNHOLY_SCROLL, context);
            } finally {
                modelView.m_85849_();
            }
            // Clip inset 10 horizontally and 13 vertically inside the frame; it stays open while
            // the original draws the contents, and the wrapper makes the closing call once
            // drawTooltip returns.
            graphics.m_280588_(frame.x() + 10, frame.y() + 13, frame.right() - 10, frame.bottom() - 13);
            goeticlegacy$scrollClip = true;
            // maxScroll is always positive here because the branch needs h + 12 > m_280206_.
            // Progress clamps mScroll / maxScroll to 0..1, and the shift runs from 9 down to -9;
            // e.g. h 300, height 240 and mScroll 36 give maxScroll 72, progress 0.5 and shift 0.
            float maxScroll = h + 12F - graphics.m_280206_();
            float progress = Math.max(0F, Math.min(1F, mScroll / maxScroll));
            modelView.m_252880_(0F, 9F - 18F * progress, 0F);
        } else {
            goeticlegacy$drawEffect(graphics, x, y, w, h, 0F, 0F, 0F, hasTitleBreak, cornerRadius);
        }
    }

    @Unique
    private void goeticlegacy$drawEffect(
        GuiGraphics graphics,
        float x,
        float y,
        int w,
        int h,
        float cornerRadius,
        float borderWidth,
        float expansion,
        boolean hasTitleBreak,
        int cornerOffset
    ) {
        // Draws nothing when the item resolves to NONE or its effect isn't ready.
        ItemStack sourceStack = TooltipEffectContext.stackOr(goeticlegacy$currentItem);
        TooltipEffectRegistry.Effect effect = TooltipEffectRegistry.resolve(sourceStack);
        if (effect == TooltipEffectRegistry.Effect.NONE || !TooltipEffectRenderer.isReady(effect)) {
            return;
        }
        // The box is the content area grown by the 4-unit border plus expansion; e.g. x 10, y 20,
        // w 100, h 50 and expansion 1 give 5, 15, 115, 75.
        float left = x - goeticlegacy$horizontalBorder - expansion;
        float top = y - goeticlegacy$verticalBorder - expansion;
        float right = x + w + goeticlegacy$horizontalBorder + expansion;
        float bottom = y + h + goeticlegacy$verticalBorder + expansion;
        TooltipEffectRenderer.render(effect, new TooltipRenderContext(
            graphics,
            sourceStack,
            left,
            top,
            right,
            bottom,
            0.02f,
            cornerRadius,
            borderWidth,
            1f,
            TooltipRenderContext.Pipeline.MODERN_UI
        ));
        // Both the call's hasTitleBreak and the shared sTitleBreak must be set; the line is 1 unit
        // tall, centred cornerOffset below y, across the content width.
        if (hasTitleBreak && sTitleBreak) {
            float y0 = y + cornerOffset;
            TooltipEffectRenderer.renderSeparator(
                graphics,
                x,
                y0 - 0.5f,
                x + w,
                y0 + 0.5f,
                0.08f,
                goeticlegacy$titleSeparatorColor
            );
        }
    }
}
