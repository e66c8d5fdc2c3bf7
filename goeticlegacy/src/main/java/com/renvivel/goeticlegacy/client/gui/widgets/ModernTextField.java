package com.renvivel.goeticlegacy.client.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A single-line text entry drawn on a rounded surface. Text editing stays with
 * the native {@link EditBox}; this class supplies the frame and alpha
 * propagation.
 */
@OnlyIn(Dist.CLIENT)
public final class ModernTextField extends EditBox implements Fadeable {
    public static final int DEFAULT_HEIGHT = 22;

    /** Horizontal inset of the text inside the frame. */
    private static final int PADDING_X = 6;
    private static final int VISUAL_INSET_X = 1;

    /** Opacity applied to the frame and text. */
    private float visualAlpha = 1;
    private final int radius = 2;

    public ModernTextField(Font font, int x, int y, int width, Component hint) {
        super(font, x, y, width, DEFAULT_HEIGHT, hint);
        m_94182_(false);
        m_257771_(hint);
        // These colours hold only until the first render, which sets them again from the palette.
        m_94202_(0xFFE6EDFF);
        m_94205_(0xFF949CB8);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visualAlpha <= 0.01f) return;
        Palette p = Palette.current();
        int bg = UiStyle.alpha(p.navBg, visualAlpha);
        int border = RoundedPanelRenderer.withAlpha(m_93696_() ? p.primaryBottom : p.border,
                Math.round(255 * visualAlpha));
        // The frame sits 1 px inside the widget on each side.
        final int frameInset = VISUAL_INSET_X;
        int visualX = m_252754_() + frameInset;
        int visualWidth = Math.max(1, m_5711_() - frameInset * 2);
        RoundedPanelRenderer.fill(graphics, visualX, m_252907_(), visualWidth, m_93694_(), radius, bg);
        RoundedPanelRenderer.stroke(graphics, visualX, m_252907_(), visualWidth, m_93694_(), radius, 1, border, border);
        // Text colours are refreshed every frame so that palette and enabled changes show.
        m_94202_(f_93623_ ? p.text : p.disabledText);
        m_94205_(p.disabledText);

        // The unbordered EditBox draws its text at its own position, so shift the
        // box temporarily to pad the text and centre it vertically in the frame.
        int outerX = m_252754_();
        int outerY = m_252907_();
        int logicalX = outerX + PADDING_X;
        int logicalY = outerY + (m_93694_() - Minecraft.m_91087_().f_91062_.f_92713_) / 2;
        try {
            m_252865_(logicalX);
            m_253211_(logicalY);
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
        } finally {
            m_252865_(outerX);
            m_253211_(outerY);
        }
        UiStyle.focus(graphics, this, visualAlpha);
    }

    @Override
    public int m_94210_() {
        // The text area leaves the padding on both sides and is at least 1. Width 120 gives 108.
        return Math.max(1, m_5711_() - PADDING_X * 2);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are rejected when inactive, hidden, or outside the whole frame, padding included.
        if (!f_93623_ || !f_93624_ || mouseX < m_252754_() || mouseX >= m_252754_() + m_5711_()
                || mouseY < m_252907_() || mouseY >= m_252907_() + m_93694_()) return false;
        final int textPad = PADDING_X;
        // The shift removes the padding that render added, and the clamp maps clicks in the left
        // padding to the box edge. With x 100, a click at 110 becomes 104.
        return super.m_6375_(Math.max(m_252754_(), mouseX - textPad), mouseY, button);
    }

    public int textPaddingX() { return PADDING_X; }
    @Override public void setVisualAlpha(float alpha) {
        visualAlpha = Math.max(0, Math.min(1, alpha));
        // This uses the same 0.01 hiding threshold as the early return in render.
        f_93624_ = visualAlpha > 0.01f;
        m_93650_(visualAlpha);
    }
}
