package com.renvivel.goeticlegacy.client.personalcourt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A self-styled on/off toggle with a modern animated look: a pill track with a
 * sliding round knob, followed by its label.
 */
@OnlyIn(Dist.CLIENT)
public final class ModernCheckbox extends AbstractButton {
    private static final int TRACK_W = 28;
    private static final int TRACK_H = 14;
    private static final int KNOB_SIZE = 10;
    /**
     * Centers the knob vertically in the track: (14 - 10) / 2 = 2px inset on every side.
     */
    private static final int KNOB_OFF = (TRACK_H - KNOB_SIZE) / 2;

    private boolean selected;
    /** 0..1 hover emphasis, eased toward the hover state. */
    private float hoverAmount;
    /** 0..1 knob position, eased between off and on. */
    private float knobT;
    /** 0..1 visual alpha for hide/show transitions. */
    private float visualAlpha = 1.0f;
    private final Runnable onToggle;

    public ModernCheckbox(int x, int y, Component message, boolean selected, Runnable onToggle) {
        // The width is passed as 0 here and set right after. The height starts at the track's,
        // so the switch can be clicked until the caller changes it.
        super(x, y, 0, TRACK_H, message);
        this.selected = selected;
        this.onToggle = onToggle;
        this.knobT = selected ? 1.0f : 0.0f;
        // The width covers the track, a 6px gap and the label, so the whole label is clickable.
        m_93674_(TRACK_W + 6 + MinecraftFontWidth.estimate(message));
    }

    /**
     * The font may not exist yet during early construction. In that case the width is estimated at
     * 7px per character, for example 10 characters gives 70.
     */
    private static final class MinecraftFontWidth {
        static int estimate(Component message) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91062_ != null) {
                return mc.f_91062_.m_92895_(message.getString());
            }
            return message.getString().length() * 7;
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.visualAlpha <= 0.01f) {
            return;
        }
        Palette p = Palette.current();
        boolean hovered = m_198029_();

        // ease hover emphasis and knob position toward their targets
        float target = hovered ? 1.0f : 0.0f;
        this.hoverAmount += (target - this.hoverAmount) * 0.30f;
        float targetKnob = this.selected ? 1.0f : 0.0f;
        // The knob eases 35% of the remaining distance per frame. It starts at its target, set in
        // the constructor, so a new checkbox does not animate in.
        this.knobT += (targetKnob - this.knobT) * 0.35f;

        int trackX = m_252754_();
        // The track is vertically centered within the widget's height. If the height is smaller
        // than 14, the offset is negative and the track extends above the widget.
        int trackY = m_252907_() + (m_93694_() - TRACK_H) / 2;

        // track, two-stop gradient; hover lightens it a touch; selected tracks use the primary colors
        int trackTop = this.selected ? RoundedPanelRenderer.lighten(p.primaryTop, this.hoverAmount * 0.15f)
                : RoundedPanelRenderer.blend(0x33161B2E, 0x402A3548, this.hoverAmount);
        // Unselected tracks use a flat fill (top equals bottom). Only the selected state gets a
        // gradient.
        int trackBottom = this.selected ? RoundedPanelRenderer.lighten(p.primaryBottom, this.hoverAmount * 0.08f) : trackTop;
        int border = this.selected ? RoundedPanelRenderer.blend(p.border, 0xFFFFFFFF, this.hoverAmount * 0.3f)
                : RoundedPanelRenderer.blend(p.borderDim, p.borderDimHover, this.hoverAmount);
        trackTop = RoundedPanelRenderer.withAlpha(trackTop, Math.round(((trackTop >>> 24) & 0xFF) * this.visualAlpha));
        trackBottom = RoundedPanelRenderer.withAlpha(trackBottom, Math.round(((trackBottom >>> 24) & 0xFF) * this.visualAlpha));
        border = RoundedPanelRenderer.withAlpha(border, Math.round(((border >>> 24) & 0xFF) * this.visualAlpha));
        RoundedPanelRenderer.fill(graphics, trackX, trackY, TRACK_W, TRACK_H, TRACK_H / 2f, trackTop, trackBottom);
        RoundedPanelRenderer.stroke(graphics, trackX, trackY, TRACK_W, TRACK_H, TRACK_H / 2f,
                1f, border, border);

        // sliding knob; off = dim dot, on = bright dot with a glow ring
        int maxX = TRACK_W - KNOB_SIZE - KNOB_OFF;
        // With an inset of 2, maxX = 28 - 10 - 2 = 16, so the knob slides from x+2 at off to x+16
        // at on.
        float knobX = trackX + KNOB_OFF + (maxX - KNOB_OFF) * this.knobT;
        float knobY = trackY + KNOB_OFF;
        int knob = this.selected ? p.knobOn : p.knobOff;
        knob = RoundedPanelRenderer.withAlpha(knob, Math.round(((knob >>> 24) & 0xFF) * this.visualAlpha));
        RoundedPanelRenderer.fill(graphics, knobX, knobY, KNOB_SIZE, KNOB_SIZE, KNOB_SIZE / 2f, knob);
        if (this.selected) {
            // The glow ring alpha is fixed at 0x80, scaled by visualAlpha, and ignores the palette
            // alpha of knobGlow.
            int glow = RoundedPanelRenderer.withAlpha(p.knobGlow, Math.round(0x80 * this.visualAlpha));
            RoundedPanelRenderer.stroke(graphics, knobX - 0.5f, knobY - 0.5f,
                    KNOB_SIZE + 1f, KNOB_SIZE + 1f, (KNOB_SIZE + 1f) / 2f, 1f, glow, glow);
        }

        // label drawn last via the font
        int text = this.selected ? p.text : p.textSub;
        text = RoundedPanelRenderer.withAlpha(text, Math.round(((text >>> 24) & 0xFF) * this.visualAlpha));
        Minecraft mc = Minecraft.m_91087_();
        graphics.m_280430_(mc.f_91062_, m_6035_(), m_252754_() + TRACK_W + 6,
                m_252907_() + (m_93694_() - 8) / 2, text);
    }

    /**
     * Flips the state before notifying, so onToggle can read the new value through selected().
     */
    @Override
    public void m_5691_() {
        this.selected = !this.selected;
        if (this.onToggle != null) {
            this.onToggle.run();
        }
    }

    public boolean selected() {
        return this.selected;
    }

    /**
     * Does not run onToggle and does not snap the knob, so the knob animates to the new state.
     */
    public void setSelected(boolean value) {
        this.selected = value;
    }

    /**
     * The same 0.01 threshold as in ModernButton: below it the widget is hidden and ignores input.
     */
    public void setVisualAlpha(float alpha) {
        this.visualAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        this.f_93624_ = this.visualAlpha > 0.01f;
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        m_168802_(narrationElementOutput);
    }
}
