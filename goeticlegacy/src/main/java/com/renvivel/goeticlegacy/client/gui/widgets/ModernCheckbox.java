/*
 * Draws a labeled on/off switch: a wrapped label on the left and a 24 by 12 track with an 8 px
 * knob at the right edge. A third, unknown state centers the knob and shows a "?" beside the
 * track. m_5691_ flips selected and runs the optional onToggle callback, while setSelected and
 * setUnknown change state without it. Each draw steps a Motion timer, updates hoverAmount and
 * knobT through UiStyle.approach, and takes colors from Palette.current(), using disabled colors
 * while f_93623_ is false.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ModernCheckbox extends AbstractButton implements Fadeable {
    private static final int TRACK_W = 24;
    private static final int TRACK_H = 12;
    private static final int KNOB_SIZE = 8;
    private static final int KNOB_OFF = 2;
    private static final int LABEL_GAP = 6;

    private final UiStyle.Motion motion = new UiStyle.Motion();
    private final Runnable onToggle;
    private boolean selected;
    private boolean unknown;
    private float hoverAmount;
    /**
     * Knob position runs from 0 (left) to 1 (right), with 0.5 for unknown. It starts at the
     * selected end, so a new switch does not slide in.
     */
    private float knobT;
    private float visualAlpha = 1.0f;

    public ModernCheckbox(int x, int y, Component message, boolean selected, Runnable onToggle) {
        // Width starts at 0 and is replaced by preferredWidth below. Height starts at the track's,
        // so the switch can be clicked until a caller sets its own.
        super(x, y, 0, TRACK_H, message);
        this.selected = selected;
        this.onToggle = onToggle;
        this.knobT = selected ? 1.0f : 0.0f;
        this.m_93674_(preferredWidth(message));
    }

    public static int preferredWidth(Component message) {
        // Track, gap and 14 px margin plus label. For example, a 50 px label gives 24 + 6 + 14 + 50
        // = 94.
        return TRACK_W + LABEL_GAP + 14 + Minecraft.m_91087_().f_91062_.m_92852_(message);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
        if (this.visualAlpha <= 0.01f) {
            return;
        }

        Palette p = Palette.current();
        double dt = this.motion.step();
        this.hoverAmount = this.f_93623_
                ? UiStyle.approach(this.hoverAmount, this.m_198029_() ? 1.0f : 0.0f, dt, 0.06)
                : 0.0f;

        float targetKnob = this.unknown ? 0.5f : this.selected ? 1.0f : 0.0f;
        // While inactive or unknown the knob jumps straight to its target; only an active, known
        // switch moves it through approach.
        this.knobT = this.f_93623_ && !this.unknown
                ? UiStyle.approach(this.knobT, targetKnob, dt, 0.045)
                : targetKnob;

        Font font = Minecraft.m_91087_().f_91062_;
        // Label wraps to the space left of the track, keeping room for the "?" marker
        int textMaxW = Math.max(1, this.m_5711_() - TRACK_W - LABEL_GAP - 14);
        List<FormattedCharSequence> lines = font.m_92923_(this.m_6035_(), textMaxW);
        // Each line takes 11 px (9 for text plus a 2 px gap); the block is centered vertically and
        // moved down 1 px.
        int textH = lines.size() * (9 + 2);
        int textY = this.m_252907_() + (this.m_93694_() - textH) / 2 + 1;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(font, line, this.m_252754_() + 2, textY, UiStyle.alpha(this.f_93623_ ? p.text : p.disabledText, this.visualAlpha), false);
            textY += 9 + 2;
        }

        // The track sits 2 px in from the right edge and is centered vertically.
        int trackX = this.m_252754_() + this.m_5711_() - TRACK_W - 2;
        int trackY = this.m_252907_() + (this.m_93694_() - TRACK_H) / 2;
        int track = this.f_93623_ && !this.unknown
                ? (this.selected ? p.primaryTop : p.borderDim)
                : p.disabledBorder;
        track = RoundedPanelRenderer.lighten(track, this.hoverAmount * 0.08f);
        RoundedPanelRenderer.fill(g, trackX, trackY, TRACK_W, TRACK_H, TRACK_H / 2f, UiStyle.alpha(track, this.visualAlpha));

        // Knob travel is 24 - 8 - 2*2 = 12 px. So knobT 0.5 gives trackX + 2 + 6 = trackX + 8, and
        // knobT 1 gives trackX + 14.
        int knobX = trackX + KNOB_OFF + Math.round(this.knobT * (TRACK_W - KNOB_SIZE - KNOB_OFF * 2));
        RoundedPanelRenderer.fill(g, knobX, trackY + KNOB_OFF, KNOB_SIZE, KNOB_SIZE, KNOB_SIZE / 2f, UiStyle.alpha(this.f_93623_ && !this.unknown ? p.knobOn : p.knobOff, this.visualAlpha));

        if (this.unknown) {
            g.m_280056_(font, "?", trackX - 9, trackY + 2, UiStyle.alpha(p.textSub, this.visualAlpha), false);
        }

        UiStyle.focus(g, this, this.visualAlpha);
    }

    @Override
    public void m_5691_() {
        // Does not clear unknown, so while it is set the switch still draws the middle knob and
        // narrates the unknown value.
        this.selected = !this.selected;
        if (this.onToggle != null) {
            this.onToggle.run();
        }
    }

    public boolean selected() {
        return this.selected;
    }

    public void setSelected(boolean value) {
        // Changes state without calling onToggle; the knob moves toward the new end on later
        // draws.
        this.selected = value;
    }

    public void setUnknown(boolean value) {
        this.unknown = value;
    }

    public boolean unknown() {
        return this.unknown;
    }

    @Override
    public void setVisualAlpha(float alpha) {
        this.visualAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        this.f_93624_ = this.visualAlpha > 0.01f;
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        // The title reads as label, colon, then the unknown, on or off text, so narration reports
        // the value along with the label.
        narrationElementOutput.m_169146_(
                NarratedElementType.TITLE,
                Component.m_237119_()
                        .m_7220_(this.m_6035_())
                        .m_130946_(": ")
                        .m_7220_(Component.m_237115_(this.unknown ? "menu.goeticlegacy.settings.value_unknown" : this.selected ? "options.on" : "options.off"))
        );
        DisabledState.hint(this, narrationElementOutput);
        // Unknown also adds its own hint after any disabled hint.
        if (this.unknown) {
            narrationElementOutput.m_169146_(NarratedElementType.HINT, Component.m_237115_("menu.goeticlegacy.settings.value_unknown"));
        }
    }
}
