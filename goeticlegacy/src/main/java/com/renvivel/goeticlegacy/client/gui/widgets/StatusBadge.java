/*
 * A fixed-height, non-interactive label pill whose width comes from measuring its text plus
 * horizontal padding. Its body draws a tinted fill, a thin border and the text, all scaled by a
 * fade alpha set through setVisualAlpha. It consumes no clicks, returns no focus path, and reports
 * its message and optional tooltip to narration.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Small read-only pill for compact numeric or state metadata.
 */
@OnlyIn(Dist.CLIENT)
public final class StatusBadge extends AbstractWidget implements Fadeable {
    /**
     * Pill height, 16 px; it is drawn centred vertically inside whatever height the widget has.
     */
    private static final int HEIGHT = 16;
    private static final int PAD_X = 5;
    private static final int RADIUS = 2;

    private final Component tooltipText;
    private float visualAlpha = 1.0F;

    /**
     * Width is fixed here from the text passed in, and the tooltip is attached only when one is
     * given.
     */
    private StatusBadge(int x, int y, Component text, @Nullable Component tooltipText) {
        super(x, y, preferredWidth(text), HEIGHT, text);
        this.tooltipText = tooltipText;
        if (tooltipText != null) {
            m_257544_(Tooltip.m_257550_(tooltipText));
        }
    }

    public static StatusBadge of(Component text, @Nullable Component tooltipText) {
        // Starts at 0,0, so the caller must position it afterwards.
        return new StatusBadge(0, 0, text, tooltipText);
    }

    public static int preferredWidth(Component text) {
        // Measured text width plus 5 px on each side. Example: text 30 px wide gives 40.
        return Minecraft.m_91087_().f_91062_.m_92852_(text) + PAD_X * 2;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Below 0.01 opacity nothing is drawn, the same threshold setVisualAlpha uses for
        // f_93624_.
        if (visualAlpha <= 0.01F) {
            return;
        }
        Palette p = Palette.current();
        int alpha = Math.round(255 * visualAlpha);
        float x = m_252754_();
        // Centres the pill vertically. Example: a widget height of 18 leaves 1 px above it.
        float y = m_252907_() + (m_93694_() - HEIGHT) / 2.0f;
        RoundedPanelRenderer.fill(graphics, x, y, m_5711_(), HEIGHT, RADIUS,
                RoundedPanelRenderer.withAlpha(p.borderDim, Math.round(51 * visualAlpha)));
        int border = RoundedPanelRenderer.withAlpha(p.primaryBottom, Math.round(68 * visualAlpha));
        RoundedPanelRenderer.stroke(graphics, x, y, m_5711_(), HEIGHT, RADIUS, 1, border, border);
        Font font = Minecraft.m_91087_().f_91062_;
        // Text starts PAD_X in from the pill's left edge and 4 px below its top.
        graphics.m_280614_(font, m_6035_(), (int)x + PAD_X, (int)y + 4,
                RoundedPanelRenderer.withAlpha(p.textSub, alpha), false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Returns false for every click, so the badge never takes a click from widgets beneath it.
        return false;
    }

    @Nullable
    @Override
    public ComponentPath m_264064_(FocusNavigationEvent event) {
        // Returns null for every navigation event.
        return null;
    }

    @Override
    public void setVisualAlpha(float alpha) {
        // Clamped to [0, 1]. f_93624_ is true only above 0.01, the same threshold at which drawing
        // stops.
        this.visualAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        this.f_93624_ = visualAlpha > 0.01f;
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // Narrates the message as the title, and the tooltip text as a hint when there is one.
        out.m_169146_(NarratedElementType.TITLE, m_6035_());
        if (tooltipText != null) {
            out.m_169146_(NarratedElementType.HINT, tooltipText);
        }
    }
}
