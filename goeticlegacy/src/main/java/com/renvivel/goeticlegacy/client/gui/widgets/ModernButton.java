/*
 * Themed button whose look is chosen by its Variant and the current Palette, with eased hover, a
 * click pulse and an external fade alpha. Each frame the render method advances the animations,
 * picks a fill colour and draws the fill and, for some variants, a border. It then adds selection
 * markers and focus, and draws the label centred, left-aligned or through the inherited drawing
 * when it is too wide. Buttons are made through Builder, which holds defaults and sets the label
 * alignment after construction.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModernButton extends Button implements Fadeable {
    /**
     * NAV and TAB draw a background only while hovered; their SELECTED forms add an accent bar or
     * underline.
     */
    public enum Variant { PRIMARY, DEFAULT, DANGER, NAV, NAV_SELECTED, TAB, TAB_SELECTED }

    private final Variant variant;
    private boolean centeredLabel;

    private final UiStyle.Motion motion = new UiStyle.Motion();
    /**
     * Eased 0..1 hover level and a click flash that starts at 1 and decays to 0; both feed the
     * fill colour.
     */
    private float hoverAmount;
    private float clickPulse;
    /**
     * Kept in 0..1 by setVisualAlpha and multiplied into every colour drawn.
     */
    private float visualAlpha = 1f;

    protected ModernButton(int x, int y, int width, int height, Component message, OnPress onPress, Variant variant) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.variant = variant;
    }

    public static Builder create(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Same 0.01 threshold that setVisualAlpha uses to clear f_93624_.
        if (visualAlpha <= 0.01f) return;
        Palette p = Palette.current();

        boolean hovered = this.f_93623_ && m_198029_();
        float target = hovered ? 1f : 0f;
        double dt = motion.step();
        hoverAmount = UiStyle.approach(hoverAmount, target, dt, 0.06);
        // When f_93623_ is false both animations snap to 0, so re-enabling starts from rest.
        if (!f_93623_) { hoverAmount = 0f; clickPulse = 0f; } else {
            clickPulse = UiStyle.approach(clickPulse, 0f, dt, 0.08);
            // Snaps the tail of the decay to exactly 0 so the lighten term below stops
            // contributing.
            if (clickPulse < 0.01f) clickPulse = 0f;
        }

        boolean nav = variant == Variant.NAV || variant == Variant.NAV_SELECTED;
        boolean tab = variant == Variant.TAB || variant == Variant.TAB_SELECTED;
        int fill;
        if (!f_93623_) {
            fill = p.disabledFill;
        } else {
            fill = switch (variant) {
                case PRIMARY -> p.primaryTop;
                case DANGER -> p.dangerBg;
                case NAV_SELECTED -> RoundedPanelRenderer.blend(p.navBg, p.primaryBottom, 0.16f);
                case NAV -> RoundedPanelRenderer.blend(p.navBg, p.panelTop, hoverAmount);
                case TAB_SELECTED -> RoundedPanelRenderer.blend(p.panelTop, p.borderDim, 0.28f);
                case TAB -> RoundedPanelRenderer.blend(p.panelTop, p.borderDim, hoverAmount * 0.18f);
                case DEFAULT -> RoundedPanelRenderer.blend(p.panelTop, p.borderDim, 0.22f);
            };
        }
        // Full hover plus a fresh click lightens by 0.045 + 0.04 = 0.085.
        fill = RoundedPanelRenderer.lighten(fill, hoverAmount * 0.045f + clickPulse * 0.04f);
        // Corner radius is 4 for tabs and 2 otherwise.
        if ((variant != Variant.NAV && variant != Variant.TAB) || hoverAmount > 0.01f) {
            RoundedPanelRenderer.fill(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), tab ? 4f : 2f, UiStyle.alpha(fill, visualAlpha));
        }
        // Only DEFAULT and DANGER get an outline; the DEFAULT outline shifts toward the hover
        // border colour as hoverAmount rises.
        if (!nav && !tab && variant != Variant.PRIMARY) {
            int edge = UiStyle.alpha(!f_93623_ ? p.disabledBorder
                    : variant == Variant.DANGER ? p.dangerBorder
                    : RoundedPanelRenderer.blend(p.border, p.borderDimHover, hoverAmount), visualAlpha);
            RoundedPanelRenderer.stroke(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 2f, 0.5f, edge, edge);
        }
        if (variant == Variant.NAV_SELECTED) {
            // A 2-pixel bar on the left edge, inset 7 pixels from top and bottom.
            g.m_280509_(m_252754_() + 2, m_252907_() + 7, m_252754_() + 4, m_252907_() + m_93694_() - 7, UiStyle.alpha(p.primaryBottom, visualAlpha));
        }
        if (variant == Variant.TAB_SELECTED) {
            // A 1-pixel underline just above the bottom edge, inset 8 pixels from each side.
            g.m_280509_(m_252754_() + 8, m_252907_() + m_93694_() - 3, m_252754_() + m_5711_() - 8, m_252907_() + m_93694_() - 2, UiStyle.alpha(p.primaryBottom, visualAlpha));
        }
        UiStyle.focus(g, this, visualAlpha);

        // Priority: disabled text, then danger text, then the accent colour for a selected tab,
        // else the normal text colour.
        int text = UiStyle.alpha(f_93623_
                ? variant == Variant.DANGER ? p.dangerText
                : variant == Variant.TAB_SELECTED ? p.primaryBottom : p.text : p.disabledText, visualAlpha);
        Font font = Minecraft.m_91087_().f_91062_;
        // The label fits if its width is at most the button width minus twice the padding: a
        // 60-wide button fits up to 44 pixels.
        int textPadding = m_5711_() <= 24 ? 3 : 8;
        if (font.m_92852_(m_6035_()) <= m_5711_() - textPadding * 2) {
            // Wide NAV buttons without centering get a left-aligned label at x + 12; otherwise it
            // is centred, e.g. 30-pixel text in 60 is offset by 15.
            int tx = nav && !centeredLabel && m_5711_() > 40 ? m_252754_() + 12
                    : m_252754_() + (m_5711_() - font.m_92852_(m_6035_())) / 2;
            // 9 is the font's line height
            g.m_280614_(font, m_6035_(), tx, m_252907_() + (m_93694_() - 9) / 2, text, false);
        } else {
            // Labels that do not fit go to the inherited m_280372_ with the same padding and
            // colour.
            m_280372_(g, font, textPadding, text);
        }
    }

    @Override
    public void m_168797_(NarrationElementOutput out) {
        m_168802_(out);
        DisabledState.hint(this, out);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The pulse is set before delegating, so the next frames show the flash and let it decay.
        clickPulse = 1f;
        super.m_5716_(mouseX, mouseY);
    }

    @Override
    public void setVisualAlpha(float alpha) {
        // Also clears f_93624_ once the alpha drops to 0.01 or below.
        visualAlpha = Math.max(0f, Math.min(1f, alpha));
        f_93624_ = visualAlpha > 0.01f;
    }

    public float visualAlpha() { return visualAlpha; }

    public static int measureWidth(Component message, int padding) {
        // Label width plus padding on both sides; with the same padding this matches the fit test
        // in rendering.
        return Minecraft.m_91087_().f_91062_.m_92852_(message) + padding * 2;
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        /**
         * A button built without bounds() sits at 0,0 with size 60 by 16.
         */
        private int width = 60;
        private int height = 16;
        private Variant variant = Variant.DEFAULT;
        private boolean centeredLabel;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder variant(Variant variant) {
            // Null falls back to DEFAULT, so the render switch always has a case.
            this.variant = variant == null ? Variant.DEFAULT : variant;
            return this;
        }

        public Builder centered() {
            this.centeredLabel = true;
            return this;
        }

        public ModernButton build() {
            ModernButton button = new ModernButton(x, y, width, height, message, onPress, variant);
            // Alignment is applied after construction because the constructor takes no such
            // parameter.
            button.centeredLabel = centeredLabel;
            return button;
        }
    }
}
