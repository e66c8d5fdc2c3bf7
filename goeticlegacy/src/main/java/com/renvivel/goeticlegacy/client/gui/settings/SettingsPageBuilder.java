/*
 * Lays out a scrollable settings page from top to bottom. Each call appends an element at a
 * running vertical cursor. Interactive widgets go into a placed list with page-relative positions,
 * while labels and backgrounds are drawn by renderStatic. Control changes write through a
 * SettingBinding and call markNeedsFlush, which sets a dirty flag and bumps a revision; flush runs
 * the registered hooks and clears the flag. RowBuilder lays several columns side by side, stacks
 * them when the width is too small, and adds its row only when ended. disabledScope and
 * disabledReason are read by applyEnabled as each widget is created, so they must be set before
 * the controls they affect.
 */
package com.renvivel.goeticlegacy.client.gui.settings;

import com.renvivel.goeticlegacy.client.gui.widgets.DisabledState;
import com.renvivel.goeticlegacy.client.gui.widgets.Fadeable;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernButton;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernCheckbox;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernSelect;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernSlider;
import com.renvivel.goeticlegacy.client.gui.widgets.ModernTextField;
import com.renvivel.goeticlegacy.client.gui.widgets.Palette;
import com.renvivel.goeticlegacy.client.gui.widgets.RadioGroup;
import com.renvivel.goeticlegacy.client.gui.widgets.RoundedPanelRenderer;
import com.renvivel.goeticlegacy.client.gui.widgets.ScrollViewport;
import com.renvivel.goeticlegacy.client.gui.widgets.StatusBadge;
import com.renvivel.goeticlegacy.client.gui.widgets.UiStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SettingsPageBuilder {
    /**
     * Spacing constants in pixels. CONTROL_H is the default height of single-line controls and
     * buttons, and COL_GAP separates adjacent row columns.
     */
    public static final int GAP = 0;
    public static final int CONTROL_H = 18;
    public static final int COL_GAP = 8;
    private static final int BUTTON_PAD = 8;
    private static final int BOTTOM_PAD = 6;
    private static final int SECTION_PAD_X = 8;
    private static final int SECTION_PAD_Y = 6;
    private static final int SECTION_GAP = 6;
    /**
     * With GAP at 0 this is 0 × 2 + 3 = 3 pixels, used after radio groups and selects.
     */
    private static final int CHOICE_GAP = GAP * 2 + 3;
    private final SettingsContext context;
    private final int contentWidth;
    private final int surfaceWidth;
    /**
     * Entries in add order, each with the top y it was given; contentHeight reads the last one.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Top y of each section, used by renderStatic to draw one background band per section.
     */
    private final List<Integer> sectionStarts = new ArrayList<>();
    /**
     * Widgets with page-relative positions, filled by add as each element is appended; positions
     * are never recomputed afterwards.
     */
    private final List<ScrollViewport.Placed> placed = new ArrayList<>();
    /**
     * Id to widget map; registerWidget rejects a second widget under an existing id.
     */
    private final Map<String, AbstractWidget> widgetsById = new LinkedHashMap<>();
    private final List<Runnable> flushHooks = new ArrayList<>();
    private final List<Runnable> resetHooks = new ArrayList<>();
    private final List<Runnable> tickHooks = new ArrayList<>();
    /**
     * Top y for the next element, advanced by each element's height plus gapAfter.
     */
    private int cursorY;
    /**
     * needsFlush is the dirty flag. flushRevision counts every markNeedsFlush call and is not
     * reset when the flag is cleared.
     */
    private boolean needsFlush;
    private long flushRevision;
    /**
     * Reason used when a control is disabled outside a scope, or inside a scope that gives no
     * reason of its own; it stays in effect for later controls until changed.
     */
    private Component disabledReason;
    private boolean scopeDisabled;
    private Component scopeReason;
    /**
     * The given width is the surface, and content is inset by SECTION_PAD_X on each side. For
     * example, 300 gives a surface of 300 and content of 300 − 16 = 284. Both are clamped to at
     * least 1 for tiny or negative input.
     */
    public SettingsPageBuilder(SettingsContext context, int contentWidth) {
        this.context = context;
        this.surfaceWidth = Math.max(1, contentWidth);
        this.contentWidth = Math.max(1, surfaceWidth - 2 * SECTION_PAD_X);
    }
    public SettingsContext context() {
        return context;
    }
    public int contentWidth() {
        return contentWidth;
    }
    /**
     * Bottom of the last entry plus BOTTOM_PAD; the last entry's gapAfter is not counted. An empty
     * page has height 0.
     */
    public int contentHeight() {
        if (entries.isEmpty()) {
            return 0;
        }
        Entry last = entries.get(entries.size() - 1);
        return last.y + last.element.height() + BOTTOM_PAD;
    }
    public List<ScrollViewport.Placed> placedWidgets() {
        // Returns an unmodifiable snapshot; widgets added later do not appear in it.
        return List.copyOf(placed);
    }
    public Map<String, AbstractWidget> widgetsById() {
        // Returns an unmodifiable copy; Map.copyOf does not keep the insertion order of the
        // LinkedHashMap.
        return Map.copyOf(widgetsById);
    }
    public boolean needsFlush() {
        return needsFlush;
    }
    public long flushRevision() {
        return flushRevision;
    }
    /**
     * Called by every control setter. Incrementing on each call lets a caller holding an earlier
     * revision see that further edits happened, even while the flag was already set.
     */
    public void markNeedsFlush() {
        needsFlush = true;
        flushRevision++;
    }
    public void clearNeedsFlush() {
        needsFlush = false;
    }
    /**
     * Runs the flush hooks in registration order and then clears the flag; if a hook throws, the
     * flag stays set.
     */
    public void flush() {
        for (Runnable r : flushHooks) {
            r.run();
        }
        clearNeedsFlush();
    }
    /**
     * Runs the reset hooks but does not flush; it only marks the page dirty, so flush hooks run
     * only when flush is called.
     */
    public void resetDefaultsAll() {
        for (Runnable r : resetHooks) {
            r.run();
        }
        markNeedsFlush();
    }
    /**
     * Draws the non-widget part of the page: first a band per section, then each entry's static
     * drawing offset by SECTION_PAD_X. Widgets are not drawn here; they are reported through
     * placedWidgets.
     */
    public void renderStatic(GuiGraphics graphics, int originX, int originY, int mouseX, int mouseY, float alpha) {
        for (int i = 0; i < sectionStarts.size(); i++) {
            int top = sectionStarts.get(i);
            // A band runs from its section's start to SECTION_GAP above the next section's start;
            // the last band runs to contentHeight. Because section adds 2 × SECTION_GAP before a
            // new start, a band ends 6 pixels past the previous section's cursor, which leaves a
            // 6-pixel gap between bands.
            int bottom = i + 1 < sectionStarts.size() ? sectionStarts.get(i + 1) - SECTION_GAP : contentHeight();
            // Passes the band's rectangle across the full surfaceWidth, not the inset content
            // width, with the palette's navBg at the given alpha.
            graphics.m_280509_(originX, originY + top, originX + surfaceWidth, originY + bottom,
                    UiStyle.alpha(Palette.current().navBg, alpha));
        }
        for (Entry e : entries) {
            e.element.render(graphics, originX + SECTION_PAD_X, originY + e.y, mouseX, mouseY, alpha);
        }
    }
    /**
     * Only widgets that implement Fadeable get the alpha; others are left as they are.
     */
    public void applyAlpha(float alpha) {
        for (ScrollViewport.Placed p : placed) {
            if (p.widget() instanceof Fadeable fadeable) {
                fadeable.setVisualAlpha(alpha);
            }
        }
    }
    /**
     * Starts a new section. The first entry on the page gets no leading gap; otherwise the gap is
     * 2 × SECTION_GAP = 12 pixels. SECTION_PAD_Y of padding then comes before the title, whose
     * entry is lineHeight + 4 tall with a 4-pixel gap after it.
     */
    public SettingsPageBuilder section(Component title) {
        boolean first = entries.isEmpty();
        if (!first) {
            cursorY += SECTION_GAP * 2;
        }
        sectionStarts.add(cursorY);
        cursorY += SECTION_PAD_Y;
        return add(new StaticElement(context.font().lineHeight + 4, 4, (g, x, y, mx, my, a) -> {
            Palette p = Palette.current();
            // The title uses textSub at the fade alpha and is drawn one pixel down inside its
            // entry.
            g.m_280614_(context.font(), title, x, y + 1, UiStyle.alpha(p.textSub, a), false);
        }));
    }
    /**
     * Height is the line count times lineHeight + 2, but never less than one lineHeight, so empty
     * text still reserves a line. For example, lineHeight 9 and three lines give 33.
     */
    public SettingsPageBuilder wrappedText(Component text) {
        List<FormattedCharSequence> lines = context.font().m_92923_(text, contentWidth);
        int lineH = context.font().lineHeight + 2;
        return add(new StaticElement(Math.max(context.font().lineHeight, lines.size() * lineH), 4, (g, x, y, mx, my, a) -> {
            // The colour's alpha is the fade alpha scaled to 0–255; for example, 0.5 gives 128.
            int color = RoundedPanelRenderer.withAlpha(Palette.current().textDim, Math.round(255f * a));
            for (int i = 0; i < lines.size(); i++) {
                g.m_280649_(context.font(), lines.get(i), x, y + i * lineH, color, false);
            }
        }));
    }
    /**
     * Labels reserve max(lineHeight + 2, lines × (lineHeight + 2)) plus 6 pixels, with text
     * starting 3 pixels down. No gap follows, so the next control sits directly beneath. With
     * lineHeight 9 and one line, the entry is 11 + 6 = 17 tall.
     */
    public SettingsPageBuilder label(Component text) {
        List<FormattedCharSequence> lines = context.font().m_92923_(text, contentWidth);
        int lineHeight = context.font().lineHeight + 2;
        return add(new StaticElement(Math.max(lineHeight, lines.size() * lineHeight) + 6, 0,
                (g, x, y, mx, my, a) -> {
            for (int i = 0; i < lines.size(); i++) {
                g.m_280649_(context.font(), lines.get(i), x, y + 3 + i * lineHeight,
                        UiStyle.alpha(Palette.current().textSub, a), false);
            }
        }));
    }
    /**
     * Enabled form of the full overload below.
     */
    public <T> SettingsPageBuilder radioGroup(String id, Component label, SettingBinding<T> binding,
                                              List<T> options, Function<T, Component> labelOf,
                                              Function<T, Component> slotOf) {
        return radioGroup(id, label, binding, options, labelOf, slotOf, true);
    }
    /**
     * Adds the label as its own entry, then the group beneath it with CHOICE_GAP after. The group
     * reads the current choice through binding::get, and a selection writes to the binding and
     * marks the page dirty. Empty options are rejected with the id in the message.
     */
    public <T> SettingsPageBuilder radioGroup(String id, Component label, SettingBinding<T> binding,
                                              List<T> options, Function<T, Component> labelOf,
                                              Function<T, Component> slotOf, boolean enabled) {
        if (options.isEmpty()) {
            throw new IllegalArgumentException("radioGroup options empty: " + id);
        }
        label(label);
        RadioGroup<T> group = new RadioGroup<>(0, 0, contentWidth, label, options, labelOf, slotOf,
                binding::get, value -> { binding.set(value); markNeedsFlush(); });
        // When enabled is false the group is disabled here. addControl then calls applyEnabled
        // again with true, which only acts inside a disabled scope.
        applyEnabled(group, enabled);
        return addControl(id, group, group.m_93694_(), CHOICE_GAP);
    }
    /**
     * Negative sizes become 0; the entry draws nothing and only moves the cursor.
     */
    public SettingsPageBuilder gap(int pixels) {
        return add(new StaticElement(Math.max(0, pixels), 0, (g, x, y, mx, my, a) -> { }));
    }
    /**
     * Affects only controls created after this call.
     */
    public SettingsPageBuilder disabledReason(Component reason) {
        this.disabledReason = reason;
        return this;
    }
    public SettingsPageBuilder toggle(String id, SettingBinding<Boolean> binding, Component label) {
        return toggle(id, binding, label, true);
    }
    public SettingsPageBuilder toggle(String id, SettingBinding<Boolean> binding, Component label, boolean enabled) {
        return toggle(id, binding, label, enabled, false);
    }
    /**
     * unknown is passed to the checkbox's setUnknown. The initial checked state is true only for
     * Boolean.TRUE, so a null binding value starts unchecked.
     */
    public SettingsPageBuilder toggle(String id, SettingBinding<Boolean> binding, Component label,
                                      boolean enabled, boolean unknown) {
        // One-slot array so the change callback can read the checkbox it belongs to, which does
        // not exist yet when the lambda is written.
        ModernCheckbox[] ref = new ModernCheckbox[1];
        ref[0] = new ModernCheckbox(0, 0, label, Boolean.TRUE.equals(binding.get()),
                () -> { binding.set(ref[0].selected()); markNeedsFlush(); });
        ref[0].m_93674_(contentWidth);
        // Wrapping at contentWidth - 44 matches the checkbox's wrap. Height is lines × (lineHeight
        // + 2) + BUTTON_PAD, at least CONTROL_H. For example, with lineHeight 9, two lines give 2
        // × 11 + 8 = 30.
        int h = Math.max(CONTROL_H, context.font().m_92923_(label, Math.max(1,
                contentWidth - 44)).size() * (context.font().lineHeight + 2) + BUTTON_PAD);
        ref[0].setHeight(h);
        ref[0].setUnknown(unknown);
        applyEnabled(ref[0], enabled);
        // addControl is given the checkbox's m_93694_ value and sets it as the height again.
        return addControl(id, ref[0], ref[0].m_93694_(), 0);
    }
    /**
     * Chooses a layout from the widest display text. Up to four values that fit as buttons become
     * a RadioGroup; anything else becomes a ModernSelect. When inline, the label sits on the left
     * in labelW and the choice takes the remaining width; otherwise the label becomes its own
     * entry above a full-width choice.
     */
    public <T> SettingsPageBuilder cycle(String id, SettingBinding<T> binding, Component label,
                                         List<T> values, Function<T, Component> display) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("cycle values empty: " + id);
        }
        // labelW is a third of the width, clamped to 80–128. For example, contentWidth 240 gives
        // labelW 80 and choiceW 160.
        int labelW = Math.min(128, Math.max(80, contentWidth / 3));
        int choiceW = contentWidth - labelW;
        int longest = values.stream().map(display).mapToInt(context.font()::m_92852_).max().orElse(0);
        // Each choice is budgeted its text width plus 24. With 3 values whose longest is 30 wide,
        // 3 × 54 = 162 fits in 240, so shortChoices holds. But 162 exceeds choiceW 160, so the
        // group is not inline and the label goes on its own line.
        boolean shortChoices = values.size() <= 4 && contentWidth >= values.size() * (longest + 24);
        // A select needs only 120 pixels of choice width to go inline.
        boolean inline = shortChoices ? choiceW >= values.size() * (longest + 24) : choiceW >= 120;
        if (!inline) {
            label(label);
        }
        Consumer<T> setter = value -> { binding.set(value); markNeedsFlush(); };
        AbstractWidget group = shortChoices
                ? new RadioGroup<>(0, 0, inline ? choiceW : contentWidth, label, values, display, null,
                        binding::get, setter, true)
                : new ModernSelect<>(inline ? choiceW : contentWidth, label, values, display, binding::get, setter);
        // The stacked layout goes through addControl like other controls.
        if (!inline) {
            return addControl(id, group, group.m_93694_(), CHOICE_GAP);
        }
        // The inline layout registers and enables the group itself because it builds a custom
        // element instead of using addControl; the group keeps its own height.
        registerWidget(id, group);
        applyEnabled(group, true);
        List<FormattedCharSequence> labelLines = context.font().m_92923_(label, labelW - 2 * BUTTON_PAD);
        int lineHeight = context.font().lineHeight + 2;
        // The row is as tall as the taller of the group and the label block, where the label block
        // is lines × (lineHeight + 2) + 4.
        int rowHeight = Math.max(group.m_93694_(), labelLines.size() * lineHeight + 4);
        // Label on the left, choice widget vertically centred in the remaining width
        return add(new Element() {
            @Override
            public int height() {
                return rowHeight;
            }
            @Override
            public int gapAfter() {
                return CHOICE_GAP;
            }
            @Override
            public void render(GuiGraphics g, int x, int y, int mx, int my, float a) {
                // Centres the label lines vertically in the row, one pixel below exact centre. The
                // colour is text or disabledText depending on group.f_93623_.
                int top = y + (height() - labelLines.size() * lineHeight) / 2 + 1;
                for (int i = 0; i < labelLines.size(); i++) {
                    g.m_280649_(context.font(), labelLines.get(i), x + 2, top + i * lineHeight,
                            UiStyle.alpha(group.f_93623_ ? Palette.current().text : Palette.current().disabledText, a),
                            false);
                }
            }
            @Override
            public void collect(List<ScrollViewport.Placed> out, int x, int y) {
                // The group is placed after labelW and centred vertically; with rowHeight 30 and a
                // group 18 tall, it sits 6 pixels down.
                out.add(new ScrollViewport.Placed(group, x + labelW, y + (height() - group.m_93694_()) / 2));
            }
        });
    }
    /**
     * A null binding value starts the slider at min. Shown values are rounded to int; without a
     * formatter, the rounded number is shown as plain text.
     */
    public SettingsPageBuilder slider(String id, SettingBinding<Integer> binding, Component label,
                                      int min, int max, Function<Integer, Component> formatter) {
        int current = binding.get() == null ? min : binding.get();
        ModernSlider slider = new ModernSlider(0, 0, contentWidth, label, min, max, current,
                value -> formatter == null
                        ? Component.m_237113_(String.valueOf(Math.round(value)))
                        : formatter.apply(Math.round(value)),
                commitOnChange(binding), null);
        return addControl(id, slider, slider.m_93694_(), 0);
    }
    /**
     * Rounds the raw slider value and writes only when it differs from the stored one, so dragging
     * within the same integer does not mark the page dirty again. For example, with 4 stored, 4.2
     * and 4.4 both round to 4 and are skipped, while 4.6 writes 5.
     */
    private Consumer<Float> commitOnChange(SettingBinding<Integer> binding) {
        return value -> {
            int rounded = Math.round(value);
            Integer current = binding.get();
            if (current != null && current == rounded) {
                return;
            }
            binding.set(rounded);
            markNeedsFlush();
        };
    }
    /**
     * The initial value is set before the responder is attached, so filling the field does not
     * write back to the binding or mark the page dirty. The field is CONTROL_H + BUTTON_PAD / 2 =
     * 22 pixels tall.
     */
    public SettingsPageBuilder textInput(String id, SettingBinding<String> binding, Component hint) {
        ModernTextField field = new ModernTextField(context.font(), 0, 0, contentWidth, hint);
        String value = binding.get();
        if (value != null) {
            field.m_94144_(value);
        }
        field.m_94151_(text -> { binding.set(text); markNeedsFlush(); });
        return addControl(id, field, CONTROL_H + BUTTON_PAD / 2, 0);
    }
    public SettingsPageBuilder action(String id, Component label, Runnable onClick) {
        return action(id, label, onClick, ModernButton.Variant.DEFAULT);
    }
    /**
     * Button width is the label's text width plus 16 pixels of padding, capped at contentWidth;
     * height is CONTROL_H.
     */
    public SettingsPageBuilder action(String id, Component label, Runnable onClick, ModernButton.Variant variant) {
        int width = Math.min(contentWidth, context.font().m_92852_(label) + BUTTON_PAD * 2);
        ModernButton button = ModernButton.create(label, b -> onClick.run())
                .bounds(0, 0, width, CONTROL_H)
                .variant(variant)
                .build();
        return addControl(id, button, CONTROL_H, 0);
    }
    /**
     * A button that asks the context to navigate to pageId when clicked.
     */
    public SettingsPageBuilder navigation(String id, ResourceLocation pageId, Component label) {
        return action(id, label, () -> context.navigate(pageId));
    }
    /**
     * Single-line text in textDim, two pixels in from the left. It is not split into lines, and no
     * gap follows.
     */
    public SettingsPageBuilder emptyHint(Component text) {
        return add(new StaticElement(context.font().lineHeight, 0, (g, x, y, mx, my, a) ->
                g.m_280614_(context.font(), text, x + 2, y, RoundedPanelRenderer.withAlpha(Palette.current().textDim, Math.round(255f * a)), false)));
    }
    /**
     * Rows from this method have no background. The id prefix uses the current entry count, and
     * nothing is added to the page until end is called on the returned builder.
     */
    public RowBuilder row() {
        return new RowBuilder(this, false, "row." + entries.size());
    }

    /**
     * Builds one backgrounded row per item through rowFactory and ends each row itself, so a
     * factory may or may not call end. Each row's widget ids start with the list key, a dot and
     * the item key, so two items with the same key that both hold widgets fail on the duplicate
     * id. A null or empty list shows a single empty-list hint instead.
     */
    public <T> SettingsPageBuilder keyedList(String key, List<T> items, Function<T, String> itemKey,
                                              KeyedRowFactory<T> rowFactory) {
        if (items == null || items.isEmpty()) {
            return emptyHint(Component.m_237115_("menu.goeticlegacy.settings.list_empty"));
        }
        for (T item : items) {
            String stableKey = itemKey.apply(item);
            // Null or blank item keys are rejected, with the list key in the message.
            if (stableKey == null || stableKey.isBlank()) {
                throw new IllegalArgumentException("Blank item key in settings list: " + key);
            }
            RowBuilder builder = new RowBuilder(this, true, key + "." + stableKey);
            rowFactory.build(item, builder);
            builder.endInternal();
        }
        return this;
    }

    /**
     * Fills one row for an item; keyedList ends the row after build returns.
     */
    public interface KeyedRowFactory<T> {
        void build(T item, RowBuilder builder);
    }
    /**
     * Null hooks are ignored by this and the other hook registrars; hooks run in registration
     * order.
     */
    public SettingsPageBuilder onFlush(Runnable hook) {
        if (hook != null) {
            flushHooks.add(hook);
        }
        return this;
    }
    public SettingsPageBuilder onResetDefaults(Runnable hook) {
        if (hook != null) {
            resetHooks.add(hook);
        }
        return this;
    }
    public SettingsPageBuilder onTick(Runnable hook) {
        if (hook != null) {
            tickHooks.add(hook);
        }
        return this;
    }
    /**
     * Called per tick: every placed EditBox gets m_94120_, then the tick hooks run.
     */
    public void tick() {
        for (ScrollViewport.Placed p : placed) {
            if (p.widget() instanceof EditBox field) {
                field.m_94120_();
            }
        }
        for (Runnable hook : tickHooks) {
            hook.run();
        }
    }

    private static Component composeValue(Component label, Component value) {
        return Component.m_237119_().m_7220_(label).m_7220_(Component.m_237113_(": ")).m_7220_(value);
    }
    /**
     * Registers the id, forces the widget to the given height, applies any disabled scope, and
     * appends the widget as a control entry.
     */
    private SettingsPageBuilder addControl(String id, AbstractWidget widget, int height, int gapAfter) {
        registerWidget(id, widget);
        widget.setHeight(height);
        applyEnabled(widget, true);
        return add(new ControlElement(widget, height, gapAfter));
    }
    /**
     * Leaves the widget untouched when it is enabled and outside a disabled scope. Otherwise,
     * inside a scope the reason is the scope's own if it has one, falling back to disabledReason.
     * A widget disabled by its own flag outside a scope uses disabledReason.
     */
    private <W extends AbstractWidget> W applyEnabled(W widget, boolean enabled) {
        if (enabled && !scopeDisabled) {
            return widget;
        }
        Component reason = scopeDisabled
                ? (scopeReason != null ? scopeReason : disabledReason)
                : disabledReason;
        DisabledState.apply(widget, reason);
        return widget;
    }

    /**
     * Runs body with the scope set and restores the previous state in finally, so scopes nest and
     * an exception in body does not leave later controls disabled. An inner scope with disabled
     * false lifts an outer scope for its body.
     */
    public SettingsPageBuilder disabledScope(boolean disabled, Component reason, Runnable body) {
        boolean prevDisabled = scopeDisabled;
        Component prevReason = scopeReason;
        scopeDisabled = disabled;
        scopeReason = reason;
        try {
            body.run();
        } finally {
            scopeDisabled = prevDisabled;
            scopeReason = prevReason;
        }
        return this;
    }
    /**
     * Null ids are not registered. putIfAbsent keeps the first widget, and the call throws with
     * the id in the message.
     */
    private void registerWidget(String id, AbstractWidget widget) {
        if (id == null) {
            return;
        }
        if (widgetsById.putIfAbsent(id, widget) != null) {
            throw new IllegalArgumentException("Duplicate settings widget id: " + id);
        }
    }
    /**
     * Records the element at the current cursor and advances the cursor by height plus gapAfter.
     * The element then adds its widgets to placed at that y, offset by SECTION_PAD_X, the same
     * offset renderStatic uses for drawing. Height is read once here, so a later height change
     * does not move the entries that follow.
     */
    private SettingsPageBuilder add(Element element) {
        int y = cursorY;
        Entry entry = new Entry(element, y);
        entries.add(entry);
        cursorY += element.height() + element.gapAfter();
        element.collect(placed, SECTION_PAD_X, y);
        return this;
    }

    /**
     * An element together with the page-relative top y it was given when added.
     */
    private record Entry(Element element, int y) {
    }

    /**
     * A piece of page layout: a fixed height and gap for the cursor, its static drawing, and the
     * widgets it contributes to placed.
     */
    private interface Element {
        int height();
        int gapAfter();
        void render(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, float alpha);
        void collect(List<ScrollViewport.Placed> out, int x, int y);
    }

    /**
     * Drawing-only element that contributes no widgets.
     */
    private record StaticElement(int height, int gapAfter, StaticDraw draw) implements Element {
        @Override
        public void render(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, float alpha) {
            draw.draw(graphics, x, y, mouseX, mouseY, alpha);
        }
        @Override
        public void collect(List<ScrollViewport.Placed> out, int x, int y) {
        }
    }

    /**
     * Drawing callback for StaticElement, given the element's top-left corner and the fade alpha.
     */
    private interface StaticDraw {
        void draw(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, float alpha);
    }

    /**
     * Widget-only element: it draws nothing itself and only reports its widget at the element's
     * position.
     */
    private record ControlElement(AbstractWidget widget, int height, int gapAfter) implements Element {
        @Override
        public void render(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, float alpha) {
        }
        @Override
        public void collect(List<ScrollViewport.Placed> out, int x, int y) {
            out.add(new ScrollViewport.Placed(widget, x, y));
        }
    }

    /**
     * An ended row: widgets as cells with offsets from the row's top-left, wrapped label lines as
     * text cells, and an optional hover-highlighted background across the row width.
     */
    private static final class RowElement implements Element {
        private final List<Cell> cells;
        private final List<TextCell> texts;
        private final int height;
        private final int gapAfter;
        private final boolean rowBackground;
        private final int width;

        private RowElement(List<Cell> cells, List<TextCell> texts, int height, int gapAfter,
                           boolean rowBackground, int width) {
            this.cells = cells;
            this.texts = texts;
            this.height = height;
            this.gapAfter = gapAfter;
            this.rowBackground = rowBackground;
            this.width = width;
        }

        @Override
        public int height() {
            return height;
        }

        @Override
        public int gapAfter() {
            return gapAfter;
        }

        @Override
        public void render(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, float alpha) {
            Palette p = Palette.current();
            int a255 = Math.round(255f * alpha);
            if (rowBackground) {
                // Hover uses half-open bounds, so the pixel at x + width is outside. A hovered row
                // uses the border colour instead of navBg.
                boolean hover = mouseX >= x && mouseX < x + width
                        && mouseY >= y && mouseY < y + height;
                int bg = hover ? p.border : p.navBg;
                // Rounded background with radius 2 at the fade alpha.
                RoundedPanelRenderer.fill(graphics, x, y, width, height, 2.0F,
                        RoundedPanelRenderer.withAlpha(bg, a255));
            }
            for (TextCell cell : texts) {
                // Text cells are drawn in p.text at the fade alpha, at their offsets from the row
                // position.
                graphics.m_280649_(Minecraft.m_91087_().f_91062_, cell.text(),
                        x + cell.x(), y + cell.offsetY(),
                        RoundedPanelRenderer.withAlpha(p.text, a255), false);
            }
        }

        @Override
        public void collect(List<ScrollViewport.Placed> out, int x, int y) {
            for (Cell c : cells) {
                // Cell offsets are added to the row position, so placed holds page-relative
                // coordinates.
                out.add(new ScrollViewport.Placed(c.widget(), x + c.x(), y + c.offsetY()));
            }
        }

        private record Cell(AbstractWidget widget, int x, int offsetY) {
        }

        private record TextCell(FormattedCharSequence text, int x, int offsetY) {
        }
    }
    /**
     * Collects the columns for one row and lays them out in endInternal. Fixed, content and label
     * columns take their own widths, while flex and flex-label columns share what is left by
     * weight. If the total does not fit, every column is stacked at full width. Widgets added here
     * are registered under the row's prefix plus .control and the column index.
     */
    public static final class RowBuilder {
        /**
         * FIXED takes a given width, CONTENT the widget's width clamped to a range, and LABEL the
         * text width plus 4; FLEX and LABEL_FLEX split the remaining width by weight.
         */
        private enum Kind { FIXED, CONTENT, FLEX, LABEL, LABEL_FLEX }
        /**
         * Per-column settings from the adder methods plus the computed width; a column has a
         * widget, a text, or neither for a spacer.
         */
        private static final class Col {
            Kind kind;
            AbstractWidget widget;
            Component text;
            int weight;
            int minWidth;
            int maxWidth;
            int fixedWidth;
            int x;
            int width;
        }
        private final SettingsPageBuilder owner;
        private final boolean rowBackground;
        private final List<Col> cols = new ArrayList<>();
        /**
         * Guards endInternal so that a row is added at most once.
         */
        private boolean ended;
        private final String widgetIdPrefix;

        private RowBuilder(SettingsPageBuilder owner, boolean rowBackground, String widgetIdPrefix) {
            this.owner = owner;
            this.rowBackground = rowBackground;
            this.widgetIdPrefix = widgetIdPrefix;
        }

        private Col add(Kind kind) {
            Col col = new Col();
            col.kind = kind;
            cols.add(col);
            return col;
        }

        /**
         * Negative widths become 0.
         */
        public RowBuilder fixed(int width, AbstractWidget widget) {
            Col col = add(Kind.FIXED);
            col.widget = widget;
            col.fixedWidth = Math.max(0, width);
            return this;
        }

        public RowBuilder content(AbstractWidget widget) {
            Col col = add(Kind.CONTENT);
            col.widget = widget;
            col.minWidth = 0;
            col.maxWidth = Integer.MAX_VALUE;
            return this;
        }

        /**
         * maxWidth is raised to minWidth when smaller, so the clamp range is never empty.
         */
        public RowBuilder content(AbstractWidget widget, int minWidth, int maxWidth) {
            Col col = add(Kind.CONTENT);
            col.widget = widget;
            col.minWidth = Math.max(0, minWidth);
            col.maxWidth = Math.max(col.minWidth, maxWidth);
            return this;
        }

        /**
         * Weights below 1 become 1.
         */
        public RowBuilder flex(AbstractWidget widget, int weight) {
            Col col = add(Kind.FLEX);
            col.widget = widget;
            col.weight = Math.max(1, weight);
            return this;
        }

        public RowBuilder flex(AbstractWidget widget) {
            return flex(widget, 1);
        }

        /**
         * A flex column with neither widget nor text takes width but adds no cell; in a stacked
         * row it still adds CONTROL_H + 4 of height.
         */
        public RowBuilder spacer(int weight) {
            return flex(null, weight);
        }

        public RowBuilder label(Component text) {
            Col col = add(Kind.LABEL);
            col.text = text;
            return this;
        }

        public RowBuilder flexLabel(Component text) {
            return flexLabel(text, 1);
        }

        public RowBuilder flexLabel(Component text, int weight) {
            Col col = add(Kind.LABEL_FLEX);
            col.text = text;
            col.weight = Math.max(1, weight);
            return this;
        }

        public RowBuilder textField(SettingBinding<String> binding, Component hint) {
            return textField(binding, hint, 1);
        }

        public RowBuilder textField(SettingBinding<String> binding, Component hint, int weight) {
            return textField(binding, hint, weight, true);
        }

        /**
         * The field starts at contentWidth, and endInternal later sets its width to the column's.
         * The initial text is set before the responder, so it does not mark the page dirty.
         */
        public RowBuilder textField(SettingBinding<String> binding, Component hint, int weight, boolean enabled) {
            ModernTextField field = new ModernTextField(owner.context.font(), 0, 0, owner.contentWidth, hint);
            String value = binding.get();
            if (value != null) {
                field.m_94144_(value);
            }
            field.m_94151_(text -> { binding.set(text); owner.markNeedsFlush(); });
            owner.applyEnabled(field, enabled);
            return flex(field, weight);
        }

        public RowBuilder button(Component label, Runnable onClick) {
            return button(label, onClick, ModernButton.Variant.DEFAULT);
        }

        public RowBuilder button(Component label, Runnable onClick, ModernButton.Variant variant) {
            return button(label, onClick, variant, true);
        }

        /**
         * Buttons are content columns, so they keep their label-based width unless the row stacks.
         */
        public RowBuilder button(Component label, Runnable onClick, ModernButton.Variant variant, boolean enabled) {
            ModernButton button = createButton(label, onClick, variant);
            owner.applyEnabled(button, enabled);
            return content(button);
        }

        public RowBuilder toggle(SettingBinding<Boolean> binding, Component label) {
            return toggle(binding, label, true);
        }

        /**
         * Content column whose height starts at CONTROL_H; endInternal recomputes that height from
         * the column width.
         */
        public RowBuilder toggle(SettingBinding<Boolean> binding, Component label, boolean enabled) {
            ModernCheckbox[] ref = new ModernCheckbox[1];
            ref[0] = new ModernCheckbox(0, 0, label, Boolean.TRUE.equals(binding.get()),
                    () -> { binding.set(ref[0].selected()); owner.markNeedsFlush(); });
            ref[0].setHeight(CONTROL_H);
            owner.applyEnabled(ref[0], enabled);
            return content(ref[0]);
        }

        /**
         * Like toggle, but as a weight-1 flex column, so the label gets a share of the remaining
         * width.
         */
        public RowBuilder flexToggle(SettingBinding<Boolean> binding, Component label, boolean enabled) {
            ModernCheckbox[] ref = new ModernCheckbox[1];
            ref[0] = new ModernCheckbox(0, 0, label, Boolean.TRUE.equals(binding.get()),
                    () -> { binding.set(ref[0].selected()); owner.markNeedsFlush(); });
            ref[0].setHeight(CONTROL_H);
            owner.applyEnabled(ref[0], enabled);
            return flex(ref[0]);
        }

        /**
         * A null text adds no column; tooltipText is passed to StatusBadge.of as it is.
         */
        public RowBuilder badge(Component text, Component tooltipText) {
            if (text == null) {
                return this;
            }
            return content(StatusBadge.of(text, tooltipText));
        }
        /**
         * Adds the row and returns the page builder for chaining; a second call adds nothing.
         */
        public SettingsPageBuilder end() {
            endInternal();
            return owner;
        }
        /**
         * Computes the column widths, decides whether to stack, measures the row height, then
         * positions each column and adds one RowElement to the page. A row with no columns is
         * marked ended but adds nothing.
         */
        private void endInternal() {
            if (ended) {
                return;
            }
            ended = true;
            if (cols.isEmpty()) {
                return;
            }
            // First pass: base sums the widths of the non-flex columns, and flexSum sums the flex
            // weights.
            int base = 0;
            int flexSum = 0;
            for (Col col : cols) {
                switch (col.kind) {
                    case FIXED -> {
                        col.width = col.fixedWidth;
                        base += col.fixedWidth;
                    }
                    case CONTENT -> {
                        int w = col.widget == null ? 0 : col.widget.m_5711_();
                        col.width = Math.max(col.minWidth, Math.min(col.maxWidth, w));
                        base += col.width;
                    }
                    case LABEL -> {
                        col.width = owner.context.font().m_92852_(col.text) + 4;
                        base += col.width;
                    }
                    case FLEX, LABEL_FLEX -> flexSum += col.weight;
                    default -> { }
                }
            }
            // Gaps go only between columns, so n columns need n − 1 gaps. remaining is never
            // negative.
            int gaps = COL_GAP * Math.max(0, cols.size() - 1);
            int remaining = Math.max(0, owner.contentWidth - base - gaps);
            // Each flex column gets remaining × weight / flexSum, rounded down, and the last flex
            // column takes the leftover. For example, contentWidth 200 with a 59 fixed column, a
            // 50 content column and flex weights 2 and 1 gives base 109, gaps 24 and remaining 67.
            // The shares are 44 and 22, and the last gets +1 to make 23.
            if (flexSum > 0) {
                int distributed = 0;
                int lastFlex = -1;
                for (int i = 0; i < cols.size(); i++) {
                    Kind kind = cols.get(i).kind;
                    if (kind == Kind.FLEX || kind == Kind.LABEL_FLEX) {
                        int w = remaining * cols.get(i).weight / flexSum;
                        cols.get(i).width = w;
                        distributed += w;
                        lastFlex = i;
                    }
                }
                if (lastFlex >= 0) {
                    cols.get(lastFlex).width += remaining - distributed;
                }
            }
            // Too narrow for a single line: stack every column at full width
            boolean stacked = base + gaps + (flexSum > 0 ? 64 : 0) > owner.contentWidth;
            List<RowElement.Cell> cells = new ArrayList<>();
            List<RowElement.TextCell> texts = new ArrayList<>();
            // Inline rows are at least CONTROL_H tall and grow to fit the tallest text block,
            // lines × (lineHeight + 2) + 4, or the tallest widget.
            int rowHeight = CONTROL_H;
            if (!stacked) {
                for (Col col : cols) {
                    if (col.text != null) {
                        int size = owner.context.font()
                                .m_92923_(col.text, Math.max(1, col.width - 4)).size();
                        rowHeight = Math.max(rowHeight, size * (owner.context.font().lineHeight + 2) + 4);
                    }
                    // Checkbox heights are recomputed from the column width with the same rule as
                    // the page-level toggle before they count towards the row height.
                    if (col.widget instanceof ModernCheckbox) {
                        int size = owner.context.font()
                                .m_92923_(col.widget.m_6035_(), Math.max(1,
                                        col.width - 44)).size();
                        col.widget.setHeight(Math.max(CONTROL_H,
                                size * (owner.context.font().lineHeight + 2) + BUTTON_PAD));
                    }
                    if (col.widget != null) {
                        rowHeight = Math.max(rowHeight, col.widget.m_93694_());
                    }
                }
            }
            int cursorX = 0;
            int cursorY = 0;
            // Second pass. Stacked rows give every column the full width at x 0 and place the
            // columns one below another with 4 pixels between. Inline rows advance x by width plus
            // COL_GAP and centre each cell vertically in rowHeight.
            for (int index = 0; index < cols.size(); index++) {
                Col col = cols.get(index);
                int cw = stacked ? owner.contentWidth : col.width;
                int cx = stacked ? 0 : cursorX;
                int cellHeight = CONTROL_H;
                if (col.widget != null) {
                    // widgetIdPrefix is never null for rows made by row or keyedList, so every
                    // widget column is registered.
                    if (widgetIdPrefix != null) {
                        owner.registerWidget(widgetIdPrefix + ".control" + index, col.widget);
                    }
                    // Width is set before the checkbox height is computed. In a stacked row, cw is
                    // the full contentWidth, so the height can shrink compared with the first
                    // pass.
                    col.widget.m_93674_(cw);
                    if (col.widget instanceof ModernCheckbox) {
                        int size = owner.context.font()
                                .m_92923_(col.widget.m_6035_(), Math.max(1,
                                        cw - 44)).size();
                        col.widget.setHeight(Math.max(CONTROL_H,
                                size * (owner.context.font().lineHeight + 2) + BUTTON_PAD));
                    }
                    cellHeight = col.widget.m_93694_();
                    cells.add(new RowElement.Cell(col.widget, cx, stacked ? cursorY : (rowHeight - cellHeight) / 2));
                } else if (col.text != null) {
                    List<FormattedCharSequence> lines = owner.context.font()
                            .m_92923_(col.text, Math.max(1, cw - 4));
                    cellHeight = lines.size() * (owner.context.font().lineHeight + 2) + 4;
                    // Text starts 2 pixels inside its block, matching the 4 pixels added to the
                    // block height.
                    int ty = stacked ? cursorY + 2 : (rowHeight - cellHeight) / 2 + 2;
                    for (FormattedCharSequence line : lines) {
                        texts.add(new RowElement.TextCell(line, cx + 2, ty));
                        ty += owner.context.font().lineHeight + 2;
                    }
                }
                cursorX += cw + COL_GAP;
                if (stacked) {
                    // In a stacked row the running y becomes the row height, including 4 pixels
                    // after the last column.
                    cursorY += cellHeight + 4;
                }
            }
            // gapAfter is 0, so the next entry sits directly against the row.
            owner.add(new RowElement(cells, texts, stacked ? cursorY : rowHeight, 0, rowBackground,
                    owner.contentWidth));
        }
        /**
         * Same width rule as action: label width plus 16, capped at contentWidth.
         */
        private ModernButton createButton(Component label, Runnable onClick, ModernButton.Variant variant) {
            int width = Math.min(owner.contentWidth, owner.context.font().m_92852_(label) + BUTTON_PAD * 2);
            return ModernButton.create(label, b -> onClick.run())
                    .bounds(0, 0, width, CONTROL_H)
                    .variant(variant)
                    .build();
        }
    }
}
