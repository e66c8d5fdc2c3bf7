/*
 * Draws a single-choice selector from a fixed copy of the given options. It reads the current
 * value from the `selected` supplier and reports each change through `onSelect` instead of storing
 * it. `reflow` picks the segment or list layout and caches wrapped label lines and per-row offsets
 * and heights. `rowAt`, the pointer and key handlers and the draw method all index those cached
 * arrays, and `reflow` runs again whenever `m_93674_` changes the width. `reflow` also resets the
 * widget height to fit the rows, and every drawn color passes through `UiStyle.alpha` with
 * `visualAlpha`.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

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
 * Single-choice group that shows its options side by side as segments, with an accent underline
 * under the selected one, when segments are preferred and they fit (at most 4 options, labels
 * short enough to split the row evenly), and as a bulleted list otherwise. Clicking an option
 * or using the arrow keys changes the selected value.
 */
public final class RadioGroup<T> extends AbstractWidget implements Fadeable {
    /**
     * Height of every segment, and the floor for both a list row's height and the whole widget's
     * height.
     */
    private static final int ROW_H = 18;
    private final List<T> options;
    private final Function<T, Component> labelOf;
    private final Function<T, Component> slotOf;
    private final Supplier<T> selected;
    private final Consumer<T> onSelect;
    private final boolean preferSegments;
    /**
     * `labels` and `slots` hold one wrapped-line list per option, in option order, rebuilt by
     * `reflow`; an option without a hint gets an empty list.
     */
    private final List<List<FormattedCharSequence>> labels = new ArrayList<>();
    private final List<List<FormattedCharSequence>> slots = new ArrayList<>();
    /**
     * Per-option offset from `m_252907_()` and row height, both filled by `reflow`; in the segment
     * layout every offset is 0 and every height is `ROW_H`.
     */
    private int[] rowY, rowH;
    /**
     * The layout `reflow` actually chose, which can be false even when `preferSegments` is true.
     */
    private boolean segments;
    private float visualAlpha = 1f;

    public RadioGroup(int x, int y, int width, Component label, List<T> options, Function<T, Component> labelOf,
            @Nullable Function<T, Component> slotOf, Supplier<T> selected, Consumer<T> onSelect) {
        this(x, y, width, label, options, labelOf, slotOf, selected, onSelect, false);
    }

    /** @param preferSegments use the segmented layout when it fits. */
    public RadioGroup(int x, int y, int width, Component label, List<T> options, Function<T, Component> labelOf,
            @Nullable Function<T, Component> slotOf, Supplier<T> selected, Consumer<T> onSelect,
            boolean preferSegments) {
        super(x, y, width, ROW_H, label);
        // `List.copyOf` keeps a fixed snapshot, so later changes to the caller's list never reach
        // the widget, and it rejects null elements with a `NullPointerException`.
        this.options = List.copyOf(options);
        this.labelOf = labelOf;
        this.slotOf = slotOf;
        this.selected = selected;
        this.onSelect = onSelect;
        this.preferSegments = preferSegments;
        // Runs last, after every field `reflow` reads has been assigned; it creates `rowY` and
        // `rowH`, which later calls index without a null check.
        reflow();
    }

    public static int rowHeight() { return ROW_H; }
    /**
     * An unknown selected value (`indexOf` gives -1) makes `selectedTop` fall back to the widget's
     * top and `selectedHeight` fall back to `ROW_H`.
     */
    public int selectedTop() { int i = options.indexOf(selected.get()); return this.m_252907_() + (i < 0 ? 0 : rowY[i]); }
    public int selectedHeight() { int i = options.indexOf(selected.get()); return i < 0 ? ROW_H : rowH[i]; }

    @Override
    public void m_93674_(int width) {
        super.m_93674_(width);
        // `options` is still null if this override runs before the constructor assigns it, so
        // `reflow` is skipped then; after construction every width change rebuilds the wrapping
        // and row geometry.
        if (options != null) reflow();
    }

