/*
 * Tracks a per-thread tooltip timeline so that typewriter-styled lines reveal one after another
 * instead of all at once. beginTooltip and endTooltip bracket a tooltip; nesting is counted, and
 * only the outermost pair does any work. enterLine is called for each line inside that bracket and
 * returns a LineScope whose close restores the previous line start. snapshot gives
 * FontTemporalTimeline the elapsed seconds and the current line start. Each line's typewriter
 * glyphs are hashed into a signature and compared with the previous render's signatures, so the
 * clock restarts when the content changes but keeps running when the same tooltip is redrawn every
 * frame.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Thread-local tooltip timeline; visible lines advance together. */
public final class FontTemporalContext {
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);
    /**
     * A flag kept apart from the timeline state; it is set and read only through the two accessors
     * below.
     */
    private static final ThreadLocal<Boolean> EFFECT_RENDER_ACTIVE = ThreadLocal.withInitial(() -> false);
    /**
     * If the outermost begin comes more than 0.5 s after the last one, the tooltip counts as
     * reopened and its clock restarts. A tooltip redrawn every frame stays under this gap and
     * keeps its start time.
     */
    private static final long REOPEN_GAP_NANOS = 500_000_000L;

    public static boolean isEffectRenderActive() {
        return EFFECT_RENDER_ACTIVE.get();
    }

    public static void setEffectRenderActive(boolean active) {
        EFFECT_RENDER_ACTIVE.set(active);
    }

    private FontTemporalContext() {}

    public static void beginTooltip() {
        State state = STATE.get();
        // The post-increment tests the old depth, so only the outermost begin resets per-render
        // state; nested begins only raise the depth. A lastTooltipFrame of 0 means this thread has
        // shown no tooltip yet.
        if (state.tooltipDepth++ != 0) return;
        long now = System.nanoTime();
        if (state.lastTooltipFrame == 0L || now - state.lastTooltipFrame > REOPEN_GAP_NANOS) {
            state.tooltipStarted = now;
        }
        state.lastTooltipFrame = now;
        // Each render rebuilds the line timeline from zero and compares against previousLines from
        // cursor 0.
        state.nextLineStart = 0.0D;
        state.observedLines.clear();
        state.lineCursor = 0;
        state.contentChanged = false;
    }

    public static void endTooltip() {
        State state = STATE.get();
        // The depth is clamped so an unmatched end cannot drive it negative.
        if (state.tooltipDepth > 0) state.tooltipDepth--;
        if (state.tooltipDepth != 0) return;
        state.currentLineStart = 0.0D;
        // If every line matched but the count differs (for example 3 typewriter lines last render
        // and 2 now), lines were dropped, so the clock restarts. A mismatch already caught in
        // enterLine has restarted it and set contentChanged.
        if (!state.contentChanged && state.lineCursor != state.previousLines.size()) {
            state.tooltipStarted = System.nanoTime();
        }
        // This render's signatures become the reference for the next render.
        state.previousLines.clear();
        state.previousLines.addAll(state.observedLines);
    }

    public static LineScope enterLine(FormattedCharSequence sequence) {
        State state = STATE.get();
        // The previous start is saved so LineScope.close can restore it after a nested line.
        double previous = state.currentLineStart;
        // Outside a tooltip the scope is inactive, and its close leaves the state untouched.
        if (state.tooltipDepth <= 0) return new LineScope(state, previous, false);

        LineInfo line = analyze(sequence);
        // This line begins where the durations of the earlier typewriter lines end.
        state.currentLineStart = state.nextLineStart;
        // A line with no typewriter glyphs moves neither the cursor nor the timeline, so it does
        // not delay later lines.
        if (line.longestRun > 0) {
            // Only the first differing line in a render restarts the clock; contentChanged then
            // suppresses further restarts and the count check in endTooltip.
            if (!state.contentChanged && (state.lineCursor >= state.previousLines.size()
                    || state.previousLines.get(state.lineCursor) != line.signature)) {
                state.tooltipStarted = System.nanoTime();
                state.contentChanged = true;
            }
            state.observedLines.add(line.signature);
            state.lineCursor++;
            // Example: a 5-glyph run adds lineDuration(5) = revealAt(4) + 0.38 = (0.25 + 0.40 +
            // 0.07) + 0.38 = 1.10 s.
            state.nextLineStart += FontTemporalTimeline.lineDuration(line.longestRun);
        }
        return new LineScope(state, previous, true);
    }

    static Snapshot snapshot(long now) {
        State state = STATE.get();
        if (state.tooltipDepth > 0) {
            return new Snapshot(
                    (now - state.tooltipStarted) / 1_000_000_000.0D,
                    state.currentLineStart,
                    true);
        }
        // Outside a tooltip the raw nanoTime is returned in seconds; FontTemporalTimeline.capture
        // folds it into its fallback cycle.
        return new Snapshot(now / 1_000_000_000.0D, 0.0D, false);
    }

    private static LineInfo analyze(FormattedCharSequence sequence) {
        // One-element arrays let the lambda update these counters.
        int[] current = new int[] {0};
        int[] longest = new int[] {0};
        long[] signature = new long[] {0xcbf29ce484222325L};
        sequence.m_13731_((index, style, codePoint) -> {
            FontEffectState effect = FontEffectRegistry.resolveState(style);
            // current counts consecutive typewriter code points, and any other glyph resets it.
            // longestRun is therefore the longest unbroken run, not the total: 2 typewriter
            // glyphs, then a plain one, then 3 more gives 3.
            if (effect.has(FontEffectRegistry.Temporal.TYPEWRITER)) {
                current[0]++;
                longest[0] = Math.max(longest[0], current[0]);
                // Each typewriter code point and its effect state's hash are mixed into the
                // signature; other glyphs leave it unchanged.
                signature[0] ^= codePoint;
                signature[0] *= 0x100000001b3L;
                signature[0] ^= effect.hashCode();
                signature[0] *= 0x100000001b3L;
            } else {
                current[0] = 0;
            }
            return true;
        });
        return new LineInfo(longest[0], signature[0]);
    }

    record Snapshot(double elapsedSeconds, double lineStartSeconds, boolean tooltip) {}

    private record LineInfo(int longestRun, long signature) {}

    private static final class State {
        private int tooltipDepth;
        private long tooltipStarted;
        private long lastTooltipFrame;
        private double nextLineStart;
        private double currentLineStart;
        private final List<Long> previousLines = new ArrayList<>();
        private final List<Long> observedLines = new ArrayList<>();
        private int lineCursor;
        private boolean contentChanged;
    }

    /** Restores nested glyph timing when a formatted line exits. */
    public static final class LineScope implements AutoCloseable {
        private final State state;
        private final double previous;
        private final boolean active;

        private LineScope(State state, double previous, boolean active) {
            this.state = state;
            this.previous = previous;
            this.active = active;
        }

        @Override
        public void close() {
            if (active) state.currentLineStart = previous;
        }
    }
}
