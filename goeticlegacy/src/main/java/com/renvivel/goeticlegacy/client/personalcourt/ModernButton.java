/*
 * Draws its own rounded background through RoundedPanelRenderer, choosing fill and border colors
 * from the current Palette by variant. Label drawing is left to the inherited m_280372_ call. Two
 * per-instance floats ease toward their targets each time m_87963_ runs, so animation speed
 * follows the frame rate. hoverAmount approaches 1 while hovered, and clickPulse is set to 1 by
 * m_5716_ and then decays by a factor of 0.78 per draw. visualAlpha scales every alpha channel and
 * gates both drawing and f_93624_. Instances are built only through create and Builder.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A rounded button with a modern look: a {@link Palette} background in a few
 * variants, a soft hover state that lightens the fill and brightens the border,
 * and a brief glow pulse on press. Renders its own background and defers to the
 * default text render for the label.
 */
@OnlyIn(Dist.CLIENT)
public final class ModernButton extends Button {

    public enum Variant {
        /** Filled primary action. */
        PRIMARY,
        /** Secondary action. */
        DEFAULT,
        /** Destructive action. */
        DANGER
    }

    private final Variant variant;
    /** 0..1 animated hover emphasis. */
    private float hoverAmount;
    /** 0..1 click glow pulse, decays over a few frames. */
    private float clickPulse;
    /** 0..1 visual alpha for hide/show transitions; near 0 hides the button. */
    private float visualAlpha = 1.0f;

    /**
     * Private, so only Builder.build calls it, passing the builder's defaults for anything not
     * set.
     */
    private ModernButton(int x, int y, int width, int height, Component message, OnPress onPress, Variant variant) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.variant = variant;
    }

    public static Builder create(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Below 0.01 alpha nothing is drawn and the animation values are not advanced, so
        // hoverAmount and clickPulse resume from where they stopped when the button reappears.
        if (this.visualAlpha <= 0.01f) {
            return;
        }
        Palette p = Palette.current();
        boolean hovered = m_198029_();

        float target = hovered ? 1.0f : 0.0f;
        // Exponential easing closes 28% of the gap each draw; hovered from 0 it goes 0.28, then
        // 0.48, then 0.63.
        this.hoverAmount += (target - this.hoverAmount) * 0.28f;
        // Decay runs before drawing, so the first visible pulse is 0.78, then 0.61 and 0.47.
        // Values under 0.01 snap to 0, so the pulse ends after about 19 draws.
        this.clickPulse *= 0.78f;
        if (this.clickPulse < 0.01f) {
            this.clickPulse = 0.0f;
        }

        int top = bgColor(p, true);
        int bottom = bgColor(p, false);
        // Hover lightens the fill at once, while the border below eases in through hoverAmount.
        if (hovered) {
            top = RoundedPanelRenderer.lighten(top, 0.10f);
            bottom = RoundedPanelRenderer.lighten(bottom, 0.06f);
        }
        // Scales the color's own alpha byte instead of replacing it; a byte of 200 at visualAlpha
        // 0.5 becomes 100.
        top = RoundedPanelRenderer.withAlpha(top, Math.round(((top >>> 24) & 0xFF) * this.visualAlpha));
        bottom = RoundedPanelRenderer.withAlpha(bottom, Math.round(((bottom >>> 24) & 0xFF) * this.visualAlpha));
        // Blends the unhovered and hovered border colors by hoverAmount, so the border fades in
        // over several draws.
        int border = RoundedPanelRenderer.blend(borderColor(p, false), borderColor(p, true), this.hoverAmount);
        border = RoundedPanelRenderer.withAlpha(border, Math.round(((border >>> 24) & 0xFF) * this.visualAlpha));
        // Fill and stroke use corner radius 5; the pulse ring below is inset by 1 pixel with
        // radius 4 so it sits inside this border.
        RoundedPanelRenderer.fill(graphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 5f, top, bottom);
        RoundedPanelRenderer.stroke(graphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 5f, 1f, border, border);

        // quick glow pulse on press
        if (this.clickPulse > 0.01f) {
            // Alpha is 96 times pulse times visualAlpha; at full visibility the first drawn pulse
            // gives round(96 × 0.78) = 75.
            int glow = RoundedPanelRenderer.withAlpha(p.knobGlow, Math.round(96 * this.clickPulse * this.visualAlpha));
            RoundedPanelRenderer.stroke(graphics, m_252754_() + 1, m_252907_() + 1,
                    m_5711_() - 2, m_93694_() - 2, 4f, 1f, glow, glow);
        }

        // Unlike the fill, text alpha is set to 255 times visualAlpha, which replaces the palette
        // color's own alpha; f_93623_ chooses p.text or p.textDim.
        int text = RoundedPanelRenderer.withAlpha(this.f_93623_ ? p.text : p.textDim, Math.round(255 * this.visualAlpha));
        m_280372_(graphics, Minecraft.m_91087_().f_91062_, 8, text);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Sets the pulse to full, then defers to the superclass so its normal handling still runs.
        this.clickPulse = 1.0f;
        super.m_5716_(mouseX, mouseY);
    }

    /**
     * Clamps to 0..1 (1.4 becomes 1, -0.2 becomes 0). It then sets f_93624_ to whether the result
     * exceeds 0.01, the same threshold that stops drawing.
     */
    public void setVisualAlpha(float alpha) {
        this.visualAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        this.f_93624_ = this.visualAlpha > 0.01f;
    }

    public float visualAlpha() {
        return this.visualAlpha;
    }

    /**
     * With f_93623_ false, one translucent fill is used for both stops whatever the variant. Only
     * PRIMARY has a gradient; DANGER and DEFAULT return one color for top and bottom.
     */
    private int bgColor(Palette p, boolean top) {
        if (!this.f_93623_) {
            return 0x66161B2E;
        }
        return switch (this.variant) {
            case PRIMARY -> top ? p.primaryTop : p.primaryBottom;
            case DANGER -> p.dangerBg;
            case DEFAULT -> 0xFF161B2E; // dark panel fill
        };
    }

    /**
     * hovered picks which end of the blend in m_87963_ is produced; with f_93623_ false both ends
     * are one fixed color, so the border shows no hover change.
     */
    private int borderColor(Palette p, boolean hovered) {
        if (!this.f_93623_) {
            return 0x33505877;
        }
        return switch (this.variant) {
            case PRIMARY -> RoundedPanelRenderer.blend(p.border, 0xFFFFFFFF, hovered ? 0.25f : 0.0f);
            case DANGER -> hovered ? RoundedPanelRenderer.lighten(p.dangerBorder, 0.15f) : p.dangerBorder;
            case DEFAULT -> hovered ? p.borderDimHover : p.borderDim;
        };
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        /**
         * Without a bounds call, a button is 60 by 16 at 0,0.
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
            // A null variant falls back to DEFAULT, so the color switches never receive null.
            this.variant = variant == null ? Variant.DEFAULT : variant;
            return this;
        }

        public ModernButton build() {
            return new ModernButton(this.x, this.y, this.width, this.height, this.message, this.onPress, this.variant);
        }
    }
}
