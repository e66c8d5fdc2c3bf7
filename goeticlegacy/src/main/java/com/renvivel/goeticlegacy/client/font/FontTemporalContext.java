/*
 * Keeps timing per thread for animated text effects, so that typewriter-style text restarts when a
 * tooltip opens or its text changes. The tooltip entry methods open a State, and enterLine moves a
 * running line-start offset forward for each line that has typewriter characters. snapshot reports
 * the seconds since the tooltip started together with the current line offset. endTooltip saves
 * the line signatures, which the next pass compares against. A tooltip opened inside another
 * pushes a child State linked to its parent. TooltipScope objects must be closed in reverse order
 * of opening.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.util.FormattedCharSequence;

public final class FontTemporalContext {
  private enum Owner {
    DIRECT,
    VANILLA,
    MODERN,
  }

  private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);
  private static final ThreadLocal<Boolean> EFFECT_RENDER_ACTIVE =
      ThreadLocal.withInitial(() -> false);
  /**
   * 0.5 seconds. A tooltip that is opened again within this gap of its last opening keeps its
   * start time, so drawing it every frame does not restart the animation.
   */
  private static final long REOPEN_GAP_NANOS = 500_000_000L;

  private FontTemporalContext() {}

  public static boolean isEffectRenderActive() {
    return EFFECT_RENDER_ACTIVE.get();
  }

  public static void setEffectRenderActive(boolean active) {
    EFFECT_RENDER_ACTIVE.set(active);
  }

  public static void beginTooltip() {
    beginTooltip(Owner.DIRECT, null, null);
  }

  public static TooltipScope enterVanillaTooltip(
      GuiGraphics graphics, List<ClientTooltipComponent> components) {
    beginTooltip(Owner.VANILLA, graphics, components);
    return new TooltipScope(STATE.get(), null);
  }

  public static TooltipScope enterModernTooltip(
      GuiGraphics graphics, List<ClientTooltipComponent> components) {
    State state = STATE.get();
    // A modern tooltip entered over an open vanilla tooltip, with the same graphics and the same
    // component instances, is treated as the same tooltip. Depth grows by one, and the scope
    // restores VANILLA as the owner when it closes.
    if (state.tooltipDepth > 0 && state.owner == Owner.VANILLA
        && state.graphics == graphics && sameComponents(state.components, components)) {
      state.tooltipDepth++;
      state.owner = Owner.MODERN;
      return new TooltipScope(state, Owner.VANILLA);
    }
    beginTooltip(Owner.MODERN, graphics, components);
    return new TooltipScope(STATE.get(), null);
  }

  private static boolean sameComponents(
      List<ClientTooltipComponent> left, List<ClientTooltipComponent> right) {
    // Elements are compared by identity, not equals, so equal but separate components count as
    // different.
    if (left == right) {
      return true;
    }
    if (left == null || right == null || left.size() != right.size()) {
      return false;
    }
    for (int index = 0; index < left.size(); index++) {
      if (left.get(index) != right.get(index)) {
        return false;
      }
    }
    return true;
  }

  private static void beginTooltip(
      Owner owner, GuiGraphics graphics, List<ClientTooltipComponent> components) {
    State state = STATE.get();
    long now = System.nanoTime();
    if (state.tooltipDepth > 0) {
      // The child starts with the parent's start time and with contentChanged set to true, so its
      // own lines never restart the timer.
      State nested = new State();
      nested.parent = state;
      nested.tooltipStarted = state.tooltipStarted;
      nested.contentChanged = true;
      STATE.set(nested);
      state = nested;
    } else if (state.lastTooltipFrame == 0L || now - state.lastTooltipFrame > REOPEN_GAP_NANOS) {
      state.tooltipStarted = now;
    }
    // Depth is set to 1 instead of incremented, because any nesting that arrives here already went
    // into a fresh child State.
    state.tooltipDepth = 1;
    state.owner = owner;
    state.graphics = graphics;
    state.components = components;
    state.lastTooltipFrame = now;
    state.nextLineStart = 0.0D;
    state.currentLineStart = 0.0D;
    state.observedLines.clear();
    state.lineCursor = 0;
    if (state.parent == null) {
      state.contentChanged = false;
    }
  }

  public static void endTooltip() {
    State state = STATE.get();
    if (state.tooltipDepth <= 0) {
      return;
    }
    state.tooltipDepth--;
    if (state.tooltipDepth != 0) {
      return;
    }
    state.currentLineStart = 0.0D;
    // Example: the last pass had 3 typewriter lines, and this pass matched only 2. lineCursor 2 is
    // not 3, so the timer restarts.
    if (!state.contentChanged && state.lineCursor != state.previousLines.size()) {
      state.tooltipStarted = System.nanoTime();
    }
    state.previousLines.clear();
    state.previousLines.addAll(state.observedLines);
    state.graphics = null;
    state.components = null;
    state.owner = Owner.DIRECT;
    if (state.parent != null) {
      STATE.set(state.parent);
    }
  }

  public static LineScope enterLine(FormattedCharSequence sequence) {
    State state = STATE.get();
    double previous = state.currentLineStart;
    // Outside a tooltip the returned scope is inactive, and closing it changes nothing.
    if (state.tooltipDepth <= 0) {
      return new LineScope(state, previous, false);
    }

    LineInfo line = analyze(sequence);
    state.currentLineStart = state.nextLineStart;
    // Lines with no typewriter characters move no offset and add no signature.
    if (line.longestRun > 0) {
      if (!state.contentChanged) {
        boolean stableContent = state.lineCursor < state.previousLines.size()
            && state.previousLines.get(state.lineCursor) == line.signature;
        if (!stableContent) {
          state.tooltipStarted = System.nanoTime();
          state.contentChanged = true;
        }
      }
      state.observedLines.add(line.signature);
      state.lineCursor++;
      // The next line begins where this line's run ends, as timed by FontTemporalTimeline.
      state.nextLineStart += FontTemporalTimeline.lineDuration(line.longestRun);
    }
    return new LineScope(state, previous, true);
  }

  static Snapshot snapshot(long now) {
    State state = STATE.get();
    if (state.tooltipDepth > 0) {
      // Example: a tooltip started 1.5e9 ns before now gives 1.5 seconds elapsed.
      return new Snapshot((now - state.tooltipStarted) / 1_000_000_000.0D,
          state.currentLineStart, true);
    }
    // Outside a tooltip, elapsed is the raw nanoTime in seconds and the line offset is 0.
    return new Snapshot(now / 1_000_000_000.0D, 0.0D, false);
  }

  // Measures the longest typewriter run and hashes typewriter characters (FNV-1a) to detect content changes.
  private static LineInfo analyze(FormattedCharSequence sequence) {
    // One-element arrays let the lambda update counters it cannot reassign. Example: typewriter
    // "ab", a plain space, then typewriter "cde" gives a longest run of 3.
    final int[] current = {0};
    final int[] longest = {0};
    final long[] signature = {0xcbf29ce484222325L};
    sequence.m_13731_((index, style, codePoint) -> {
      FontEffectState effect = FontEffectRegistry.resolveState(style);
      if (effect.has(FontEffectRegistry.Temporal.TYPEWRITER)) {
        current[0]++;
        longest[0] = Math.max(longest[0], current[0]);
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

  public static final class TooltipScope implements AutoCloseable {
    private final State state;
    private final Owner delegatedFrom;
    private final int depth;
    private boolean closed;

    private TooltipScope(State state, Owner delegatedFrom) {
      this.state = state;
      this.delegatedFrom = delegatedFrom;
      // The depth is captured at creation so that close can detect a scope closed out of order.
      this.depth = state.tooltipDepth;
    }

    @Override
    public void close() {
      if (closed) {
        return;
      }
      // Closing throws if another State is on top or the depth has moved. A second close returns
      // early instead.
      if (STATE.get() != state || state.tooltipDepth != depth) {
        throw new IllegalStateException("Temporal tooltip scopes closed out of order");
      }
      closed = true;
      if (delegatedFrom != null) {
        state.owner = delegatedFrom;
      }
      FontTemporalContext.endTooltip();
    }
  }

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
      if (active) {
        // Puts back the line start that was current before enterLine.
        state.currentLineStart = previous;
      }
    }
  }

  private static final class State {
    private State parent;
    private Owner owner = Owner.DIRECT;
    private GuiGraphics graphics;
    private List<ClientTooltipComponent> components;
    private int tooltipDepth;
    private long tooltipStarted;
    private long lastTooltipFrame;
    private double nextLineStart;
    private double currentLineStart;
    /**
     * Signatures from the last completed pass. lineCursor indexes into this list during the
     * current pass.
     */
    private final List<Long> previousLines = new ArrayList<>();
    private final List<Long> observedLines = new ArrayList<>();
    private int lineCursor;
    private boolean contentChanged;
  }

  private record LineInfo(int longestRun, long signature) {}

  record Snapshot(double elapsedSeconds, double lineStartSeconds, boolean tooltip) {}
}