    private void reflow() {
        Font f = Minecraft.m_91087_().f_91062_;
        // Segments need the preference, one to four options, and (per the loop below) every label
        // plus 24 px fitting in an equal integer share of `m_5711_()`. For example, width 200 with
        // four options gives 50 px shares, so a 30 px label (30 + 24 = 54) forces the list. With
        // no options the loop never runs, so it never divides by zero.
        segments = preferSegments && options.size() <= 4 && !options.isEmpty();
        for (T option : options) {
            if (f.m_92852_(labelOf.apply(option)) + 24 > this.m_5711_() / options.size()) segments = false;
        }
        labels.clear(); slots.clear();
        rowY = new int[options.size()]; rowH = new int[options.size()];
        int y = 0;
        for (int i = 0; i < options.size(); ++i) {
            T option = options.get(i);
            // Labels wrap to the width less 32 px, never below 1 px; list text is drawn starting
            // 22 px in.
            List<FormattedCharSequence> label = f.m_92923_(labelOf.apply(option), Math.max(1, this.m_5711_() - 32));
            Component slot = slotOf == null ? null : slotOf.apply(option);
            // A null `slotOf`, a null slot or a blank slot yields no hint lines.
            List<FormattedCharSequence> hint = slot == null || slot.getString().isBlank()
                ? List.of() : f.m_92923_(slot, Math.max(1, this.m_5711_() - 32));
            labels.add(label); slots.add(hint);
            rowY[i] = segments ? 0 : y;
            // 9 is the font's line height
            rowH[i] = segments ? ROW_H : Math.max(ROW_H, 10 + (label.size() + hint.size()) * (9 + 2));
            // Rows stack with a 2 px gap, and the trailing gap is removed below. Rows of 21 and 43
            // therefore sit at offsets 0 and 23, and the widget becomes 66 tall; with no options
            // the height falls back to `ROW_H`.
            y += rowH[i] + 2;
        }
        setHeight(segments ? ROW_H : Math.max(ROW_H, y - 2));
    }

