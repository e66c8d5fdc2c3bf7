/*
 * Holds the fixed tooltip text layout for each book and scroll item id as lists of translation
 * keys, and turns those keys into tooltip lines. Each Layout splits an item's keys into base lines
 * and a correction block. appendBase and appendCorrection look the id up in ITEMS and pass the
 * chosen key list to append, which builds one line per key in list order. Empty key strings mark
 * blank spacer lines, and a few keys get a formatted argument filled in. The table is built once
 * and never changes, so every call reads the same lists.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.Config;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

public final class BookScrollTooltipText {
    /**
     * base holds the item's main lines, and correction holds the block added after a blank line.
     * The layout helper treats the first correction entry as the block's heading when restyling,
     * and an empty string in either list stands for a blank line.
     */
    public record Layout(List<String> base, List<String> correction) {}

    /**
     * Keyed by item id. Map.ofEntries makes the table immutable and fails at class load on a
     * duplicate id. Items with an empty correction list, such as the_amethyst_fragments, never get
     * a correction block, and unholy_scrow has no base lines, so appendBase adds nothing for it.
     * Key order within each list is display order, which is why some numbered keys, like
     * illager_scrow's default_3 before default_2, appear out of sequence.
     */
    private static final Map<String, Layout> ITEMS = Map.ofEntries(
            Map.entry("ill_will", new Layout(List.of(
                    "tooltip.goeticlegacy.ill_will.passive_title", "tooltip.goeticlegacy.ill_will.default_1",
                    "tooltip.goeticlegacy.ill_will.default_2", "tooltip.goeticlegacy.ill_will.active_title", "tooltip.goeticlegacy.ill_will.default_0"),
                    List.of("tooltip.goeticlegacy.ill_will.correction_0", "tooltip.goeticlegacy.ill_will.correction_1"))),
            Map.entry("the_peeper", new Layout(List.of("tooltip.goeticlegacy.the_peeper.default_0", "tooltip.goeticlegacy.the_peeper.default_1", "tooltip.goeticlegacy.the_peeper.default_2", "tooltip.goeticlegacy.the_peeper.default_3"),
                    List.of("tooltip.goeticlegacy.the_peeper.correction_0", "tooltip.goeticlegacy.the_peeper.correction_1"))),
            Map.entry("the_seer_almanack", new Layout(List.of("tooltip.goeticlegacy.the_seer_almanack.default_0", "tooltip.goeticlegacy.the_seer_almanack.default_1", "tooltip.goeticlegacy.the_seer_almanack.default_2"),
                    List.of("tooltip.goeticlegacy.the_seer_almanack.correction_0", "tooltip.goeticlegacy.the_seer_almanack.correction_1", "tooltip.goeticlegacy.the_seer_almanack.correction_2"))),
            Map.entry("the_unholy_writ", new Layout(List.of("tooltip.goeticlegacy.the_unholy_writ.default_0", "tooltip.goeticlegacy.the_unholy_writ.default_1", "tooltip.goeticlegacy.the_unholy_writ.default_2", "tooltip.goeticlegacy.the_unholy_writ.default_3"),
                    List.of("tooltip.goeticlegacy.the_unholy_writ.correction_0", "tooltip.goeticlegacy.the_unholy_writ.correction_1", "tooltip.goeticlegacy.the_unholy_writ.correction_2"))),
            Map.entry("the_amethyst_fragments", new Layout(List.of("tooltip.goeticlegacy.the_amethyst_fragments.default_0", "tooltip.goeticlegacy.the_amethyst_fragments.default_1"), List.of())),
            Map.entry("gale_tome", new Layout(List.of("tooltip.goeticlegacy.gale_tome.default_0", "tooltip.goeticlegacy.gale_tome.default_1", "tooltip.goeticlegacy.gale_tome.default_2", "tooltip.goeticlegacy.gale_tome.default_3"),
                    List.of("tooltip.goeticlegacy.gale_tome.correction_0", "tooltip.goeticlegacy.gale_tome.correction_1", "tooltip.goeticlegacy.gale_tome.correction_2"))),
            Map.entry("one_thousand_and_one_nights", new Layout(List.of("tooltip.goeticlegacy.one_thousand_and_one_nights.default_0", "tooltip.goeticlegacy.one_thousand_and_one_nights.default_1", "tooltip.goeticlegacy.one_thousand_and_one_nights.default_2", "tooltip.goeticlegacy.one_thousand_and_one_nights.default_3"),
                    List.of("tooltip.goeticlegacy.one_thousand_and_one_nights.correction_0", "tooltip.goeticlegacy.one_thousand_and_one_nights.correction_1"))),
            Map.entry("spider_specimen_book", new Layout(List.of("tooltip.goeticlegacy.spider_specimen_book.default_0", "tooltip.goeticlegacy.spider_specimen_book.default_1"),
                    List.of("tooltip.goeticlegacy.spider_specimen_book.correction_0", "tooltip.goeticlegacy.spider_specimen_book.correction_1", "tooltip.goeticlegacy.spider_specimen_book.correction_2", "tooltip.goeticlegacy.spider_specimen_book.correction_3"))),
            Map.entry("antiquity_folio", new Layout(List.of("tooltip.goeticlegacy.antiquity_folio.default_0", "tooltip.goeticlegacy.antiquity_folio.default_1"), List.of())),
            Map.entry("golden_book", new Layout(List.of("tooltip.goeticlegacy.golden_book.default_0", "tooltip.goeticlegacy.golden_book.default_1"), List.of())),
            Map.entry("key_book", new Layout(List.of("tooltip.goeticlegacy.key_book.default_0"), List.of())),
            Map.entry("illager_scrow", new Layout(List.of("tooltip.goeticlegacy.illager_scrow.default_0", "tooltip.goeticlegacy.illager_scrow.default_1", "tooltip.goeticlegacy.illager_scrow.immunity", "", "tooltip.goeticlegacy.illager_scrow.default_3", "tooltip.goeticlegacy.illager_scrow.default_2"),
                    List.of("tooltip.goeticlegacy.illager_scrow.correction_title", "", "tooltip.goeticlegacy.illager_scrow.default_4", "tooltip.goeticlegacy.illager_scrow.default_5", "", "tooltip.goeticlegacy.illager_scrow.default_6", "tooltip.goeticlegacy.illager_scrow.default_7"))),
            Map.entry("nether_scrow", new Layout(List.of("tooltip.goeticlegacy.nether_scrow.default_0", "tooltip.goeticlegacy.nether_scrow.default_1", "tooltip.goeticlegacy.nether_scrow.default_2"),
                    List.of("tooltip.goeticlegacy.nether_scrow.correction_0", "tooltip.goeticlegacy.nether_scrow.correction_1", "tooltip.goeticlegacy.nether_scrow.correction_2"))),
            Map.entry("knot_scrow", new Layout(List.of("tooltip.goeticlegacy.knot_scrow.default_0", "tooltip.goeticlegacy.knot_scrow.immunity", "", "tooltip.goeticlegacy.knot_scrow.default_2", "tooltip.goeticlegacy.knot_scrow.default_1"),
                    List.of("tooltip.goeticlegacy.knot_scrow.correction_0", "tooltip.goeticlegacy.knot_scrow.correction_1"))),
            Map.entry("golem_scrow", new Layout(List.of("tooltip.goeticlegacy.golem_scrow.default_0", "tooltip.goeticlegacy.golem_scrow.default_1"),
                    List.of("tooltip.goeticlegacy.golem_scrow.correction_0", "tooltip.goeticlegacy.golem_scrow.correction_1", "tooltip.goeticlegacy.golem_scrow.correction_2"))),
            Map.entry("forbidden_scrow", new Layout(List.of("tooltip.goeticlegacy.forbidden_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.forbidden_scrow.correction_0", "tooltip.goeticlegacy.forbidden_scrow.correction_1"))),
            Map.entry("briar_scrow", new Layout(List.of("tooltip.goeticlegacy.briar_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.briar_scrow.correction_0", "tooltip.goeticlegacy.briar_scrow.correction_1"))),
            Map.entry("golden_scrow", new Layout(List.of("tooltip.goeticlegacy.golden_scrow.default_0", "tooltip.goeticlegacy.golden_scrow.default_1", "tooltip.goeticlegacy.golden_scrow.default_3", "tooltip.goeticlegacy.golden_scrow.default_4", "tooltip.goeticlegacy.golden_scrow.default_5"),
                    List.of("tooltip.goeticlegacy.golden_scrow.correction_0", "tooltip.goeticlegacy.golden_scrow.correction_1", "tooltip.goeticlegacy.golden_scrow.correction_2"))),
            Map.entry("rampaging_scrow", new Layout(List.of("tooltip.goeticlegacy.rampaging_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.rampaging_scrow.correction_0", "tooltip.goeticlegacy.rampaging_scrow.correction_1", "tooltip.goeticlegacy.rampaging_scrow.correction_2", "tooltip.goeticlegacy.rampaging_scrow.correction_3"))),
            Map.entry("transfix_scrow", new Layout(List.of("tooltip.goeticlegacy.transfix_scrow.default_0", "tooltip.goeticlegacy.transfix_scrow.default_1"),
                    List.of("tooltip.goeticlegacy.transfix_scrow.correction_0", "tooltip.goeticlegacy.transfix_scrow.correction_1", "tooltip.goeticlegacy.transfix_scrow.correction_2", "tooltip.goeticlegacy.transfix_scrow.correction_3"))),
            Map.entry("gales_scrow", new Layout(List.of("tooltip.goeticlegacy.gales_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.gales_scrow.correction_0", "tooltip.goeticlegacy.gales_scrow.correction_1", "tooltip.goeticlegacy.gales_scrow.correction_2"))),
            Map.entry("ocean_scrow", new Layout(List.of("tooltip.goeticlegacy.ocean_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.ocean_scrow.correction_0", "tooltip.goeticlegacy.ocean_scrow.correction_1"))),
            Map.entry("thunder_scrow", new Layout(List.of("tooltip.goeticlegacy.thunder_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.thunder_scrow.correction_0", "tooltip.goeticlegacy.thunder_scrow.correction_1"))),
            Map.entry("frost_scrow", new Layout(List.of("tooltip.goeticlegacy.frost_scrow.default_0"),
                    List.of("tooltip.goeticlegacy.frost_scrow.correction_0", "tooltip.goeticlegacy.frost_scrow.correction_1"))),
            Map.entry("nameless_scrow", new Layout(List.of("tooltip.goeticlegacy.nameless_scrow.default_0", "tooltip.goeticlegacy.nameless_scrow.default_1"),
                    List.of("tooltip.goeticlegacy.nameless_scrow.correction_0", "tooltip.goeticlegacy.nameless_scrow.correction_1", "tooltip.goeticlegacy.nameless_scrow.correction_2", "tooltip.goeticlegacy.nameless_scrow.correction_3"))),
            Map.entry("unholy_scrow", new Layout(List.of(),
                    List.of("tooltip.goeticlegacy.unholy_scrow.correction_0", "tooltip.goeticlegacy.unholy_scrow.correction_1"))),
            Map.entry("geometry_scroll", new Layout(List.of("tooltip.goeticlegacy.geometry_scroll.default_0"), List.of())),
            Map.entry("geomancy_research_scroll", new Layout(List.of("tooltip.goeticlegacy.geomancy_research_scroll.default_0"), List.of())),
            Map.entry("tears_end", new Layout(List.of("tooltip.goeticlegacy.tears_end.default_0", "tooltip.goeticlegacy.tears_end.default_0_continued", "", "tooltip.goeticlegacy.tears_end.default_1", "tooltip.goeticlegacy.tears_end.default_2"), List.of()))
    );

    private BookScrollTooltipText() {}

    /**
     * Returns null for an id not in the table, so every caller must check the result; a null id
     * throws NullPointerException, as maps built by Map.ofEntries reject null lookups.
     */
    public static Layout layout(String id) {
        return ITEMS.get(id);
    }

    /**
     * Adds the base lines at the end of lines; unlike appendCorrection it puts no blank line in
     * front.
     */
    public static void appendBase(String id, List<Component> lines) {
        var layout = layout(id);
        // An unknown id adds nothing rather than failing.
        if (layout != null) append(layout.base(), lines);
    }

    /**
     * Treats the armor as issued, so the nameless scroll keeps all four of its correction lines.
     */
    public static void appendCorrection(String id, List<Component> lines) {
        appendCorrection(id, lines, true);
    }

    /** Appends a blank line and the item's correction lines. Without
     * {@code issuedArmor} the nameless scroll keeps only its first two lines;
     * without Enigmatic Addons the transfix scroll keeps at most three. */
    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor) {
        var layout = layout(id);
        // Skipping empty corrections keeps items without a block from getting a stray trailing
        // blank line.
        if (layout != null && !layout.correction().isEmpty()) {
            // The blank line separates the correction block from whatever already sits above it in
            // the list.
            lines.add(Component.m_237119_());
            // keys starts as the shared immutable list; subList below only takes a view of it, so
            // the table itself is never trimmed between calls.
            var keys = layout.correction();
            // The nameless scroll's list has four entries, so this keeps correction_0 and
            // correction_1 and drops the last two.
            if (id.equals("nameless_scrow") && !issuedArmor) keys = keys.subList(0, 2);
            // The mod check runs on each call rather than being cached, so the result follows
            // whatever ModList reports at that moment.
            if (id.equals("transfix_scrow") && !ModList.get().isLoaded("enigmaticaddons")) {
                // With four transfix keys, Math.min(3, 4) keeps correction_0 through correction_2;
                // the min keeps the view in range if the list ever held fewer than three.
                keys = keys.subList(0, Math.min(3, keys.size()));
            }
            append(keys, lines);
        }
    }

    /**
     * Adds exactly one line per key, in order, so the number of lines added always equals the
     * number of keys passed in.
     */
    private static void append(List<String> keys, List<Component> lines) {
        // The seer almanack's default_2 gets its percentage as a gold argument:
        // BigDecimal.valueOf(25.0) is 25.0, stripTrailingZeros turns it into 25, and toPlainString
        // plus the sign gives 25%. The ill_will default_2 line takes the configured train speed
        // multiplier as a gold argument and the whole line is dark purple. Every other key becomes
        // a translated line with no arguments.
        for (String key : keys) {
            // An empty key becomes the same kind of blank line that opens the correction block.
            if (key.isEmpty()) lines.add(Component.m_237119_());
            else if (key.equals("tooltip.goeticlegacy.the_seer_almanack.default_2")) lines.add(Component.m_237110_(key, Component.m_237113_(BigDecimal.valueOf(25.0).stripTrailingZeros().toPlainString() + "%").m_130940_(ChatFormatting.GOLD)));
            else if (key.equals("tooltip.goeticlegacy.ill_will.default_2")) lines.add(Component.m_237110_(key, Component.m_237113_(String.valueOf((Object) Config.VIZIER_BOOK.trainSpeedMultiplier.get())).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.DARK_PURPLE));
            else lines.add(Component.m_237115_(key));
        }
    }
}
