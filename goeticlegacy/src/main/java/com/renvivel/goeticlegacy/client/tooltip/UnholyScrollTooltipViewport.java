/*
 * Keeps a scrolled, clipped view of tooltips too tall to fit, using static state shared across a
 * render pass. A render calls begin or enter, then markOversized if the tooltip won't fit, then
 * prepare to work out the scroll range and record a Frame. Next, beforeText applies the clip and
 * the vertical offset before text is drawn, and end (also reached through Scope.close) undoes
 * them. scroll takes a wheel delta and moves the stored offset only while the last prepare was
 * recent and the mouse has barely moved. Nested renders use enter and Scope to save and restore
 * the outer state.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public final class UnholyScrollTooltipViewport {
    /**
     * 250 ms in nanoseconds; scroll rejects a delta when more than this has passed since the last
     * prepare.
     */
    private static final long ACTIVE_NANOS = 250_000_000L;
    /**
     * Survives across frames so the offset persists between renders; prepare replaces it when the
     * screen, content height or stack differs.
     */
    private static Session session;
    private static Frame frame;
    private static boolean oversized;
    private static int hoverX;
    private static int hoverY;
    private static int depth;
    private static boolean clipPushed;

    private static final class Session {
        private final ItemStack stack;
        private final Screen screen;
        private final int contentHeight;
        private int maxScroll;
        private int scroll;
        private long lastRenderNanos;

        private Session(ItemStack stack, Screen screen, int contentHeight) {
            this.stack = stack.m_41777_();
            this.screen = screen;
            this.contentHeight = contentHeight;
        }

        /**
         * Used when entering a nested scope, so the inner render mutates its own object while the
         * outer Session saved in the Scope keeps its scroll and maxScroll.
         */
        private Session(Session previous) {
            this(previous.stack, previous.screen, previous.contentHeight);
            maxScroll = previous.maxScroll;
            scroll = previous.scroll;
            lastRenderNanos = previous.lastRenderNanos;
        }
    }

    private record Frame(UnholyScrollTooltipFrame.Bounds bounds, int scroll) {}

    /**
     * Resets only per-render flags; session and depth are left alone so the scroll offset carries
     * over.
     */
    public static void begin(int mouseX, int mouseY) {
        frame = null;
        clipPushed = false;
        oversized = false;
        hoverX = mouseX;
        hoverY = mouseY;
    }

    public static Scope enter(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        // Built before depth++ and begin so its field initializers snapshot the outer state; e.g.
        // at depth 1 it records previousDepth 1, and depth becomes 2.
        Scope scope = new Scope(graphics);
        if (depth > 0 && session != null) session = new Session(session);
        depth++;
        begin(mouseX, mouseY);
        return scope;
    }

    public static final class Scope implements AutoCloseable {
        private final net.minecraft.client.gui.GuiGraphics graphics;
        private final Session previousSession = session;
        private final Frame previousFrame = frame;
        private final boolean previousOversized = oversized;
        private final boolean previousClip = clipPushed;
        private final int previousX = hoverX;
        private final int previousY = hoverY;
        private final int previousDepth = depth;
        private boolean closed;

        private Scope(net.minecraft.client.gui.GuiGraphics graphics) {
            this.graphics = graphics;
        }

        @Override
        public void close() {
            if (closed) return;
            // A second close returns early; otherwise depth must be exactly one above the
            // snapshot, so inner scopes have to close first.
            if (depth != previousDepth + 1) throw new IllegalStateException("Viewport scopes closed out of order");
            closed = true;
            try {
                end(graphics);
            } finally {
                depth = previousDepth;
                // At top level the session, hoverX and hoverY are kept so scroll can still act
                // after the render; only per-frame flags are cleared.
                if (previousDepth > 0) {
                    session = previousSession;
                    frame = previousFrame;
                    oversized = previousOversized;
                    clipPushed = previousClip;
                    hoverX = previousX;
                    hoverY = previousY;
                } else {
                    frame = null;
                    oversized = false;
                    clipPushed = false;
                }
            }
        }
    }

    public static void markOversized() {
        oversized = true;
    }

    public static boolean isOversized() {
        return oversized;
    }

    public static void prepare(ItemStack stack, UnholyScrollTooltipFrame.Bounds bounds, int textY,
                               int contentHeight) {
        // Without markOversized since begin, frame stays null and beforeText does nothing.
        if (!oversized) return;
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (session == null || session.screen != screen || session.contentHeight != contentHeight
                || !ItemStack.m_150942_(session.stack, stack)) {
            session = new Session(stack, screen, contentHeight);
        }

        // Example: bottom 200 and textY 20 give 200-13-22 = 165; contentHeight 300 then gives
        // maxScroll 135.
        int viewportHeight = bounds.bottom() - 13 - (textY + 2);
        session.maxScroll = Math.max(0, contentHeight - viewportHeight);
        // Clamps a saved offset when the content or bounds shrink.
        session.scroll = Math.min(session.scroll, session.maxScroll);
        session.lastRenderNanos = System.nanoTime();
        frame = new Frame(bounds, session.scroll);
    }

    public static void beforeText(GuiGraphics graphics) {
        // The clipPushed guard keeps repeated calls in one frame from applying the clip twice.
        if (frame == null || clipPushed) return;
        UnholyScrollTooltipFrame.Bounds bounds = frame.bounds();
        // Inset 10 horizontally and 13 vertically; the 13 matches the margin used for
        // viewportHeight in prepare.
        graphics.m_280588_(bounds.x() + 10, bounds.y() + 13, bounds.right() - 10,
                bounds.bottom() - 13);
        clipPushed = true;
        // Shifts the text up by the offset; scroll 40 draws it 40 pixels higher.
        graphics.m_280168_().m_252880_(0.0F, -frame.scroll(), 0.0F);
    }

    /**
     * The nested finally still runs m_280618_ if m_280262_ throws, and the outer finally clears
     * the flags in every case.
     */
    public static void end(GuiGraphics graphics) {
        try {
            if (clipPushed) {
                try {
                    graphics.m_280262_();
                } finally {
                    graphics.m_280618_();
                }
            }
        } finally {
            clipPushed = false;
            frame = null;
        }
    }

    /**
     * Returns true only when the delta was consumed; the mouse must stay within 3 pixels of the
     * hover point.
     */
    public static boolean scroll(Screen screen, double mouseX, double mouseY, double delta) {
        if (session == null || session.screen != screen || session.maxScroll <= 0
                || System.nanoTime() - session.lastRenderNanos > ACTIVE_NANOS
                || Math.abs(mouseX - hoverX) > 3.0 || Math.abs(mouseY - hoverY) > 3.0) return false;
        // Each delta unit is 16 pixels and a positive delta scrolls up; scroll 50 with delta 1
        // gives 34, with delta -10 gives 210, clamped to maxScroll.
        session.scroll = Math.max(0, Math.min(session.maxScroll,
                session.scroll - (int) Math.round(delta * 16.0)));
        return true;
    }

    private UnholyScrollTooltipViewport() {}
}