    private int rowAt(double mx, double my) {
        // Points outside the box from `m_252754_()`, `m_252907_()` of size `m_5711_()` by
        // `m_93694_()` hit nothing.
        if (mx < m_252754_() || mx >= m_252754_() + this.m_5711_() || my < m_252907_() || my >= m_252907_() + this.m_93694_()) return -1;
        // Segments split the width evenly in integer arithmetic, clamped to the last index: width
        // 200 with three options and a point 150 px in gives 150 × 3 / 200 = 2.
        if (segments) return Math.min(options.size() - 1, (int)((mx - m_252754_()) * options.size() / this.m_5711_()));
        // In the list layout the 2 px gaps between rows match no row and return -1.
        for (int i = 0; i < options.size(); ++i) if (my >= m_252907_() + rowY[i] && my < m_252907_() + rowY[i] + rowH[i]) return i;
        return -1;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A press over a gap, or over the option already chosen, is consumed here with true and
        // never reaches the superclass; every other press goes to `super.m_6375_`.
        if (this.f_93623_ && this.f_93624_ && this.m_7972_(button) && this.m_93680_(mx, my)) {
            int i = rowAt(mx, my);
            if (i < 0 || Objects.equals(options.get(i), selected.get())) return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_5716_(double mx, double my) {
        int i = rowAt(mx, my);
        // `onSelect` fires only when the point hits an option different from the current one, so
        // repeating the current value never calls it.
        if (i >= 0 && !Objects.equals(options.get(i), selected.get())) onSelect.accept(options.get(i));
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Arrow handling needs `f_93623_`, `f_93624_` and `m_93696_()` all true; otherwise false
        // leaves the key to others.
        if (!this.f_93623_ || !this.f_93624_ || !this.m_93696_()) return false;
        int step = switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> -1;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> 1;
            default -> 0;
        };
        // Non-arrow keys, and arrows when there are no options, go to the superclass.
        if (step == 0 || options.isEmpty()) return super.m_7933_(key, scan, modifiers);
        // An unknown current value counts as index 0, so Right picks index 1 and Left picks the
        // last option.
        int i = Math.max(0, options.indexOf(selected.get()));
        // `floorMod` wraps both ways: with four options, Left from index 0 gives 3 and Right from
        // 3 gives 0. A single option maps to itself, so no callback fires but the key is still
        // consumed.
        T next = options.get(Math.floorMod(i + step, options.size()));
        if (!Objects.equals(next, selected.get())) onSelect.accept(next);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float delta) {
        Palette p = Palette.current();
        Font f = Minecraft.m_91087_().f_91062_;
        int hover = this.f_93623_ ? rowAt(mx, my) : -1;
        for (int i = 0; i < options.size(); ++i) {
            boolean chosen = Objects.equals(options.get(i), selected.get());
            // Segment edges come from integer splits of the width, with 2 px trimmed from each
            // right side as a gap. Width 200 with three options gives x offsets 0, 66 and 133 and
            // widths 64, 65 and 65.
            int x = segments ? m_252754_() + this.m_5711_() * i / options.size() : m_252754_();
            int w = segments ? this.m_5711_() * (i + 1) / options.size() - (x - m_252754_()) - 2 : this.m_5711_();
            int y = m_252907_() + rowY[i], h = rowH[i];
            // The fill is chosen in this order: the disabled fill, then a 16% tint toward
            // `primaryBottom` for the chosen option, then a 35% tint toward `borderDim` under the
            // pointer, else `panelTop`.
            int fill = !this.f_93623_ ? p.disabledFill : chosen ? RoundedPanelRenderer.blend(p.panelTop, p.primaryBottom, 0.16f)
                : hover == i ? RoundedPanelRenderer.blend(p.panelTop, p.borderDim, 0.35f) : p.panelTop;
            RoundedPanelRenderer.fill(g, x, y, w, h, 2f, UiStyle.alpha(fill, this.visualAlpha));
            // Only the chosen option gets an outline, and only while `m_93696_()` is true.
            if (chosen && this.m_93696_()) {
                int line = !this.f_93623_ ? p.disabledBorder : (chosen && this.m_93696_()) ? p.primaryBottom : p.border;
                RoundedPanelRenderer.stroke(g, x, y, w, h, 2f, (chosen && this.m_93696_()) ? 1f : 0.5f, UiStyle.alpha(line, this.visualAlpha), UiStyle.alpha(line, this.visualAlpha));
            }
            int color = UiStyle.alpha(!this.f_93623_ ? p.disabledText : chosen ? p.text : p.textSub, this.visualAlpha);
            if (segments) {
                Component option = labelOf.apply(options.get(i));
                // Segment text is centred both ways within the 9 px line height; with h = 18 it
                // starts 4 px down.
                g.m_280614_(f, option, x + (w - f.m_92852_(option)) / 2, y + (h - 9) / 2, color, false);
                // The chosen segment's 1 px underline sits 2 px above the bottom edge and is inset
                // 8 px on each side.
                if (chosen) g.m_280509_(x + 8, y + h - 2, x + w - 8, y + h - 1, UiStyle.alpha(this.f_93623_ ? p.primaryBottom : p.disabledBorder, this.visualAlpha));
            } else {
                int bullet = UiStyle.alpha(!this.f_93623_ ? p.disabledBorder : chosen ? p.primaryBottom : p.borderDimHover, this.visualAlpha);
                // The 8×8 ring and the 4×4 dot share the centre (x + 10, y + 12), so the chosen
                // dot sits inside the ring.
                RoundedPanelRenderer.stroke(g, x + 6, y + 8, 8, 8, 4, 0.75f, bullet, bullet);
                if (chosen) RoundedPanelRenderer.fill(g, x + 8, y + 10, 4, 4, 2, bullet);
                // Label lines start 6 px below the row top and advance 11 px, matching the height
                // rule in `reflow`; hint lines continue from where the labels end.
                int lineY = y + 6;
                for (FormattedCharSequence line : labels.get(i)) {
                    g.m_280649_(f, line, x + 22, lineY, color, false);
                    lineY += 9 + 2;
                }
                Component currentSlot = slotOf == null ? null : slotOf.apply(options.get(i));
                // Hint lines are re-wrapped from `slotOf` every frame with the same width rule as
                // `reflow`, so the drawn text follows the current slot while the row height still
                // reflects the text at the last `reflow`.
                List<FormattedCharSequence> hint = currentSlot == null || currentSlot.getString().isBlank()
                    ? List.of() : f.m_92923_(currentSlot, Math.max(1, this.m_5711_() - 32));
                for (FormattedCharSequence line : hint) {
                    g.m_280649_(f, line, x + 22, lineY, UiStyle.alpha(this.f_93623_ ? p.textSub : p.disabledText, this.visualAlpha), false);
                    lineY += 9 + 2;
                }
            }
        }
    }

    /**
     * Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    @Override public void setVisualAlpha(float visualAlpha) { this.visualAlpha = Math.max(0, Math.min(1, visualAlpha)); }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        T value = selected.get();
        // A selected value outside the options is announced with a translated placeholder instead
        // of being passed to `labelOf`.
        Component display = options.contains(value) ? labelOf.apply(value)
            : Component.m_237115_("menu.goeticlegacy.settings.value_unknown");
        // The title joins the `m_6035_()` text, a colon and the value, for example "Mode: Fast".
        output.m_169146_(NarratedElementType.TITLE, Component.m_237119_().m_7220_(this.m_6035_()).m_130946_(": ").m_7220_(display));
        // While `f_93623_` is false, `DisabledState.hint` takes the place of the usage narration.
        if (!this.f_93623_) DisabledState.hint(this, output);
        else output.m_169146_(NarratedElementType.USAGE, Component.m_237115_("menu.goeticlegacy.settings.radio_group.usage"));
    }
}
