package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.DoubleSupplier;

import net.minecraft.util.FormattedCharSequence;

/**
 * A per-thread frame that lets nihil glyphs encode positions relative to their line.
 */
public final class NihilFontContext {
    public record Frame(float x, float y, float width, float seconds) {
        /**
         * Width must be positive and finite because encodeX divides by it.
         */
        public Frame {
            if (!Float.isFinite(x) || !Float.isFinite(y)
                    || !Float.isFinite(width) || width <= 0.0F || !Float.isFinite(seconds)) {
                throw new IllegalArgumentException("Invalid nihil font line frame");
            }
        }

        /**
         * Maps the line span onto -2.25..2.25 and then scales it by 4096. The left edge gives
         * -9216, the centre 0 and the right edge 9216.
         */
        int encodeX(double vertexX) {
            double local = ((vertexX - x) / width * 4.5D - 2.25D) * 4096.0D;
            return signedShort(local);
        }

        int encodeY(double vertexY) {
            // 2048 per unit, so 10 units below y gives 20480. Past about 16 units the value clamps
            // at 32767.
            return signedShort((vertexY - y) * 2.0D * 1024.0D);
        }

        private static int signedShort(double value) {
            return (int) Math.max(-32768L, Math.min(32767L, Math.round(value)));
        }
    }

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    public static boolean isMaterial(FontEffectRegistry.Material material) {
        return material == FontEffectRegistry.Material.NIHIL
                || material == FontEffectRegistry.Material.NIHIL_LORE;
    }

    public static Frame current() { return CURRENT.get(); }

    /**
     * Opens a frame for a line of text when any of its characters uses a nihil material; the
     * scope must be closed once the line is drawn.
     */
    public static Scope enter(FormattedCharSequence text, float x, float y, DoubleSupplier width) {
        boolean[] found = { false };
        // A false return ends the visit at the first nihil character.
        text.m_13731_((index, style, codepoint) -> {
            found[0] = isMaterial(FontEffectRegistry.resolve(style));
            return !found[0];
        });
        // Width is floored at 1 so empty lines still pass Frame's check. Seconds lands in 0..12,
        // the cycle that NihilFontVertexConsumer uses.
        Frame frame = found[0]
                ? new Frame(x, y, Math.max(1.0F, (float) width.getAsDouble()), RenderSystem.getShaderGameTime() * 1200.0F % 12.0F)
                : null;
        return enter(frame);
    }

    static Scope enter(Frame frame) {
        Frame previous = CURRENT.get();
        // A null frame clears the slot, so plain text nested in nihil text does not inherit the
        // outer frame.
        if (frame == null) CURRENT.remove(); else CURRENT.set(frame);
        return new Scope(previous, frame);
    }

    public static final class Scope implements AutoCloseable {
        private final Frame previous;
        private final Frame frame;
        private boolean closed;

        private Scope(Frame previous, Frame frame) {
            this.previous = previous;
            this.frame = frame;
        }

        @Override
        public void close() {
            // Closing twice is a no-op. Scopes must close in reverse order of entry.
            if (closed) return;
            if (CURRENT.get() != frame) throw new IllegalStateException("Nihil font scopes closed out of order");
            closed = true;
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    private NihilFontContext() {}
}
