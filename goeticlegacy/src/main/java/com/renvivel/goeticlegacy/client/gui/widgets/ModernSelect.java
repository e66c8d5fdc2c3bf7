/*
 * Implements a dropdown picker over a fixed list of values. The current value is read through a
 * supplier and picks are written through a consumer, so the widget keeps no copy of the setting.
 * The closed control draws the current value, cut short with an ellipsis, next to an arrow; while
 * open, drawing of the popup is deferred to TopLayerRenderQueue. popup() recomputes the geometry
 * on every render, click, scroll and key step, so drawing and hit testing always use the same
 * rectangle. popupClicked and popupScrolled consume events while the popup is open; arrow keys
 * move a cursor inside the popup, or cycle the value when it is closed.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Dropdown picker. The closed control shows the current value; the open popup
 * lists all values and is drawn on the top render layer.
 */
public final class ModernSelect<T> extends AbstractWidget implements Fadeable {
    /**
     * List.copyOf rejects null elements, so indexOf and contains below never compare against a
     * null taken from this list.
     */
    private final List<T> values;
    private final Function<T, Component> display;
    /**
     * The supplier and consumer hold the real value; select only calls set when the picked entry
     * differs from what get returns.
     */
    private final Supplier<T> get;
    private final Consumer<T> set;
    private boolean open;
    /**
     * first is the value index shown in the popup's top row; cursor is the keyboard-highlighted
     * index, kept inside the visible rows by the arrow-key handling.
     */
    private int first;
    private int cursor;
    private float opacity = 1;

    public ModernSelect(int width, Component label, List<T> values, Function<T, Component> display,
                        Supplier<T> get, Consumer<T> set) {
        super(0, 0, width, 18, label);
        this.values = List.copyOf(values);
        this.display = display;
        this.get = get;
        this.set = set;
    }

    /**
     * Also needs f_93623_ and f_93624_, so a popup left open stops drawing and taking input once
     * either is cleared, without open being reset.
     */
    public boolean isOpen() { return open && f_93623_ && f_93624_; }
    public void closePopup() { open = false; }

    /**
     * Falls back to 0 when the current value is not in the list (indexOf gives -1), so the cursor
     * and arrow cycling start at the first entry.
     */
    private int selectedIndex() { return Math.max(0, values.indexOf(get.get())); }

    private void select(int index) { T next = values.get(index); if (!Objects.equals(next, get.get())) set.accept(next); }

    /**
     * Both opening and closing reset the cursor to the current value and scroll so that it sits on
     * the last visible row; e.g. index 9 with 6 rows gives first = 4, and index 2 clamps to first
     * = 0.
     */
    private void togglePopup() {
        open = !open;
        cursor = selectedIndex();
        first = Math.max(0, cursor - popup().rows() + 1);
    }

    @Override public void m_5716_(double mouseX, double mouseY) { togglePopup(); }
    @Override public void m_93692_(boolean focused) { super.m_93692_(focused); if (!focused) closePopup(); }

