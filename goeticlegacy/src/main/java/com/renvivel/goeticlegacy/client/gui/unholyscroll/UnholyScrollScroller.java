/*
 * Holds the state of a vertical scrollbar: the track position, the viewport and content heights,
 * and an offset clamped to the range 0 to maxScroll. Wheel input only moves targetOffset. advance
 * then eases visualOffset toward it and publishes the rounded value as offset. scrollTo, track
 * clicks and drags jump at once by setting all three values together. Callers must call bounds
 * whenever the layout changes, call advance each frame so wheel scrolling moves, and pass click,
 * drag and release through so the dragging flag stays correct.
 */
package com.renvivel.goeticlegacy.client.gui.unholyscroll;

import com.renvivel.goeticlegacy.client.gui.widgets.UiStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class UnholyScrollScroller {
    private static final int THUMB_MIN = 14;
    private static final int WHEEL_STEP = 20;

    private int x;
    private int y;
    private int height;
    private int contentHeight;
    private int offset;
    private double targetOffset;
    private double visualOffset;
    /**
     * The value returned by step is used as the easing time step in advance.
     */
    private final UiStyle.Motion scrollClock = new UiStyle.Motion();
    private boolean dragging;
    private double grabY;

    void bounds(int x, int y, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        // A height of at least 1 keeps the thumb maths from dividing by zero. Re-clamping all
        // three offsets handles content that shrank while scrolled down.
        this.height = Math.max(1, height);
        this.contentHeight = Math.max(0, contentHeight);
        this.offset = Mth.m_14045_(this.offset, 0, maxScroll());
        this.targetOffset = Mth.m_14008_(this.targetOffset, 0.0, maxScroll());
        this.visualOffset = Mth.m_14008_(this.visualOffset, 0.0, maxScroll());
    }

    int offset() { return offset; }
    /**
     * For example, content 300 with height 100 gives 200.
     */
    int maxScroll() { return Math.max(0, contentHeight - height); }
    boolean overflows() { return maxScroll() > 0; }
    boolean dragging() { return dragging; }

    void scrollTo(int value) {
        offset = Mth.m_14045_(value, 0, maxScroll());
        targetOffset = visualOffset = offset;
    }

    void reset() {
        scrollTo(0);
        dragging = false;
    }

    void cancelDrag() {
        dragging = false;
    }

    void advance() {
        double dt = scrollClock.step();
        // Exponential ease in which the remaining gap is multiplied by exp(-dt / 0.045). When dt
        // equals 0.045, the gap drops to about 37 percent. Once it is under 0.1, it snaps to the
        // target so the easing ends.
        visualOffset = targetOffset + (visualOffset - targetOffset)
                * Math.exp(-dt / 0.045);
        if (Math.abs(visualOffset - targetOffset) < 0.1) {
            visualOffset = targetOffset;
        }
        offset = Mth.m_14045_((int) Math.round(visualOffset), 0, maxScroll());
    }

    boolean wheel(double mouseX, double mouseY, double delta) {
        // The wheel area reaches 204 pixels left of the track, so scrolling over the list content
        // counts as well as scrolling over the bar.
        if (!overflows()
                || mouseX < x - 204 || mouseX >= x + 7
                || mouseY < y || mouseY >= y + height) {
            return false;
        }
        // A non-finite delta is still consumed, but the target is left unchanged.
        if (Double.isFinite(delta)) {
            // When the wheel turns against a scroll that is still easing, the new step starts from
            // the current visual position instead of first unwinding the remaining distance. Each
            // unit of delta moves the target by 20, and a positive delta scrolls up.
            if ((targetOffset - visualOffset) * delta > 0.0) {
                targetOffset = visualOffset;
            }
            targetOffset = Mth.m_14008_(
                    targetOffset - delta * WHEEL_STEP, 0.0, maxScroll());
        }
        return true;
    }

    boolean click(double mouseX, double mouseY) {
        // The click area covers 3 pixels left of the track through x + 7.
        if (!overflows() || mouseX < x - 3 || mouseX >= x + 7
                || mouseY < y || mouseY >= y + height) {
            return false;
        }
        int thumbY = thumbY();
        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight()) {
            dragging = true;
            grabY = mouseY - thumbY;
        } else {
            // A click on the track above or below the thumb jumps a full viewport height, clamped
            // by scrollTo.
            scrollTo(offset + (mouseY < thumbY ? -height : height));
        }
        return true;
    }

    boolean drag(double mouseY) {
        if (!dragging) return false;
        // Maps the thumb's top edge linearly onto the offset range. For example, with height 100,
        // thumb 33 and maxScroll 200, travel is 67, and a thumb top 33.5 below y gives offset 100.
        int travel = height - thumbHeight();
        if (travel > 0) {
            scrollTo((int) Math.round(
                    (mouseY - grabY - y) * maxScroll() / travel));
        }
        return true;
    }

    boolean release() {
        if (!dragging) return false;
        dragging = false;
        return true;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        if (!overflows()) return;
        boolean hover = dragging
                || mouseX >= x - 3 && mouseX < x + 7
                && mouseY >= thumbY() && mouseY < thumbY() + thumbHeight();
        g.m_280509_(x, y, x + 3, y + height, 0x664B303A);
        g.m_280509_(x - (hover ? 1 : 0), thumbY(), x + 3,
                thumbY() + thumbHeight(), hover ? 0xFFE78DA2 : 0xFFC15D77);
    }

    private int thumbHeight() {
        // The thumb is proportional, so height 100 and content 300 give 33. It is never shorter
        // than 14 and never taller than the track.
        return Math.min(height, Math.max(THUMB_MIN,
                height * height / Math.max(1, contentHeight)));
    }

    private int thumbY() {
        int travel = height - thumbHeight();
        // The travel check keeps a track completely filled by the thumb from dividing by zero.
        return y + (travel == 0 ? 0 : Math.round(
                (float) offset * travel / maxScroll()));
    }
}
