/*
 * Builds tooltip lines for the mod's books and scrolls from translation keys, filling in numbers
 * read from Config. A static map gives each item id two ordered key lists: base lines, which
 * appendBase adds straight onto a caller's list, and correction lines, which appendCorrection adds
 * after a separator and trims for two ids. Both pass through append, which turns an empty key into
 * a spacer and every other key into line(key). line picks positional arguments by key and formats
 * them with the number and percent helpers, which all end in decimal and gold. Config is read
 * again on every call to line.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.Config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.fml.ModList;

public final class BookScrollTooltipText {
    /**
     * Both lists are kept in display order, and an empty string in either list marks a spacer
     * line. Either list may be empty: unholy_scrow has no base lines, and several items have no
     * correction lines.
     */
    public record Layout(List<String> base, List<String> correction) {}

    /**
     * Immutable lookup from item id to its Layout. Map.ofEntries rejects duplicate ids with an
     * exception while the class initializes, so each id can appear only once. A key such as the
     * slot_consumable pending one is shared by several items. Keys listed here are the only ones
     * append ever passes to line.
     */
    private static final Map<String, Layout> ITEMS = Map.ofEntries(Map.entry("ill_will", new Layout(
        List.of("tooltip.goeticlegacy.ill_will.passive_title","tooltip.goeticlegacy.ill_will.default_1","tooltip.goeticlegacy.ill_will.default_2","tooltip.goeticlegacy.ill_will.active_title","tooltip.goeticlegacy.ill_will.default_0"),
        List.of("tooltip.goeticlegacy.ill_will.correction_0","tooltip.goeticlegacy.ill_will.correction_1"))),
        Map.entry("the_peeper", new Layout(List.of("tooltip.goeticlegacy.the_peeper.default_0",
            "tooltip.goeticlegacy.the_peeper.default_1","tooltip.goeticlegacy.the_peeper.default_2",
            "tooltip.goeticlegacy.the_peeper.default_3"),
            List.of("tooltip.goeticlegacy.the_peeper.correction_0","tooltip.goeticlegacy.the_peeper.correction_1"))),
        Map.entry("the_seer_almanack", new Layout(List.of("tooltip.goeticlegacy.the_seer_almanack.default_0",
            "tooltip.goeticlegacy.the_seer_almanack.default_1","tooltip.goeticlegacy.the_seer_almanack.default_2"),
            List.of("tooltip.goeticlegacy.the_seer_almanack.correction_0","tooltip.goeticlegacy.the_seer_almanack.correction_1","tooltip.goeticlegacy.the_seer_almanack.correction_2"))),
        Map.entry("the_unholy_writ", new Layout(List.of("tooltip.goeticlegacy.the_unholy_writ.default_0",
            "tooltip.goeticlegacy.the_unholy_writ.default_1","tooltip.goeticlegacy.the_unholy_writ.default_2",
            "tooltip.goeticlegacy.the_unholy_writ.default_3"),
            List.of("tooltip.goeticlegacy.the_unholy_writ.correction_0","tooltip.goeticlegacy.the_unholy_writ.correction_1","tooltip.goeticlegacy.the_unholy_writ.correction_2"))),
        Map.entry("the_amethyst_fragments", new Layout(
            List.of("tooltip.goeticlegacy.the_amethyst_fragments.lore_0","tooltip.goeticlegacy.the_amethyst_fragments.lore_1","","tooltip.goeticlegacy.slot_consumable.pending"),
            List.of())),
        Map.entry("gale_tome", new Layout(
            List.of("tooltip.goeticlegacy.gale_tome.default_0","tooltip.goeticlegacy.gale_tome.default_1","tooltip.goeticlegacy.gale_tome.default_2","tooltip.goeticlegacy.gale_tome.default_3"),
            List.of("tooltip.goeticlegacy.gale_tome.correction_0","tooltip.goeticlegacy.gale_tome.correction_1","tooltip.goeticlegacy.gale_tome.correction_2"))),
        Map.entry("one_thousand_and_one_nights", new Layout(List.of(
            "tooltip.goeticlegacy.one_thousand_and_one_nights.default_0","tooltip.goeticlegacy.one_thousand_and_one_nights.default_1",
            "tooltip.goeticlegacy.one_thousand_and_one_nights.default_2","tooltip.goeticlegacy.one_thousand_and_one_nights.default_3"),
            List.of("tooltip.goeticlegacy.one_thousand_and_one_nights.correction_0","tooltip.goeticlegacy.one_thousand_and_one_nights.correction_1"))),
        Map.entry("spider_specimen_book", new Layout(List.of(
            "tooltip.goeticlegacy.spider_specimen_book.default_0","tooltip.goeticlegacy.spider_specimen_book.default_1"),
            List.of("tooltip.goeticlegacy.spider_specimen_book.correction_0","tooltip.goeticlegacy.spider_specimen_book.correction_1","tooltip.goeticlegacy.spider_specimen_book.correction_2","tooltip.goeticlegacy.spider_specimen_book.correction_3"))),
        Map.entry("antiquity_folio", new Layout(List.of("tooltip.goeticlegacy.antiquity_folio.default_0","tooltip.goeticlegacy.antiquity_folio.default_1"), List.of())),
        Map.entry("golden_book", new Layout(List.of("tooltip.goeticlegacy.golden_book.default_0","tooltip.goeticlegacy.golden_book.default_1"), List.of())),
        Map.entry("key_book", new Layout(List.of("tooltip.goeticlegacy.key_book.default_0"), List.of())),
        Map.entry("illager_scrow", new Layout(List.of("tooltip.goeticlegacy.illager_scrow.default_0","tooltip.goeticlegacy.illager_scrow.default_1","tooltip.goeticlegacy.illager_scrow.immunity","","tooltip.goeticlegacy.illager_scrow.default_3","tooltip.goeticlegacy.illager_scrow.default_2"),
            List.of("tooltip.goeticlegacy.illager_scrow.correction_title","","tooltip.goeticlegacy.illager_scrow.default_4","tooltip.goeticlegacy.illager_scrow.default_5","","tooltip.goeticlegacy.illager_scrow.default_6","tooltip.goeticlegacy.illager_scrow.default_7"))),
        Map.entry("nether_scrow", new Layout(List.of("tooltip.goeticlegacy.nether_scrow.default_0","tooltip.goeticlegacy.nether_scrow.default_1","tooltip.goeticlegacy.nether_scrow.default_2"),
            List.of("tooltip.goeticlegacy.nether_scrow.correction_0","tooltip.goeticlegacy.nether_scrow.correction_1","tooltip.goeticlegacy.nether_scrow.correction_2"))),
        Map.entry("knot_scrow", new Layout(List.of("tooltip.goeticlegacy.knot_scrow.default_0","tooltip.goeticlegacy.knot_scrow.immunity","","tooltip.goeticlegacy.knot_scrow.default_2","tooltip.goeticlegacy.knot_scrow.default_1"),
            List.of("tooltip.goeticlegacy.knot_scrow.correction_0","tooltip.goeticlegacy.knot_scrow.correction_1"))),
        Map.entry("golem_scrow", new Layout(List.of("tooltip.goeticlegacy.golem_scrow.default_0","tooltip.goeticlegacy.golem_scrow.default_1"),
            List.of("tooltip.goeticlegacy.golem_scrow.correction_0","tooltip.goeticlegacy.golem_scrow.correction_1","tooltip.goeticlegacy.golem_scrow.correction_2"))),
        Map.entry("forbidden_scrow", new Layout(List.of("tooltip.goeticlegacy.forbidden_scrow.default_0"),
            List.of("tooltip.goeticlegacy.forbidden_scrow.correction_0","tooltip.goeticlegacy.forbidden_scrow.correction_1"))),
        Map.entry("briar_scrow", new Layout(List.of("tooltip.goeticlegacy.briar_scrow.default_0"),
            List.of("tooltip.goeticlegacy.briar_scrow.correction_0","tooltip.goeticlegacy.briar_scrow.correction_1"))),
        Map.entry("golden_scrow", new Layout(List.of("tooltip.goeticlegacy.golden_scrow.default_0",
            "tooltip.goeticlegacy.golden_scrow.default_1","tooltip.goeticlegacy.golden_scrow.default_3",
            "tooltip.goeticlegacy.golden_scrow.default_4","tooltip.goeticlegacy.golden_scrow.default_5"),
            List.of("tooltip.goeticlegacy.golden_scrow.correction_0","tooltip.goeticlegacy.golden_scrow.correction_1","tooltip.goeticlegacy.golden_scrow.correction_2"))),
        Map.entry("rampaging_scrow", new Layout(List.of("tooltip.goeticlegacy.rampaging_scrow.default_0"),
            List.of("tooltip.goeticlegacy.rampaging_scrow.correction_0","tooltip.goeticlegacy.rampaging_scrow.correction_1","tooltip.goeticlegacy.rampaging_scrow.correction_2","tooltip.goeticlegacy.rampaging_scrow.correction_3"))),
        Map.entry("transfix_scrow", new Layout(List.of("tooltip.goeticlegacy.transfix_scrow.default_0","tooltip.goeticlegacy.transfix_scrow.default_1"),
            List.of("tooltip.goeticlegacy.transfix_scrow.correction_0","tooltip.goeticlegacy.transfix_scrow.correction_1","tooltip.goeticlegacy.transfix_scrow.correction_2","tooltip.goeticlegacy.transfix_scrow.correction_3"))),
        Map.entry("gales_scrow", new Layout(List.of("tooltip.goeticlegacy.gales_scrow.default_0"),
            List.of("tooltip.goeticlegacy.gales_scrow.correction_0","tooltip.goeticlegacy.gales_scrow.correction_1","tooltip.goeticlegacy.gales_scrow.correction_2"))),
        Map.entry("ocean_scrow", new Layout(List.of("tooltip.goeticlegacy.ocean_scrow.default_0"),
            List.of("tooltip.goeticlegacy.ocean_scrow.correction_0","tooltip.goeticlegacy.ocean_scrow.correction_1"))),
        Map.entry("thunder_scrow", new Layout(List.of("tooltip.goeticlegacy.thunder_scrow.default_0"),
            List.of("tooltip.goeticlegacy.thunder_scrow.correction_0","tooltip.goeticlegacy.thunder_scrow.correction_1"))),
        Map.entry("frost_scrow", new Layout(List.of("tooltip.goeticlegacy.frost_scrow.default_0"),
            List.of("tooltip.goeticlegacy.frost_scrow.correction_0","tooltip.goeticlegacy.frost_scrow.correction_1"))),
        Map.entry("nameless_scrow", new Layout(List.of("tooltip.goeticlegacy.nameless_scrow.default_0","tooltip.goeticlegacy.nameless_scrow.default_1"),
            List.of("tooltip.goeticlegacy.nameless_scrow.correction_0","tooltip.goeticlegacy.nameless_scrow.correction_1","tooltip.goeticlegacy.nameless_scrow.correction_2","tooltip.goeticlegacy.nameless_scrow.correction_3"))),
        Map.entry("unholy_scrow", new Layout(List.of(), List.of("tooltip.goeticlegacy.unholy_scrow.correction_0","tooltip.goeticlegacy.unholy_scrow.correction_1"))),
        Map.entry("geometry_scroll", new Layout(List.of("tooltip.goeticlegacy.geometry_scroll.default_0"), List.of())),
        Map.entry("geomancy_research_scroll", new Layout(List.of("tooltip.goeticlegacy.geomancy_research_scroll.default_0"), List.of())),
        Map.entry("void_apple", new Layout(List.of("tooltip.goeticlegacy.void_apple.lore_0","tooltip.goeticlegacy.void_apple.lore_1","","tooltip.goeticlegacy.slot_consumable.pending"), List.of())),
        Map.entry("tears_end", new Layout(List.of("tooltip.goeticlegacy.tears_end.default_0","tooltip.goeticlegacy.tears_end.default_0_continued","","tooltip.goeticlegacy.slot_consumable.pending"), List.of())));

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private BookScrollTooltipText() {
    }

    /**
     * Returns null for an id that has no entry, and both append methods treat that as nothing to
     * add.
     */
    public static Layout layout(String id) {
        return ITEMS.get(id);
    }

    /**
     * Adds no separator before the base lines, and an unknown id leaves the list unchanged.
     */
    public static void appendBase(String id, List<Component> lines) {
        Layout layout = layout(id);
        if (layout != null) {
            append(layout.base(), lines);
        }
    }

    public static void appendCorrection(String id, List<Component> lines) {
        // Passes issuedArmor as true, so nameless_scrow keeps all four of its correction lines.
        appendCorrection(id, lines, true);
    }

    /**
     * The correction block is appended after whatever the caller has already added, usually the
     * base lines. issuedArmor affects only nameless_scrow.
     */
    public static void appendCorrection(String id, List<Component> lines, boolean issuedArmor) {
        Layout layout = layout(id);
        // Returning before the separator is added means an item with no correction lines gets no
        // trailing spacer either.
        if (layout == null || layout.correction().isEmpty()) {
            return;
        }
        // Uses the same component that append uses for an empty key, so the correction block is
        // set off from the lines above it.
        lines.add(Component.m_237119_());
        List<String> keys = layout.correction();
        if (id.equals("nameless_scrow") && !issuedArmor) {
            // Keeps correction_0 and correction_1 of the four nameless_scrow keys. There is no
            // Math.min here, so that list must keep at least two entries or subList throws
            // IndexOutOfBoundsException.
            keys = keys.subList(0, 2);
        }
        // Without Enigmatic Addons loaded, only the first three correction lines are shown.
        if (id.equals("transfix_scrow") && !ModList.get().isLoaded("enigmaticaddons")) {
            // transfix_scrow has four correction keys, so this keeps correction_0 through
            // correction_2 and drops correction_3. Math.min stops subList from throwing if the
            // list ever has fewer than three.
            keys = keys.subList(0, Math.min(3, keys.size()));
        }
        append(keys, lines);
    }

    /**
     * Appends to the caller's list in key order without clearing it. An empty key becomes a spacer
     * and is never handed to line.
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
     * Public so that other code can build single lines directly. That includes the nightcube keys,
     * which are not listed in ITEMS and so never come through append.
     */
    public static Component line(String key) {
        // A ".plain" suffix is six characters and is dropped only for choosing arguments and the
        // purple check. For example, tooltip.goeticlegacy.knot_scrow.correction_1.plain gets the
        // same arguments as tooltip.goeticlegacy.knot_scrow.correction_1, but the full key is
        // still the one translated.
        String canonical = key.endsWith(".plain") ? key.substring(0, key.length() - 6) : key;
        // Each case supplies its arguments in positional order, and a key with no case gets none.
        // Config values are read anew each time, so a changed setting shows the next time the
        // tooltip is built.
        Object[] formatArgs = switch (canonical) {
            // The second argument is either the erosion_exclusion translation or the spacer
            // component, so this line always has two arguments whatever the boolean is.
            case "tooltip.goeticlegacy.the_seer_almanack.default_2" -> new Object[]{
                percent(Config.<Double>read(Config.BOOKS.seerMarkDamagePerLevel)),
                Config.<Boolean>read(Config.BOOKS.seerMarkSuppressedByErosion)
                    ? Component.m_237115_("tooltip.goeticlegacy.the_seer_almanack.erosion_exclusion")
                    : Component.m_237119_()
            };
            // The first argument is fixed: number(1.0) runs through decimal as 1.0 → 1.0000 → 1
            // and shows "1".
            case "tooltip.goeticlegacy.the_seer_almanack.correction_2" -> new Object[]{
                number(1.0), number(Config.<Integer>read(Config.BOOKS.seerShareSoulCost))
            };
            // Shows the share of hellfire damage that is not taken. A configured value of 0.75
            // gives percent(0.25), which shows "25%".
            case "tooltip.goeticlegacy.the_unholy_writ.default_1" -> new Object[]{
                percent(1.0 - Config.<Double>read(Config.BOOKS.patriarchHellfireTaken))
            };
            case "tooltip.goeticlegacy.the_unholy_writ.correction_1" -> new Object[]{
                percent(Config.<Double>read(Config.BOOKS.patriarchMaxHealthDamage))
            };
            // Shows the change from a 1.0 multiplier: 1.5 gives "+50%", and 0.8 gives "-20%",
            // where the minus sign comes from decimal.
            case "tooltip.goeticlegacy.the_unholy_writ.correction_2" -> new Object[]{
                signedPercent(Config.<Double>read(Config.BOOKS.patriarchHellfireMultiplier) - 1.0)
            };
            // The second argument is the total over all levels. With 0.05 and 3, the product is
            // 0.15000000000000002, and after ×100 and rounding to four places it shows "15%".
            case "tooltip.goeticlegacy.golem_scrow.correction_2" -> new Object[]{
                percent(Config.<Double>read(Config.SCROLLS.golemDamagePerBuffLevel)),
                percent(Config.<Double>read(Config.SCROLLS.golemDamagePerBuffLevel) * Config.<Integer>read(Config.SCROLLS.golemMaxBuffLevels))
            };
            case "tooltip.goeticlegacy.golden_scrow.default_3" -> new Object[]{
                number(Config.<Integer>read(Config.SCROLLS.goldenMaxExtraRolls))
            };
            case "tooltip.goeticlegacy.golden_scrow.correction_1" -> new Object[]{
                number(Config.<Double>read(Config.SCROLLS.goldenLuckPerLooting)), number(1.0)
            };
            // The second argument is not built with a helper. It is a literal prefixed with "-"
            // and tagged RED instead of GOLD, so 0.3 shows "-30%".
            case "tooltip.goeticlegacy.rampaging_scrow.default_0" -> new Object[]{
                signedPercent(Config.<Double>read(Config.SCROLLS.rampagingDamage)),
                Component.m_237113_("-" + decimal(Config.<Double>read(Config.SCROLLS.rampagingArmorPenalty) * 100.0) + "%")
                    .m_130940_(net.minecraft.ChatFormatting.RED)
            };
            case "tooltip.goeticlegacy.rampaging_scrow.correction_1" -> new Object[]{
                percent(Config.<Double>read(Config.SCROLLS.rampagingLeechHealth))
            };
            // The first argument is fixed at "10%", and the second scales that same 0.10 by the
            // configured factor. A factor of 2.0 gives "20%".
            case "tooltip.goeticlegacy.rampaging_scrow.correction_3" -> new Object[]{
                percent(0.10), percent(0.10 * Config.<Double>read(Config.SCROLLS.rampagingMissingHealthDamage))
            };
            // The first argument is the total height, the per-bonus height multiplied by the
            // maximum bonus. The second shows the maximum bonus itself as a signed percent.
            case "tooltip.goeticlegacy.gales_scrow.correction_2" -> new Object[]{
                number(Config.<Double>read(Config.SCROLLS.galesHeightPerBonus) * Config.<Double>read(Config.SCROLLS.galesMaxHeightBonus)),
                signedPercent(Config.<Double>read(Config.SCROLLS.galesMaxHeightBonus))
            };
            // Config stores chances as fractions, and percent multiplies them by 100: 0.05 shows
            // "5%".
            case "nightcube.copy.wind.2" -> new Object[]{
                percent(Config.<Double>read(Config.BOOKS.galeCycloneChance)),
                percent(Config.<Double>read(Config.BOOKS.galeWindBlastChance))
            };
            case "nightcube.copy.patriarch.1" -> new Object[]{
                signedPercent(Config.<Double>read(Config.BOOKS.patriarchHellfireMultiplier) - 1.0)
            };
            // percentagePoints(x * 100.0) gives the same text as percent(x). This form appears
            // throughout the nightcube cases.
            case "nightcube.copy.patriarch.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.patriarchMaxHealthDamage) * 100.0)
            };
            case "nightcube.copy.divination.4" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.seerShareSoulCost))
            };
            // Both values are stored as fractions and scaled by 100 here, so 0.5 shows "50%".
            case "nightcube.copy.golem.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.golemCorrectedArmor) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.golemCorrectedToughness) * 100.0)
            };
            case "nightcube.copy.golem.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.golemDamagePerBuffLevel) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.golemDamagePerBuffLevel)
                    * Config.<Integer>read(Config.SCROLLS.golemMaxBuffLevels) * 100.0)
            };
            case "nightcube.copy.golden.1" -> new Object[]{
                number(Config.<Double>read(Config.SCROLLS.goldenLuckPerLooting)), number(1.0)
            };
            case "nightcube.copy.rampaging.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.rampagingLeechHealth) * 100.0)
            };
            // The first argument is fixed at "1%", and the second is the configured value shown as
            // it is, with "%" appended and no scaling.
            case "nightcube.copy.rampaging.2" -> new Object[]{
                percentagePoints(1.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.rampagingMissingHealthDamage))
            };
            // The healing value is a multiplier, so 1.0 is taken away to show the change. The
            // max-health value is already a fraction, so 0.2 shows "+20%".
            case "tooltip.goeticlegacy.briar_scrow.default_0" -> new Object[]{
                signedPercent(Config.<Double>read(Config.SCROLLS.briarHealingMultiplier) - 1.0),
                signedPercent(Config.<Double>read(Config.SCROLLS.briarMaxHealth))
            };
            case "nightcube.copy.briar.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.briarLowHealthThreshold) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.briarPlayerHealFraction) * 100.0)
            };
            case "nightcube.copy.briar.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.briarLowHealthThreshold) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.briarServantHealFraction) * 100.0)
            };
            // Durations are stored in ticks and divided by 20 to give seconds. 100 ticks shows
            // "5", and 30 ticks shows "1.5".
            case "tooltip.goeticlegacy.gale_tome.default_3" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.galeFlightDurationTicks) / 20.0)
            };
            // The Integer is widened to double for number. This line is also the only one given a
            // different colour, at the end of this method.
            case "tooltip.goeticlegacy.ill_will.default_2" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.illWillTrainSpeedMultiplier))
            };
            // Both values are multipliers shown as percent changes. For 0.8 taken, (1.0 - 0.8) *
            // 100.0 is 19.999999999999996, and decimal rounds it to "20%".
            case "tooltip.goeticlegacy.the_peeper.default_3" -> new Object[]{
                percentagePoints((Config.<Double>read(Config.BOOKS.peeperServantDamageMultiplier) - 1.0) * 100.0),
                percentagePoints((1.0 - Config.<Double>read(Config.BOOKS.peeperServantTakenMultiplier)) * 100.0)
            };
            case "tooltip.goeticlegacy.one_thousand_and_one_nights.default_3" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.vizierShadowDurationTicks) / 20.0)
            };
            case "tooltip.goeticlegacy.one_thousand_and_one_nights.correction_1" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.vizierCorrectedShadowDurationTicks) / 20.0)
            };
            case "tooltip.goeticlegacy.spider_specimen_book.correction_1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.spiderSpellDamage) * 100.0)
            };
            case "nightcube.copy.spider.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.spiderSpellDamage) * 100.0)
            };
            case "tooltip.goeticlegacy.spider_specimen_book.correction_2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.spiderServantDamage) * 100.0)
            };
            case "nightcube.copy.spider.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.spiderServantDamage) * 100.0)
            };
            case "tooltip.goeticlegacy.spider_specimen_book.correction_3" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.spiderServantResistance) * 100.0)
            };
            case "nightcube.copy.spider.3" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.spiderServantResistance) * 100.0)
            };
            // Shown as a plain number rather than a percent, so 0.5 shows "0.5".
            case "tooltip.goeticlegacy.nameless_scrow.default_0" -> new Object[]{
                number(Config.<Double>read(Config.SCROLLS.namelessNeutralityHealthRatio))
            };
            case "tooltip.goeticlegacy.nameless_scrow.correction_1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.namelessCorrectedServantDamage) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.namelessCorrectedServantResistance) * 100.0)
            };
            // The Integer slot count is widened to double, so 2 shows "2".
            case "tooltip.goeticlegacy.forbidden_scrow.default_0" -> new Object[]{
                number(Config.<Integer>read(Config.SCROLLS.forbiddenExtraSlots))
            };
            case "tooltip.goeticlegacy.transfix_scrow.default_0" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixOutgoing) * 100.0)
            };
            case "tooltip.goeticlegacy.transfix_scrow.default_1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixIncoming) * 100.0)
            };
            case "tooltip.goeticlegacy.transfix_scrow.correction_1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixCorrectedOutgoing) * 100.0)
            };
            case "tooltip.goeticlegacy.transfix_scrow.correction_2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixCorrectedIncoming) * 100.0)
            };
            case "tooltip.goeticlegacy.transfix_scrow.correction_3" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixFalseJusticePureFraction) * 100.0)
            };
            case "tooltip.goeticlegacy.knot_scrow.correction_1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.knotWeakeningCap) * 100.0)
            };
            case "nightcube.copy.nameless.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.namelessCorrectedServantDamage) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.namelessCorrectedServantResistance) * 100.0)
            };
            case "nightcube.copy.nether.1" -> new Object[]{
                number(Config.<Double>read(Config.SCROLLS.netherArmor)), number(Config.<Double>read(Config.SCROLLS.netherToughness))
            };
            case "nightcube.copy.knot.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.knotWeakeningChance) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.knotWeakeningStep) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.knotWeakeningCap) * 100.0)
            };
            case "nightcube.copy.knot.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.knotVitalWeakeningStep) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.knotVitalWeakeningCap) * 100.0)
            };
            case "nightcube.copy.forbidden.1" -> new Object[]{
                number(Config.<Integer>read(Config.SCROLLS.forbiddenCorrectedExtraSlots))
            };
            case "nightcube.copy.transfix.1" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixCorrectedOutgoing) * 100.0),
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixCorrectedIncoming) * 100.0)
            };
            case "nightcube.copy.transfix.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.SCROLLS.transfixFalseJusticePureFraction) * 100.0)
            };
            case "tooltip.goeticlegacy.nether_scrow.correction_1" -> new Object[]{
                number(Config.<Double>read(Config.SCROLLS.netherArmor)), number(Config.<Double>read(Config.SCROLLS.netherToughness))
            };
            case "tooltip.goeticlegacy.forbidden_scrow.correction_1" -> new Object[]{
                number(Config.<Integer>read(Config.SCROLLS.forbiddenCorrectedExtraSlots))
            };
            // Stored as a fraction of health, so 0.25 shows "25%".
            case "nightcube.scrow.ocean.line1" -> new Object[]{
                percent(Config.<Double>read(Config.SCROLLS.oceanMaxHitHealthFraction))
            };
            case "nightcube.copy.vizier_book.1" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.vizierCorrectedShadowDurationTicks) / 20.0)
            };
            case "nightcube.copy.vizier_book.2" -> new Object[]{
                number(Config.<Integer>read(Config.BOOKS.vizierCorrectedShadowCooldownPerTick))
            };
            case "nightcube.copy.godfather.1" -> new Object[]{
                number(Config.<Double>read(Config.BOOKS.illWillAuraRadius))
            };
            case "nightcube.copy.godfather.2" -> new Object[]{
                percentagePoints(Config.<Double>read(Config.BOOKS.inspirationDamageII) * 100.0),
                percentagePoints((1.0 - Config.<Double>read(Config.BOOKS.inspirationTakenII)) * 100.0),
                percentagePoints(Config.<Double>read(Config.BOOKS.inspirationMovement) * 100.0),
                percentagePoints(Config.<Double>read(Config.BOOKS.inspirationAttackSpeed) * 100.0)
            };
            // Potion-effect amplifiers count from zero, so 1 is added to show the effect level:
            // amplifier 0 shows "1".
            case "nightcube.copy.briar.3" -> new Object[]{
                number(Config.<Integer>read(Config.SCROLLS.briarPhotosynthesisAmplifier) + 1)
            };
            // There are eight arguments in fixed order. The two day values are shown as they are,
            // and each amplifier is shown plus one.
            case "nightcube.copy.briar.4" -> new Object[]{
                number(Config.<Integer>read(Config.SCROLLS.briarBeastFirstDay)),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastStrengthAmplifier) + 1),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastResistanceAmplifier) + 1),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastRegenerationAmplifier) + 1),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastHighDay)),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastHighStrengthAmplifier) + 1),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastHighResistanceAmplifier) + 1),
                number(Config.<Integer>read(Config.SCROLLS.briarBeastHighRegenerationAmplifier) + 1)
            };
            // Keys with no case, including every spacer-free key not listed above, are translated
            // with no arguments.
            default -> new Object[0];
        };
        // The original key, with any ".plain" suffix still on it, is translated, while canonical
        // only chose the arguments.
        MutableComponent line = Component.m_237110_(key, formatArgs);
        // The check uses canonical, so the ".plain" variant of the ill_will default_2 line is
        // tagged DARK_PURPLE too.
        return canonical.equals("tooltip.goeticlegacy.ill_will.default_2")
            ? line.m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE)
            : line;
    }

    /**
     * Integer config values reach this method widened to double, so 3 shows "3" rather than "3.0".
     */
    public static Component number(double value) {
        return gold(decimal(value));
    }

    /**
     * Takes a fraction: 0.125 becomes 12.5 and shows "12.5%".
     */
    public static Component percent(double value) {
        return percentagePoints(value * 100.0);
    }

    /**
     * Takes a value that is already in percent units and only appends "%". Callers multiply by 100
     * first when the config holds a fraction.
     */
    private static Component percentagePoints(double value) {
        return gold(decimal(value) + "%");
    }

    /**
     * Takes a fraction. Zero and positive values get an explicit "+", while negative ones get
     * their "-" from decimal, so 0.0 shows "+0%" and -0.1 shows "-10%".
     */
    public static Component signedPercent(double value) {
        return gold((value >= 0.0 ? "+" : "") + decimal(value * 100.0) + "%");
    }

    /**
     * Every helper-built argument is wrapped here, so all numbers in these lines share the GOLD
     * tag.
     */
    private static Component gold(String text) {
        return Component.m_237113_(text).m_130940_(net.minecraft.ChatFormatting.GOLD);
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.12345 rounds HALF_UP to 0.1235 rather
     * than exposing binary noise. stripTrailingZeros drops padding, and toPlainString keeps 100
     * from printing as 1E+2. NaN or infinite input makes valueOf throw NumberFormatException.
     */
    private static String decimal(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
