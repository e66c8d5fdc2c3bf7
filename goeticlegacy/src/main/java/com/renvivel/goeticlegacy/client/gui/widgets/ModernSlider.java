/*
 * Implements a horizontal slider that maps a float range onto a normalized position t in [0, 1].
 * It draws the wrapped label at the left, the formatted value right-aligned on the top line, and a
 * filled track with a knob at the bottom. Presses and drags set t from the pointer x and fire
 * onPreview on each change, and m_7691_ fires onCommit with the result. Arrow keys step t and fire
 * both callbacks together. previewing only affects drawing: it makes the track fill fully opaque
 * while a drag is active.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.function.Consumer;
import java.util.function.Function;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Continuous slider. Dragging updates a preview value; mouse release commits
 * it. Keyboard adjustments preview and commit at once.
 */
@OnlyIn(Dist.CLIENT)
public final class ModernSlider extends AbstractWidget implements Fadeable {
    /**
     * Minimum height; the constructor grows the widget when the label wraps onto more lines.
     */
    public static final int DEFAULT_HEIGHT = 32;
    private static final int TRACK_H = 4;
    /**
     * The track is inset by this radius on both sides, so the knob stays inside the widget at
     * either end.
     */
    private static final int KNOB_R = 4;
    private static final int TEXT_ROW_H = 9;

    private final float min, max;
    private final Component label;
    private final Function<Float, Component> formatter;
    private final Consumer<Float> onPreview, onCommit;
    private final UiStyle.Motion motion = new UiStyle.Motion();
    /**
     * t is the stored position; visualT is copied from it each frame; hoverAmount eases between 0
     * and 1.
     */
    private float t, visualT, hoverAmount;
    private float visualAlpha = 1;
    private boolean previewing;

    public ModernSlider(int x, int y, int width, Component label, float min, float max, float value,
                        Function<Float, Component> formatter, Consumer<Float> onPreview, Consumer<Float> onCommit) {
        super(x, y, width, DEFAULT_HEIGHT, label);
        this.label = label;
        this.min = min;
        this.max = max;
        // A null formatter falls back to two decimals, e.g. 0.5 shows as "0.50".
        this.formatter = formatter == null ? v -> Component.m_237113_(String.format("%.2f", v)) : formatter;
        this.onPreview = onPreview;
        this.onCommit = onCommit;
        this.t = normalize(value);
        this.visualT = t;
        // Height is fixed here: the label is wrapped beside the wider of the formatted min and
        // max; e.g. a 9-pixel font with 3 lines gives 3 * 11 + 18 = 51.
        int valueW = Math.max(Minecraft.m_91087_().f_91062_.m_92852_(this.formatter.apply(min)),
                             Minecraft.m_91087_().f_91062_.m_92852_(this.formatter.apply(max)));
        int lines = Minecraft.m_91087_().f_91062_.m_92923_(label, Math.max(1, width - valueW - 12)).size();
        setHeight(Math.max(DEFAULT_HEIGHT, lines * (Minecraft.m_91087_().f_91062_.f_92713_ + 2) + 18));
    }

    /**
     * Linear interpolation; with a degenerate range t is 0, so this returns min.
     */
    public float value() { return min + t * (max - min); }

    private float normalize(float value) {
        // Guards against division by zero, or a negative span, when max is not above min.
        if (max <= min) return 0;
        return Mth.m_14036_((value - min) / (max - min), 0, 1);
    }

