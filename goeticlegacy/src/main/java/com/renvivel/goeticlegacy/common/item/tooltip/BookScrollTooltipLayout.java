/*
 * Places book and scroll tooltip lines in a component list by searching translation keys,
 * including keys nested in arguments and child components. Body text goes after the last Curios
 * slot line. Correction text goes after the item's own lines and is never added twice.
 * restyleCorrection can later switch the correction lines between normal and ".plain" keys.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Owns item-specific tooltip ordering. */
public final class BookScrollTooltipLayout {
    private BookScrollTooltipLayout() {
    }

    /**
     * Starts at 1 (0 for an empty list), so the first line is never searched, and returns one past
     * the last matching slot line. For [name, a, slot, b] it returns 3.
     */
    public static int afterSlots(List<Component> lines) {
        int index = Math.min(1, lines.size());
        for (int i = index; i < lines.size(); i++) {
            if (hasKey(lines.get(i), key -> key.equals("curios.tooltip.slot"))) {
                index = i + 1;
            }
        }
        return index;
    }

    public static void insertBody(List<Component> lines, List<Component> body) {
        lines.addAll(afterSlots(lines), body);
    }

    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor) {
        appendCorrection(id, lines, issuedArmor, true);
    }

    /**
     * Returns early if the item has no correction layout, or if any line already holds a
     * correction key; the ".plain" suffix is ignored, so calling this again adds nothing.
     */
    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor, boolean authoritativeGoldenRules) {
        var layout = BookScrollTooltipText.layout(id);
        if (layout == null || layout.correction().isEmpty()) {
            return;
        }
        for (Component line : lines) {
            if (hasKey(line, key -> layout.correction().contains(canonicalKey(key)))) {
                return;
            }
        }
        int index = afterSlots(lines);
        String prefix = "tooltip.goeticlegacy." + id + ".";
        // Moves the insertion point past the last line keyed with the item's prefix. illager_scrow
        // and unholy_scrow also count their extra key families.
        for (int i = index; i < lines.size(); i++) {
            if (hasKey(lines.get(i), key -> key.startsWith(prefix)
                    || (id.equals("illager_scrow") && key.startsWith("tooltip.goeticlegacy.illager_training."))
                    || (id.equals("unholy_scrow") && key.startsWith("tooltips.unholyscrow.")))) {
                index = i + 1;
            }
        }
        List<Component> correction = new ArrayList<>();
        BookScrollTooltipText.appendCorrection(id, correction, issuedArmor, authoritativeGoldenRules);
        lines.addAll(index, correction);
    }

    /**
     * Switches each correction line between its base key and its ".plain" variant. The heading,
     * the first correction key, always keeps its base key.
     */
    public static void restyleCorrection(String id, List<Component> lines, boolean plain) {
        var layout = BookScrollTooltipText.layout(id);
        if (layout == null || layout.correction().isEmpty()) {
            return;
        }
        String heading = layout.correction().get(0);
        for (int i = 0; i < lines.size(); i++) {
            // Only translatable lines can be matched by key, so all other lines are left as they
            // are.
            if (!(lines.get(i).m_214077_() instanceof TranslatableContents text)) {
                continue;
            }
            String key = canonicalKey(text.m_237508_());
            if (!layout.correction().contains(key)) {
                continue;
            }
            String displayKey = plain && !key.equals(heading) ? key + ".plain" : key;
            Object[] args = text.m_237523_();
            // The golden book's first correction line carries a translatable cap as its second
            // argument, so the ".plain" suffix is also added to or removed from that nested key.
            if (key.equals("tooltip.goeticlegacy.golden_book.correction_1")
                    && args.length == 2
                    && args[1] instanceof Component cap
                    && cap.m_214077_() instanceof TranslatableContents capText) {
                String capKey = canonicalKey(capText.m_237508_()) + (plain ? ".plain" : "");
                args = new Object[] {args[0], Component.m_237110_(capKey, capText.m_237523_())};
            }
            // Rebuilds the line from its arguments and keeps its existing style, with one style
            // flag set to false.
            lines.set(i, Component.m_237110_(displayKey, args).m_130948_(lines.get(i).m_7383_().m_131136_(false)));
        }
    }

    /**
     * Removes a trailing ".plain" so both variants compare as one key: "x.plain" becomes "x".
     */
    private static String canonicalKey(String key) {
        return key.endsWith(".plain") ? key.substring(0, key.length() - ".plain".length()) : key;
    }

    /**
     * Depth-first search over the component's own key, any Component arguments and its child
     * components. It stops at the first match.
     */
    private static boolean hasKey(Component component, Predicate<String> predicate) {
        if (component.m_214077_() instanceof TranslatableContents text) {
            if (predicate.test(text.m_237508_())) {
                return true;
            }
            for (Object argument : text.m_237523_()) {
                if (argument instanceof Component child && hasKey(child, predicate)) {
                    return true;
                }
            }
        }
        for (Component child : component.m_7360_()) {
            if (hasKey(child, predicate)) {
                return true;
            }
        }
        return false;
    }
}
