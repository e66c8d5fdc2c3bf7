/*
 * Keeps static state for scrolling the text of an oversized unholy scroll tooltip, both within one
 * render pass and between passes. Each pass calls begin, optionally markOversized, then prepare,
 * then beforeText before the text is drawn, and finally end. scroll is driven by screen input and
 * only changes the offset that the next prepare reads.
 */
package com.renvivel.goeticlegacy.client.tooltip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** Scrolls oversized scroll tooltip contents inside the frame. */
public final class UnholyScrollTooltipViewport {
    /**
     * Scroll input counts only within 250 ms of the last prepare, that is, while the tooltip is
     * still being rendered.
     */
    private static final long ACTIVE_NANOS = 250_000_000L;
    private static Session session;
    private static Frame frame;
    private static boolean oversized;
    private static int hoverX;
    private static int hoverY;

    /**
     * Survives across passes while the screen, content height and stack stay the same, so the
     * offset persists while the same tooltip is shown.
     */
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
    }

    private record Frame(UnholyScrollTooltipFrame.Bounds bounds, int scroll) {
    }

    public static void begin(int mouseX, int mouseY) {
        frame = null;
        oversized = false;
        hoverX = mouseX;
        hoverY = mouseY;
    }

    public static void markOversized() {
        oversized = true;
    }

    public static boolean isOversized() {
        return oversized;
    }

    public static void prepare(ItemStack stack, UnholyScrollTooltipFrame.Bounds bounds, int textY, int contentHeight) {
        if (!oversized) return;
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (session == null || session.screen != screen || session.contentHeight != contentHeight
                || !ItemStack.m_150942_(session.stack, stack)) {
            session = new Session(stack, screen, contentHeight);
        }
        // The range is how far the end of the text, plus 2 px, passes the clip bottom at
        // bounds.bottom() - 13. For example, textY 20, contentHeight 200 and bottom 150 give 222 -
        // 137 = 85. The old offset is then clamped into the new range.
        session.maxScroll = Math.max(0, textY + contentHeight + 2 - (bounds.bottom() - 13));
        session.scroll = Math.min(session.scroll, session.maxScroll);
        session.lastRenderNanos = System.nanoTime();
        frame = new Frame(bounds, session.scroll);
    }

    public static void beforeText(GuiGraphics graphics) {
        if (frame == null) return;
        UnholyScrollTooltipFrame.Bounds bounds = frame.bounds();
        // Clips to the frame inset 10 px on each side and 13 px top and bottom, then shifts the
        // text up by the offset.
        graphics.m_280588_(bounds.x() + 10, bounds.y() + 13, bounds.right() - 10, bounds.bottom() - 13);
        graphics.m_280168_().m_252880_(0f, -frame.scroll(), 0f);
    }

    public static void end(GuiGraphics graphics) {
        if (frame == null) return;
        graphics.m_280262_();
        graphics.m_280618_();
        frame = null;
    }

    /**
     * Consumes the wheel only when all hold: the session belongs to this screen, there is room to
     * scroll, it was drawn within ACTIVE_NANOS, and the pointer is within 3 px of where begin saw
     * it. A delta of 1 moves the text 16 px up, clamped to 0..maxScroll.
     */
    public static boolean scroll(Screen screen, double mouseX, double mouseY, double delta) {
        if (session == null || session.screen != screen || session.maxScroll <= 0
                || System.nanoTime() - session.lastRenderNanos > ACTIVE_NANOS
                || Math.abs(mouseX - hoverX) > 3.0 || Math.abs(mouseY - hoverY) > 3.0) return false;
        session.scroll = Math.max(0, Math.min(session.maxScroll, session.scroll - (int) Math.round(delta * 16.0)));
        return true;
    }

    private UnholyScrollTooltipViewport() {
    }
}
