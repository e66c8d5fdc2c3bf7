/*
 * Keeps a list of widgets at fixed content coordinates and scrolls them as one block inside the
 * rectangle given to setBounds. The owner registers widgets with add and reports the total height
 * with setContentHeight. Each frame it calls animateScroll and then applyTranslation, which writes
 * the eased offset into every widget's position. Wheel input only moves a fractional target that
 * advanceScroll eases toward, while scrollTo, clampOffset and thumb drags jump straight there and
 * cancel any easing. A thumb drag starts only when mouseClicked lands on the thumb, is followed by
 * mouseDragged, and ends at mouseReleased with button 0.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared scrollable viewport for any owner that scrolls widgets. Widgets are kept at a
 * scroll-invariant content position; the viewport places them at {@code contentY - offset}
 * in {@link #applyTranslation()}. Per-frame smoothing is driven by this viewport's own
 * {@link UiStyle.Motion}.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollViewport {
    /**
     * One registered widget and its position relative to the content origin, which stays the same
     * whatever the scroll offset.
     */
    public record Placed(AbstractWidget widget, int contentX, int contentY) {}

    /** Custom scrollbar geometry. */
    public static final int SCROLLBAR_W = 4;
    private static final int SCROLLBAR_GAP = 4;
    private static final int MIN_THUMB_H = 14;

    /** Pixels a single wheel notch scrolls. */
    private static final int WHEEL_STEP = 24;

    /**
     * Its step() supplies the frame time for animateScroll, so the easing rate does not depend on
     * frame rate.
     */
    private final UiStyle.Motion scrollMotion = new UiStyle.Motion();

    private final List<Placed> placed = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;
    private int padX;
    /**
     * Whole-pixel offset actually applied to widgets: the rounded visualOffset, kept between 0 and
     * maxScroll.
     */
    private int offset;
    private int contentHeight;

    private boolean draggingScrollbar;
    private double dragStartMouseY;
    private int dragStartOffset;

    public void setBounds(int x, int y, int width, int height) {
        setBounds(x, y, width, height, 0);
    }

    public void setBounds(int x, int y, int width, int height, int padX) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padX = padX;
    }

    public void clear() {
        placed.clear();
        draggingScrollbar = false;
    }

    public void add(AbstractWidget widget, int contentX, int contentY) {
        placed.add(new Placed(widget, contentX, contentY));
    }

    public List<Placed> placed() {
        return placed;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int padX() {
        return padX;
    }

    public int offset() {
        return offset;
    }

    public int contentHeight() {
        return contentHeight;
    }

    public void setContentHeight(int h) {
        // Negative heights become 0, and the offset is re-clamped at once so a shrinking list
        // cannot leave the view past its end; this also cancels any running animation.
        this.contentHeight = Math.max(0, h);
        clampOffset();
    }

    public int maxScroll() {
        // With content 300 and height 100 the offset may reach 200; content shorter than the
        // viewport gives 0.
        return Math.max(0, contentHeight - height);
    }

    public void clampOffset() {
        scrollTo(offset);
    }

    public boolean isOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Target offset that wheel scrolling moves; kept fractional so small wheel deltas add up
     * between frames.
     */
    private double preciseOffset;
    /**
     * Eased offset actually shown, moving toward preciseOffset each frame.
     */
    private double visualOffset;

    /** Called every frame; eases the visible offset toward the target offset. */
    public void animateScroll() {
        advanceScroll(scrollMotion.step());
    }

    public void advanceScroll(double dt) {
        // Frame time is limited to 0.1 s, so a long stall cannot jump the animation past its
        // target.
        dt = Math.max(0.0, Math.min(0.1, dt));

        // Exponential decay with a 0.045 s time constant: with dt 0.045 a gap of 100 px shrinks to
        // about 37 px.
        visualOffset = preciseOffset + (visualOffset - preciseOffset) * Math.exp(-dt / 0.045);
        // Snaps to the target once within 0.1 px, so the easing ends instead of approaching
        // forever.
        if (Math.abs(visualOffset - preciseOffset) < 0.1) visualOffset = preciseOffset;
        offset = (int)Math.round(visualOffset);
    }

    public void scrollTo(int newOffset) {
        // Clamps to [0, maxScroll] and sets target and visual to the same value, so it jumps
        // without animating.
        this.offset = Math.max(0, Math.min(maxScroll(), newOffset));
        this.preciseOffset = this.offset;
        this.visualOffset = this.offset;
    }

    public void stopAnimation() {
        scrollTo(offset);
    }

    public void applyTranslation() {
        for (Placed pw : placed) {
            // The horizontal position passed to m_252865_ ignores scrolling and only adds the left
            // padding.
            pw.widget().m_252865_(x + padX + pw.contentX());
            // Example: viewport y 50, contentY 120 and offset 100 place the widget at screen y 70.
            pw.widget().m_253211_(y + pw.contentY() - offset);
        }
    }

    public void ensureVisible(AbstractWidget w) {
        // Any running animation is stopped first, so offset is the settled value the adjustment is
        // computed from.
        stopAnimation();
        // For a RadioGroup only the selected entry's top and height are used, so the selected row
        // is scrolled into view rather than the whole group.
        int top = w instanceof RadioGroup<?> rg ? rg.selectedTop() : w.m_252907_();
        int bottom = top + (w instanceof RadioGroup<?> rg ? rg.selectedHeight() : w.m_93694_());
        if (top < y) {
            scrollTo(offset + top - y);
        } else if (bottom > y + height) {
            // Scrolls by the smaller of the two amounts, so a widget taller than the viewport
            // keeps its top visible. Example: y 0, height 100, top 80, bottom 130 scrolls by
            // min(80, 30) = 30.
            scrollTo(offset + Math.min(top - y, bottom - (y + height)));
        }
        // Repositions the widgets right away so they match the new offset before the next frame.
        applyTranslation();
    }

    private int scrollbarX() {
        // The scrollbar sits outside the viewport rectangle, so isOver is false over it.
        return x + width + SCROLLBAR_GAP;
    }

    public int thumbHeight() {
        if (contentHeight <= height) return height;
        // Thumb height is height²/contentHeight with a 14 px minimum. Example: height 100 and
        // content 300 give 33.
        return Math.min(height, Math.max(MIN_THUMB_H, (int)((float)height * height / contentHeight)));
    }

    public int thumbY() {
        int thumbH = thumbHeight();
        int travel = height - thumbH;
        if (travel <= 0 || maxScroll() <= 0) return y;
        // Thumb position is proportional to the offset. Example: offset 100 of max 200 with travel
        // 67 gives y + 33.
        return y + (int)((float)offset / maxScroll() * travel);
    }

    public boolean overflows() {
        return contentHeight > height;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (!overflows() || !isOver(mouseX, mouseY)) return false;
        if (!Double.isFinite(scrollY) || scrollY == 0.0) return false;
        // When the wheel turns against the motion still in progress, the unfinished target is
        // dropped and the new step starts from the visible position.
        if (((preciseOffset - visualOffset) * scrollY) > 0.0) preciseOffset = visualOffset;
        // Each notch moves the target by 24 px, and positive scrollY lowers the offset. The
        // visible offset only changes later, in advanceScroll.
        preciseOffset = Math.max(0, Math.min(maxScroll(), preciseOffset - scrollY * WHEEL_STEP));
        return true;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 counts. Clicks on the track outside the thumb are not consumed.
        if (button != 0 || !overflows()) return false;
        int sbx = scrollbarX();
        int ty = thumbY();
        if (mouseX >= sbx && mouseX < sbx + SCROLLBAR_W
                && mouseY >= ty && mouseY < ty + thumbHeight()) {
            draggingScrollbar = true;
            dragStartMouseY = mouseY;
            dragStartOffset = offset;
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (!draggingScrollbar) return false;
        int travel = height - thumbHeight();
        int max = maxScroll();
        if (travel > 0 && max > 0) {
            // Mouse travel maps linearly onto the scroll range. Example: travel 67 and max 200, a
            // 33.5 px drag moves 100 px from the starting offset.
            double delta = (mouseY - dragStartMouseY) / travel * max;
            scrollTo((int)(dragStartOffset + delta));
        }
        // While a drag is active the event is always consumed, whatever the button and even if
        // there is no range to scroll.
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return false;
    }

    public boolean isDraggingScrollbar() {
        return draggingScrollbar;
    }

    /** Rounded track + thumb. */
    public void renderScrollbar(GuiGraphics graphics, int mouseX, int mouseY, int alpha) {
        // Nothing is drawn when the content fits.
        if (!overflows()) return;
        Palette p = Palette.current();
        int sbx = scrollbarX();
        int thumbH = thumbHeight();
        int ty = thumbY();
        int radius = SCROLLBAR_W / 2;
        int track = RoundedPanelRenderer.withAlpha(p.navBg, alpha);
        RoundedPanelRenderer.fill(graphics, sbx, y, SCROLLBAR_W, height, radius, track, track);
        // The thumb is highlighted while dragging or while the mouse is over it.
        boolean hot = draggingScrollbar
                || (mouseX >= sbx && mouseX < sbx + SCROLLBAR_W
                && mouseY >= ty && mouseY < ty + thumbH);
        int thumb = RoundedPanelRenderer.withAlpha(hot ? p.textSub : p.borderDimHover, alpha);
        RoundedPanelRenderer.fill(graphics, sbx, ty, SCROLLBAR_W, thumbH, radius, thumb, thumb);
    }

}
