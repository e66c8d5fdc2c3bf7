/*
 * Builds curio tooltip lines by appending to a copy of the given list, never editing the list
 * passed in. spellDamage adds a separator, a gold header and one blue damage line, and
 * spellDamageLine adds only the damage line. merge adds one blue line per servant school effect
 * under the same header. Every entry point first returns the original list untouched when the
 * stack's HideFlags has the bit of value 2 set, and all amounts pass through percent.
 */
package com.renvivel.goeticlegacy.common.item.curios.tooltip;

import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffect;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CurioEffectTooltip {
    private CurioEffectTooltip() {
    }

    public static List<Component> spellDamage(
            final List<Component> original,
            final ItemStack stack,
            final String school,
            final double amount) {
        if (stack.m_41782_() && (stack.m_41783_().m_128451_("HideFlags") & 2) != 0) {
            return original;
        }
        List<Component> result = new ArrayList<>(original);
        // The blank separator is added only when earlier lines exist, so an empty tooltip starts
        // with the header.
        if (!result.isEmpty()) {
            result.add(Component.m_237119_());
        }
        result.add(Component.m_237115_("tooltip.goeticlegacy.servant_effects.header")
                .m_130940_(ChatFormatting.GOLD));
        result.add(Component.m_237110_(
                        "tooltip.goeticlegacy.spell_effects.damage",
                        percent(amount),
                        Component.m_237115_("spell.goety." + school))
                .m_130940_(ChatFormatting.BLUE));
        return result;
    }

    public static List<Component> spellDamageLine(
            final List<Component> original,
            final ItemStack stack,
            final String school,
            final double amount) {
        if (stack.m_41782_() && (stack.m_41783_().m_128451_("HideFlags") & 2) != 0) {
            return original;
        }
        List<Component> result = new ArrayList<>(original);
        result.add(Component.m_237110_(
                        "tooltip.goeticlegacy.spell_effects.damage",
                        percent(amount),
                        Component.m_237115_("spell.goety." + school))
                .m_130940_(ChatFormatting.BLUE));
        return result;
    }

    public static List<Component> merge(
            final List<Component> original,
            final ItemStack stack,
            final List<ServantSchoolEffect> effects) {
        if (stack.m_41782_() && (stack.m_41783_().m_128451_("HideFlags") & 2) != 0) {
            return original;
        }
        HashSet<ResourceLocation> seen = new HashSet<>();
        // Effects are deduplicated by source before the amount filter, so only the first effect of
        // each source is considered. If that first effect has a zero or negative amount, the
        // source is hidden even when a later duplicate is positive. Sorting is by lowest school
        // ordinal (0 for an effect with no schools), then by kind, then by source text.
        List<ServantSchoolEffect> visible = effects.stream()
                .filter(effect -> seen.add(effect.source()))
                .filter(effect -> effect.amount() > 0.0D)
                .sorted(Comparator.comparingInt(
                                (ServantSchoolEffect effect) -> effect.schools().stream()
                                        .mapToInt(Enum::ordinal)
                                        .min()
                                        .orElse(0))
                        .thenComparing(ServantSchoolEffect::kind)
                        .thenComparing(effect -> effect.source().toString()))
                .toList();
        // When no effect is visible, no header is added.
        if (visible.isEmpty()) {
            return original;
        }
        List<Component> result = new ArrayList<>(original);
        if (!result.isEmpty()) {
            result.add(Component.m_237119_());
        }
        result.add(Component.m_237115_("tooltip.goeticlegacy.servant_effects.header")
                .m_130940_(ChatFormatting.GOLD));
        for (ServantSchoolEffect effect : visible) {
            MutableComponent schools = Component.m_237119_();
            // Schools are listed in ServantSchool declaration order, not in the effect's own
            // order, and the "or" key is inserted before each school after the first.
            for (ServantSchool school : ServantSchool.values()) {
                if (effect.schools().contains(school)) {
                    if (!schools.m_7360_().isEmpty()) {
                        schools.m_7220_(Component.m_237115_("tooltip.goeticlegacy.servant_effects.or"));
                    }
                    schools.m_7220_(Component.m_237115_("spell.goety." + school.id()));
                }
            }
            result.add(Component.m_237110_(
                            "tooltip.goeticlegacy.servant_effects." +
                                    effect.kind().name().toLowerCase(Locale.ROOT),
                            percent(effect.amount()),
                            schools)
                    .m_130940_(ChatFormatting.BLUE));
        }
        return result;
    }

    private static String percent(final double amount) {
        // Scales a fraction to a percentage with two decimals, rounded half up, then drops
        // trailing zeros. For example, 0.125 gives "12.5", 0.33333 gives "33.33", and 1.0 gives
        // "100" because toPlainString avoids the 1E+2 form.
        return BigDecimal.valueOf(amount)
                .multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
