/*
 * Draws a rounded button in one of five looks, with hover and click lightening and an opacity set
 * from outside. Builder gathers the message, handler, bounds and look for the protected
 * constructor. Each draw advances the Motion timer and updates hoverAmount and clickPulse through
 * UiStyle.approach. It then takes fill, border and text colors from Palette.current(), using the
 * disabled colors while f_93623_ is false. m_5716_ sets clickPulse to 1 before passing the click
 * on to Button.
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
     * The draw method branches on this value. Only DEFAULT and DANGER get a border, NAV fills only
     * while hovered, NAV_SELECTED adds a left marker bar, and both NAV kinds left-align text when
     * wider than 40 px.
     */
    public enum Variant {
        PRIMARY,
        DEFAULT,
        DANGER,
        NAV,
        NAV_SELECTED
    }

    private final Variant variant;
    private final UiStyle.Motion motion = new UiStyle.Motion();
    private float hoverAmount;
    /**
     * Set to 1 by a click and brought back to 0 during drawing. With hoverAmount it lightens the
     * fill by at most 0.045 + 0.04 = 0.085.
     */
    private float clickPulse;
    private float visualAlpha = 1.0f;

    protected ModernButton(int x, int y, int width, int height, Component message, OnPress onPress,
                           Variant variant) {
        super(x, y, width, height, message, onPress, Button.f_252438_);
        this.variant = variant;
    }

    public static Builder create(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Skips all drawing at or below 0.01, the same threshold setVisualAlpha uses for f_93624_.
        if (this.visualAlpha <= 0.01f) {
            return;
        }

        Palette p = Palette.current();
        boolean hovered = this.f_93623_ && this.m_198029_();
        float target = hovered ? 1.0f : 0.0f;
        double dt = this.motion.step();
        this.hoverAmount = UiStyle.approach(this.hoverAmount, target, dt, 0.06);

        // An inactive button drops hover and pulse at once, so re-enabling it starts from the
        // plain fill.
        if (!this.f_93623_) {
            this.hoverAmount = 0.0f;
            this.clickPulse = 0.0f;
        } else {
            this.clickPulse = UiStyle.approach(this.clickPulse, 0.0f, dt, 0.08);
            // Values under 0.01 snap to exactly 0, which ends the pulse share of the lightening.
            if (this.clickPulse < 0.01f) {
                this.clickPulse = 0.0f;
            }
        }

        boolean nav = this.variant == Variant.NAV || this.variant == Variant.NAV_SELECTED;
        int fill = !this.f_93623_
                ? p.disabledFill
                : switch (this.variant) {
            case PRIMARY -> p.primaryTop;
            case DANGER -> p.dangerBg;
            case NAV -> RoundedPanelRenderer.blend(p.navBg, p.panelTop, this.hoverAmount);
            case NAV_SELECTED -> RoundedPanelRenderer.blend(p.navBg, p.primaryBottom, 0.16f);
            case DEFAULT -> RoundedPanelRenderer.blend(p.panelTop, p.borderDim, 0.22f);
        };
        fill = RoundedPanelRenderer.lighten(fill, this.hoverAmount * 0.045f + this.clickPulse * 0.04f);

        // A plain NAV button draws no background until hoverAmount passes 0.01.
        if (this.variant != Variant.NAV || this.hoverAmount > 0.01f) {
            RoundedPanelRenderer.fill(graphics, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), 2f, UiStyle.alpha(fill, this.visualAlpha));
        }

        if (!nav && this.variant != Variant.PRIMARY) {
            int edge = !this.f_93623_
                    ? p.disabledBorder
                    : this.variant == Variant.DANGER
                    ? p.dangerBorder
                    : RoundedPanelRenderer.blend(p.border, p.borderDimHover, this.hoverAmount);
            edge = UiStyle.alpha(edge, this.visualAlpha);
            RoundedPanelRenderer.stroke(graphics, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), 2f, 0.5f, edge, edge);
        }

        if (this.variant == Variant.NAV_SELECTED) {
            // The marker bar is 2 px wide and inset 7 px top and bottom, so a 16 px tall button
            // gets a bar from y+7 to y+9.
            graphics.m_280509_(this.m_252754_() + 2, this.m_252907_() + 7, this.m_252754_() + 4, this.m_252907_() + this.m_93694_() - 7, UiStyle.alpha(p.primaryBottom, this.visualAlpha));
        }

        UiStyle.focus(graphics, this, this.visualAlpha);

        int text = UiStyle.alpha(this.f_93623_ ? (this.variant == Variant.DANGER ? p.dangerText : p.text) : p.disabledText, this.visualAlpha);
        Font font = Minecraft.m_91087_().f_91062_;
        // Buttons 24 px wide or less keep 3 px padding per side; all others keep 8.
        int textPadding = this.m_5711_() <= 24 ? 3 : 8;
        // Text that fits inside the width minus both paddings is drawn directly. For example, a 30
        // px label on a 60 px button starts at x + 15 and at y + (16 - 9) / 2 = y + 3. Wider text
        // goes to m_280372_ with the same padding.
        if (font.m_92852_(this.m_6035_()) <= this.m_5711_() - textPadding * 2) {
            int tx = nav && this.m_5711_() > 40
                    ? this.m_252754_() + 12
                    : this.m_252754_() + (this.m_5711_() - font.m_92852_(this.m_6035_())) / 2;
            graphics.m_280614_(font, this.m_6035_(), tx, this.m_252907_() + (this.m_93694_() - 9) / 2, text, false);
        } else {
            this.m_280372_(graphics, font, textPadding, text);
        }
    }

    @Override
    public void m_168797_(NarrationElementOutput out) {
        this.m_168802_(out);
        DisabledState.hint(this, out);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        this.clickPulse = 1f;
        super.m_5716_(mouseX, mouseY);
    }

    @Override
    public void setVisualAlpha(float alpha) {
        // Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0, and f_93624_ is true only above
        // 0.01.
        this.visualAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        this.f_93624_ = this.visualAlpha > 0.01f;
    }

    public float visualAlpha() {
        return this.visualAlpha;
    }

    public static int measureWidth(Component message, int padding) {
        // Label width plus padding on both sides; a 40 px label with padding 8 needs 56 px.
        return Minecraft.m_91087_().f_91062_.m_92852_(message) + padding * 2;
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        /**
         * Without bounds(), build gives a 60 by 16 button at 0,0.
         */
        private int width = 60;
        private int height = 16;
        private Variant variant = Variant.DEFAULT;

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
            // A null variant falls back to DEFAULT, so the draw switch never sees null.
            this.variant = variant == null ? Variant.DEFAULT : variant;
            return this;
        }

        public ModernButton build() {
            return new ModernButton(this.x, this.y, this.width, this.height, this.message, this.onPress, this.variant);
        }
    }
}