    /** Popup geometry shared by rendering and topmost-input hit testing. */
    private record Popup(int x, int y, int width, int rowHeight, int rows) {
        /**
         * The extra 4 is a 2-pixel margin above and below the rows, which matches the y + 2 offset
         * used when drawing and hit testing rows.
         */
        int height() { return rows * rowHeight + 4; }
        boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height(); }
    }

    /**
     * Nothing is cached: screen size, font and widget position are read on each call, so a resize
     * or move takes effect at once.
     */
    private Popup popup() {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        // Widest label plus 28, at least the widget width, at most the screen width minus 16,
        // never below 40; e.g. widget 120, widest label 150, screen 320 gives 178.
        int w = Math.max(40, Math.min(sw - 16, Math.max(m_5711_(), values.stream().map(display).mapToInt(font::m_92852_).max().orElse(40) + 28)));
        int rowH = 22;
        // Row height fits the label that wraps onto the most lines at the popup text width; e.g. a
        // 9-pixel font with 3 lines gives 3 * 11 + 8 = 41, with 22 as the minimum.
        for (T value : values) rowH = Math.max(rowH, font.m_92923_(display.apply(value), w - 28).size() * (font.f_92713_ + 2) + 8);

        int below = sh - m_252907_() - m_93694_() - 12;
        int above = m_252907_() - 12;
        // Opens downward when up to six rows fit below, or otherwise when there is at least as
        // much room below as above.
        boolean down = below >= Math.min(values.size(), 6) * rowH || below >= above;
        // At most six rows and at most the value count, limited by the larger side, but never
        // fewer than 1; e.g. 10 values, rowH 22, 100 pixels free gives (100 - 4) / 22 = 4.
        int rows = Math.max(1, Math.min(values.size(), Math.min(6, (Math.max(above, below) - 4) / rowH)));
        int x = Math.max(8, Math.min(sw - w - 8, m_252754_()));
        int y = down ? m_252907_() + m_93694_() + 3 : m_252907_() - rows * rowH - 7;
        // The clamp to 4 is applied last, so a popup taller than the screen stays pinned to the
        // top.
        return new Popup(x, Math.max(4, Math.min(sh - rows * rowH - 8, y)), w, rowH, rows);
    }

    /** Handles a click while the popup is open; any click closes it and is consumed. */
    public boolean popupClicked(double mx, double my, int button) {
        // Returns false when closed so that the caller can handle the click itself.
        if (!isOpen()) return false;
        Popup p = popup();
        if (button == 0 && p.contains(mx, my)) {
            // Offset past the 2-pixel top margin; e.g. p.y 100, rowHeight 22, click at 150 gives
            // row 2. The my >= p.y + 2 test is needed because a small negative offset truncates to
            // row 0.
            int row = (int) ((my - p.y - 2.0) / p.rowHeight);
            if (my >= p.y + 2 && row >= 0 && row < p.rows && first + row < values.size()) select(first + row);
        }
        // Any button and any position closes the popup, so a click outside dismisses it without
        // changing the value.
        closePopup();
        return true;
    }

    /** Scrolls the popup rows; the event is consumed while the popup is open. */
    public boolean popupScrolled(double mx, double my, double delta) {
        if (!isOpen()) return false;
        Popup p = popup();
        // Moves one row per wheel event using only the sign; first stays in [0, size - rows], and
        // the max handles lists shorter than the row count.
        if (p.contains(mx, my)) first = Math.max(0, Math.min(values.size() - p.rows, first - (int) Math.signum(delta)));
        // Consumed even when the pointer is outside the popup.
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!f_93623_ || !m_93696_()) return false;
        // Escape is consumed only while open, so a closed widget passes it on.
        if (key == GLFW.GLFW_KEY_ESCAPE && open) { closePopup(); return true; }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            // While open, this commits the cursor's entry and closes; while closed, it opens with
            // the cursor on the current value.
            if (open) { if (!values.isEmpty()) select(cursor); closePopup(); } else togglePopup();
            return true;
        }
        int step = switch (key) { case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT -> 1; case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_LEFT -> -1; default -> 0; };
        if (step == 0 || values.isEmpty()) return false;
        // While closed, the neighbouring value is committed at once with wraparound: floorMod
        // turns -1 into the last index.
        if (!open) select(Math.floorMod(selectedIndex() + step, values.size()));
        else {
            // While open, only the cursor moves; e.g. 10 values and 6 rows: Down from 9 wraps to 0
            // with first 0, and Up from 0 wraps to 9 with first 4.
            cursor = Math.floorMod(cursor + step, values.size());
            if (cursor < first) first = cursor;
            if (cursor >= first + popup().rows) first = cursor - popup().rows + 1;
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Palette p = Palette.current(); Font font = Minecraft.m_91087_().f_91062_;
        boolean focusable = f_93623_ && m_198029_();

        RoundedPanelRenderer.fill(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 2, UiStyle.alpha(focusable ? p.border : p.navBg, opacity));
        int edge = UiStyle.alpha(f_93623_ ? p.border : p.disabledBorder, opacity);
        if (m_198029_()) RoundedPanelRenderer.stroke(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 2, 1 / 2f, edge, edge);
        int color = UiStyle.alpha(f_93623_ ? p.text : p.disabledText, opacity);
        // A value missing from the list shows a translated placeholder instead.
        Component value = values.contains(get.get()) ? display.apply(get.get()) : Component.m_237115_("menu.goeticlegacy.settings.value_unknown");
        int available = Math.max(1, m_5711_() - 28);
        // 28 pixels are reserved for the left inset and the arrow; overlong text is cut to the
        // room left after "..." so the ellipsis still fits.
        String shortValue = font.m_92852_(value) <= available
                ? value.getString()
                : font.m_92834_(value.getString(), Math.max(1, available - font.m_92895_("..."))) + "...";
        g.m_280056_(font, shortValue, m_252754_() + 8, m_252907_() + (m_93694_() - font.f_92713_) / 2, color, false);

        // The arrow is a 5-pixel-wide, 3-row chevron drawn pixel by pixel; the row order flips
        // when open, so it points up instead of down.
        int arrowX = m_252754_() + m_5711_() - 13;
        int arrowY = m_252907_() + m_93694_() / 2 - 1;
        for (int i = 0; i < 3; i++) {
            int rowY = arrowY + (open ? 2 - i : i);
            g.m_280509_(arrowX + i, rowY, arrowX + i + 1, rowY + 1, color);
            g.m_280509_(arrowX + 4 - i, rowY, arrowX + 5 - i, rowY + 1, color);
        }
        UiStyle.focus(g, this, opacity);

        // Deferred so that the popup lies over widgets drawn after this one.
        if (isOpen()) TopLayerRenderQueue.defer(() -> renderPopup(g));
    }

    private void renderPopup(GuiGraphics g) {
        Palette p = Palette.current(); Minecraft mc = Minecraft.m_91087_(); Font font = mc.f_91062_;
        Popup po = popup();

        // Hover comes from the live cursor position, scaled to GUI coordinates,
        // because the popup is drawn later than the widget itself.
        double mx = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        double my = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        // The pose is pushed and shifted 400 in z so the popup draws in front; it is popped at the
        // end.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        // A translucent black fill 2 pixels lower acts as a drop shadow.
        RoundedPanelRenderer.fill(g, po.x, po.y + 2, po.width, po.height(), 3, 0xA0000000);
        RoundedPanelRenderer.fill(g, po.x, po.y, po.width, po.height(), 3, p.bg);
        RoundedPanelRenderer.stroke(g, po.x, po.y, po.width, po.height(), 3, 1 / 2f, p.borderDimHover, p.borderDimHover);

        for (int r = 0; r < po.rows; r++) {
            int index = first + r, y = po.y + 2 + r * po.rowHeight;
            // Stops when the list has fewer entries than rows, e.g. an empty list with rows forced
            // to 1.
            if (index >= values.size()) break;
            boolean hovered = mx >= po.x && mx < po.x + po.width && my >= y && my < y + po.rowHeight;
            // Hover and cursor are separate, so two rows can be highlighted at once.
            if (hovered || cursor == index) RoundedPanelRenderer.fill(g, po.x + 2, y, po.width - 4, po.rowHeight, 2, p.border);
            if (Objects.equals(values.get(index), get.get())) g.m_280509_(po.x + 5, y + 8, po.x + 7, y + po.rowHeight - 8, p.primaryBottom);
            int ty = y + 5;
            // The wrap width matches the w - 28 used in popup(), so the lines fit the computed row
            // height.
            for (FormattedCharSequence line : font.m_92923_(display.apply(values.get(index)), po.width - 28)) {
                g.m_280649_(font, line, po.x + 14, ty, p.text, false);
                ty += font.f_92713_ + 2;
            }
        }
        if (values.size() > po.rows) {
            // The thumb is proportional to the visible share, at least 8 pixels, and moves
            // linearly with first; e.g. 12 values, 6 rows of 22, first 3: track 132, thumb 66, top
            // at p.y + 2 + 33.
            int track = po.rows * po.rowHeight, thumb = Math.max(8, track * po.rows / values.size());
            int top = po.y + 2 + (track - thumb) * first / Math.max(1, values.size() - po.rows);
            g.m_280509_(po.x + po.width - 4, top, po.x + po.width - 2, top + thumb, p.textDim);
        }
        g.m_280168_().m_85849_();
    }

    @Override public void setVisualAlpha(float alpha) { opacity = Math.max(0, Math.min(1, alpha)); }
    @Override protected void m_168797_(NarrationElementOutput output) {
        Component value = values.contains(get.get()) ? display.apply(get.get()) : Component.m_237115_("menu.goeticlegacy.settings.value_unknown");
        output.m_169146_(NarratedElementType.TITLE, Component.m_237119_().m_7220_(m_6035_()).m_130946_(": ").m_7220_(value));
        // Gives a usage hint when f_93623_ is set, otherwise DisabledState's hint.
        if (!f_93623_) DisabledState.hint(this, output); else output.m_169146_(NarratedElementType.USAGE, Component.m_237115_("menu.goeticlegacy.settings.select.usage"));
    }
}