    @Override public void m_5716_(double mouseX, double mouseY) { draggingPreview(mouseX); }
    /**
     * Press and drag share one path, and only the x coordinate matters.
     */
    @Override protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { draggingPreview(mouseX); }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        previewing = false;
        // Commits value() even when nothing moved since the last commit.
        if (onCommit != null) onCommit.accept(value());
    }

    private void draggingPreview(double mouseX) {
        final int trackX = m_252754_() + KNOB_R;
        final int trackW = Math.max(1, m_5711_() - KNOB_R * 2);
        // E.g. widget x 100, width 208: trackX 104, trackW 200, pointer at 154 gives t = 0.25;
        // positions past either end clamp to 0 or 1.
        float next = Mth.m_14036_((float) (mouseX - trackX) / trackW, 0, 1);
        if (next == t) return; // unchanged value: no preview callback
        t = next;
        previewing = true;
        if (onPreview != null) onPreview.accept(value());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        // 1% of the range per key, or 5% when bit 1 of the modifiers (GLFW's shift flag) is set.
        float step = (modifiers & 1) == 0 ? 0.01f : 0.05f;
        float next;
        if (keyCode == GLFW.GLFW_KEY_LEFT) next = Mth.m_14036_(t - step, 0, 1);
        else if (keyCode == GLFW.GLFW_KEY_RIGHT) next = Mth.m_14036_(t + step, 0, 1);
        else return false;
        // At either end the key is still consumed, but no callbacks fire.
        if (next == t) return true;
        t = next;
        // Keyboard changes preview and commit together, leaving previewing untouched.
        if (onPreview != null) onPreview.accept(value());
        if (onCommit != null) onCommit.accept(value());
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Skips all drawing when nearly transparent, the same threshold setVisualAlpha uses for
        // f_93624_.
        if (visualAlpha <= 0.01f) return;
        // previewing is also cleared when m_91560_ reports false, so the opaque fill does not rely
        // on m_7691_ alone.
        if (previewing && !Minecraft.m_91087_().f_91067_.m_91560_()) previewing = false;
        Palette p = Palette.current(); Font font = Minecraft.m_91087_().f_91062_;
        boolean hovered = f_93623_ && m_198029_();
        hoverAmount = UiStyle.approach(hoverAmount, hovered ? 1 : 0, motion.step(), 0.06);
        // Easing runs first, then a widget without f_93623_ has the hover forced back to 0.
        if (!f_93623_) hoverAmount = 0;
        visualT = t;

        int baseText = f_93623_ ? p.text : p.disabledText;
        int baseSub  = f_93623_ ? p.textSub : p.disabledText;
        int textColor = RoundedPanelRenderer.withAlpha(baseText, Math.round(255 * visualAlpha));
        int valueColor = RoundedPanelRenderer.withAlpha(baseSub, Math.round(255 * visualAlpha));

        Component valueText = formatter.apply(value());
        // Reserves room for the widest of the current, min and max strings, so the label wrap
        // width stays steady as the value changes.
        int valueW = Math.max(font.m_92852_(valueText),
                Math.max(font.m_92852_(formatter.apply(min)), font.m_92852_(formatter.apply(max))));
        int textY = m_252907_();
        for (FormattedCharSequence line : font.m_92923_(label, Math.max(1, m_5711_() - valueW - 12))) {
            graphics.m_280649_(font, line, m_252754_(), textY, textColor, false);
            textY += font.f_92713_ + 2;
        }
        graphics.m_280614_(font, valueText, m_252754_() + m_5711_() - font.m_92852_(valueText), m_252907_(), valueColor, false);

        // The track sits 10 pixels above the bottom, below the label rows that the constructor's
        // height leaves room for.
        int trackY = m_252907_() + m_93694_() - 10;
        final int trackH = TRACK_H;
        int trackX = m_252754_() + KNOB_R;
        int trackW = Math.max(1, m_5711_() - KNOB_R * 2);
        int trackBg = !f_93623_ ? p.disabledFill : RoundedPanelRenderer.blend(p.border, p.borderDimHover, hoverAmount);
        RoundedPanelRenderer.fill(graphics, trackX, trackY, trackW, trackH, 2, RoundedPanelRenderer.withAlpha(trackBg, Math.round(255 * visualAlpha)));
        // The fill is fully opaque while previewing, otherwise at 204 of 255, in both cases scaled
        // by visualAlpha.
        int fill = RoundedPanelRenderer.withAlpha(f_93623_ ? p.primaryBottom : p.disabledBorder, Math.round((f_93623_ && previewing ? 255 : 204) * visualAlpha));
        // Rounded to whole pixels; a zero width skips the fill call.
        int fillW = Math.round(trackW * visualT);
        if (fillW > 0) RoundedPanelRenderer.fill(graphics, trackX, trackY, fillW, trackH, 2, fill);

        float knobCx = trackX + trackW * visualT, knobCy = trackY + trackH / 2f;
        final int knobR = KNOB_R;
        int knob = RoundedPanelRenderer.withAlpha(f_93623_ ? p.knobOn : p.disabledText, Math.round(255 * visualAlpha));
        // The knob is an 8-pixel rounded square centred on the track at visualT.
        RoundedPanelRenderer.fill(graphics, knobCx - knobR, knobCy - knobR, knobR * 2, knobR * 2, 2, knob);
        UiStyle.focus(graphics, this, visualAlpha);
    }

    /**
     * Clears f_93624_ at near-zero alpha, so a faded-out slider is hidden.
     */
    @Override public void setVisualAlpha(float alpha) { visualAlpha = Math.max(0, Math.min(1, alpha)); f_93624_ = visualAlpha > 0.01f; }
    @Override protected void m_168797_(NarrationElementOutput narration) {
        narration.m_169146_(NarratedElementType.TITLE, Component.m_237119_().m_7220_(label).m_130946_(": ").m_7220_(formatter.apply(value())));
        DisabledState.hint(this, narration);
    }
}
