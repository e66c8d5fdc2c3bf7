/*
 * Builds lantern tooltip lines from translation keys, filling in the numbers from the
 * LANTERN_SOULS config each time a line is built. Callers may pass their own arguments; otherwise
 * line picks them by key and formats each value through BookScrollTooltipText. The number and
 * order of values for each key has to match the placeholders in the translated string.
 */
package com.renvivel.goeticlegacy.common.item.tooltip;

import com.renvivel.goeticlegacy.Config;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class LanternBalanceTooltipText {
    private LanternBalanceTooltipText() {
    }

    /**
     * Supplied arguments win outright: any non-empty array skips the config lookup, even for a key
     * listed below.
     */
    public static MutableComponent line(String key, Object... supplied) {
        Object[] args = supplied.length > 0 ? supplied : switch (key) {
            // Fractions stored from 0 to 1 are multiplied by 100 for display, so a chance of 0.15
            // is passed as 15.
            case "lantern.tooltip.final.keeper.erosion" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.watcherSappedChance) * 100.0D)};
            case "lantern.tooltip.final.keeper.heal" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.watcherHealFraction) * 100.0D)};
            case "lantern.tooltip.final.keeper.damage" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.watcherMaxHealthDamage) * 100.0D)};
            // Multipliers are shown as their gain over 1, so a drink speed multiplier of 1.25
            // becomes 25.
            case "lantern.tooltip.final.crone.speed" -> new Object[]{BookScrollTooltipText.number((Config.read(Config.LANTERN_SOULS.croneDrinkSpeedMultiplier) - 1.0D) * 100.0D)};
            case "lantern.tooltip.final.crone.keep" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.croneBrewRetentionChance) * 100.0D)};
            // Damage-taken factors are shown as the reduction, 1 minus the factor, so a
            // magic-taken value of 0.7 reads as 30.
            case "lantern.tooltip.final.crone.magic" -> new Object[]{BookScrollTooltipText.number((1.0D - Config.read(Config.LANTERN_SOULS.croneMagicTaken)) * 100.0D)};
            case "lantern.tooltip.final.crone.reflect" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.croneReflectChance) * 100.0D)};
            // The radius is passed unscaled, unlike the fraction keys around it.
            case "lantern.tooltip.final.minister.aura" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.ministerAuraRadius))};
            case "lantern.tooltip.final.apostle.nether" -> new Object[]{BookScrollTooltipText.number((1.0D - Config.read(Config.LANTERN_SOULS.apostleNetherTaken)) * 100.0D)};
            case "lantern.tooltip.final.apostle.arrows" ->
                    new Object[]{BookScrollTooltipText.number((Config.read(Config.LANTERN_SOULS.apostleArrowMultiplier) - 1.0D) * 100.0D)};
            case "lantern.tooltip.final.apostle.recovery" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostlePassiveHealFraction) * 100.0D)};
            // This key carries two values, leech before heal, so its string needs two placeholders
            // in that order.
            case "lantern.tooltip.final.apostle.active.0" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleTitleLeechFraction) * 100.0D), BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleTitleHealFraction) * 100.0D)};
            case "lantern.tooltip.final.apostle.active.1" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleOtherSchoolDamage) * 100.0D)};
            // These keys share one argument list; the groups differ only in which school damage
            // value they read.
            case "lantern.tooltip.final.apostle.active.2", "lantern.tooltip.final.apostle.active.5", "lantern.tooltip.final.apostle.active.7", "lantern.tooltip.final.apostle.active.8", "lantern.tooltip.final.apostle.active.9", "lantern.tooltip.final.apostle.active.11" ->
                    new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleOtherSchoolDamage) * 100.0D)};
            case "lantern.tooltip.final.apostle.active.3", "lantern.tooltip.final.apostle.active.4", "lantern.tooltip.final.apostle.active.6" ->
                    new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleNetherVoidSchoolDamage) * 100.0D)};
            // Three values in order: armor and toughness scaled by 100, then the reduction derived
            // from the taken factor.
            case "lantern.tooltip.final.apostle.active.10" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleGloryArmor) * 100.0D), BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.apostleGloryToughness) * 100.0D), BookScrollTooltipText.number((1.0D - Config.read(Config.LANTERN_SOULS.apostleTitleTaken)) * 100.0D)};
            // The radius goes in unscaled and the amplifier is shown plus one, so a stored 0 reads
            // as 1.
            case "lantern.tooltip.final.heresiarch.rage" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.heresiarchRageRadius)), BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.heresiarchRageAmplifier) + 1)};
            // Unlike most keys, the fraction is passed to percent without multiplying by 100 here,
            // so any scaling is left to that helper.
            case "lantern.tooltip.final.vizier.corrected" -> new Object[]{BookScrollTooltipText.percent(1.0D - Config.read(Config.LANTERN_SOULS.vizierCorrectedShadowTaken))};
            case "lantern.tooltip.final.contract.inherit" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.contractProjectionRatio) * 100.0D)};
            case "lantern.tooltip.final.contract.corrected" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.contractCorrectedProjectionRatio) * 100.0D)};
            case "lantern.tooltip.final.active.crone" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.croneBrewAmplifierBonus))};
            case "lantern.tooltip.final.offhand.soul" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.offhandSoulMultiplier))};
            // As with the corrected key above, the raw bonus is handed to signedPercent with no
            // multiplication here.
            case "lantern.tooltip.final.offhand.damage" -> new Object[]{BookScrollTooltipText.signedPercent(Config.read(Config.LANTERN_SOULS.offhandAttackDamageBonus))};
            // Four values: armor and toughness scaled by 100, the explosion reduction as 1 minus
            // the taken factor, and explosion damage as its gain over 1.
            case "lantern.tooltip.soul_monstrosity_passive" -> new Object[]{BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.monstrosityArmor) * 100.0D), BookScrollTooltipText.number(Config.read(Config.LANTERN_SOULS.monstrosityToughness) * 100.0D), BookScrollTooltipText.number((1.0D - Config.read(Config.LANTERN_SOULS.monstrosityExplosionTaken)) * 100.0D), BookScrollTooltipText.number((Config.read(Config.LANTERN_SOULS.monstrosityExplosionDamage) - 1.0D) * 100.0D)};
            // Keys not listed get no arguments, so their text is translated with nothing filled
            // in.
            default -> new Object[0];
        };
        return Component.m_237110_(key, args);
    }
}
