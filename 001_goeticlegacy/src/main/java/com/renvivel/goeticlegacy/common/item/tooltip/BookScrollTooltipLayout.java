package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Edits tooltip lists in place by matching translation keys, so lines added elsewhere can be found
 * again. Every list passed in must be mutable.
 */
public final class BookScrollTooltipLayout {
    private BookScrollTooltipLayout() {}

    /** Index just after the last curios slot line, or 1 (at most the list size)
     * when there is no slot line. */
    public static int afterSlots(List<Component> lines) {
        // Index 0 is never taken as a slot line. An empty list gives 0.
        int end = Math.min(1, lines.size());
        for (int i = end; i < lines.size(); i++) {
            // The last match wins, so the result falls after every slot line. Keys inside
            // arguments and siblings count too.
            if (hasKey(lines.get(i), key -> key.equals("curios.tooltip.slot"))) end = i + 1;
        }
        return end;
    }

    public static void insertBody(List<Component> lines, List<Component> bodyLines) {
        lines.addAll(afterSlots(lines), bodyLines);
    }

    /** Inserts the item's correction block unless one of its keys (or a ".plain"
     * variant) is already present. The block goes below the slot lines, after the
     * last line keyed {@code "tooltip.goeticlegacy.<id>."}; the illager scroll also
     * counts its illager_training keys and the unholy scroll its
     * {@code tooltips.unholyscrow.} keys. */
    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor) {
        var layout = BookScrollTooltipText.layout(id);
        if (layout == null || layout.correction().isEmpty()) return;
        for (Component line : lines) {
            // Matching the canonical key also finds restyled ".plain" lines, so a repeat call adds
            // no second block.
            if (hasKey(line, key -> layout.correction().contains(canonicalKey(key)))) return;
        }
        // With no item-keyed line below the slots, the block goes straight after them.
        int anchor = afterSlots(lines);
        String prefix = "tooltip.goeticlegacy." + id + ".";
        for (int i = anchor; i < lines.size(); i++) {
            if (hasKey(lines.get(i), key -> key.startsWith(prefix)
                    || (id.equals("illager_scrow") && key.startsWith("tooltip.goeticlegacy.illager_training."))
                    || (id.equals("unholy_scrow") && key.startsWith("tooltips.unholyscrow.")))) {
                anchor = i + 1;
            }
        }
        var correction = new ArrayList<Component>();
        // The block is built in its own list first, so the blank separator and its lines go in as
        // one run at the anchor.
        BookScrollTooltipText.appendCorrection(id, correction, issuedArmor);
        lines.addAll(anchor, correction);
    }

    /** Re-renders every line carrying one of the item's correction keys (including
     * ".plain" variants) without italics. When {@code plain} is set, all but the
     * first correction key (the heading) switch to their ".plain" variant. */
    public static void restyleCorrection(String id, List<Component> lines, boolean plain) {
        var layout = BookScrollTooltipText.layout(id);
        if (layout == null || layout.correction().isEmpty()) return;
        String header = layout.correction().get(0);
        for (int i = 0; i < lines.size(); i++) {
            // Only a line's own contents are checked, not its siblings or arguments.
            var content = lines.get(i).m_214077_();
            if (!(content instanceof TranslatableContents translatable)) continue;
            String key = canonicalKey(translatable.m_237508_());
            if (!layout.correction().contains(key)) continue;
            // With plain set, "...correction_1" renders as "...correction_1.plain" while the
            // heading stays as it is. With plain clear, a ".plain" line goes back to its template
            // key.
            String renderKey = (!plain || key.equals(header)) ? key : key + ".plain";
            // Arguments are kept, and the old style is reused with only italics turned off.
            lines.set(i, Component.m_237110_(renderKey, translatable.m_237523_())
                    .m_130948_(lines.get(i).m_7383_().m_131136_(false)));
        }
    }

    /** Swaps the extra-looting argument of the golden scroll's
     * {@code correction_2} line in place. A non-finite luck renders as the
     * unknown placeholder. */
    public static void updateGoldenLooting(List<Component> lines, double luck) {
        for (int i = 0; i < lines.size(); i++) {
            var content = lines.get(i).m_214077_();
            if (!(content instanceof TranslatableContents translatable)
                    || !canonicalKey(translatable.m_237508_()).equals("tooltip.goeticlegacy.golden_scrow.correction_2")) continue;
            // A NaN or infinite luck never reaches extraLooting.
            Component looting = Double.isFinite(luck)
                    ? Component.m_237113_(Long.toString(GoldenScrollEffects.extraLooting(luck)))
                    : Component.m_237115_("tooltip.goeticlegacy.tooltip_state.unknown");
            // The line's own key is reused, so a ".plain" line stays plain. Every matching line is
            // updated, not just the first.
            lines.set(i, Component.m_237110_(translatable.m_237508_(),
                    looting.m_6881_().m_130940_(ChatFormatting.GOLD))
                    .m_130948_(lines.get(i).m_7383_()));
        }
    }

    /** Strips the ".plain" suffix that restyling adds, giving the template key. */
    private static String canonicalKey(String key) {
        // "a.b.plain" becomes "a.b". Keys without the suffix pass through unchanged.
        return key.endsWith(".plain") ? key.substring(0, key.length() - ".plain".length()) : key;
    }

    /**
     * The search is depth-first: the line's own key, then its component arguments, then its
     * siblings.
     */
    private static boolean hasKey(Component line, Predicate<String> match) {
        var content = line.m_214077_();
        if (content instanceof TranslatableContents translatable) {
            if (match.test(translatable.m_237508_())) return true;
            for (Object argument : translatable.m_237523_()) {
                if (argument instanceof Component component && hasKey(component, match)) return true;
            }
        }
        for (Component sibling : line.m_7360_()) {
            if (hasKey(sibling, match)) return true;
        }
        return false;
    }
}
