/*
 * Builds item tooltips for the mod's books and scrolls by turning ordered lists of translation
 * keys into chat components and appending them to a caller's line list. A static table maps each
 * item id to a base block and a correction block of keys; appendBase and appendCorrection look up
 * that table and pass each key to line(). line() fills a key's arguments with values from Config,
 * formatted as gold numbers or percentages by the shared helpers at the end. The golden scroll and
 * golden book skip the table's correction keys: their correction text is built from config and
 * GoldenScrollChestLoot results. Separate reading-card variants of those golden builders use
 * "nightcube.copy" keys.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollChestLoot;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.fml.ModList;

/**
 * Holds only static state and static helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class BookScrollTooltipText {
    /**
     * Prefix for golden scroll keys; appendGoldenCorrection adds "correction_0" to it to get the
     * heading key listed first in the golden_scrow layout.
     */
    private static final String GOLDEN_SCROLL = "tooltip.goeticlegacy.golden_scrow.";
    /**
     * Prefix for golden book keys, used for the correction heading and for the "luck_cap" argument
     * keys in goldenBookCorrection.
     */
    private static final String GOLDEN_BOOK = "tooltip.goeticlegacy.golden_book.";

    /**
     * Ordered translation keys for one item: base lines come first, correction lines are added
     * after them. An empty string in either list becomes an empty spacer row instead of a
     * translated line.
     */
    public record Layout(List<String> base, List<String> correction) {
    }

    /**
     * Immutable table built once when the class loads; Map.ofEntries throws if two entries share
     * an id, so each id here must be unique. An empty correction list makes appendCorrection add
     * nothing, and an empty base list makes appendBase add nothing.
     */
    private static final Map<String, Layout> ITEMS = Map.ofEntries(Map.entry("ill_will", new Layout(List.of(
                    "tooltip.goeticlegacy.ill_will.passive_title",
                    "tooltip.goeticlegacy.ill_will.default_1",
                    "tooltip.goeticlegacy.ill_will.default_2",
                    "tooltip.goeticlegacy.ill_will.active_title",
                    "tooltip.goeticlegacy.ill_will.default_0"
            ), List.of(
                    "tooltip.goeticlegacy.ill_will.correction_0",
                    "tooltip.goeticlegacy.ill_will.correction_1"
            ))), Map.entry("the_peeper", new Layout(List.of(
                    "tooltip.goeticlegacy.the_peeper.default_0",
                    "tooltip.goeticlegacy.the_peeper.default_1",
                    "tooltip.goeticlegacy.the_peeper.default_2",
                    "tooltip.goeticlegacy.the_peeper.default_3"
            ), List.of(
                    "tooltip.goeticlegacy.the_peeper.correction_0",
                    "tooltip.goeticlegacy.the_peeper.correction_1"
            ))), Map.entry("the_seer_almanack", new Layout(List.of(
                    "tooltip.goeticlegacy.the_seer_almanack.default_0",
                    "tooltip.goeticlegacy.the_seer_almanack.default_1",
                    "tooltip.goeticlegacy.the_seer_almanack.default_2"
            ), List.of(
                    "tooltip.goeticlegacy.the_seer_almanack.correction_0",
                    "tooltip.goeticlegacy.the_seer_almanack.correction_1",
                    "tooltip.goeticlegacy.the_seer_almanack.correction_2"
            ))), Map.entry("the_unholy_writ", new Layout(List.of(
                    "tooltip.goeticlegacy.the_unholy_writ.default_0",
                    "tooltip.goeticlegacy.the_unholy_writ.default_1",
                    "tooltip.goeticlegacy.the_unholy_writ.default_2",
                    "tooltip.goeticlegacy.the_unholy_writ.default_3"
            ), List.of(
                    "tooltip.goeticlegacy.the_unholy_writ.correction_0",
                    "tooltip.goeticlegacy.the_unholy_writ.correction_1",
                    "tooltip.goeticlegacy.the_unholy_writ.correction_2"
            ))), Map.entry("the_amethyst_fragments", new Layout(
                    List.of(
                            "tooltip.goeticlegacy.the_amethyst_fragments.lore_0",
                            "tooltip.goeticlegacy.the_amethyst_fragments.lore_1",
                            "",
                            "tooltip.goeticlegacy.slot_consumable.pending"
                    ),
                    List.of()
            )), Map.entry("gale_tome", new Layout(List.of(
                    "tooltip.goeticlegacy.gale_tome.default_0",
                    "tooltip.goeticlegacy.gale_tome.default_1",
                    "tooltip.goeticlegacy.gale_tome.default_2",
                    "tooltip.goeticlegacy.gale_tome.default_3"
            ), List.of(
                    "tooltip.goeticlegacy.gale_tome.correction_0",
                    "tooltip.goeticlegacy.gale_tome.correction_1",
                    "tooltip.goeticlegacy.gale_tome.correction_2"
            ))), Map.entry("one_thousand_and_one_nights", new Layout(List.of(
                    "tooltip.goeticlegacy.one_thousand_and_one_nights.default_0",
                    "tooltip.goeticlegacy.one_thousand_and_one_nights.default_1",
                    "tooltip.goeticlegacy.one_thousand_and_one_nights.default_2",
                    "tooltip.goeticlegacy.one_thousand_and_one_nights.default_3"
            ), List.of(
                    "tooltip.goeticlegacy.one_thousand_and_one_nights.correction_0",
                    "tooltip.goeticlegacy.one_thousand_and_one_nights.correction_1"
            ))), Map.entry("spider_specimen_book", new Layout(List.of(
                    "tooltip.goeticlegacy.spider_specimen_book.default_0",
                    "tooltip.goeticlegacy.spider_specimen_book.default_1"
            ), List.of(
                    "tooltip.goeticlegacy.spider_specimen_book.correction_0",
                    "tooltip.goeticlegacy.spider_specimen_book.correction_1",
                    "tooltip.goeticlegacy.spider_specimen_book.correction_2",
                    "tooltip.goeticlegacy.spider_specimen_book.correction_3"
            ))), Map.entry("antiquity_folio", new Layout(List.of(
                    "tooltip.goeticlegacy.antiquity_folio.default_0",
                    "tooltip.goeticlegacy.antiquity_folio.default_1"
            ), List.of())), Map.entry("golden_book", new Layout(List.of(
                    "tooltip.goeticlegacy.golden_book.default_0",
                    "tooltip.goeticlegacy.golden_book.default_1"
            ), List.of(
                    "tooltip.goeticlegacy.golden_book.correction_0",
                    "tooltip.goeticlegacy.golden_book.correction_1",
                    "tooltip.goeticlegacy.golden_book.correction_generic"
            ))), Map.entry("key_book", new Layout(List.of(
                    "tooltip.goeticlegacy.key_book.default_0"
            ), List.of())), Map.entry("illager_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.illager_scrow.default_0",
                    "tooltip.goeticlegacy.illager_scrow.default_1",
                    "tooltip.goeticlegacy.illager_scrow.immunity",
                    "",
                    "tooltip.goeticlegacy.illager_scrow.default_3",
                    "tooltip.goeticlegacy.illager_scrow.default_2"
            ), List.of(
                    "tooltip.goeticlegacy.illager_scrow.correction_title",
                    "",
                    "tooltip.goeticlegacy.illager_scrow.default_4",
                    "tooltip.goeticlegacy.illager_scrow.default_5",
                    "",
                    "tooltip.goeticlegacy.illager_scrow.default_6",
                    "tooltip.goeticlegacy.illager_scrow.default_7"
            ))), Map.entry("nether_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.nether_scrow.default_0",
                    "tooltip.goeticlegacy.nether_scrow.default_1",
                    "tooltip.goeticlegacy.nether_scrow.default_2"), List.of(
                    "tooltip.goeticlegacy.nether_scrow.correction_0",
                    "tooltip.goeticlegacy.nether_scrow.correction_1",
                    "tooltip.goeticlegacy.nether_scrow.correction_2"
            ))), Map.entry("knot_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.knot_scrow.default_0",
                    "tooltip.goeticlegacy.knot_scrow.immunity",
                    "",
                    "tooltip.goeticlegacy.knot_scrow.default_2",
                    "tooltip.goeticlegacy.knot_scrow.default_1"), List.of(
                    "tooltip.goeticlegacy.knot_scrow.correction_0",
                    "tooltip.goeticlegacy.knot_scrow.correction_1"
            ))), Map.entry("golem_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.golem_scrow.default_0",
                    "tooltip.goeticlegacy.golem_scrow.default_1"), List.of(
                    "tooltip.goeticlegacy.golem_scrow.correction_0",
                    "tooltip.goeticlegacy.golem_scrow.correction_1",
                    "tooltip.goeticlegacy.golem_scrow.correction_2"
            ))), Map.entry("forbidden_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.forbidden_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.forbidden_scrow.correction_0",
                    "tooltip.goeticlegacy.forbidden_scrow.correction_1"
            ))), Map.entry("briar_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.briar_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.briar_scrow.correction_0",
                    "tooltip.goeticlegacy.briar_scrow.correction_1"
            ))), Map.entry("golden_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.golden_scrow.default_0",
                    "tooltip.goeticlegacy.golden_scrow.default_1"), List.of(
                    "tooltip.goeticlegacy.golden_scrow.correction_0",
                    "tooltip.goeticlegacy.golden_scrow.correction_1",
                    "tooltip.goeticlegacy.golden_scrow.correction_2",
                    "tooltip.goeticlegacy.golden_scrow.correction_2_single",
                    "tooltip.goeticlegacy.golden_scrow.correction_generic"
            ))), Map.entry("rampaging_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.rampaging_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.rampaging_scrow.correction_0",
                    "tooltip.goeticlegacy.rampaging_scrow.correction_1",
                    "tooltip.goeticlegacy.rampaging_scrow.correction_2",
                    "tooltip.goeticlegacy.rampaging_scrow.correction_3"
            ))), Map.entry("transfix_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.transfix_scrow.default_0",
                    "tooltip.goeticlegacy.transfix_scrow.default_1"), List.of(
                    "tooltip.goeticlegacy.transfix_scrow.correction_0",
                    "tooltip.goeticlegacy.transfix_scrow.correction_1",
                    "tooltip.goeticlegacy.transfix_scrow.correction_2",
                    "tooltip.goeticlegacy.transfix_scrow.correction_3"
            ))), Map.entry("gales_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.gales_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.gales_scrow.correction_0",
                    "tooltip.goeticlegacy.gales_scrow.correction_1",
                    "tooltip.goeticlegacy.gales_scrow.correction_2"
            ))), Map.entry("ocean_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.ocean_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.ocean_scrow.correction_0",
                    "tooltip.goeticlegacy.ocean_scrow.correction_1"
            ))), Map.entry("thunder_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.thunder_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.thunder_scrow.correction_0",
                    "tooltip.goeticlegacy.thunder_scrow.correction_1"
            ))), Map.entry("frost_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.frost_scrow.default_0"), List.of(
                    "tooltip.goeticlegacy.frost_scrow.correction_0",
                    "tooltip.goeticlegacy.frost_scrow.correction_1"
            ))), Map.entry("nameless_scrow", new Layout(List.of(
                    "tooltip.goeticlegacy.nameless_scrow.default_0",
                    "tooltip.goeticlegacy.nameless_scrow.default_1"), List.of(
                    "tooltip.goeticlegacy.nameless_scrow.correction_0",
                    "tooltip.goeticlegacy.nameless_scrow.correction_1",
                    "tooltip.goeticlegacy.nameless_scrow.correction_2",
                    "tooltip.goeticlegacy.nameless_scrow.correction_3"
            ))), Map.entry("unholy_scrow", new Layout(List.of(), List.of(
                    "tooltip.goeticlegacy.unholy_scrow.correction_0",
                    "tooltip.goeticlegacy.unholy_scrow.correction_1"))),
            Map.entry("geometry_scroll", new Layout(List.of("tooltip.goeticlegacy.geometry_scroll.default_0"), List.of())),
            Map.entry("geomancy_research_scroll", new Layout(
                    List.of("tooltip.goeticlegacy.geomancy_research_scroll.default_0"),
                    List.of()
            )),
            Map.entry("nihil_apple", new Layout(List.of(
                    "tooltip.goeticlegacy.nihil_apple.lore_0",
                    "tooltip.goeticlegacy.nihil_apple.lore_1",
                    "",
                    "tooltip.goeticlegacy.slot_consumable.pending"
            ), List.of())),
            Map.entry("tears_end", new Layout(List.of(
                    "tooltip.goeticlegacy.tears_end.default_0",
                    "tooltip.goeticlegacy.tears_end.default_0_continued",
                    "",
                    "tooltip.goeticlegacy.slot_consumable.pending"
            ), List.of()))
    );

    /**
     * Prevents instances.
     */
    private BookScrollTooltipText() {
    }

    /**
     * Returns null for an id that is not in ITEMS, so callers must check before reading the lists.
     */
    public static Layout layout(String id) {
        return ITEMS.get(id);
    }

    /**
     * Appends the base block for an id and leaves the list unchanged for unknown ids.
     */
    public static void appendBase(String id, List<Component> lines) {
        Layout layout = layout(id);
        // Unknown ids are skipped here instead of failing.
        if (layout != null) {
            append(layout.base(), lines);
        }
    }

    /**
     * Uses issuedArmor = true, so the full nameless_scrow correction block is shown.
     */
    public static void appendCorrection(String id, List<Component> lines) {
        appendCorrection(id, lines, true);
    }

    /**
     * Uses authoritativeGoldenRules = true, so golden items read their real config and loot rules
     * instead of the generic text.
     */
    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor) {
        appendCorrection(id, lines, issuedArmor, true);
    }

    /**
     * Adds the correction block after a spacer row. Golden items are handled first because their
     * layouts hold keys only for the non-empty check, and their text is built elsewhere.
     */
    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor,
                                        boolean authoritativeGoldenRules) {
        Layout layout = layout(id);
        // Items with no correction keys, such as key_book or antiquity_folio, get no spacer and no
        // text.
        if (layout == null || layout.correction().isEmpty()) {
            return;
        }
        // The golden scroll body comes from goldenScrollCorrection in tooltip mode;
        // appendGoldenCorrection adds the spacer and heading only if that body has lines.
        if (id.equals("golden_scrow")) {
            appendGoldenCorrection(lines, GOLDEN_SCROLL,
                    goldenScrollCorrection(authoritativeGoldenRules, false));
            return;
        }
        // goldenBookCorrection returns null in tooltip mode when luck per passive is zero or less,
        // so the whole golden book block is dropped in that case.
        if (id.equals("golden_book")) {
            Component body = goldenBookCorrection(authoritativeGoldenRules, false);
            if (body != null) {
                appendGoldenCorrection(lines, GOLDEN_BOOK, List.of(body));
            }
            return;
        }
        // The spacer goes in before any filtering, so each other item with correction keys always
        // gets it.
        lines.add(Component.m_237119_());
        // A sublist view is taken below; the table list itself is never changed.
        List<String> keys = layout.correction();
        // Without issued armor only the first two of nameless_scrow's four correction keys are
        // kept, which drops correction_2 and correction_3.
        if (id.equals("nameless_scrow") && !issuedArmor) {
            keys = keys.subList(0, 2);
        }
        // When the mod with this id is not loaded, transfix_scrow keeps at most its first three
        // keys, which drops correction_3; Math.min guards against a shorter list.
        if (id.equals("transfix_scrow") && !ModList.get().isLoaded("enigmaticaddons")) {
            keys = keys.subList(0, Math.min(3, keys.size()));
        }
        append(keys, lines);
    }

    /**
     * Translates each key in order through line(); empty keys become spacer rows so blank entries
     * in a layout keep their place.
     */
    private static void append(List<String> keys, List<Component> lines) {
        for (String key : keys) {
            if (key.isEmpty()) {
                lines.add(Component.m_237119_());
            } else {
                lines.add(line(key));
            }
        }
    }

    /**
     * Resolves the format arguments for a translation key from Config and returns the translated
     * line. Keys with no matching case get no arguments. Reading-card "nightcube.copy" keys share
     * cases with the tooltip keys that show the same values.
     */
    public static Component line(String key) {
        // ".plain" variants take the same arguments as their base key
        String canonical = key.endsWith(".plain") ? key.substring(0, key.length() - ".plain".length()) : key;
        // The switch matches the canonical key, but the original key, including any ".plain"
        // suffix, is the one translated below.
        Object[] values = switch (canonical) {
            // Config holds ticks; dividing by 20 gives seconds, so 100 ticks shows as "5".
            case "tooltip.goeticlegacy.gale_tome.default_3" -> new Object[]{
                    number(Config.read(Config.BOOKS.galeFlightDurationTicks) / 20.0)
            };
            // The multiplier is shown as a plain number; this is also the line given the
            // DARK_PURPLE colour at the end.
            case "tooltip.goeticlegacy.ill_will.default_2" -> new Object[]{
                    number(Config.read(Config.BOOKS.illWillTrainSpeedMultiplier))
            };
            // Both multipliers are turned into a difference from 1: a damage multiplier of 1.25
            // shows as "25%" and a taken multiplier of 0.8 shows as "20%".
            case "tooltip.goeticlegacy.the_peeper.default_3" -> new Object[]{
                    percentagePoints((Config.read(Config.BOOKS.peeperServantDamageMultiplier) - 1.0) * 100.0),
                    percentagePoints((1.0 - Config.read(Config.BOOKS.peeperServantTakenMultiplier)) * 100.0)
            };
            // The second argument is always supplied, as either the exclusion text or the spacer
            // component, so the translation has two arguments whichever way the config flag is
            // set.
            case "tooltip.goeticlegacy.the_seer_almanack.default_2" -> new Object[]{
                    percent(Config.read(Config.BOOKS.seerMarkDamagePerLevel)),
                    Config.read(Config.BOOKS.seerMarkSuppressedByErosion)
                            ? Component.m_237115_("tooltip.goeticlegacy.the_seer_almanack.erosion_exclusion")
                            : Component.m_237119_()
            };
            // The first argument is the fixed number 1, shown as "1"; the second is the configured
            // soul cost.
            case "tooltip.goeticlegacy.the_seer_almanack.correction_2" -> new Object[]{
                    number(1.0),
                    number(Config.read(Config.BOOKS.seerShareSoulCost))
            };
            // The taken multiplier is inverted into a reduction, so 0.7 shows as "30%".
            case "tooltip.goeticlegacy.the_unholy_writ.default_1" -> new Object[]{
                    percent(1.0 - Config.read(Config.BOOKS.patriarchHellfireTaken))
            };
            case "tooltip.goeticlegacy.the_unholy_writ.correction_1" -> new Object[]{
                    percent(Config.read(Config.BOOKS.patriarchMaxHealthDamage))
            };
            // The multiplier is shown as a signed change from 1: 1.5 shows as "+50%" and 0.9 as
            // "-10%".
            case "tooltip.goeticlegacy.the_unholy_writ.correction_2" -> new Object[]{
                    signedPercent(Config.read(Config.BOOKS.patriarchHellfireMultiplier) - 1.0)
            };
            // Fractions are scaled to points here and then passed to percentagePoints; percent()
            // does the same, so 0.15 shows as "15%" either way.
            case "tooltip.goeticlegacy.spider_specimen_book.correction_1", "nightcube.copy.spider.1" -> new Object[]{
                    percentagePoints(Config.read(Config.BOOKS.spiderSpellDamage) * 100.0)
            };
            case "tooltip.goeticlegacy.spider_specimen_book.correction_2", "nightcube.copy.spider.2" -> new Object[]{
                    percentagePoints(Config.read(Config.BOOKS.spiderServantDamage) * 100.0)
            };
            case "tooltip.goeticlegacy.spider_specimen_book.correction_3", "nightcube.copy.spider.3" -> new Object[]{
                    percentagePoints(Config.read(Config.BOOKS.spiderServantResistance) * 100.0)
            };
            // The ratio is shown unscaled as a number, so 0.5 shows as "0.5".
            case "tooltip.goeticlegacy.nameless_scrow.default_0" -> new Object[]{
                    number(Config.read(Config.SCROLLS.namelessNeutralityHealthRatio))
            };
            // Damage and resistance share one line, with damage first and resistance second in
            // argument order.
            case "tooltip.goeticlegacy.nameless_scrow.correction_1", "nightcube.copy.nameless.1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.namelessCorrectedServantDamage) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.namelessCorrectedServantResistance) * 100.0)
            };
            // Armor and toughness are shown as plain numbers, with no percent sign.
            case "tooltip.goeticlegacy.nether_scrow.correction_1", "nightcube.copy.nether.1" -> new Object[]{
                    number(Config.read(Config.SCROLLS.netherArmor)),
                    number(Config.read(Config.SCROLLS.netherToughness))
            };
            case "tooltip.goeticlegacy.forbidden_scrow.correction_1", "nightcube.copy.forbidden.1" -> new Object[]{
                    number(Config.read(Config.SCROLLS.forbiddenCorrectedExtraSlots))
            };
            // The tooltip splits outgoing and incoming into two lines, while the reading-card key
            // below shows both in one line.
            case "tooltip.goeticlegacy.transfix_scrow.correction_1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.transfixCorrectedOutgoing) * 100.0)
            };
            case "nightcube.copy.transfix.1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.transfixCorrectedOutgoing) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.transfixCorrectedIncoming) * 100.0)
            };
            case "tooltip.goeticlegacy.transfix_scrow.correction_2" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.transfixCorrectedIncoming) * 100.0)
            };
            // The tooltip key and the reading-card key share this single argument.
            case "tooltip.goeticlegacy.transfix_scrow.correction_3", "nightcube.copy.transfix.2" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.transfixFalseJusticePureFraction) * 100.0)
            };
            // The tooltip line shows only the cap; the reading-card line below also shows the
            // chance and step, in the order chance, step, cap.
            case "tooltip.goeticlegacy.knot_scrow.correction_1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.knotWeakeningCap) * 100.0)
            };
            case "nightcube.copy.knot.1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.knotWeakeningChance) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.knotWeakeningStep) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.knotWeakeningCap) * 100.0)
            };
            case "nightcube.copy.knot.2" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.knotVitalWeakeningStep) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.knotVitalWeakeningCap) * 100.0)
            };
            // Base transfix values are the uncorrected outgoing and incoming config entries, not
            // the corrected ones used in the correction lines.
            case "tooltip.goeticlegacy.transfix_scrow.default_0" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.transfixOutgoing) * 100.0)
            };
            case "tooltip.goeticlegacy.transfix_scrow.default_1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.transfixIncoming) * 100.0)
            };
            case "tooltip.goeticlegacy.forbidden_scrow.default_0" -> new Object[]{
                    number(Config.read(Config.SCROLLS.forbiddenExtraSlots))
            };
            // The first argument is the product of the two entries, for example 0.5 × 4 shows as
            // "2"; the second passes the max bonus entry to signedPercent, so 4 shows as "+400%".
            case "tooltip.goeticlegacy.gales_scrow.correction_2" -> new Object[]{
                    number(Config.read(Config.SCROLLS.galesHeightPerBonus)
                            * Config.read(Config.SCROLLS.galesMaxHeightBonus)),
                    signedPercent(Config.read(Config.SCROLLS.galesMaxHeightBonus))
            };
            // Both chances are fractions passed through percent(), so 0.05 shows as "5%".
            case "nightcube.copy.wind.2" -> new Object[]{
                    percent(Config.read(Config.BOOKS.galeCycloneChance)),
                    percent(Config.read(Config.BOOKS.galeWindBlastChance))
            };
            // Same signed change from 1 as the_unholy_writ.correction_2.
            case "nightcube.copy.patriarch.1" -> new Object[]{
                    signedPercent(Config.read(Config.BOOKS.patriarchHellfireMultiplier) - 1.0)
            };
            // Here the max-health fraction is scaled by hand, so 0.1 shows as "10%", matching
            // percent() in the_unholy_writ.correction_1.
            case "nightcube.copy.patriarch.2" -> new Object[]{
                    percentagePoints(Config.read(Config.BOOKS.patriarchMaxHealthDamage) * 100.0)
            };
            case "nightcube.copy.divination.4" -> new Object[]{
                    number(Config.read(Config.BOOKS.seerShareSoulCost))
            };
            // Both corrected values are fractions scaled to points.
            case "nightcube.copy.golem.1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.golemCorrectedArmor) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.golemCorrectedToughness) * 100.0)
            };
            // The second argument is the per-level value times the maximum number of levels, for
            // example 0.05 × 5 shows as "25%".
            case "tooltip.goeticlegacy.golem_scrow.correction_2", "nightcube.copy.golem.2" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.golemDamagePerBuffLevel) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.golemDamagePerBuffLevel)
                            * Config.read(Config.SCROLLS.golemMaxBuffLevels) * 100.0)
            };
            // The armor penalty is built directly instead of through gold(), so it has a "-"
            // prefix and is coloured RED; a penalty of 0.2 shows as "-20%".
            case "tooltip.goeticlegacy.rampaging_scrow.default_0" -> new Object[]{
                    signedPercent(Config.read(Config.SCROLLS.rampagingDamage)),
                    Component.m_237113_("-"
                                    + decimal(Config.read(Config.SCROLLS.rampagingArmorPenalty) * 100.0) + "%")
                            .m_130940_(ChatFormatting.RED)
            };
            case "tooltip.goeticlegacy.rampaging_scrow.correction_1", "nightcube.copy.rampaging.1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.rampagingLeechHealth) * 100.0)
            };
            // The fixed 0.1 shows as "10%", and the second argument is 0.1 times the configured
            // value, so a value of 2 shows as "20%".
            case "tooltip.goeticlegacy.rampaging_scrow.correction_3" -> new Object[]{
                    percent(0.1),
                    percent(0.1 * Config.read(Config.SCROLLS.rampagingMissingHealthDamage))
            };
            // The reading-card version passes unscaled values into percentagePoints, so 1.0 shows
            // as "1%" and the configured value is shown unchanged with a percent sign.
            case "nightcube.copy.rampaging.2" -> new Object[]{
                    percentagePoints(1.0),
                    percentagePoints(Config.read(Config.SCROLLS.rampagingMissingHealthDamage))
            };
            // The healing multiplier is shown as a change from 1, while the max-health entry is
            // passed directly to signedPercent, so 0.2 shows as "+20%".
            case "tooltip.goeticlegacy.briar_scrow.default_0" -> new Object[]{
                    signedPercent(Config.read(Config.SCROLLS.briarHealingMultiplier) - 1.0),
                    signedPercent(Config.read(Config.SCROLLS.briarMaxHealth))
            };
            // Both briar reading-card lines repeat the same low-health threshold as their first
            // argument.
            case "nightcube.copy.briar.1" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.briarLowHealthThreshold) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.briarPlayerHealFraction) * 100.0)
            };
            case "nightcube.copy.briar.2" -> new Object[]{
                    percentagePoints(Config.read(Config.SCROLLS.briarLowHealthThreshold) * 100.0),
                    percentagePoints(Config.read(Config.SCROLLS.briarServantHealFraction) * 100.0)
            };
            // Each amplifier argument is the config value plus one, so an amplifier of 0 shows as
            // "1".
            case "nightcube.copy.briar.3" -> new Object[]{
                    number(Config.read(Config.SCROLLS.briarPhotosynthesisAmplifier) + 1)
            };
            // Eight arguments in a fixed order: first day, its three amplifiers, then high day and
            // its three amplifiers; the translation must use the same order.
            case "nightcube.copy.briar.4" -> new Object[]{
                    number(Config.read(Config.SCROLLS.briarBeastFirstDay)),
                    number(Config.read(Config.SCROLLS.briarBeastStrengthAmplifier) + 1),
                    number(Config.read(Config.SCROLLS.briarBeastResistanceAmplifier) + 1),
                    number(Config.read(Config.SCROLLS.briarBeastRegenerationAmplifier) + 1),
                    number(Config.read(Config.SCROLLS.briarBeastHighDay)),
                    number(Config.read(Config.SCROLLS.briarBeastHighStrengthAmplifier) + 1),
                    number(Config.read(Config.SCROLLS.briarBeastHighResistanceAmplifier) + 1),
                    number(Config.read(Config.SCROLLS.briarBeastHighRegenerationAmplifier) + 1)
            };
            // Durations are converted from ticks to seconds by dividing by 20.
            case "tooltip.goeticlegacy.one_thousand_and_one_nights.default_3" -> new Object[]{
                    number(Config.read(Config.BOOKS.vizierShadowDurationTicks) / 20.0)
            };
            case "tooltip.goeticlegacy.one_thousand_and_one_nights.correction_1" -> new Object[]{
                    number(Config.read(Config.BOOKS.vizierCorrectedShadowDurationTicks) / 20.0)
            };
            case "nightcube.copy.vizier_book.1" -> new Object[]{
                    number(Config.read(Config.BOOKS.vizierCorrectedShadowDurationTicks) / 20.0)
            };
            // The per-tick cooldown value is shown as is, with no tick conversion.
            case "nightcube.copy.vizier_book.2" -> new Object[]{
                    number(Config.read(Config.BOOKS.vizierCorrectedShadowCooldownPerTick))
            };
            case "nightcube.copy.godfather.1" -> new Object[]{
                    number(Config.read(Config.BOOKS.illWillAuraRadius))
            };
            // The taken multiplier is inverted as in the_peeper, so 0.85 shows as "15%"; the other
            // three are fractions scaled to points.
            case "nightcube.copy.godfather.2" -> new Object[]{
                    percentagePoints(Config.read(Config.BOOKS.inspirationDamageII) * 100.0),
                    percentagePoints((1.0 - Config.read(Config.BOOKS.inspirationTakenII)) * 100.0),
                    percentagePoints(Config.read(Config.BOOKS.inspirationMovement) * 100.0),
                    percentagePoints(Config.read(Config.BOOKS.inspirationAttackSpeed) * 100.0)
            };
            // The fraction goes through percent(), so 0.25 shows as "25%".
            case "nightcube.scrow.ocean.line1" -> new Object[]{
                    percent(Config.read(Config.SCROLLS.oceanMaxHitHealthFraction))
            };
            // Keys with no placeholders, including every key not listed above, are translated with
            // an empty argument array.
            default -> new Object[0];
        };
        MutableComponent line = Component.m_237110_(key, values);
        // Only the ill_will multiplier line, or its ".plain" form, gets a colour; every other line
        // keeps the default style.
        return canonical.equals("tooltip.goeticlegacy.ill_will.default_2")
                ? line.m_130940_(ChatFormatting.DARK_PURPLE)
                : line;
    }

    /**
     * Appends the golden scroll's base text. A non-authoritative call shows only the generic line,
     * and disabled chest rerolls show only the disabled line; both return before the loot checks.
     */
    public static void appendGoldenScrollBase(List<Component> lines, boolean authoritative, boolean corrected) {
        if (!authoritative) {
            lines.add(Component.m_237115_("tooltip.goeticlegacy.golden_scrow.generic"));
            return;
        }
        if (!Config.read(Config.SCROLLS.goldenChestRerollEnabled)) {
            lines.add(Component.m_237115_("tooltip.goeticlegacy.golden_scrow.disabled"));
            return;
        }
        // default_0 is always shown once rerolls are enabled; default_1 is added only when the
        // fixed-argument bonus plan reports a bonus.
        lines.add(Component.m_237115_("tooltip.goeticlegacy.golden_scrow.default_0"));
        if (GoldenScrollChestLoot.bonusRollPlan(20, 0, false).hasBonus()) {
            lines.add(Component.m_237115_("tooltip.goeticlegacy.golden_scrow.default_1"));
        }
        // A corrected scroll always gets "doom"; otherwise "swallow" is chosen only when
        // lostStacks(1, 1) is positive.
        String risk = corrected || GoldenScrollChestLoot.lostStacks(1, 1) <= 0 ? "doom" : "swallow";
        lines.add(Component.m_237115_("tooltip.goeticlegacy.golden_scrow." + risk));
    }

    /**
     * Builds the golden scroll correction body. readingCard chooses between
     * "nightcube.copy.golden" keys and tooltip keys. The result may be an immutable List.of or a
     * new ArrayList, so callers should only read it.
     */
    public static List<Component> goldenScrollCorrection(boolean authoritative, boolean readingCard) {
        if (!authoritative) {
            return List.of(Component.m_237115_(readingCard
                    ? "nightcube.copy.golden.generic"
                    : "tooltip.goeticlegacy.golden_scrow.correction_generic"));
        }
        // With rerolls disabled the tooltip body is empty, so appendGoldenCorrection adds nothing,
        // while the reading card still gets the disabled line.
        if (!Config.read(Config.SCROLLS.goldenChestRerollEnabled)) {
            return readingCard ? List.of(Component.m_237115_("tooltip.goeticlegacy.golden_scrow.disabled")) : List.of();
        }
        ArrayList<Component> lines = new ArrayList<>();
        if (GoldenScrollChestLoot.lostStacks(1, 1) > 0) {
            lines.add(Component.m_237115_(readingCard
                    ? "nightcube.copy.golden.1"
                    : "tooltip.goeticlegacy.golden_scrow.correction_1"));
        }
        // The bonus count is shown through number(), so 2 shows as "2"; a value of 0 or less adds
        // no line.
        int lowRollBonus = GoldenScrollChestLoot.bonusRounds(0, 1, true);
        if (lowRollBonus > 0) {
            String key = readingCard
                    ? "nightcube.copy.golden.2"
                    : "tooltip.goeticlegacy.golden_scrow.correction_2";
            // A count of exactly 1 switches to the "_single" key, for example
            // "tooltip.goeticlegacy.golden_scrow.correction_2_single".
            if (lowRollBonus == 1) {
                key += "_single";
            }
            lines.add(Component.m_237110_(key, number(lowRollBonus)));
        }
        // A reading card always shows at least one line; the tooltip body may stay empty and then
        // shows no heading.
        if (readingCard && lines.isEmpty()) {
            lines.add(Component.m_237115_("nightcube.copy.golden.no_bonus"));
        }
        return lines;
    }

    /**
     * Builds the golden book correction line, or returns null in tooltip mode when there is no
     * luck bonus; appendCorrection checks for that null.
     */
    public static Component goldenBookCorrection(boolean authoritative, boolean readingCard) {
        if (!authoritative) {
            return Component.m_237115_(readingCard
                    ? "nightcube.copy.golden_book.generic"
                    : "tooltip.goeticlegacy.golden_book.correction_generic");
        }
        // A luck value of zero or less means no bonus: the reading card gets its no_luck line and
        // the tooltip gets null.
        double luck = Config.read(Config.BOOKS.goldenBookLuckPerPassive);
        if (luck <= 0.0) {
            return readingCard
                    ? Component.m_237115_("nightcube.copy.golden_book.no_luck")
                    : null;
        }
        // A cap of zero or less is replaced by the spacer component, so the final translation
        // still gets exactly two arguments.
        double cap = Config.read(Config.BOOKS.goldenBookMaxLuckBonus);
        // The reading card uses the "luck_cap.plain" key, which line() would treat the same as
        // "luck_cap" when matching arguments.
        Component capText = cap > 0.0
                ? Component.m_237110_(GOLDEN_BOOK + (readingCard ? "luck_cap.plain" : "luck_cap"),
                number(cap))
                : Component.m_237119_();
        // Luck is shown signed, so 0.5 shows as "+0.5", followed by the cap text or the spacer.
        return Component.m_237110_(readingCard
                        ? "nightcube.copy.golden_book.1"
                        : "tooltip.goeticlegacy.golden_book.correction_1",
                signedNumber(luck), capText);
    }

    /**
     * Wraps a golden body as spacer, heading, then body lines; an empty body adds nothing at all,
     * not even the spacer.
     */
    private static void appendGoldenCorrection(List<Component> lines, String prefix, List<Component> body) {
        if (body.isEmpty()) {
            return;
        }
        lines.add(Component.m_237119_());
        lines.add(Component.m_237115_(prefix + "correction_0"));
        lines.addAll(body);
    }

    /**
     * Formats a plain number in gold, for example 2.0 shows as "2".
     */
    public static Component number(double value) {
        return gold(decimal(value));
    }

    /**
     * Only non-negative values get a "+", since decimal already writes the "-" for negatives: 3
     * shows as "+3" and -1.5 as "-1.5".
     */
    public static Component signedNumber(double value) {
        return gold((value >= 0.0 ? "+" : "") + decimal(value));
    }

    /**
     * Takes a fraction and scales it to points, so 0.125 shows as "12.5%".
     */
    public static Component percent(double value) {
        return percentagePoints(value * 100.0);
    }

    /**
     * Takes a value already in points and only adds the percent sign, so callers that pass raw
     * fractions get them unscaled.
     */
    private static Component percentagePoints(double value) {
        return gold(decimal(value) + "%");
    }

    /**
     * Scales a fraction and adds a sign for non-negative values, so 0.25 shows as "+25%" and -0.1
     * as "-10%".
     */
    public static Component signedPercent(double value) {
        return gold((value >= 0.0 ? "+" : "") + decimal(value * 100.0) + "%");
    }

    /**
     * Shared colouring for every value argument built by these helpers, using ChatFormatting.GOLD.
     */
    private static Component gold(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Rounds to at most four decimals with HALF_UP, then drops trailing zeros, so 0.12345 gives
     * "0.1235" and 2.50 gives "2.5". toPlainString avoids exponent form, so 100 gives "100"
     * instead of "1E+2". NaN or infinite values make BigDecimal.valueOf throw
     * NumberFormatException.
     */
    private static String decimal(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
