/*
 * Shared control geometry plus small helpers: colour alpha scaling, frame-rate-independent
 * exponential easing, a per-owner frame timer, and a focus outline drawn around a widget.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Shared control geometry and small motion helpers.
 */
public final class UiStyle {
    public static final int CONTROL_HEIGHT = 18;
    public static final int GAP = 0;

    private UiStyle() {}

    public static int alpha(int color, float scale) {
        // Scales the colour's own alpha byte. Example: alpha 200 with scale 0.5 becomes 100.
        return RoundedPanelRenderer.withAlpha(color, Math.round((color >>> 24) * scale));
    }

    public static float approach(float current, float target, double dt, double tau) {
        // Moves current toward target by the factor e^(-dt/tau). Negative dt counts as zero, so
        // the value stays where it is.
        return target + (current - target) * (float)Math.exp(-Math.max(0.0, dt) / tau);
    }

    public static final class Motion {
        /**
         * Starts at construction time, so the first step measures the time since the object was
         * created.
         */
        private long last = System.nanoTime();

        public double step() {
            long now = System.nanoTime();
            // Seconds since the last call, limited to [0, 0.1].
            double dt = Math.min(0.1, Math.max(0.0, (now - last) / 1_000_000_000.0));
            last = now;
            return dt;
        }
    }

    public static void focus(GuiGraphics graphics, AbstractWidget widget, float alpha) {
        // Draws the outline only when both m_93696_ and f_93623_ are true for the widget.
        if (!widget.m_93696_() || !widget.f_93623_) return;
        int color = alpha(Palette.current().primaryBottom, alpha);
        RoundedPanelRenderer.stroke(graphics, widget.m_252754_(), widget.m_252907_(),
                widget.m_5711_(), widget.m_93694_(), 2f, 1f, color, color);
    }
}
