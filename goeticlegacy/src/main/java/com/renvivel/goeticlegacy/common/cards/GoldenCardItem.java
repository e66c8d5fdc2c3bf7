/*
 * A card item whose orientation lives in one boolean tag on the stack. Reversed stacks report EPIC
 * rarity instead of RARE and use a translation key with ".reversed" appended. The tooltip always
 * has three lines: an orientation header, an effect line for this card's kind, and a note naming
 * the hotbar and offhand terms. Effect lines insert gold percentages that are read through
 * GoldenCardRules and rounded to whole numbers, so the tooltip follows the current config values.
 */
package com.renvivel.goeticlegacy.common.cards;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class GoldenCardItem extends Item {
    /**
     * Only a stored true means reversed. A stack with no tag, or with the key absent, reads as
     * upright, so upright cards can carry no tag at all.
     */
    public static final String TAG_REVERSED = "GoeticCardReversed";

    /** Maximum stack size of a card. */
    public static final int MAX_STACK = 16;

    private final GoldenCardKind kind;

    public GoldenCardItem(GoldenCardKind kind) {
        // MAX_STACK and Rarity.RARE are set as properties for every kind. Reversed stacks are
        // promoted only by the rarity override below.
        super(new Item.Properties().m_41487_(MAX_STACK).m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    public GoldenCardKind kind() {
        return kind;
    }

    /**
     * A stack without a tag always reads as upright.
     */
    public static boolean isReversed(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG_REVERSED);
    }

    /**
     * Setting true creates the tag if needed. Clearing removes the key, and if that leaves the tag
     * empty, the tag itself is removed, so a card flipped back ends up tagless like a freshly
     * created upright one.
     */
    public static void setReversed(ItemStack stack, boolean reversed) {
        if (reversed) {
            stack.m_41784_().m_128379_(TAG_REVERSED, true);
        } else {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(TAG_REVERSED);
                if (tag.m_128456_()) {
                    stack.m_41751_(null);
                }
            }
        }
    }

    /**
     * The item is not checked to be a GoldenCardItem; the flag is written regardless.
     */
    public static ItemStack create(Item item, boolean reversed) {
        ItemStack stack = new ItemStack(item);
        setReversed(stack, reversed);
        return stack;
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        return isReversed(stack) ? Rarity.EPIC : Rarity.RARE;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (isReversed(stack)) {
            // The reversed name uses the key from m_5671_ plus ".reversed". Upright stacks keep
            // the default name.
            return Component.m_237115_(m_5671_(stack) + ".reversed");
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // All three lines are appended in this fixed order. The level and flag arguments are not
        // consulted.
        boolean reversed = isReversed(stack);
        tooltip.add(formatOrientationHeader(reversed));
        tooltip.add(formatEffectLine(reversed));
        Component hot = Component.m_237115_("tooltip.goeticlegacy.golden_card.term.hotbar")
                .m_130940_(ChatFormatting.GOLD);
        Component offhand = Component.m_237115_("tooltip.goeticlegacy.golden_card.term.offhand")
                .m_130940_(ChatFormatting.GOLD);
        tooltip.add(Component.m_237110_("tooltip.goeticlegacy.golden_card.hotbar_note", hot, offhand)
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Upright uses one shared key for all kinds. Reversed picks a key per kind, and because the
     * switch expression has no default, adding a new constant to the enum forces a new case here.
     */
    private Component formatOrientationHeader(boolean reversed) {
        if (!reversed) {
            return Component.m_237115_("tooltip.goeticlegacy.golden_card.orientation.upright")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE);
        }
        return switch (kind) {
            case REALITY -> Component.m_237115_("tooltip.goeticlegacy.golden_card.orientation.reversed.reality");
            case DREAM -> Component.m_237115_("tooltip.goeticlegacy.golden_card.orientation.reversed.dream");
            case ETERNITY -> Component.m_237115_("tooltip.goeticlegacy.golden_card.orientation.reversed.eternity");
        };
    }

    private Component formatEffectLine(boolean reversed) {
        // Upright lines and reversed Eternity show numbers. The other reversed lines insert a gold
        // term instead.
        if (kind == GoldenCardKind.REALITY) {
            if (!reversed) {
                // The bonus is shown as a whole percent, for example 0.15 becomes "+15%" and 0.125
                // rounds to "+13%".
                int pct = (int) Math.round(GoldenCardRules.realityCastingRateBonus() * 100.0);
                return Component.m_237110_(
                        "tooltip.goeticlegacy.golden_card.reality.upright",
                        gold("+" + pct + "%"))
                        .m_130940_(ChatFormatting.DARK_PURPLE);
            }
            Component push = Component.m_237115_("tooltip.goeticlegacy.golden_card.term.push")
                    .m_130940_(ChatFormatting.GOLD);
            return Component.m_237110_("tooltip.goeticlegacy.golden_card.reality.reversed", push)
                    .m_130940_(ChatFormatting.DARK_PURPLE);
        }
        if (kind == GoldenCardKind.DREAM) {
            if (!reversed) {
                // The multiplier is shown as the reduction it gives, for example 0.75 becomes 25%.
                // The 0.1..1 clamp keeps this between 0% and 90%.
                int pct = (int) Math.round((1.0 - GoldenCardRules.dreamCadenceMultiplier()) * 100.0);
                return Component.m_237110_(
                        "tooltip.goeticlegacy.golden_card.dream.upright",
                        gold(pct + "%"))
                        .m_130940_(ChatFormatting.DARK_PURPLE);
            }
            Component slows = Component.m_237115_("tooltip.goeticlegacy.golden_card.term.slows")
                    .m_130940_(ChatFormatting.GOLD);
            return Component.m_237110_("tooltip.goeticlegacy.golden_card.dream.reversed", slows)
                    .m_130940_(ChatFormatting.DARK_PURPLE);
        }
        // Eternity
        if (!reversed) {
            // The fraction is capped at 0.8 and invalid values become 0, so this reads 0% to 80%.
            int pct = (int) Math.round(GoldenCardRules.eternitySoulReturnFraction() * 100.0);
            return Component.m_237110_(
                    "tooltip.goeticlegacy.golden_card.eternity.upright",
                    gold(pct + "%"))
                    .m_130940_(ChatFormatting.DARK_PURPLE);
        }
        // Both reductions are rounded before they are compared, so 0.301 and 0.299 both show 30%
        // and take the combined wording.
        int pctFocus = (int) Math.round(GoldenCardRules.eternityFocusCooldownReduction() * 100.0);
        int pctItem = (int) Math.round(GoldenCardRules.eternityVanillaItemCooldownReduction() * 100.0);
        return formatEternityReversedCooldownLine(pctFocus, pctItem);
    }

    /**
     * Picks one of five keys. Equal nonzero percents merge into one value, differing ones both
     * appear, a single nonzero one appears alone, and two zeros give the disabled line. Negative
     * inputs are treated like zero.
     */
    static Component formatEternityReversedCooldownLine(int pctFocus, int pctItem) {
        if (pctFocus > 0 && pctItem > 0) {
            if (pctFocus == pctItem) {
                return Component.m_237110_(
                        "tooltip.goeticlegacy.golden_card.eternity.reversed.both",
                        gold(pctFocus + "%"))
                        .m_130940_(ChatFormatting.DARK_PURPLE);
            }
            return Component.m_237110_(
                    "tooltip.goeticlegacy.golden_card.eternity.reversed.split",
                    gold(pctFocus + "%"), gold(pctItem + "%"))
                    .m_130940_(ChatFormatting.DARK_PURPLE);
        }
        if (pctFocus > 0) {
            return Component.m_237110_(
                    "tooltip.goeticlegacy.golden_card.eternity.reversed.focus_only",
                    gold(pctFocus + "%"))
                    .m_130940_(ChatFormatting.DARK_PURPLE);
        }
        if (pctItem > 0) {
            return Component.m_237110_(
                    "tooltip.goeticlegacy.golden_card.eternity.reversed.item_only",
                    gold(pctItem + "%"))
                    .m_130940_(ChatFormatting.DARK_PURPLE);
        }
        return Component.m_237115_("tooltip.goeticlegacy.golden_card.eternity.reversed.disabled")
                .m_130940_(ChatFormatting.DARK_PURPLE);
    }

    /**
     * Literal text in gold, used for the numbers placed inside translated lines.
     */
    private static Component gold(String s) {
        return Component.m_237113_(s).m_130940_(ChatFormatting.GOLD);
    }
}
